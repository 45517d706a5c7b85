/*
 * Runs a full-text search for the query in an ACTION_SEARCH intent and lists the hits in a list
 * that loads more pages as it scrolls. handleIntent fetches the first page and the total hit count
 * on a worker thread, then builds the layout, filter spinner and endless adapter on the UI thread.
 * MyEndlessAdapter fetches each later page in the background. Every page is also stored as an
 * ids-only chunk in mResultsChunk, and a tap hands a copy of those chunks, the tapped position and
 * the query to Reading.
 */
package egw.estate;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelBookChapterParagraph;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceFTS;
import egw.estate.models.PreferenceUser;

import java.util.ArrayList;
import java.util.List;

public class ReadingSearch extends ListActivity {
	/**
	 * Page size for every fetch; list positions map to chunks by dividing by it, and
	 * ReadingSearchBrain does the same arithmetic with this value.
	 */
	public static final int NUM_ITEMS_PER_PAGE = 30;
	private PreferenceFTS ftsPref;
	public static final String EXTRA_IS_BIBLE_SEARCH = "extra_is_bible_search";
	private boolean isBibleSearch = false;
	private List<ModelExtDownloadItem> mDownloadItems;
	/**
	 * One entry per non-empty page, in fetch order, so list position p lies in chunk p / 30 at
	 * index p % 30; guarded by the activity lock.
	 */
	private List<ReadingSearchResultChunk> mResultsChunk = new ArrayList<ReadingSearchResultChunk>();
	private PowerManager.WakeLock mWakeLock;
	private ProgressDialog mDialog;
	private String mQuery;
	MyEndlessAdapter mEndlessAdapter;
	/**
	 * Holds the first page and is the list the wrapped ListAdapter is built on.
	 */
	List<ReadingSearchResult> mResults = new ArrayList<ReadingSearchResult>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running during the initial query even if the screen goes
        // off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EGW.DownloadManager");
        mDialog = new ProgressDialog(this);
	    mDialog.setMessage(getString(R.string.progress_message_default));
        
	    isBibleSearch = getIntent().getExtras().getBoolean(EXTRA_IS_BIBLE_SEARCH);
	    // The progress layout stays up until the first page arrives and setupContentView replaces
	    // it.
	    setContentView(R.layout.progress);
	    
