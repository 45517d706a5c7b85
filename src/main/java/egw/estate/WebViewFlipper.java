/*
 * Shows a downloaded book's chapters in a ViewFlipper whose WebView children are used as a ring:
 * the child at mCurrentCounter is on screen, and neighbouring children are preloaded with the
 * chapters ahead of and behind it as the reader flips. Chapter HTML is built on a worker thread
 * from the paragraph rows of the download's SQLite database, with each sentence wrapped in a span,
 * and is loaded with asset-relative CSS and scripts. The chrome client counts finished loads,
 * blocks flipping until every pending load reports done, and then injects the stored highlights,
 * notes and bookmarks. The remaining methods call the page's JavaScript for selection, search
 * highlighting, scrolling and font size, and each flip inserts a history row. The constructor
 * starts loading the first chapter before the chapter list exists, so the first completed load
 * waits for mHasInitChapters before it preloads neighbours.
 */
package egw.estate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.j256.ormlite.dao.Dao;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelBookChapter;
import egw.estate.models.ModelBookChapterParagraph;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelHistory;
import egw.estate.models.ModelPeriodicalParagraph;
import egw.estate.models.PreferenceSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class WebViewFlipper {

	private static final String TAG = "EGW.WebViewFlipper";
	private static final boolean LOGV = false;
	private static final boolean PROFILE = false;
	
	
	/**
	 * Index of the flipper child on screen; getNextCounter and getPreviousCounter wrap it around
	 * the child count.
	 */
	private int mCurrentCounter = 0;
	private ViewFlipper mFlipper;
	private Activity mContext;
	/**
	 * Number of WebViews passed to the constructor; it is both the ring size and the
	 * completed-load count that allows flipping.
	 */
	private final int MAX;
	private SQLiteDatabase mDb;
	/**
	 * Bound to the main looper, so runnables posted from the polling threads below run on the UI
	 * thread, where the WebView calls are made.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ActionBar mActionBar;

	public void onDestroy() {
		// nothing done here
	}

	/**
	 * onDestroy does nothing, so this is the only place in this class where mDb is closed; it runs
	 * only when the object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		// make sure the DB gets closed
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}

		super.finalize();
	}

	public ViewFlipper getViewFlipper() {
		return mFlipper;
	}

	/**
	 * Exposes the connection to subclasses that override the cursor methods.
	 */
	protected SQLiteDatabase getDb() {
		return mDb;
	}

	public ModelExtDownloadItem getDownloadItem() {
		return mDownloadItem;
	}

	private ModelExtDownloadItem mDownloadItem;

    /**
     * baseWebViews sets the ring size, and startingChapterId is shown first in child 0. If the
     * database cannot be opened, the activity is finished and the constructor returns early,
     * leaving mDownloadItem, the chapters and the action bar unset.
     */
    public WebViewFlipper(Activity context,
	    ViewFlipper flipper, ModelExtDownloadItem downloadItem,
	    int startingChapterId, List<WebView> baseWebViews) {

	mFlipper = flipper;
	MAX = baseWebViews.size();
	// Starts full, so the first loadDataFor drops it to MAX - 1 and flipping stays blocked until
	// that page reports progress 100.
	mNumOfWebViewsCurrentlyLoaded = MAX;
	mContext = context;

	try {

		mDb = Utilities.openDownloadedDatabase(context, downloadItem,
			EGWApplication.getInstance().mDbHelper,
			EGWApplication.getInstance().mDbHelperExt);

	} catch (MySqliteException e) {
	    Log.e(TAG, "Could not open the database connection. Error: "
		    + e.getMessage());
	    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT)
		    .show();
	    context.finish();
	    return;
	}

	mDownloadItem = downloadItem;

	int i = 0;
	// Each view gets its own chrome client holding its child index, so completion callbacks can
	// tell which ring slot finished.
	for (WebView tempWebView : baseWebViews) {
	    tempWebView.setWebChromeClient(new MyWebChromClient(i));
	   
	    mFlipper.addView(tempWebView);
	    i++;

	}

	// Child 0 is the first ring slot shown, matching the initial mCurrentCounter of 0.
	loadDataFor(0, startingChapterId);

	// Runs after the first load has started; the initial-load thread in the chrome client waits on
	// the flag set here before preloading neighbours.
	initChapters(startingChapterId);

	saveHistory();

	mFlipper.setVisibility(View.VISIBLE);

	mActionBar = (ActionBar) context.findViewById(R.id.actionbar);
	// The argument is not used for the number; the title is built from the current chapter.
	mActionBar.setTitle(getActionBarTitleForChapter(mChapterIdCurrent));
    }

    /**
     * Chapter id to the chapter's "number" column, read by getCurrentChapterNum.
     */
    private HashMap<Integer, Integer> mChapterNum;
	/**
	 * Decremented whenever a view starts loading a new chapter and incremented when a view reports
	 * progress 100. It is floored at 0, and flipping is allowed only when it is at least MAX.
	 */
	private int mNumOfWebViewsCurrentlyLoaded;

    /**
     * Builds the ordered chapter id list from getChapters, in cursor order, and records the first
     * and last ids. If the cursor is empty, both stay 0, the list is empty, and hasNextPage and
     * hasPrevPage compare against 0.
     */
    private void initChapters(int chapterIdCurrent) {

	mChapters = new ArrayList<Integer>();
	mChapterNum = new HashMap<Integer, Integer>();

	Cursor chapters = getChapters(mDb);
	chapters.moveToFirst();
	while (!chapters.isAfterLast()) {
	    int chapterId = chapters.getInt(chapters
		    .getColumnIndex("_id"));
	    int chapterNum = chapters.getInt(chapters
		    .getColumnIndex("number"));

	    // isFirst and isLast are both true on a single-row cursor, so one chapter is then both
	    // first and last and neither flip is allowed.
	    if (chapters.isFirst()) {
		mChapterFirst = chapterId;
	    }
	    if (chapters.isLast()) {
		mChapterLast = chapterId;
	    }

	    mChapters.add(chapterId);

	    mChapterNum.put(chapterId, chapterNum);

	    chapters.moveToNext();
	}
	chapters.close();

	mChapterIdCurrent = chapterIdCurrent;

	// Read by a busy-waiting thread started from onProgressChanged.
	mHasInitChapters = true;

    }

    // can be overridden to supply other chapters
    protected Cursor getChapters(SQLiteDatabase db) {

	// Default chapter source; the rows need "_id" and "number" columns for initChapters.
	return ModelBookChapter.getChapters(db);
    }

    // the chapters
    private List<Integer> mChapters;
    /**
     * Id, not list position; navigation finds its position with mChapters.indexOf.
     */
    private int mChapterIdCurrent;
    // first chapter
    private int mChapterFirst;
    // last chapter
    private int mChapterLast;

    private boolean shouldShowNextOrPrev() {

	// True once the count is at least MAX, meaning no load started by loadDataFor is still
	// pending. For example, with MAX of 3, a flip that preloads one view drops the count to 2 and
	// blocks the next flip until that view reports 100.
	return mNumOfWebViewsCurrentlyLoaded > MAX - 1;
    }
    /**
     * Flips forward one slot, then moves the chapter id to its successor in mChapters. It then
     * refreshes the title, calls the page's toggleSelectToolTip, preloads ahead and records
     * history, in that order.
     */
    public void showNext() {
	if (hasNextPage() && shouldShowNextOrPrev()) {

	    mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
		    R.anim.slide_out_left));
	    mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
		    R.anim.slide_in_right));

	    mFlipper.showNext();

	    // Updated after showNext so it again names the visible child, which getCurrentWebView and
	    // the preload offsets depend on.
	    mCurrentCounter = getNextCounter();

	    try {
		// hasNextPage already excludes the last chapter, so the catch returns only when the
		// current id has no successor in the list. In that case the flipper has already moved but
		// the title and history are left unchanged.
		mChapterIdCurrent = mChapters.get(mChapters
			.indexOf(mChapterIdCurrent) + 1);
	    } catch (IndexOutOfBoundsException e) {
		return;
	    }

	    mActionBar.setTitle(getActionBarTitleForChapter(mChapterIdCurrent));
		
	    getCurrentWebView().loadUrl("javascript:toggleSelectToolTip()");

	    // Uses the new mCurrentCounter and chapter id to fill the next MAX / 2 slots ahead;
	    // already-matching slots are skipped by loadDataFor.
	    loadDataForNext();

	    saveHistory();
	}


    }

    /**
     * Compares ids, so a current id equal to mChapterLast is treated as the end even if it appears
     * elsewhere in the list.
     */
    public Boolean hasNextPage() {
	return !(mChapterIdCurrent == mChapterLast);
    }

    /**
     * Mirror of showNext: flips back one slot, moves to the preceding chapter id, and preloads
     * behind instead of ahead.
     */
    public void showPrev() {
	if (hasPrevPage() && shouldShowNextOrPrev()) {

	    mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
		    R.anim.slide_out_right));
	    mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
		    R.anim.slide_in_left));

	    mFlipper.showPrevious();

	    // now update the counters
	    mCurrentCounter = getPreviousCounter();

	    // now setup the current index
	    try {
		// Same as showNext: the flip has already happened when the catch returns, and hasPrevPage
		// normally prevents that case.
		mChapterIdCurrent = mChapters.get(mChapters
			.indexOf(mChapterIdCurrent) - 1);
	    } catch (IndexOutOfBoundsException e) {
		return;
	    }

	    mActionBar.setTitle(getActionBarTitleForChapter(mChapterIdCurrent));

	    getCurrentWebView().loadUrl("javascript:toggleSelectToolTip()");

	    loadDataForPrev();

	    saveHistory();
	}

    }

    public Boolean hasPrevPage() {
	return !(mChapterIdCurrent == mChapterFirst);
    }

    /**
     * Chapter id to title, filled on first lookup so repeated history saves skip the query.
     */
    private HashMap<Integer, String> mCachedChapterTitles = new HashMap<Integer, String>();

    /**
     * Returns "" when getChapterForId gives null. When the cursor has no row, nothing is cached
     * and the map lookup returns null.
     */
    protected String getTitleForChapter(int chapterId) {

	if (!mCachedChapterTitles.containsKey(chapterId)) {
	    Cursor cursor = getChapterForId(mDb, chapterId);
	    if (cursor == null)
		return "";
	    cursor.moveToFirst();
	    if (!cursor.isAfterLast()) {
		mCachedChapterTitles.put(
			chapterId,
			cursor.getString(cursor
				.getColumnIndex(ModelBookChapter.COL_TITLE)));
	    }
	    cursor.close();
	}

	return mCachedChapterTitles.get(chapterId);

    }
    
    protected String getActionBarTitleForChapter(int chapterId) {

    	// getCurrentChapterNum returns -1 when no number is known, so that case is shown as the
    	// Roman form of 1.
    	Integer chapterNum = getCurrentChapterNum();
    	
    	String numString = "" + chapterNum;
        // Negative chapter numbers are shown as Roman numerals of their absolute value; for
        // example, -3 is passed to binaryToRoman as 3, while 0 and positive numbers stay decimal.
        if(chapterNum < 0) {
        	numString = RomanConversion.binaryToRoman(chapterNum * -1);
        }
        
    	// Result has the form "< CODE <chapter string> N", using the download's code and the
    	// localized chapter label.
    	String title = "< " + mDownloadItem.getCode() + 
    			" " + mContext.getString(R.string.chapter) + 
    			" " + numString;
		return title;

	}

    // can be overridden to supply another cursor
    protected Cursor getChapterForId(SQLiteDatabase db, int id) {


	// Queries mDb; the db parameter is passed by getTitleForChapter but not read here.
	return ModelBookChapter.getOneWhereChapterId(mDb, id);
    }

    /**
     * Calculate the next counter and sets it back to 0 if need be
     */
    private int getNextCounter() {
	// Wraps forward; with 3 children, counter 2 gives 0 and counter 0 gives 1.
	int max = mFlipper.getChildCount();
	if (mCurrentCounter == max - 1) {
	    return 0;
	} else {
	    return mCurrentCounter + 1;
	}

    }

    /**
     * Calculate the previous counter and sets it back to the last one if need
     * be
     */
    private int getPreviousCounter() {
	int max = mFlipper.getChildCount();

	// Wraps backward; with 3 children, counter 0 gives 2.
	if (mCurrentCounter == 0) {
	    return max - 1;
	} else {
	    return mCurrentCounter - 1;
	}
    }
    
    public int getCurrentChapterId() { 
	return mChapterIdCurrent;
    }
    
    /**
     * Returns -1 before initChapters has run or when the current id has no number entry.
     */
    public int getCurrentChapterNum() { 
    	int chapterNum = -1;
    	if( mChapterNum != null ) {
	    	Integer num = mChapterNum.get(getCurrentChapterId());
	    	
	    	if( num != null ) { 
	    		chapterNum = num;
	    	}
    	}
    	return chapterNum;
    }

    /**
     * Valid only while mCurrentCounter is kept in step with the flipper's displayed child, which
     * showNext and showPrev do.
     */
    public WebView getCurrentWebView() {

	int index = mCurrentCounter;

	return (WebView) mFlipper.getChildAt(index);
    }

    public WebView getNextWebView() {
	int index = getNextCounter();

	return (WebView) mFlipper.getChildAt(index);
    }

    public WebView getPrevWebView() {
	int index = getPreviousCounter();

	return (WebView) mFlipper.getChildAt(index);
    }

    /**
     * Takes a child index, not a chapter id. It throws NullPointerException for an index with no
     * child, and the cast throws if the child is not a WebView.
     */
    public WebView getWebViewId(int webViewId) {
	WebView rv = (WebView) mFlipper.getChildAt(webViewId);

	if (rv == null) {
	    throw new NullPointerException("No webview found for the id: "
		    + webViewId);
	}

	if (rv instanceof WebView) {

	    return rv;

	} else {
	    throw new ClassCastException("Expected view to be of type WebView.");
	}

    }

    /**
     * Cleared the first time the visible view finishes loading, so the neighbour preload it
     * triggers happens once.
     */
    private boolean mIsInitialLoad = true;

    private boolean mHasInitChapters = false;

    /**
     * Fills the MAX / 2 ring slots after the current one with the chapters after the current one.
     * For example, with MAX of 5, mCurrentCounter 4 and the current chapter at list index 7, i = 0
     * puts chapter index 8 in slot 0 and i = 1 puts chapter index 9 in slot 1.
     */
    private void loadDataForNext() {
	int numToLoad = MAX / 2;

	for (int i = 0; i < numToLoad; i++) {

	    int chapterKey = mChapters.indexOf(mChapterIdCurrent) + i;
	    try {
		int chapterId = mChapters.get(chapterKey + 1);

		// Slot offsets wrap by subtracting the child count once, which is enough because i stays
		// below MAX / 2.
		int nextWebViewId = mCurrentCounter + 1 + i;
		if (nextWebViewId >= mFlipper.getChildCount()) {
		    nextWebViewId -= mFlipper.getChildCount();
		}

		// Running past the end of mChapters throws here and ends the loop, so near the last
		// chapter fewer slots are filled.
		loadDataFor(nextWebViewId, chapterId);
	    } catch (IndexOutOfBoundsException e) {
		// we can't figure out what the next one is so just don't load
		// anything
		break;
	    }

	}
    }

    /**
     * Mirror of loadDataForNext: fills the MAX / 2 slots before the current one with the preceding
     * chapters, stopping at the start of the list.
     */
    private void loadDataForPrev() {
	int numToLoad = MAX / 2;

	for (int i = 0; i < numToLoad; i++) {
	    int chapterKey = mChapters.indexOf(mChapterIdCurrent) - i;

	    try {
		int chapterId = mChapters.get(chapterKey - 1);

		// Adds the child count once when the offset goes negative; for example, counter 0 with 5
		// children gives slot 4 for i = 0.
		int previousWebViewId = mCurrentCounter - 1 - i;
		if (previousWebViewId < 0) {
		    previousWebViewId += mFlipper.getChildCount();
		}
		loadDataFor(previousWebViewId, chapterId);
	    } catch (IndexOutOfBoundsException e) {
		// we can't figure out what the previous one is so just don't load
		// anything
		break;
	    }

	}

    }

    /**
     * Loads a chapter into a ring slot unless that slot's tag already holds the chapter id, so
     * flipping back and forth does not reload pages that are still valid.
     */
    private void loadDataFor(final int webViewId, final int chapterId) {

	final WebView view = getWebViewId(webViewId);

	// The tag is the chapter id last requested for this view; onProgressChanged reads it to know
	// which chapter's annotations to inject.
	Integer oldChapterId = (Integer) view.getTag();

	if (oldChapterId == null || oldChapterId != chapterId) {
	    view.stopLoading();
	    // Set before the worker starts, so a second request for the same slot and chapter is
	    // skipped even while the first is still running.
	    view.setTag(chapterId);
	    
	    // A pending load blocks flipping until the chrome client counts it back up at progress
	    // 100.
	    mNumOfWebViewsCurrentlyLoaded--;
	    if(mNumOfWebViewsCurrentlyLoaded < 0)
	    	mNumOfWebViewsCurrentlyLoaded = 0;
		
	    // Paragraph querying and HTML building run off the UI thread; only the WebView load is
	    // handed back to it.
	    new Thread() {
		public void run() {
		    Cursor cursorParagraphs = getParagraphsForChapter(mDb,chapterId);
		    String content = concatinateCursorParagraphs(
				cursorParagraphs, chapterId);
		    cursorParagraphs.close();
		    // loadData posts to the UI thread again itself, so the content is applied through two
		    // runOnUiThread hops.
		    mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    loadData(webViewId, content);
			}
		    });

		}
	    }.start();

	}

    }

    // can be overridden to supply other paragraphs
    protected Cursor getParagraphsForChapter(SQLiteDatabase db, int chapterId) {
	// Called on the worker thread in loadDataFor and on the caller's thread in
	// getTtsTextForCurrentChapter; it queries mDb rather than the db argument.
	return ModelBookChapterParagraph.getAllWhereChapterId(mDb, chapterId);
    }

    /**
     * Returns one string per paragraph of the current chapter for speech. Any exception stops the
     * loop and returns the paragraphs read so far, and the cursor is closed in every case.
     */
    public ArrayList<String> getTtsTextForCurrentChapter() {

	ArrayList<String> paragraphs = new ArrayList<String>();

	Cursor cursor = null;
	
	try {
	    cursor = getParagraphsForChapter(mDb, mChapterIdCurrent);
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
		// Sup elements are removed with their contents before other tags are stripped, so footnote
		// markers are not spoken; for example, "Hi<sup>2</sup> <b>you</b>" becomes "Hi you . . ".
		String paragraph = cursor
			.getString(cursor
				.getColumnIndex(ModelBookChapterParagraph.COL_CONTENT));
		// remove superscripts and strip html in here
		paragraphs.add(paragraph.replaceAll("<sup.*?\\>.*?</sup>", "")
			.replaceAll("<.*?\\>", "") + " . . " );
	    
		cursor.moveToNext();
	    }
	} catch(Exception e) {

	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}

	return paragraphs;
    }

    /**
     * WebView calls must be made on the UI thread, and the worker in loadDataFor calls this, hence
     * the runOnUiThread.
     */
    private void loadData(final int webViewId, final String content) {
	    mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {

		    WebView view = getWebViewId(webViewId);

		    // The asset base URL lets the relative main.css and script names in the header and
		    // footer resolve against the app's assets.
		    view.loadDataWithBaseURL("file:///android_asset/", getHeader()
		    	+ content + getFooter(), "text/html", "UTF-8", null);
		    
			}
	    });

    }

	private void writeHtmlToFile(String content, int chapterId) {
		File root = Environment.getExternalStorageDirectory();
		Log.i("ROOt", root.getAbsolutePath());
		File dir = new File(root, "profile" + File.separator + "egw");
		dir.mkdirs();
		File file = new File(dir, mDownloadItem.getCode() + chapterId + ".html");

		if (dir.canWrite()) {
			try {
				byte[] itemBytes = content.getBytes();
				FileOutputStream outFile = new FileOutputStream(file);
				outFile.write(itemBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	private String getHeader() {


	    SharedPreferences prefs = PreferenceManager
		    .getDefaultSharedPreferences(mContext);
	    // The font size string goes straight into the body style, so it must be a CSS size such as
	    // the default "120%".
	    String fontSize = prefs.getString("font_size", "120%");

	    PreferenceSystem sys = PreferenceSystem.getSystem(mContext);

		// The body class is "night" or "day" from PreferenceSystem, for main.css to style.
		return "<html><head><link rel=\"StyleSheet\" type=\"text/css\" href=\"main.css\" /></head><body style=\"font-size: "
				+ fontSize + "\" class=\"" + (sys.isNightMode() ? "night" : "day") + "\" >";

	}

	/**
	 * Scripts come after the body so they run once the paragraphs are parsed, executing in the
	 * order listed.
	 */
	private String getFooter() {

		return "</body>" + "<script type=\"text/javascript\" src=\"jquery.js\" ></script>"
			+"<script type=\"text/javascript\" src=\"search_web_view.js\" ></script>"
			+ "<script type=\"text/javascript\" src=\"text_selection.js\" ></script>"
			+ "<script type=\"text/javascript\" src=\"font_size.js\" ></script>"
			+"<script type=\"text/javascript\" src=\"main.js\" ></script>"
			+"<script type=\"text/javascript\" src=\"jquery-ui.js\" ></script>"
			+ "</html>";

	}

  
    /**
     * 
     * @param cursorParagraphs - a cursor with ModelBookChapterParagraph
     *            objects
     * @param chapterId - the id of the chapter 
     * @return - the HTML desired
     */
    protected String concatinateCursorParagraphs(Cursor cursorParagraphs, int chapterId) {
    	// The pattern is built once into a static field and shared by every instance and worker
    	// thread.
    	if( REGEX_SENTENCE == null ) {
    		buildRegex();
    	}
    	
    	String html = "";
		cursorParagraphs.moveToFirst();
		boolean isFirst = true; 
		
		// DOTALL lets a sentence span line breaks inside a paragraph, and CASE_INSENSITIVE makes
		// the abbreviation lookbehinds match "Mr." as well as "mr.".
		Pattern sentencePattern = Pattern.compile(REGEX_SENTENCE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);  
		
	    int increment = 0; 
		while (!cursorParagraphs.isAfterLast()) {
		    // The element id "paragraph<id>" and the paragraph_id attribute both carry the row id
		    // for the page scripts, and data-paragraph-inc is the zero-based position within the
		    // chapter.
		    int paragraphId = cursorParagraphs.getInt(cursorParagraphs.getColumnIndex(ModelBookChapterParagraph.COL_ID));
		    String id = "id='paragraph"+paragraphId+"'";
		    String clazz = cursorParagraphs.getString(cursorParagraphs.getColumnIndex(ModelBookChapterParagraph.COL_CSS_CLASSES));
		    String start;
		    
		    if( isFirst ) { 
		    	// Only the first paragraph gets the extra "first" class; the css classes column is
		    	// appended unescaped.
		    	start = "<div class='egw_paragraph first " + clazz + "' "+id+" paragraph_id='" + paragraphId  + "' data-paragraph-inc='"+ increment +"'>";
		    	isFirst = false;
		    } else { 
		    	start = "<div class='egw_paragraph " + clazz + "' "+id+" paragraph_id='" + paragraphId  + "' data-paragraph-inc='"+ increment +"'>";
		    }
		    
		    //get the paragraph
		    String paragraph = cursorParagraphs.getString(cursorParagraphs.getColumnIndex(ModelBookChapterParagraph.COL_CONTENT));
		    
		    //wrap each sentence in a span with appropriate class
		    paragraph = sentencePattern.matcher(paragraph).replaceAll("<span class='egw_sentence'>$0</span>");
		    
		    // Empty span content when getParagraphSignature finds no page or paragraph number.
		    String endHtml = "<span class='paragraph_signature'>" + getParagraphSignature(cursorParagraphs) + "</span>";
		    html += start + paragraph + " " + endHtml + "</div>";

		    cursorParagraphs.moveToNext();
		    increment++; 
		}
		// Trailing blank paragraph appended after the last div.
		html += "<p>&nbsp;</p>";

		return html;
    }
    
    /**
     * Builds "CODE page.paragraph", for example "AB 12.3" for page 12 and paragraph 3. It is left
     * empty unless both numbers are positive, and read errors are printed and yield "".
     */
    protected String getParagraphSignature(Cursor cursor) { 
	    String paragraphSig = "";
	    
	    try { 
		    int page = cursor.getInt(cursor.getColumnIndex(ModelBookChapterParagraph.COL_PAGE));
		    int paragraphNum = cursor.getInt(cursor.getColumnIndex(ModelBookChapterParagraph.COL_PARAGRAPH_NUM));
		    
		    if( (page > 0) && (paragraphNum > 0) ) {
		        paragraphSig = mDownloadItem.getCode() + " "+String.valueOf(page)+"."+String.valueOf(paragraphNum);
		    }
	    }catch( Exception ex ) { 
	    	ex.printStackTrace();
	    }
	    
	    return paragraphSig;
    }
    
    /**
     * Periodicals get a code-and-date title. Other items get "CODE page.paragraph" without the
     * positive check used by getParagraphSignature, and "" when no paragraph row matches.
     */
    public String getAnnotationDefaultTitle( int paragraphId ) { 
    	
    	String title = ""; 
    	
	    // Exact, case-sensitive comparison with the item type string.
	    if( mDownloadItem.getType().equals("Periodical") ) { 
			title = getPeriodicalAnnotation( paragraphId );
	    } else { 
	    	//lookup the paragraph and get the page / paragraph num
			Cursor cursor = null; 
			try {
				cursor = ModelBookChapterParagraph.getOneWhereId( mDb, paragraphId );
				if( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
			
					int page = cursor.getInt( cursor.getColumnIndex( ModelBookChapterParagraph.COL_PAGE ) );
					int paragraphNum = cursor.getInt( cursor.getColumnIndex( ModelBookChapterParagraph.COL_PARAGRAPH_NUM ) ); 
					
					title = mDownloadItem.getCode() + " " + String.valueOf( page ) + "." + String.valueOf( paragraphNum ); 
				}
			}finally {  
				if( cursor != null ) {
					cursor.close();
				}
			}
	    }
	    
	    return title; 
    }
    
    /**
     * Builds "CODE month day, year" from the periodical paragraph's columns, or returns "" when no
     * row matches. The cursor is closed on both paths.
     */
    private String getPeriodicalAnnotation( int paragraphId ) { 

    	String title = ""; 
    	Cursor cursor = null; 
    	try {
	    	//get the date
	    	cursor = ModelPeriodicalParagraph.getOneWhereId( mDb, paragraphId ); 
	    	
	    	if( cursor.getCount() <= 0 ) {
	    		return title; 
	    	}
	    	
	    	cursor.moveToFirst(); 
	    	
	    	String month = cursor.getString( cursor.getColumnIndex( "month" ) );
	    	String day = cursor.getString( cursor.getColumnIndex( "day" ) );
	    	String year = cursor.getString( cursor.getColumnIndex( "year" ) );
	    	
	    	title = mDownloadItem.getCode() + " " + month + " " + day + ", " + year; 
	    	
    	}finally { 
    		if( cursor != null ) {
    			cursor.close();
    		}
    	}
    	
    	return title; 
    }
    
    /**
     * Null until buildRegex first runs from concatinateCursorParagraphs.
     */
    protected static String REGEX_SENTENCE;
    /**
     * A sentence match starts at a non-space character and lazily grows to the first . ! ? or end
     * of input. A period is rejected if it is preceded by a space and a single letter or a listed
     * abbreviation. An optional closing quote or bracket may follow, and whitespace or end of
     * input must follow. For example, "He met Mr. Smith. Then left." gives "He met Mr. Smith." and
     * "Then left.".
     */
    protected static void buildRegex() {
    	
    	// The (?<=$) alternative lets a final sentence without punctuation match up to the end of
    	// the paragraph.
    	String REGEX_CHARACTERS_UP_TO_THE_END_OF_SENTENCE = "(\\S.+?([.!?]|(?<=$)))";
    	
    	// a period preceded by a single letter or a known abbreviation does not end a sentence
    	String REGEX_NEGATIVE_LOOK_BACK_ONE_LETTER = "(?<! [a-z]\\.)";
    	// Each lookbehind requires a leading space, so an abbreviation at the very start of a
    	// paragraph, with no space before it, still ends a sentence.
    	String REGEX_NEGATIVE_LOOK_BACK_TWO_LETTER = "(?<! ("+ Utilities.implodeArray(badTwoLetterRegex, "|" ) +")\\.)";
    	String REGEX_NEGATIVE_LOOK_BACK_THREE_LETTER = "(?<! ("+ Utilities.implodeArray(badThreeLetterRegex, "|" ) +")\\.)";
    	
    	
    	//Closing quotation - ", ”, ', )
    	String REGEX_ENDING_SENTENCE_CHARS = "[\"'”)]?";
    	//The white space needs to be read by a lookahead. 
    	String REGEX_FOLLOWING_WHITE_SPACE = "(?=\\s+|$)";
    	
    	// The lookbehinds sit after the terminator, so they test the text ending at the period
    	// just matched.
    	REGEX_SENTENCE = REGEX_CHARACTERS_UP_TO_THE_END_OF_SENTENCE + 
    			REGEX_NEGATIVE_LOOK_BACK_ONE_LETTER +
    			REGEX_NEGATIVE_LOOK_BACK_TWO_LETTER + 
    			REGEX_NEGATIVE_LOOK_BACK_THREE_LETTER +
    			REGEX_ENDING_SENTENCE_CHARS + 
    			REGEX_FOLLOWING_WHITE_SPACE; 
    			
    }
    
    /**
     * Two-letter words whose following period is not treated as a sentence end.
     */
    private static final String[] badTwoLetterRegex = {"ex", "mr", "ms", "md", "st", "rd", "dr", "jr"};
    private static final String[] badThreeLetterRegex = {"mrs", "adv", "rev"};
    
    /**
     * Records the current chapter with scroll position 0.
     */
    public void saveHistory() {
	saveHistory(0);
    }

    /**
     * Inserts a new ModelHistory row on every call rather than updating one, titled "book title:
     * chapter title". SQL errors are printed and otherwise ignored.
     */
    public void saveHistory(int scrollPosition) {

	DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
	try {
	    Dao<ModelHistory, Integer> daoHistory = dbHelper
		    .getCachedDao(ModelHistory.class);

	    ModelHistory modelHistory = new ModelHistory();
	    modelHistory.setDate(System.currentTimeMillis());
	    modelHistory.setChapterId(mChapterIdCurrent);
	    modelHistory.setScrollPosition(scrollPosition);
		modelHistory.setTitle(mDownloadItem.getTitle()
			    + ": " + getTitleForChapter(mChapterIdCurrent));
	    modelHistory.setDownloadItemId(mDownloadItem.getId());
	    daoHistory.create(modelHistory);

	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }


    /**
     * hasNextSearchResult returns true, so this always starts a thread. The thread spins until the
     * current view reports progress 100, then posts findNext(true) to the main handler.
     */
    public void showNextSearchResult() {

	if (hasNextSearchResult()) {
	    new Thread() {
		public void run() {
		    try {
			final WebView tempView = getCurrentWebView();
			// The view is captured before the wait, so a flip during the wait does not change
			// which view is searched.
			while (tempView.getProgress() < 100) {

			}
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
				tempView.findNext(true);
			    }
			});
		    } catch (Exception e) {
			e.printStackTrace();
		    }

		}
	    }.start();

	}

    }
    

    /**
     * Same as showNextSearchResult but searches backward with findNext(false).
     */
    public void showPrevSearchResult() {

	if (hasPrevSearchResult()) {
	    new Thread() {
		public void run() {
		    try {
			final WebView tempView = getCurrentWebView();
			int progress = tempView.getProgress();
			while (progress < 100) {
			    progress = tempView.getProgress();

			}
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
				tempView.findNext(false);
			    }
			});
		    } catch (Exception e) {
			e.printStackTrace();
		    }

		}
	    }.start();
	}
    }

    public void closeSearchResults() {
	WebView tempView = getCurrentWebView();
	tempView.clearMatches();

    }

    /**
     * Fixed at true; both search navigation methods depend on it.
     */
    public boolean hasNextSearchResult() {
	return true;
    }

    public boolean hasPrevSearchResult() {
	return true;
    }

    /**
     * Waits on a worker thread for the current page to finish, then on the UI thread either clears
     * matches for an empty string or runs findAll.
     */
    public void highlightWebViewForString(final String string) {
	new Thread() {
	    public void run() {
		try {
		    final WebView tempView = getCurrentWebView();
		    int progress = tempView.getProgress();
		    while (progress < 100) {
			progress = tempView.getProgress();

		    }
		    Log.i(TAG, "going to highlight...");
		    mHandler.post(new Runnable() {
			@Override
			public void run() {
			    try {
				// setFindIsUp is looked up by reflection; any failure is printed and the search
				// still runs.
				Method m = WebView.class.getMethod("setFindIsUp",
					Boolean.TYPE);
				m.invoke(tempView, true);
			    } catch (Throwable ignored) {
			    	ignored.printStackTrace();
			    }

			    if (string.length() == 0) {
				tempView.clearMatches();
			    } else {
				tempView.findAll(string);
			    }
			}
		    });
		} catch (Exception e) {
		    e.printStackTrace();
		}

	    }
	}.start();
    }

    /**
     * Scrolls the current page by running scrollTo(y) in its JavaScript; other slots are not
     * scrolled.
     */
    public void scrollToY(int y) {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:scrollTo(" + y + ")";
	tempView.loadUrl(javascript);
    }
    
    /**
     * Delegates to the page script's scrollToParagraphId with the numeric row id.
     */
    public void scrollToParagraphId( int paragraphId ) {
    	WebView tempView = getCurrentWebView();
    	String javascript = "javascript:scrollToParagraphId(" + paragraphId + ")";
    	tempView.loadUrl(javascript);
    }


    /**
     * Sends the new size to every ring slot, not only the visible one, so preloaded chapters match
     * when flipped to.
     */
    public void changeFontSize(final String fontSize) {


	final ProgressDialog pDialog = new ProgressDialog(this.mContext);


	pDialog.show();
	// Waits on its own thread for each view in turn to reach 100%, as the UI thread that delivers
	// the progress must not wait, then sends the new size on the UI thread.
	new Thread() {
	    public void run() {
	try {
	    for (int i = 0; i < mFlipper.getChildCount(); i++) {
		final WebView currentHtmlView = (WebView) mFlipper.getChildAt(i);
		int progress = 0;
		while(progress < 100) {
		    progress = currentHtmlView.getProgress();
		} 
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
			currentHtmlView.loadUrl("javascript:changeFontSize(\""+fontSize+"\")");
		    }
		});
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}finally {

	    // Posted in finally, so the dialog is dismissed on the UI thread even when an exception
	    // stops the loop.
	    mHandler.post(new Runnable() {
		@Override
		public void run() {
			pDialog.dismiss();
		    }
	    });

	}
	    }
	}.start();

    }

    /**
     * Runs the page script for the chosen tool-tip action; unknown ids are logged.
     */
    public void selectToolTipAction(int id) {

	switch (id) {
	// Cancel does nothing here.
	case Reading.SELECT_TOOL_TIP_ACTION_SHARE:
	    textSelectionShare();
	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_COPY:
	    textSelectionCopy();
	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_NOTE:
	    textSelectionNote();
	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_HIGHLIGHT:
	    textSelectionHighlight();
	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_HIGHLIGHT_REMOVE:
	    textSelectionHighlightRemove();
	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_CANCEL:

	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_BOOKMARK:
	    textSelectionBookmark();
	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_TTS:
	    textSelectionTTS();

	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_SHARE_FACEBOOK:

	    textSelectionShareFacebook();

	    break;
	case Reading.SELECT_TOOL_TIP_ACTION_BIBLE_ALL_VERSES:

	    textSelectionAllBibles();

	    break;
	default:
	    Log.w(TAG, "Unknow select tool tip action. Action: " + id);
	}

	// Runs after every action, including cancel and unknown ids, so the selection is always
	// cleared.
	textSelectionRemove();
    }

    public void textSelectionRemove() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:textSelectionRemove()";
	tempView.loadUrl(javascript);
    }

    private void textSelectionHighlight() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:saveTextSelectionForHighlight()";
	tempView.loadUrl(javascript);
    }

    /**
     * A null annotation, for example from a failed lookup in removeAnnotation, is ignored.
     */
    public void clearHighlight(ModelBookAnnotation highlight) {
	if (highlight == null) {
	    return;
	}
	// The four values are passed as a JavaScript array of quoted strings: start paragraph, end
	// paragraph, start offset, end offset.
	String params = "[ '" + highlight.getStartParagraphId() + "', '" + highlight.getEndParagraphId() + "', '"
	    + highlight.getStartOffset() + "', '" + highlight.getEndOffset() + "' ]";
	WebView tempView = getWebViewId(this.mCurrentCounter);

	String highlightSelection = "javascript:clearHighlightSelection( "
		+ params + " ) ";
	tempView.loadUrl(highlightSelection);

    }

    private void textSelectionHighlightRemove() {
	WebView tempView = getCurrentWebView();

	String highlightSelection = "javascript:textSelectionHighlightRemove()";
	tempView.loadUrl(highlightSelection);
    }
    
    /**
     * Applies to the visible page; loadAnnotationsForWebView uses the ForWebView form to target
     * any slot.
     */
    public void highlightSelection(ModelBookAnnotation highlight) {
    	highlightSelectionForWebView(highlight, mCurrentCounter);

    }
    
    public void highlightSelectionForWebView(ModelBookAnnotation highlight, int webViewId) { 
    
    	String params = "[ '" + highlight.getStartParagraphId() + "', '" 
    			+ highlight.getEndParagraphId() + "', '"
    		    + highlight.getStartOffset() + "', '" + highlight.getEndOffset() + "' ]";
    	WebView tempView = getWebViewId(webViewId);

    	// Adds the colour and annotation id after the range array so the page can tag the
    	// highlight for later removal.
    	String highlightSelection = "javascript:highlightSelectionObjectWithColor( " 
    			+ params + ", '" + highlight.getHighlightColor() + "', '"+highlight.getId()+"')";
    	tempView.loadUrl(highlightSelection);
    
    }


	/**
	 * Clears earlier search highlights on the current page, then highlights either the whole
	 * quoted phrase or each word of searchText within the given paragraph.
	 */
	public void highlighOccurrencesOfString(final String searchText, int paragraphId ) {
		// Built on first use; contains is case-sensitive, so only upper-case operators are skipped
		// and "or" is still highlighted.
		if( mHighlightExceptions == null ) {
			mHighlightExceptions = new ArrayList<String>();
			mHighlightExceptions.add("OR");
			mHighlightExceptions.add("AND");
			mHighlightExceptions.add("NEAR");
			mHighlightExceptions.add("NOT");
		}
		
		removeAllSearchHighlights();
		
		//check if quotes surround the text - meaning we should search for the entire string.
		if( searchText.startsWith("\"") && searchText.endsWith("\"") ) {
			
			// Strips the surrounding quotes and escapes backslashes before quotes, so for the
			// phrase "it's here" the script receives it\'s here.
			String quotedTxt = searchText.substring(1, searchText.length()-1); 
			// escape for the single-quoted javascript string
			quotedTxt = quotedTxt.replace("\\", "\\\\").replace("'", "\\'");
			
			WebView tempView = getWebViewId(this.mCurrentCounter);
			String highlightSelection = "javascript:highlightAllOccurencesOfStringInParagraph('"+quotedTxt+"', '"+paragraphId+"')";
			
			tempView.loadUrl(highlightSelection);
			
		} else { 
			// Splits on single spaces only, so double spaces yield empty words, which the check
			// below skips.
			String[] highlightKeywords = searchText.split(" ");
			
			//Go in reverse order so that "concentration" is highlighted first, then "in" - that way shorter highlights don't break up the longer ones.
			for(int i = highlightKeywords.length-1; i >= 0; i-- ) {
				String keyword = highlightKeywords[i];
				
				//make sure this word doesn't include any exceptions
				if( (keyword != null) && !keyword.equals("") && !mHighlightExceptions.contains(keyword) ) {
					// escape for the single-quoted javascript string
					String escapedKeyword = keyword.replace("\\", "\\\\").replace("'", "\\'");
					WebView tempView = getWebViewId(this.mCurrentCounter);
					String highlightSelection = "javascript:highlightAllOccurencesOfStringInParagraph('"+escapedKeyword+"', '"+paragraphId+"')";
					
					tempView.loadUrl(highlightSelection);
				}
			}
		}

	}
	
	/**
	 * Affects only the visible slot.
	 */
	public void removeAllSearchHighlights() {
		
		WebView tempView = getWebViewId(this.mCurrentCounter);
		String removeHighlights = "javascript:removeAllHighlights()";
		
		tempView.loadUrl(removeHighlights);
	}
	
	//Search operators that should not be highlighted (for example if someone typed apple OR orange AND pear 
	private List<String> mHighlightExceptions;
	
    /**
     * The page script saves the selection; the note is later drawn by insertNoteBeforeSelection.
     */
    private void textSelectionNote() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:saveSelectionForNote()";
	tempView.loadUrl(javascript);
    }

    /**
     * Targets the visible page.
     */
    public void insertNoteBeforeSelection(ModelBookAnnotation note) {
    	insertNoteBeforeSelectionForWebView(note, mCurrentCounter);
    }

    private void insertNoteBeforeSelectionForWebView(ModelBookAnnotation note, int webViewId) { 
	String params = "[ '" + note.getStartParagraphId() + "', '" + note.getEndParagraphId() + "', '"
		    + note.getStartOffset() + "', '" + note.getEndOffset() + "' ]";
    	WebView tempView = getWebViewId(webViewId);
    	String insertNote = "javascript:addNote( " + params + ", '" + note.getId() + "')";
    	tempView.loadUrl(insertNote);
    }

    /**
     * The id is sent as a quoted string to the page's removeNote.
     */
    public void removeNote(int observationId) {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:removeNote( '" + observationId + "' )";
	tempView.loadUrl(javascript);

    }

    /**
     * The page script handles the bookmark; insertBookmarkBeforeSelection later draws it.
     */
    public void textSelectionBookmark() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:bookmarkSelection()";
	tempView.loadUrl(javascript);
    }
    

    /**
     * Targets the visible page.
     */
    public void insertBookmarkBeforeSelection( ModelBookAnnotation bookmark ) {
    	insertBookmarkBeforeSelectionForWebView(bookmark, mCurrentCounter);

    }
    
    /**
     * Same range array as notes, plus the bookmark id for later removal.
     */
    private void insertBookmarkBeforeSelectionForWebView( ModelBookAnnotation bookmark, int webViewId ) {
	String params = "[ '" + bookmark.getStartParagraphId() + "', '" + bookmark.getEndParagraphId() + "', '"
	    + bookmark.getStartOffset() + "', '" + bookmark.getEndOffset() + "' ]";
    	WebView tempView = getWebViewId(webViewId);
    	String insertBookmark = "javascript:addBookmark( " + params + ", '" + bookmark.getId() + "')";
    	tempView.loadUrl(insertBookmark);
    }
    

    /**
     * The id is sent as a quoted string to the page's removeBookmark.
     */
    public void removeBookmark(int bookmarkId) {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:removeBookmark( '" + bookmarkId + "' )";
	tempView.loadUrl(javascript);
    }

    /**
     * Selection actions from here on act only on the visible page.
     */
    private void textSelectionCopy() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:copySelection()";
	tempView.loadUrl(javascript);
    }

    private void textSelectionTTS() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:ttsSelection()";
	tempView.loadUrl(javascript);
    }

    public void textSelectionShare() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:shareSelection()";
	tempView.loadUrl(javascript);
    }

    public void textSelectionShareFacebook() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:shareSelectionFacebook()";
	tempView.loadUrl(javascript);

    }

    public void textSelectionAllBibles() {
	WebView tempView = getCurrentWebView();
	String javascript = "javascript:showSelectionInAllBibles()";
	tempView.loadUrl(javascript);

    }

	/**
	 * Called when a slot finishes loading. It queries highlights, then notes, then bookmarks for
	 * this download's unique id and the chapter, and draws each into that slot by child index.
	 */
	private void loadAnnotationsForWebView(int webViewId, int chapterId) {

		DatabaseHelper db = EGWApplication.getInstance().mDbHelper;

		final List<ModelBookAnnotation> highlights = ModelBookAnnotation
				.getAllWhereDownloadItemUniqueIdAndChapterId(db,
						mDownloadItem.getUniqueId(), chapterId,
						ModelBookAnnotation.AnnotationType.HIGHLIGHT);

		for ( ModelBookAnnotation highlight : highlights) {
			highlightSelectionForWebView(highlight, webViewId);
		}

		final List<ModelBookAnnotation> notes = ModelBookAnnotation
				.getAllWhereDownloadItemUniqueIdAndChapterId(db,
						mDownloadItem.getUniqueId(), chapterId,
						ModelBookAnnotation.AnnotationType.NOTE);

		for ( ModelBookAnnotation note : notes) {
			insertNoteBeforeSelectionForWebView(note, webViewId);

		}

		final List<ModelBookAnnotation> bookmarks = ModelBookAnnotation
				.getAllWhereDownloadItemUniqueIdAndChapterId(db,
						mDownloadItem.getUniqueId(), chapterId,
						ModelBookAnnotation.AnnotationType.BOOKMARK);

		for ( ModelBookAnnotation bookmark : bookmarks) {
			insertBookmarkBeforeSelectionForWebView(bookmark, webViewId);

		}
	}

	/**
	 * Looks the annotation up by id and does nothing when none is found.
	 */
	public void scrollToAnnotationId(int annotationId) {
		// have to hit the database here
		DatabaseHelper db = EGWApplication.getInstance().mDbHelper;

		ModelBookAnnotation annotation = ModelBookAnnotation.getOne(db,
				annotationId);
		if (annotation != null) {
			scrollToAnnotation(annotation);
		}

	}
	
	/**
	 * Scrolls the visible page; the annotation is expected to be in the chapter shown.
	 */
	public void scrollToAnnotation(ModelBookAnnotation annotation) {

		String params = "[ '" + annotation.getStartParagraphId() + "', '" + annotation.getEndParagraphId() + "', '"
			    + annotation.getStartOffset() + "', '" + annotation.getEndOffset() + "' ]";
		final WebView tempView = getCurrentWebView();
		final String scrollToAnnotation = "javascript:scrollToAnnotation( " + params + " )";
		
		tempView.loadUrl(scrollToAnnotation);

	}

	/**
	 * Draws a newly created annotation on the visible page by type; unknown types are only logged.
	 */
	public void insertAnnotation(ModelBookAnnotation annotation) {
		switch (annotation.getAnnotationType()) {
		case HIGHLIGHT:
			highlightSelection(annotation);
			break;
		case BOOKMARK:
			insertBookmarkBeforeSelection(annotation);
			break;
		case NOTE:
			insertNoteBeforeSelection(annotation);
			break;
		default:
			Log.w(TAG, "unknown annotation type " + annotation.getAnnotationType());
			break;
		}
	}

	/**
	 * Highlights need their stored range to be cleared, so the record is fetched from the
	 * database; notes and bookmarks are removed by id alone.
	 */
	public void removeAnnotation(int annotationId, ModelBookAnnotation.AnnotationType type) {
		switch (type) {
		case HIGHLIGHT:
			clearHighlight(ModelBookAnnotation.getOne(EGWApplication.getInstance().mDbHelper, annotationId));
			break;
		case BOOKMARK:
			removeBookmark(annotationId);
			break;
		case NOTE:
			removeNote(annotationId);
			break;
		default:
			Log.w(TAG, "unknown annotation type " + type);
			break;
		}
	}


	/**
	 * Per-slot chrome client: counts completed loads, injects annotations, starts the one-time
	 * neighbour preload, and logs page console output.
	 */
	private class MyWebChromClient extends WebChromeClient {

		/**
		 * Flipper child index, the same numbering as mCurrentCounter.
		 */
		private int webViewId;

		public MyWebChromClient(int viewFlipperChildNum) {
			super();
			this.webViewId = viewFlipperChildNum;
		}

		@Override
		public void onRequestFocus(WebView view) {

			super.onRequestFocus(view);
			Log.i(TAG, "Focus requested for webViewId: " + webViewId);
		}

		@Override
		
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress >= 100) {
				mNumOfWebViewsCurrentlyLoaded++;
				Log.i(TAG, "Number of WebViews currently loaded: " + mNumOfWebViewsCurrentlyLoaded);
				Log.i("ChromClient", "WebView Id: " + this.webViewId
						+ "Progress complete: " + newProgress);

				Integer chapterId = (Integer) view.getTag();
				loadAnnotationsForWebView(webViewId, chapterId);

				if (webViewId == mCurrentCounter) {
					Log.i(TAG, "current chapter loaded " + mChapterIdCurrent);
				}

				// Only the first completion of the visible slot starts the preload; mIsInitialLoad
				// is cleared here on the UI thread before the thread starts.
				if (webViewId == mCurrentCounter && mIsInitialLoad) {
					mIsInitialLoad = false;
					// Waits off the UI thread for initChapters, since the constructor starts the
					// first load before the chapter list exists.
					new Thread() {
						@Override
						public void run() {

							// wait until the chapters are initialised
							while (!mHasInitChapters) {
							}

							// Both preloads touch WebViews, so they run back on the UI thread.
							mContext.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									loadDataForNext();
									loadDataForPrev();
								}
							});
						}
					}.start();

				}
			}

		}

		/**
		 * Returning true marks the console message as handled after logging it with the slot id
		 * and line number.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.i("ChromeClientConsole", "WebView Id: " + webViewId
					+ " Message: " + consoleMessage.message()
					+ " Line Number: " + consoleMessage.lineNumber());

			return true;
		}

	}

}
