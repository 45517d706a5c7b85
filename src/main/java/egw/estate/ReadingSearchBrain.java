/*
 * Drives the previous and next search panel in Reading, stepping through hits by a flat offset
 * over the chunks that ReadingSearch passed in the intent. A step within the item and chapter
 * shown now scrolls and highlights in place. A step elsewhere reopens Reading with the new offset
 * and the chunk list. When no further hit is cached, getMoreSearchResults fetches the next page on
 * a worker thread and appends it as a chunk on the UI thread, with mIsFetching allowing one fetch
 * at a time.
 */
package egw.estate;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import egw.estate.models.ModelBookChapterParagraph;
import egw.estate.models.PreferenceFTS;

import java.util.ArrayList;
import java.util.List;

public class ReadingSearchBrain {

	private Button mSearchPrevButton, mSearchNextButton;
	private List<ReadingSearchResultChunk> mSearchChunks;
	private WebViewFlipper mWebViewFlipper;
	private String mSearchQuery;
	private int mSearchOffset;
	private Reading mActivity;
	private View mSearchPanel;
	private Intent mIntent;
	private boolean mIsFetching;
	
	/**
	 * The panel is set up from the activity intent at once; with a null query or no chunks it
	 * stays as the layout left it.
	 */
	ReadingSearchBrain(Reading activity, WebViewFlipper webViewFlipper, String searchQuery) {
		mActivity = activity;
		mWebViewFlipper = webViewFlipper;
		mIntent = activity.getIntent();
		mSearchPanel = activity.findViewById(R.id.search_panel);
		
		showSearchPanel(searchQuery);
	}
	
	private void showSearchPanel(String searchQuery) {
		if (searchQuery == null) return;
		mSearchChunks = mIntent.getParcelableArrayListExtra(Reading.EXTRA_SEARCH_RESULTS_CHUNK);
		if (mSearchChunks == null) return;
		// Flat index of the current hit across all chunks, 0 when the intent carries none.
		mSearchOffset = mIntent.getIntExtra(Reading.EXTRA_SEARCH_OFFSET, 0);
		int scrollToParagraph = mIntent.getIntExtra(Reading.EXTRA_PARAGRAPH_ID, 0);

		// if there are any results then show what was searched, and show the search panel bar at the top
		if (!mSearchChunks.isEmpty()) {
			mSearchQuery = searchQuery;
			mWebViewFlipper.highlighOccurrencesOfString(searchQuery, scrollToParagraph);
			mSearchPanel.setVisibility(View.VISIBLE);
			TextView view = (TextView)mSearchPanel.findViewById(R.id.search_text);
			view.setText(searchQuery);
			// With another hit cached, the buttons are set from the cache; otherwise the next page
			// is fetched before Next is enabled.
			if (doesNextResultExist()) {
				toggleNextSearchButton(true);
				togglePrevSearchButton();
			}
			else {
				getMoreSearchResults();
			}
		}
		
	}
	
	private void getMoreSearchResults() {
		// Next is disabled while the fetch runs, so it cannot step past the cached hits. One fetch
		// runs at a time: a second would read the same saved position and add the same page again.
		toggleNextSearchButton(false);
		if (mIsFetching) return;
		mIsFetching = true;
		new Thread() {
			public void run() {
			  // The same page size as ReadingSearch, which the offset arithmetic in getSearchOffset
			  // relies on.
			  final List<ReadingSearchResult> results = ModelBookChapterParagraph.getNextSearchResults(mActivity, EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt, mSearchQuery, ReadingSearch.NUM_ITEMS_PER_PAGE, false);
	    	mActivity.runOnUiThread(new Runnable() {
	    		public void run() {
						// Added on the UI thread, which reads the chunks.
						stashChunk(results);
						mIsFetching = false;
						// Next stays disabled when the fetch returned nothing.
						toggleNextSearchButton(!results.isEmpty());
						togglePrevSearchButton();
	    		}
	    	});
			};
		}.start();
	}
	
	/**
	 * Unlike ReadingSearch, the hits are stored as fetched, text fields included; an empty page
	 * adds no chunk.
	 */
	private void stashChunk(List<ReadingSearchResult> results) {
		// stash the results chunk
    	if (!results.isEmpty()) {		
			// get the info from the pref
    		PreferenceFTS ftsPref = PreferenceFTS.getFTS(mActivity);
			ReadingSearchResultChunk chunk = new ReadingSearchResultChunk();
			chunk.end_item_id = ftsPref.getLastBookId();
			chunk.end_offset = ftsPref.getLastOffset();
			chunk.end_position_in_loop = ftsPref.getLastPositionInLoop();
			chunk.results = results;
			mSearchChunks.add(chunk);
    	}
	}
	
	private boolean doesNextResultExist() {
		return doesSearchOffsetExist(mSearchOffset + 1);
	}
	