        handleIntent(getIntent());
    }

    /**
     * Replaces the progress layout with the result list, wires the action bar, and fills the
     * filter spinner with "all" plus one title per searchable item, Bibles only when isBibleSearch
     * is set. It then selects the row of the stored search method.
     */
    private void setupContentView() {
    	setContentView(R.layout.fts_list);
    	
    	ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
    	actionBar.setTitle(mQuery);
		
		Intent homeIntent = new Intent(this, Dashboard.class);
		actionBar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
		
		actionBar.addAction(new ActionBar.OnClickAction(new View.OnClickListener() {
			public void onClick(View view) {
				onSearchRequested();
			}
		}, R.drawable.search_white));
		
		final Spinner spinner = (Spinner) findViewById(R.id.spinner);
		// Row 0 is "all" and row n is mDownloadItems[n - 1]. A pick equal to the stored search
		// method returns early; otherwise the new method is saved, the chunks are cleared and the
		// search runs again.
		spinner.setOnItemSelectedListener(
		        new Spinner.OnItemSelectedListener() {
		        	@Override
							public void onItemSelected(AdapterView<?> parentView,
									View selectedItemView, int position, long id) {
		        		PreferenceUser user = PreferenceUser.getUser(ReadingSearch.this);
		        		int lastSearchMethod = user.getSearchMethod();
		        		if (position == 0) {
		        			// -2: all Bibles, -1: all books
		        			if (lastSearchMethod == -2
		    	        			|| lastSearchMethod == -1)  return;
		        			user.setSearchMethod(isBibleSearch ? -2 : -1);
		        			user.save();
		        		} else {
		        			ModelExtDownloadItem item = mDownloadItems.get(position - 1);
		        			if (lastSearchMethod == item.getUniqueId()) return;
		        			user.setSearchMethod(item.getUniqueId());
		        		}
		        		
		        		// save it and update the view		        		
		        		user.save();
		        		// Cleared so that chunks from the previous filter do not mix with pages of
		        		// the new result list.
		        		mResultsChunk = new ArrayList<ReadingSearchResultChunk>();
		        		if (mDialog != null) mDialog.show();
		        		handleIntent(getIntent());
									
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {}

		      });
		
		if (isBibleSearch)
			mDownloadItems = ModelExtDownloadItem.getAllSearchableBibles(this, EGWApplication.getInstance().mDbHelperExt);
		else
			mDownloadItems = ModelExtDownloadItem.getAllSearchable(this, EGWApplication.getInstance().mDbHelperExt);
		
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, convertDownloadedItemsToString(mDownloadItems));
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
			
			PreferenceUser user = PreferenceUser.getUser(this);
			int lastSearchmethod = user.getSearchMethod();

			// If the stored method matches no item, index stays -1 and row 0, "all", is selected;
			// a match at item 2 selects row 3.
			int index = -1;
			int i = 0;
			for (ModelExtDownloadItem item : mDownloadItems) {
				if (item.getUniqueId() == lastSearchmethod) {
					index = i;
					break;
				}
				i++;
			}
			spinner.setSelection(index + 1);
    }
    
		@Override
		public boolean onSearchRequested() {
			// The search button opens the Search screen in full-text mode, and returning true
			// marks the request as handled.
			Intent i = new Intent(this, Search.class); 
			i.putExtra(Search.EXTRA_TYPE, SearchType.SEARCH_TYPE.FTS);
			startActivity(i);
			return true;
		}
    
		/**
		 * Changing the selection to row 0 fires the spinner listener, which switches to the "all"
		 * method.
		 */
		public void onClickResetFilter(View view) {
			((Spinner) findViewById(R.id.spinner)).setSelection(0);
		}
		
		private List<String> convertDownloadedItemsToString(List<ModelExtDownloadItem> items) {
			List<String> result = new ArrayList<String>();
			// Row 0 of the spinner; item rows follow in list order, which the listener's position
			// - 1 relies on.
			result.add(getString(R.string.filter_all));
			for (ModelExtDownloadItem item : items)
				result.add(item.getTitle());
			return result;
		}
		
		@Override
		protected void onNewIntent(Intent intent) {
				super.onNewIntent(intent);
				setIntent(intent);
				// A new query starts a new result set, as a new filter does.
				mResultsChunk = new ArrayList<ReadingSearchResultChunk>();
				handleIntent(intent);
		}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// ftsPref stays null until stashChunk has stored a page.
    	if (ftsPref != null) ftsPref.save();
    }
   
    private void handleIntent(Intent intent) {
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) finish();
        
        // Read from the activity intent, which onNewIntent and the spinner listener both keep
        // current.
        mQuery = getIntent().getStringExtra(SearchManager.QUERY);
        
    	new Thread() {
    		public void run() {
    			mWakeLock.acquire();
    			// At most NUM_ITEMS_PER_PAGE hits; stashChunk then reads the position
    			// PreferenceFTS holds after this call.
    			mResults = ModelBookChapterParagraph.getInitialSearchResults(
    					ReadingSearch.this, 
    					EGWApplication.getInstance().mDbHelper, 
    					EGWApplication.getInstance().mDbHelperExt, 
    					mQuery, 
    					NUM_ITEMS_PER_PAGE);
    			mWakeLock.release();
    	    	stashChunk(mResults);
    	    	
    	    	// The list is built before the count query starts, so hits show without waiting
    	    	// for the total.
    	    	runOnUiThread(new Runnable() {
    	    		public void run() {
    					setupContentView();
    					
	    	        mEndlessAdapter = new MyEndlessAdapter(ReadingSearch.this, new ListAdapter(ReadingSearch.this, mResults), R.layout.pending_view);
		    			setListAdapter(mEndlessAdapter);
		    			if (mDialog != null && mDialog.isShowing())
		    				mDialog.dismiss();
    	    		}
    	    	});
    	    	
    	    	// The total is counted on this worker thread after the first page has been posted.
    	    	final int numResults = ModelBookChapterParagraph.getNumSearchResultsForQuery(
    	    			ReadingSearch.this,
    	    			EGWApplication.getInstance().mDbHelper, 
    					EGWApplication.getInstance().mDbHelperExt, 
    					mQuery);
    	    	
    	    	// Posted after the runnable above, so the action bar found here is the one from
    	    	// fts_list, and the title changes from the bare query to "hits (n): query".
    	    	runOnUiThread(new Runnable() {
    	    		public void run() {
			    		ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
			    		actionBar.setTitle(getString(R.string.search_hits) + " (" + String.valueOf(numResults) + "): " + mQuery);
    	    		}
    	    	});
    			
    		}
    	}.start();
      
    	
    }
    
	/**
	 * Called from the initial worker thread and from the endless adapter's background load, hence
	 * synchronized; onListItemClick copies the chunks under the same lock. Only the three ids are
	 * copied into each stored hit, and those ids are all ReadingSearchBrain reads from a hit. An
	 * empty page adds no chunk.
	 */
	private synchronized void stashChunk(List<ReadingSearchResult> results) {
		// stash the results chunk
    	if (!results.isEmpty()) {		
    		List<ReadingSearchResult> newResults = new ArrayList<ReadingSearchResult>();		
    		for (ReadingSearchResult result : results) {
    			ReadingSearchResult newResult = new ReadingSearchResult();
    			newResult.chapterId = result.chapterId;
    			newResult.downloadItemId = result.downloadItemId;
    			newResult.paragraphId = result.paragraphId;
    			newResults.add(newResult);
    		}		
			// get the info from the pref
			ftsPref = PreferenceFTS.getFTS(this);
			// The chunk records the position PreferenceFTS holds right after the page was fetched:
			// end item id, offset and position in loop.
			ReadingSearchResultChunk chunk = new ReadingSearchResultChunk();
			chunk.end_item_id = ftsPref.getLastBookId();
			chunk.end_offset = ftsPref.getLastOffset();
			chunk.end_position_in_loop = ftsPref.getLastPositionInLoop();
			chunk.results = newResults;
			mResultsChunk.add(chunk);
    	}
	}
    
    /**
     * Renders each hit as title, code and paragraph text, reusing the recycled row when one is
     * given.
     */
    public class ListAdapter extends ArrayAdapter<ReadingSearchResult> {

    	ListAdapter(Activity context, List<ReadingSearchResult> items) {
			   super(context, R.id.bookTitle, items);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {  
			  View row = convertView;
		    if(row == null)
		    	row = getLayoutInflater().inflate(R.layout.reading_search_adapter, null);
		    
		    TextView title = (TextView)row.findViewById(R.id.bookTitle);
		    TextView code = (TextView)row.findViewById(R.id.bookCode);
		    TextView paragraph = (TextView)row.findViewById(R.id.bookParagraph);
		    
		    ReadingSearchResult holder = getItem(position);
		    title.setText(holder.title);
		    code.setText(holder.code);
		    // content holds HTML, so it is parsed rather than shown as raw tags.
		    paragraph.setText(Html.fromHtml(holder.content));
		    
		    return(row);
		}
	} 

    /**
     * Wraps ListAdapter so that reaching the end of the list loads the next page:
     * cacheInBackground fetches and stores it off the UI thread, then appendCachedData adds it to
     * the visible list.
     */
    private class MyEndlessAdapter extends EndlessAdapter {
    	/**
    	 * Hands each fetched page from cacheInBackground to appendCachedData.
    	 */
    	private List<ReadingSearchResult> newResults;
    	
    	public MyEndlessAdapter(Context context, ListAdapter wrapped,
				int pendingResource) {
			super(context, wrapped, pendingResource);    		
    	}
    	
		@Override
		protected void appendCachedData() {
			ListAdapter adapter = (ListAdapter)getWrappedAdapter();
			for (ReadingSearchResult result : newResults) {
				adapter.add(result);
			}		
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			List<ReadingSearchResult> latestResults = ModelBookChapterParagraph.getNextSearchResults(
					getContext(), 
					EGWApplication.getInstance().mDbHelper, 
					EGWApplication.getInstance().mDbHelperExt, 
					mQuery, 
					NUM_ITEMS_PER_PAGE);
			// Stashed in the same order as appended, keeping chunk k aligned with list positions
			// 30k to 30k + 29.
			stashChunk(latestResults);
			newResults = latestResults;
			// An empty page ends the endless loading.
			return (!newResults.isEmpty());
		}
    }  
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ReadingSearchResult holder;
		// A position with no hit behind it ends the tap without opening anything.
		try { holder = (ReadingSearchResult)getListAdapter().getItem(position); } 
		catch (IndexOutOfBoundsException e) {return;}	    
		Log.i("Search", "chatper id: " + holder.chapterId + " item id: " + holder.downloadItemId);
		
        Intent intent = new Intent(this, Reading.class);
        // REORDER_TO_FRONT and SINGLE_TOP bring an existing Reading forward and deliver the intent
        // to it rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(Reading.EXTRA_PARAGRAPH_ID, holder.paragraphId);
        intent.putExtra(Reading.EXTRA_CHAPTER_ID, holder.chapterId);
        intent.putExtra(Reading.EXTRA_ITEM_ID, holder.downloadItemId);
        // The list position doubles as the search offset, because the list and the chunks hold
        // hits in the same order.
        intent.putExtra(Reading.EXTRA_SEARCH_OFFSET, position);
        // A copy, taken under the lock of stashChunk, which the endless list calls off the UI thread.
        synchronized (this) {
            intent.putParcelableArrayListExtra(Reading.EXTRA_SEARCH_RESULTS_CHUNK, new ArrayList<ReadingSearchResultChunk>(mResultsChunk));
        }
        intent.putExtra(SearchManager.QUERY, mQuery);
        startActivity(intent);
	}
}