	/**
	 * Maps the flat offset to chunk offset / 30 and index offset % 30; offset 45 is chunk 1, index
	 * 15. Every chunk before the last is taken to hold exactly 30 hits.
	 */
	private ReadingSearchResult getSearchOffset(int offset) {
		return mSearchChunks.get(offset/ReadingSearch.NUM_ITEMS_PER_PAGE).results.get(offset%ReadingSearch.NUM_ITEMS_PER_PAGE);
	}
	
	/**
	 * An offset that is negative or past the cache raises IndexOutOfBoundsException in the lookup
	 * and yields false; -1 gives index -1 in chunk 0.
	 */
	private boolean doesSearchOffsetExist(int offset) {
		try {
			getSearchOffset(offset);
		}
		catch (IndexOutOfBoundsException e) {return false;}
		
		return true;
	}
	
	public void onClickSearchPrevious(View v) {
		// The offset moves back before the lookup; the item and chapter in this Reading's intent
		// tell whether the hit is on the page shown now.
		ReadingSearchResult result = getSearchOffset(--mSearchOffset);
		int itemId = mIntent.getIntExtra(Reading.EXTRA_ITEM_ID, -1);
		int chapterId = mIntent.getIntExtra(Reading.EXTRA_CHAPTER_ID, 0);
		if (itemId == result.downloadItemId && chapterId == result.chapterId) {
			mWebViewFlipper.scrollToParagraphId(result.paragraphId);
			mWebViewFlipper.highlighOccurrencesOfString(mSearchQuery, result.paragraphId);
			togglePrevSearchButton();
			toggleNextSearchButton();
		}
		else {
			openSearchIntent(result);
		}
	}
	
	public void onClickSearchNext(View v) {
		// The offset moves forward before the lookup, and the same item and chapter test picks
		// scrolling in place or reopening Reading.
		ReadingSearchResult result = getSearchOffset(++mSearchOffset);
		int itemId = mIntent.getIntExtra(Reading.EXTRA_ITEM_ID, -1);
		int chapterId = mIntent.getIntExtra(Reading.EXTRA_CHAPTER_ID, 0);
		if (itemId == result.downloadItemId && chapterId == result.chapterId) {
			mWebViewFlipper.scrollToParagraphId(result.paragraphId);
			mWebViewFlipper.highlighOccurrencesOfString(mSearchQuery, result.paragraphId);
			if (doesNextResultExist()) {
				toggleNextSearchButton(true);
			}
			else {
				getMoreSearchResults();
			}
			togglePrevSearchButton();
		}
		else {
			openSearchIntent(result);
		}
	}
	
	private void openSearchIntent(ReadingSearchResult result) {
        Intent intent = new Intent(mActivity, Reading.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(Reading.EXTRA_PARAGRAPH_ID, result.paragraphId);
        intent.putExtra(Reading.EXTRA_CHAPTER_ID, result.chapterId);
        intent.putExtra(Reading.EXTRA_ITEM_ID, result.downloadItemId);
        intent.putExtra(Reading.EXTRA_SEARCH_OFFSET, mSearchOffset);
        // mSearchChunks came from getParcelableArrayListExtra as an ArrayList, which this cast
        // relies on.
        intent.putParcelableArrayListExtra(Reading.EXTRA_SEARCH_RESULTS_CHUNK, (ArrayList<? extends Parcelable>)mSearchChunks);
        intent.putExtra(SearchManager.QUERY, mSearchQuery);
        mActivity.startActivity(intent);
        
				// Both buttons are disabled once the new intent is sent.
				toggleNextSearchButton(false);
				togglePrevSearchButton(false);
	}
	
	private void toggleNextSearchButton() {
		toggleNextSearchButton(doesSearchOffsetExist(mSearchOffset));
	}
	
	/**
	 * The button is looked up on first use, and its icon switches between black and grey to match
	 * the enabled state.
	 */
	private void toggleNextSearchButton(boolean enabled) {
		if (mSearchNextButton == null) mSearchNextButton = (Button)mActivity.findViewById(R.id.button_search_next);
		mSearchNextButton.setEnabled(enabled);
		if (enabled)
			mSearchNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next_black, 0);
		else
			mSearchNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next_grey, 0);
	}
	
	private void togglePrevSearchButton() {
		togglePrevSearchButton(mSearchOffset > 0);
	}
		
	private void togglePrevSearchButton(boolean enabled) {
		if (mSearchPrevButton == null) mSearchPrevButton = (Button)mActivity.findViewById(R.id.button_search_prev);
		mSearchPrevButton.setEnabled(enabled);
		if (enabled)
			mSearchPrevButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.previous_black, 0, 0, 0);
		else
			mSearchPrevButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.previous_grey, 0, 0, 0);
	}
}
