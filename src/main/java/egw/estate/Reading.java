/*
 * Shows one chapter of a downloaded item in a reading screen and connects its pages, panels, menus
 * and audio to the rest of the app. onCreate builds the views and the media binding, then calls
 * handleIntent. handleIntent looks up the download item named in the intent, opens its database
 * once as a check, and builds a WebViewFlipper over three WebViews; a Bible variant is used for
 * items typed "Bible", and the WebViews are cached per window id. Scroll, paragraph, annotation
 * and search targets from the intent wait in fields until a page can take them. Page scripts call
 * back through the "Android" JavaScript interface, and annotation editors report back through
 * onActivityResult, which redraws the page and then exports the study center.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.dao.Dao;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.IntentAction;
import com.markupartist.android.widget.ActionBar.OnClickAction;
import com.markupartist.android.widget.ActionBar.OnClickTextAction;
import com.su.MediaPlayer.SUMediaPlayerBinding;
import com.su.MediaPlayer.TrackDataModel;

import egw.estate.models.ModelBibleBook;
import egw.estate.models.ModelBibleBookChapter;
import egw.estate.models.ModelBibleBookChapterParagraph;
import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelBookChapterParagraph;
import egw.estate.models.ModelDevotionalBookChapterParagraph;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelHistory;
import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreItem;
import egw.estate.models.ModelView;
import egw.estate.models.PreferenceDrive;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickActionVertical;

public class Reading extends Activity {

	// ---------------------------------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------------------------------
	private static final String TAG = "EGW.Reading";
	private static final boolean LOGV = false;

	/**
	 * Request codes for the annotation editors. onActivityResult hands them to handleResultInsert,
	 * handleResultUpdate and handleResultDelete, which switch on them to decide how the page
	 * changes.
	 */
	public static final int		REQUEST_HIGHLIGHT				= 1;
	public static final int		REQUEST_NOTE					= 2;
	public static final int		REQUEST_BOOKMARK				= 3;
	/**
	 * handleIntent answers this action by reading the latest history row for the item and chapter
	 * and keeping its scroll position as the pending Y target. restartActivity and the Bible
	 * version switch set it so the new instance reopens where the reader was.
	 */
	public static final String	ACTION_SCROLL_TO_LATEST_HISTORY	= "egw.estate.action_scroll_to_latest_history";
	/**
	 * Intent extra keys. Item and chapter ids select what is shown, and isNewIntentDifferent
	 * compares just those two. The paragraph and annotation keys name scroll targets. A non-empty
	 * annotation id list starts the annotation browser.
	 */
	public static final String	EXTRA_CHAPTER_ID				= "egw.estate.extra_chapter_id";
	public static final String	EXTRA_ITEM_ID					= "egw.estate.extra_item_id";
	public static final String	EXTRA_SEARCH_RESULTS_CHUNK		= "egw.estate.extra_search_results_chunk";
	public static final String	EXTRA_SEARCH_OFFSET				= "egw.estate.extra_search_offset";
	public static final String	ACTION_SCROLL_TO_PARAGRAPH		= "egw.estate.action_scroll_to_paragraph";
	public static final String	EXTRA_PARAGRAPH_ID				= "egw.estate.extra_scroll_to_paragraph";
	public static final String	EXTRA_ANNOTATION_ID				= "egw.estate.extra_scroll_to_annotation";
	public static final String	EXTRA_ANNOTATION_IDS			= "egw.estate.annotation_ids";
	public static final String	EXTRA_ANNOTATION_FOLDER_NAME	= "egw.estate.annotation_folder_name";
	/**
	 * Pending scroll targets, applied once and then reset. The annotation id uses -1 for "none",
	 * while the paragraph id and Y position count as unset at 0 or below.
	 */
	private int					mScrollToAnnotationId, mScrollToParagraphId, mScrollToY;

	/**
	 * Request code for the text-to-speech data check. onActivityResult tests it before any
	 * annotation handling, so it must stay distinct from the three annotation request codes.
	 */
	private int					TTS_CHECK_CODE					= 10;
	/**
	 * Action codes that MySelectToolTipClickListener passes to
	 * mWebViewFlipper.selectToolTipAction. Each must match the value the flipper expects for that
	 * action.
	 */
	public static final int		SELECT_TOOL_TIP_ACTION_COPY		= 1;
	public static final int		SELECT_TOOL_TIP_ACTION_CANCEL	= 5;
	public static final int		SELECT_TOOL_TIP_ACTION_HIGHLIGHT = 3;
	public static final int		SELECT_TOOL_TIP_ACTION_NOTE		= 2;
	public static final int		SELECT_TOOL_TIP_ACTION_BOOKMARK	= 6;
	public static final int		SELECT_TOOL_TIP_ACTION_HIGHLIGHT_REMOVE	= 4;
	public static final int		SELECT_TOOL_TIP_ACTION_SHARE	= 0;
	public static final int		SELECT_TOOL_TIP_ACTION_TTS		= 7;
	public static final int		SELECT_TOOL_TIP_ACTION_SHARE_FACEBOOK	= 8;
	public static final int		SELECT_TOOL_TIP_ACTION_BIBLE_ALL_VERSES	= 9;
	/**
	 * Number of WebViews built for each window in getBaseWebViews. MyWebViewClient receives
	 * indexes 0 to 2, and index 0 is the one that applies pending scroll targets.
	 */
	private static final int	TOTAL_WEB_VIEWS					= 3;
	/**
	 * Index into mActionItems of the "remove highlight" entry. It depends on the add order in
	 * initActionItems (bookmark 0, highlight 1, remove 2). Reordering that method would make the
	 * JavaScript enable and disable calls toggle the wrong entry.
	 */
	private static final int HIGHLIGHT_REMOVE_POS = 2;
	/**
	 * Set in onPause and cleared in onResume. mSaveHistory checks it so the periodic history
	 * request stops while the screen is not in front.
	 */
	private boolean				mIsPaused						= false;
	/**
	 * Screen-dim wake lock created in onCreate. It keeps the screen on between onResume and
	 * onPause while the reader is open.
	 */
	private PowerManager.WakeLock	mWakeLock;
	Handler						mHandler						= new Handler();
	/**
	 * Interval of the history loop: 1000 * 20 = 20,000 ms, so the scroll position is requested
	 * every 20 seconds while resumed.
	 */
	private static final int	HISTORY_LOOP_TIME				= 1000 * 20;

	// Periodically asks the current page for its scroll position so the history gets saved.
	private Runnable			mSaveHistory					= new Runnable() {
		@Override
		public void run() {
			// The runnable re-posts itself only when not paused, so onPause ends the chain and
			// onResume starts a new one.
			if (!mIsPaused) {
				// Loading a javascript: URL runs getScrollPosition inside the current page.
				// recordPosition in the JavaScript interface is the native entry that stores a Y
				// position as history.
				mWebViewFlipper.getCurrentWebView().loadUrl("javascript:getScrollPosition()");
				mHandler.postDelayed(mSaveHistory, HISTORY_LOOP_TIME);
			}
		}
	};

    /**
     * Title size step in the font popup. onClickFont starts at 12 and adds 4 for each entry, so
     * four entries get sizes 12, 16, 20 and 24.
     */
    private static final float DELTA_BETWEEN_FONT_SIZES = 4.0f;

	// Books that have only 1 chapter; a verse link from these books has no chapter part.
	private static List<String>	ONE_CHAPTER_BOOKS;

	// View Fields
	ActionBar					mActionBar;
	/**
	 * Selection menu button and its icon. toggleButtonMenu enables them only while the page
	 * reports a text selection.
	 */
	private View mButtonSelectToolTip, mIconMenu;
	/**
	 * Panels hidden in onCreate. The find, search and annotation panels fade out through their
	 * hide methods and then restore the bottom panel state.
	 */
	private View				mFindOnPagePanel, mBottomPanel, mAnnotationPanel, mSearchPanel;
	/**
	 * Looked up lazily. The find buttons are found in the toggle*FindOnPageButton methods, and the
	 * chapter buttons and icons in showHideButtons.
	 */
	private View				mFindOnPageNextButton, mFindOnPagePrevButton, mButtonPrev, mButtonNext, mIconPrev,
								mIconNext;
	private EditText			mEditText;
	/**
	 * Fling thresholds in pixels, computed in onCreate from screen density and width and read in
	 * WebViewGestureListener.onFling.
	 */
	private int					mMinSwipeWidth, mMaxSwipeHeight;
	/**
	 * Recreated on every handleIntent. The previous instance is destroyed first, and onDestroy
	 * destroys the last one.
	 */
	private WebViewFlipper		mWebViewFlipper;

	// Annotation fields
	private ReadingAnnotationBrain		mAnnotationBrain;
	/**
	 * Search query waiting for a page to load. It is handed to a new ReadingSearchBrain and then
	 * set to null so it runs once.
	 */
	private String				mTempQuery;
	/**
	 * When this list is non-null and non-empty, an annotation browser is created instead of a
	 * search. Only its size is checked here; it is cleared once the browser exists.
	 */
	private ArrayList<Integer> mTempAnnotationIds;
	private ReadingSearchBrain mSearchBrain;

	// State variables
	private boolean				mSettingIsNightMode, mSettingIsFullScreen	= false;
	/**
	 * Current window record. Its id is the key into mCachedWebViews, so it must be loaded before
	 * getCachedWebViews runs.
	 */
	private ModelView			mCurrentView;
	private ModelExtDownloadItem mDownloadItem;
	/**
	 * Cached WebViews per window id. Switching back to a window reuses its three pages, and
	 * gcCachedWebViews drops entries for windows no longer in the database.
	 */
	private HashMap<Integer, List<WebView>>					mCachedWebViews;

	/**
	 * Parallel arrays from resources. Entry i is the label shown and value i is the font_size
	 * preference value stored for it.
	 */
	private String[] mFontSizeEntries;
	private String[] mFontSizeValues;
	/**
	 * Bible list loaded once for the version popup. Bibles downloaded later do not appear in that
	 * popup until the activity is recreated.
	 */
	private List<ModelExtDownloadItem>	mBibles;

	// Quick action fields
	private List<MyActionItem>	mActionItems;
	/**
	 * The font and Bible version popups are built once and reused. The window and selection popups
	 * are rebuilt on each click.
	 */
	private QuickActionVertical mQuickActionFontSize, mQuickActionBibleVersion, mQuickActionWindow, mQuickActionSelectToolTip;
	/**
	 * Whether the bottom panel and action bar were shown before a find, search or annotation panel
	 * hid them. Each panel's fade-out restores this state when it ends.
	 */
	private boolean mPanelStateBeforeAction;

	// Music below

    private SUMediaPlayerBinding mMediaBinding;

	/**
	 * Set by getCachedWebViews. True means the WebViews for this window already existed, which
	 * lets handleIntent apply scroll targets at once instead of waiting for a page load.
	 */
	private boolean	mDidLoadFromCache	= false;

	// TTS
	private ReadingTTSBrain		mTtsBrain;
	/**
	 * Text sent by the page for speech. It is kept in a field because the first request may only
	 * start the TTS data check, and speech then starts later from onInit.
	 */
	private String				mTtsSelectedText;
	private ReadingMusicBrain	mMusicBrain;
	/**
	 * Current visibility of the bottom panel and action bar, flipped by double tap.
	 */
	private boolean				mShowPanels	= true;
	/**
	 * Last font_size preference value seen, or empty when unset. onStart compares it with the
	 * stored preference to detect a change made elsewhere.
	 */
	private String				mFontSize;
	
	/**
	 * Queue length at the moment TTS playback moved on to the next chapter, written in
	 * MyOnMediaChangeListener.informUI.
	 */
	private int mTTSpreviousChapterLength = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		
		// System preferences are read before setContentView, because the window features and theme
		// can only be changed before the layout is inflated.
		PreferenceSystem system = PreferenceSystem.getSystem(this);
		mSettingIsFullScreen = system.isFullScreenMode();
		if (mSettingIsFullScreen) {
			// Full screen mode.  Turn this on before setting the content view!!!
			requestWindowFeature(Window.FEATURE_NO_TITLE);			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Stored so that onStart can detect a change and restart the activity. The theme is set
		// before the content view, which takes it when inflated.
		mSettingIsNightMode = system.isNightMode();
		if (mSettingIsNightMode) {
			setTheme(android.R.style.Theme_Black_NoTitleBar);
		}
		setContentView(R.layout.currentlyreading);
		// Empty string when the preference has never been set, so the comparison in onStart still
		// works.
		mFontSize = PreferenceManager.getDefaultSharedPreferences(this).getString("font_size", "");

		// The wake lock is only created here; onResume acquires it and onPause releases it.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "EGW.DownloadManager");

		// The current window must be loaded before handleIntent, since getCachedWebViews keys the
		// WebView cache on its id.
		mCurrentView = ModelView.getCurrentView(this, EGWApplication.getInstance().mDbHelper);
		mCachedWebViews = new HashMap<Integer, List<WebView>>();

		mBottomPanel = findViewById(R.id.bottom_panel);
		mSearchPanel = findViewById(R.id.search_panel);
		// All three overlay panels start hidden and become visible only through their own show
		// paths.
		mSearchPanel.setVisibility(View.GONE);
		mFindOnPagePanel = findViewById(R.id.find_on_page_panel);
		mFindOnPagePanel.setVisibility(View.GONE);

		mAnnotationPanel = findViewById(R.id.annotation_panel);
		mAnnotationPanel.setVisibility(View.GONE);

		mButtonSelectToolTip = findViewById(R.id.button_open_select_tool_tip);
		mIconMenu = findViewById(R.id.icon_menu);

		mEditText = (EditText) findViewById(R.id.find_on_page_text);
		// Each text change highlights matches on the page through MyTextWatcher, while editor
		// actions jump to the next match.
		mEditText.addTextChangedListener(new MyTextWatcher());
		mEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// See EditorInfo.IME_ACTION_* for different possible values of actionId.
				switch (actionId) {
				case EditorInfo.IME_ACTION_UNSPECIFIED:
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_SEND:
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
					// We match all of the keys that would send the user to do something.  All we want to do because the user is typing is jump to the next
					// match, so let them.
					if (event == null) {
						// No physical key pressed. This is probably caused by using a virtual keyboard.
						onClickFindOnPageNext(mFindOnPageNextButton);
					}
					else if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Only the key-down half of a hardware key press advances, so a press that
						// delivers both down and up moves one match, not two.
						onClickFindOnPageNext(mFindOnPageNextButton);
					}
					// The listed actions count as handled even for key-up events, which keeps the
					// editor's default action from also running.
					handled = true;
					break;
				}
				return handled;
			}
		});

		// The selection menu is disabled until the page reports a selection through
		// enableSelectionToolTip.
		toggleButtonMenu(false);

		final DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		float density = displaymetrics.density;
        // Worked example: at density 2.0 the maximum vertical drift is 160 px, and on a 1080 px
        // wide screen the minimum horizontal travel is 1080 * 0.35 = 378 px.
        mMaxSwipeHeight = (int) (80.0f * density);
		mMinSwipeWidth = (int) (displaymetrics.widthPixels * 0.35);

		// Before processing the intent, reload any values that are to be reused
		final Intent intent = getIntent();

		// If we have a saved state, merge it into the intent extras and reopen at the latest history.
		if (savedInstanceState != null) {
			// Saved extras overwrite the launch extras, including the chapter id stored by
			// onSaveInstanceState, so the rebuilt screen opens on the chapter that was showing.
			intent.putExtras(savedInstanceState);

			// The recreated screen scrolls to the latest saved history for that chapter.
			intent.setAction(ACTION_SCROLL_TO_LATEST_HISTORY);
			setIntent(intent);
		}
        
        mMediaBinding = new SUMediaPlayerBinding(this);
        // Listeners are set before doBindService runs in onStart. onBound asks the service for its
        // play state so the audio button matches playback that is already running.
        mMediaBinding.setOnMediaPlayListener(new MyOnMediaPlayListener());
        mMediaBinding.setOnMediaPauseListener(new MyOnMediaPauseListener());
        mMediaBinding.setOnMediaChangeListener(new MyOnMediaChangeListener());
        mMediaBinding.setOnServiceBound(new SUMediaPlayerBinding.OnServiceBound(){
        	public void onBound(){
        		mMediaBinding.requestIsPlaying();
        	}
        });
        
        
		// Builds everything that depends on the item; this is the same path onNewIntent takes.
		handleIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent runs before handleIntent because handleIntent, restartActivity and
		// onSaveInstanceState all read getIntent().
		Intent oldIntent = getIntent();
		setIntent(intent);

		// When the item or chapter differs, the current window is reloaded because it may have
		// changed (the verse dialog can open a new window), and the old pages are hidden before
		// handleIntent rebuilds the flipper.
		if (isNewIntentDifferent(intent, oldIntent)) {
			mCurrentView = ModelView.getCurrentView(this, EGWApplication.getInstance().mDbHelper);
			ViewFlipper v = (ViewFlipper) findViewById(R.id.flipper);
			v.setVisibility(View.GONE);
		}

		handleIntent(intent);
	}

	/**
	 * intent is new if it has a different chapter id or DownloadItem Id.
	 * 
	 * @param newIntent
	 * @param oldIntent
	 * @return
	 */
	protected boolean isNewIntentDifferent(Intent newIntent, Intent oldIntent) {
		// Missing extras read as -1, so two intents that both lack an id compare equal. Worked
		// example: old item 5 and chapter 12 against new item 5 and chapter 13 gives true.
		int oldItemId = oldIntent.getIntExtra(EXTRA_ITEM_ID, -1);
		int oldChapterId = oldIntent.getIntExtra(EXTRA_CHAPTER_ID, -1);
		int newItemId = newIntent.getIntExtra(EXTRA_ITEM_ID, -1);
		int newChapterId = newIntent.getIntExtra(EXTRA_CHAPTER_ID, -1);
		return oldItemId != newItemId || oldChapterId != newChapterId;
	}

	@Override
	public boolean onSearchRequested() {
		// Opens full-text search, passing the current item's unique id when an item is loaded.
		// Returning true tells the system the request was handled.
		Intent intent = new Intent(this, Search.class);
		if (mDownloadItem != null) {
			intent.putExtra(Search.EXTRA_ITEM_UNIQUE_ID, mDownloadItem.getUniqueId());
		}
		intent.putExtra(Search.EXTRA_TYPE, SearchType.SEARCH_TYPE.FTS);
		startActivity(intent);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
        // Binds the media service on every start; onStop unbinds it.
        mMediaBinding.doBindService();

		// Check that our settings have not changed.  If they have, then we have to restart the activity.
		PreferenceSystem system = PreferenceSystem.getSystem(this);
		// Reloaded because the window list can change while this screen is stopped.
		mCurrentView = ModelView.getCurrentView(this, EGWApplication.getInstance().mDbHelper);
		// Theme and full screen are applied only in onCreate, so a change to either can only take
		// effect through a restart.
		if (mSettingIsNightMode != system.isNightMode() || mSettingIsFullScreen != system.isFullScreenMode()) {
			// Night/Day mode or full screen changed.
			restartActivity();
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Check if font size has changed
		if (!mFontSize.equals(pref.getString("font_size", ""))) {
			mFontSize = pref.getString("font_size", "");
			// If it has, change it
			if (mWebViewFlipper != null) {
				mWebViewFlipper.changeFontSize(mFontSize);
			}
		}
	}

	@Override
	protected void onStop() {
        mMediaBinding.doUnbindService();
		super.onStop();
	}
    
	@Override
	protected void onDestroy() {
		if (mWebViewFlipper != null) {
			// The flipper owns the WebViews' teardown, and TTS is stopped so speech does not
			// continue after the screen is gone.
			mWebViewFlipper.onDestroy();
		}
		if (mTtsBrain != null && mTtsBrain.getTts() != null) {
			mTtsBrain.getTts().stop();
		}
		super.onDestroy();
	}

	private void restartActivity() {
		// Restarts only once a flipper exists, since the chapter to reopen comes from it.
		if (mWebViewFlipper != null) {
			Intent intent = getIntent();
			intent.setAction(ACTION_SCROLL_TO_LATEST_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(EXTRA_CHAPTER_ID, mWebViewFlipper.getCurrentChapterId());

	        // The same intent is reused with the latest-history action and the current chapter id,
	        // so the new instance scrolls back to the saved position. The no-animation flag hides
	        // the swap.
	        finish();
			startActivity(intent);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Asks the page for its scroll position so history is current. The answer arrives later
		// through recordPosition.
		mWebViewFlipper.getCurrentWebView().loadUrl("javascript:getScrollPosition()");

		Bundle b = getIntent().getExtras();
		outState.putAll(b);
		// Replaces the launch chapter with the one showing, which the onCreate merge then
		// restores.
		outState.putInt(EXTRA_CHAPTER_ID, mWebViewFlipper.getCurrentChapterId());
		
		super.onSaveInstanceState(outState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
		mIsPaused = false;
		// Restarts the 20-second history loop that onPause stopped.
		mHandler.postDelayed(mSaveHistory, HISTORY_LOOP_TIME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		// One last scroll-position request so history records where reading stopped.
		mWebViewFlipper.getCurrentWebView().loadUrl("javascript:getScrollPosition()");
	}

	public void handleIntent(Intent intent) {
		// -1 when the extra is missing, which matches no item and leads to the error path below.
		int itemId = intent.getIntExtra(Reading.EXTRA_ITEM_ID, -1);
		
		// -1 means there is no annotation to scroll to.
		mScrollToAnnotationId = intent.getIntExtra(EXTRA_ANNOTATION_ID, -1);

		// Null when the extra is absent. A non-empty list later starts the annotation browser.
		mTempAnnotationIds = intent.getIntegerArrayListExtra(EXTRA_ANNOTATION_IDS);
		Log.v("EGW Annotation", "AnnotationIds length: "+mTempAnnotationIds);
				

		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
		mDownloadItem = ModelExtDownloadItem.getOneWhereId(dbHelperExt, itemId);
		
		// If the mDownloadItem is null, we can't continue.  We need this to open the ext DB.  Basically we had a non-recoverable error.
		if (mDownloadItem == null) {
			Log.e(TAG, "There is no item for the id " + itemId);
			Toast.makeText(this, "There is no item for the id " + itemId, Toast.LENGTH_SHORT).show();
			// finish does not return from this method; the else branch is what keeps the rest from
			// running without an item.
			this.finish();
		}
		else {
			// Open the downloaded database once up front so any open error is reported here.
			SQLiteDatabase db = null; 

			try {
				db = Utilities.openDownloadedDatabase(this, mDownloadItem, dbHelper, dbHelperExt);
			} 
			catch (MySqliteException e) {
				Log.e(TAG, "Could not open the database connection. Error: " + e.getMessage() + " : " +  db);
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				this.finish();
				return;
			}
			
			// Closed at once, since this open only verifies that the item's database can be
			// reached.
			if (db != null) {
				db.close();
			}
		
    		// The selection menu and action bar are rebuilt for each item, because the Bible
    		// entries in both depend on the item type.
    		initActionItems();
    		setupActionBar();

            // getInt returns 0 when the chapter extra is missing.
            int chapterId = intent.getExtras().getInt(EXTRA_CHAPTER_ID);

            String action = intent.getAction();		

			// The search action stores a query and a paragraph, the latest-history action stores a
			// Y position when a history row exists, and the paragraph action stores a paragraph
			// id. Targets that an action does not set keep their current values until a page load
			// consumes them.
			if (action != null) {
				if (action.equals(Intent.ACTION_SEARCH)) {
					// This is where we handle search intents.
					mTempQuery = intent.getStringExtra(SearchManager.QUERY);
					mScrollToParagraphId = intent.getIntExtra(EXTRA_PARAGRAPH_ID, -1);
				}
				else if (action.equals(ACTION_SCROLL_TO_LATEST_HISTORY)) {
					ModelHistory history = ModelHistory.getLatestForDownloadItemIdAndChapterId(EGWApplication.getInstance().mDbHelper, mDownloadItem.getId(),
							chapterId);

					if (history != null) {
						mScrollToY = history.getScrollPosition();
					}

				}
				else if (action.equals(ACTION_SCROLL_TO_PARAGRAPH)) {
					mScrollToParagraphId = intent.getIntExtra(EXTRA_PARAGRAPH_ID, -1);
				}
			}

			// Must run before the cache check below, because it sets mDidLoadFromCache.
			final List<WebView> baseWebViews = getCachedWebViews();

			// Slow thread, maybe see if this should be moved somewhere else?
			new Thread() {
				@Override
				public void run() {
					gcCachedWebViews();
				}
			}.start();

			ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
			// Empties the container so the new flipper starts with no child views.
			flipper.removeAllViews();

			// Note WebViewFlipper handles the onDestroy.
			Integer tmpLastKnownChapterId = null;
			// Remembers which chapter the old flipper showed before destroying it; this is used
			// below to tell whether the cached pages already show the requested chapter.
			if (mWebViewFlipper != null) {
				tmpLastKnownChapterId = mWebViewFlipper.getCurrentChapterId();
				mWebViewFlipper.onDestroy();
			}

			// The item type picks the flipper; "Bible" items get the Bible-specific one.
			if (mDownloadItem.getType().equals("Bible")) {
				mWebViewFlipper = new WebViewFlipperBible(this, flipper, mDownloadItem, chapterId, baseWebViews);
			}
			else {
				mWebViewFlipper = new WebViewFlipper(this, flipper, mDownloadItem, chapterId, baseWebViews);
			}
			final Integer lastKnownChapterId = tmpLastKnownChapterId;

			showHideButtons();

			// Check to see if this is an audio download.
			try {
				// Any failure while checking for audio is only printed, so the chapter still opens
				// without audio controls.
				mMusicBrain = new ReadingMusicBrain(this, mDownloadItem, mMediaBinding, mWebViewFlipper);
				mMusicBrain.checkForAudio();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			boolean webViewIsOnCurrentChapter = false;
			// Cached pages that were showing this same chapter can take the targets now, without
			// waiting for onPageFinished.
			if (lastKnownChapterId != null && lastKnownChapterId.intValue() == chapterId) {
				webViewIsOnCurrentChapter = true;
			}

			if (mDidLoadFromCache && webViewIsOnCurrentChapter) {
				// Only one scroll target is applied, in priority order Y, then paragraph, then
				// annotation. For example, with Y 900 and paragraph 42 both pending, the page
				// scrolls to 900 and paragraph 42 stays pending.
				if (mScrollToY > 0) {
					mWebViewFlipper.scrollToY(mScrollToY);
					mScrollToY = 0;
				}
				else if (mScrollToParagraphId > 0) {
					mWebViewFlipper.scrollToParagraphId(mScrollToParagraphId);
					mScrollToParagraphId = 0;
				}
				else if (mScrollToAnnotationId > -1) {
					mWebViewFlipper.scrollToAnnotationId(mScrollToAnnotationId);
					mScrollToAnnotationId = -1;
				}
				
				// A pending search takes precedence over the annotation browser. Both are created
				// on the UI thread and record the panel state before their panel hides it.
				if (mTempQuery != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSearchBrain = new ReadingSearchBrain(Reading.this, mWebViewFlipper, mTempQuery);
							mPanelStateBeforeAction = mShowPanels;
							mTempQuery = null;
						}
					});
				}
				else if (mTempAnnotationIds != null && mTempAnnotationIds.size() > 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mAnnotationBrain = new ReadingAnnotationBrain(Reading.this, mWebViewFlipper);
							mPanelStateBeforeAction = mShowPanels;
							mTempAnnotationIds = null;
						}
					});
				}
			}
		}
	}

	private void setupActionBar() {
		// Set up the action bar.
		if (mActionBar != null) {
			// For an existing bar only the action buttons are cleared, so repeated intents do not
			// pile up buttons; the home action and title listener are set just once.
			LinearLayout actions = (LinearLayout) mActionBar.findViewById(R.id.actionbar_actions);
			actions.removeAllViews();
		}
		else {
			mActionBar = (ActionBar) findViewById(R.id.actionbar);

			Intent homeIntent = new Intent(this, Dashboard.class);
			mActionBar.setHomeAction(new IntentAction(this, homeIntent, R.drawable.home_white));

			mActionBar.setOnTitleClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the title goes back to the item's own screen, built for the chapter
					// now showing.
					Intent intent = Utilities.getDownloadItemIntentToGoBackFromReading(Reading.this, EGWApplication.getInstance().mDbHelper,
							EGWApplication.getInstance().mDbHelperExt, mDownloadItem, mWebViewFlipper.getCurrentChapterId());

					startActivity(intent);
				}
			});
		}

		if (mDownloadItem.getType().equals("Bible")) {
			// Bible items get a button labelled with the item's code that opens the version popup.
			mActionBar.addAction(new OnClickTextAction(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickBibleVersion(v);
				}
			}, mDownloadItem.getCode()));
		}

		mActionBar.addAction(new OnClickAction(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onSearchRequested();
			}
		}, R.drawable.search_white));
	}

	private List<WebView> getCachedWebViews() {
		// The first visit to a window id builds three new WebViews and marks them as not from
		// cache; later visits reuse the stored list. For example, windows 4 and 7 each keep their
		// own three pages.
		if (!mCachedWebViews.containsKey(mCurrentView.getId())) {
			mDidLoadFromCache = false;
			mCachedWebViews.put(mCurrentView.getId(), getBaseWebViews());
		}
		else {
			mDidLoadFromCache = true;
		}
		return mCachedWebViews.get(mCurrentView.getId());
	}

	/**
	 * This gets called every time in a background thread to gc the cached WebViews that are no longer used.
	 */
	private void gcCachedWebViews() {
		// Get all the mWebViews that are actually in the database.  These will be the only valid mWebViews we care about.
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		try {
			// Collects the id of every window record in the database; cached entries whose key is
			// not in this list are dropped.
			Dao<ModelView, Integer> dao = dbHelper.getCachedDao(ModelView.class);
			List<ModelView> views = dao.queryForAll();
			List<Integer> viewIds = new ArrayList<Integer>();
			for (ModelView view : views) {
				viewIds.add(view.getId());
			}

			// Keys are collected first and removed afterwards, because removing entries while
			// iterating the keySet would throw ConcurrentModificationException.
			List<Integer> removeIds = new ArrayList<Integer>();

			// Go through our mWebViews and find any that are not in the list from the database.  Those are invalid views and we should delete them.
			Set<Integer> keys = mCachedWebViews.keySet();
			for (Integer key : keys) {
				if (!viewIds.contains(key)) {
					// The key is not in the found views from the database so remove it.
					removeIds.add(key);
				}
			}

			for (Integer id : removeIds) {
				mCachedWebViews.remove(id);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates and returns the base set of WebViews to be used/cached for each view.
	 * 
	 * @return
	 */
	private List<WebView> getBaseWebViews() {
		List<WebView> webViews = new ArrayList<WebView>();
		// One gesture detector is shared by all three WebViews, so double tap and fling behave the
		// same on each page.
		final GestureDetector gestureDetector = new GestureDetector(this, new WebViewGestureListener());

		PreferenceSystem system = PreferenceSystem.getSystem(this);

		for (int i = 0; i < TOTAL_WEB_VIEWS; i++) {
			WebView tempWebView = new WebView(Reading.this);
			if (system.isNightMode()) {
				// A black background keeps a white flash from showing before a night-mode page
				// draws.
				tempWebView.setBackgroundColor(Color.BLACK);
			}
			tempWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			tempWebView.getSettings().setJavaScriptEnabled(true);
			// Each client receives its index so that only the page at index 0 applies the pending
			// targets.
			tempWebView.setWebViewClient(new MyWebViewClient(i));
			// Registered under the name "Android", so page scripts reach the MyJavascriptInterface
			// methods as Android.methodName(...).
			tempWebView.addJavascriptInterface(new MyJavascriptInterface(), "Android");
			tempWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the event to the WebView, so scrolling and text
					// selection keep working while the detector only watches for double taps and
					// flings.
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
			
			webViews.add(tempWebView);
		}
		return webViews;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Text to speech
	// ---------------------------------------------------------------------------------------------------------------------------------
	private void ttsPlaySelectedText() {
		// Marks the request as a text selection, so the TTS onInit callback knows to speak the
		// selection rather than build a chapter file.
		mMusicBrain.setTTSType(ReadingMusicBrain.TTS_TEXT_SELECTION);
		if (mTtsBrain == null) {
			// On first use only the data check starts. onActivityResult then creates the TTS
			// brain, and its onInit calls this method again to speak.
			setupTts();
		}
		else {
			// QUEUE_FLUSH drops any speech already in progress, so the new selection plays at
			// once.
			mTtsBrain.getTts().speak(mTtsSelectedText, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	public void setupTts() {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The check activity's result returns to onActivityResult under TTS_CHECK_CODE.
		startActivityForResult(checkIntent, TTS_CHECK_CODE);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Activity results
	// ---------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TTS_CHECK_CODE) {
			// Voice data is present, so the TTS brain can be created; otherwise the user is sent
			// to install the data.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				mTtsBrain = new ReadingTTSBrain(this, mDownloadItem, mMediaBinding, new ReadingTTSBrain.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId, int chapterNum) {
						// When chapter synthesis reports "audio done", the chapter's TTS tracks go
						// to the music brain. Playback starts right away only when exactly one
						// track exists.
						if (utteranceId.equals("audio done")) {
							ArrayList<TrackDataModel> tracks = ReadingTTSBrain.getTtsTracks(Reading.this, mDownloadItem, chapterNum);
							mMusicBrain.setAudioTracks(tracks, chapterNum);
							mMediaBinding.requestIsPlaying();
							if (tracks.size() == 1) {
								mMusicBrain.startAudio();
							}
						}
					}
				}, new ReadingTTSBrain.OnInitListener() {
					@Override
					public void onInit(int status) {
						// Continue with whatever the tts was set up for.
						switch (mMusicBrain.getTTSType()) {
							case ReadingMusicBrain.TTS_SYNTHESIZE_CHAPTER:
								mMusicBrain.saveTextToSpeechFile();
								break;
							case ReadingMusicBrain.TTS_TEXT_SELECTION:
								ttsPlaySelectedText();
								break;
							default:
								break;
						}
					}
				});
				mMusicBrain.setTtsBrain(mTtsBrain);
			}
			else {
				// Missing tts data, let the user install it.
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
		else {
			// Other request codes are first passed to an active Facebook session so its login flow
			// can finish.
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(this, requestCode, resultCode, data);
			}

			// After each annotation insert, update or delete the study center is exported, to
			// Google Drive when that preference is on and as CSV otherwise.
			PreferenceDrive drivePref = PreferenceDrive.getDrive(this);
			DriveHelper drive = new DriveHelper(this);
			switch (resultCode) {
				case AnnotationSave.RESULT_INSERT:
					handleResultInsert(requestCode, data);
					if (drivePref.useDrive()) {
						try {
							DriveHelper.exportStudyCenter(this, drive.getDriveService());
						}
						catch (DriveHelper.ShowErrorDialogException e) {
							// Shows the Google Play services error dialog for the result code
							// carried by the exception.
							GooglePlayServicesUtil.getErrorDialog(e.errorResult, this, 2000).show();
						}
						catch (Exception e) {
							// The insert branch also catches any other exception from the export;
							// the update and delete branches catch only the dialog exception.
							e.printStackTrace();
						}
					}
					else {
						CsvStudyCenter.doExport(this, EGWApplication.getInstance().mDbHelper);
					}
					break;
				case AnnotationSave.RESULT_UPDATE:
					handleResultUpdate(requestCode, data);
					if (drivePref.useDrive()) {
						try {
							DriveHelper.exportStudyCenter(this, drive.getDriveService());
						}
						catch (DriveHelper.ShowErrorDialogException e) {
							GooglePlayServicesUtil.getErrorDialog(e.errorResult, this, 2000).show();
						}
					}
					else {
						CsvStudyCenter.doExport(this, EGWApplication.getInstance().mDbHelper);
					}
					break;
				case AnnotationSave.RESULT_DELETE:
					handleResultDelete(requestCode, data);
					if (drivePref.useDrive()) {
						try {
							DriveHelper.exportStudyCenter(this, drive.getDriveService());
						}
						catch (DriveHelper.ShowErrorDialogException e) {
							GooglePlayServicesUtil.getErrorDialog(e.errorResult, this, 2000).show();
						}
					}
					else {
						CsvStudyCenter.doExport(this, EGWApplication.getInstance().mDbHelper);
					}
					break;
				default:
					Log.w(TAG, "onActivityResult got an unknown result code of " + resultCode);
					break;
			}
		}
	}

	private void handleResultInsert(int requestCode, Intent data) {
		// -1 when the editor returned no id, in which case nothing is redrawn.
		int annotationId = data.getIntExtra(AnnotationSave.EXTRA_ANNOTATION_ID, -1);
		if (annotationId > -1) {
			// Highlights and notes go straight to redrawing, a bookmark first shows a toast, and
			// an unknown request code returns before touching the page.
			switch (requestCode) {
				case REQUEST_HIGHLIGHT:
				case REQUEST_NOTE:
					break;
				case REQUEST_BOOKMARK:
					Toast.makeText(this, R.string.toast_bookmark_save, Toast.LENGTH_SHORT).show();
					break;
				default:
					Log.w(TAG, "onActivityResult got an unknown request code of " + requestCode);
					return;
			}

			DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
			try {
				Dao<ModelBookAnnotation, Integer> daoAnnotation = dbHelper.getCachedDao(ModelBookAnnotation.class);
				// Loads the saved annotation by its _id so the page can draw it.
				ModelBookAnnotation annotation = daoAnnotation.queryForFirst(daoAnnotation.queryBuilder().where().eq("_id", annotationId).prepare());
				if (annotation != null) {
					mWebViewFlipper.insertAnnotation(annotation);
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleResultUpdate(int requestCode, Intent data) {
		int annotationId = data.getIntExtra(AnnotationSave.EXTRA_ANNOTATION_ID, -1);
		if (annotationId > -1) {
			// Only a highlight update changes what the page shows, so only that case loads the
			// annotation and inserts it into the page again.
			switch (requestCode) {
				case REQUEST_HIGHLIGHT:
					DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
					try {
						Dao<ModelBookAnnotation, Integer> daoAnnotation = dbHelper.getCachedDao(ModelBookAnnotation.class);
						ModelBookAnnotation annotation = daoAnnotation.queryForFirst(daoAnnotation.queryBuilder().where().eq("_id", annotationId).prepare());
						if (annotation != null) {
							mWebViewFlipper.insertAnnotation(annotation);
						}
					}
					catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case REQUEST_NOTE:
				case REQUEST_BOOKMARK:
					break;
				default:
					Log.w(TAG, "onActivityResult go an unknown request code of " + requestCode);
					break;
			}
		}
	}

	private void handleResultDelete(int requestCode, Intent data) {
		int annotationId = data.getIntExtra(AnnotationSave.EXTRA_ANNOTATION_ID, -1);
		if (annotationId > -1) {
			switch (requestCode) {
				case REQUEST_HIGHLIGHT:
					// The request code gives the annotation type the page needs in order to remove
					// the right mark.
					mWebViewFlipper.removeAnnotation(annotationId, ModelBookAnnotation.AnnotationType.HIGHLIGHT);
					break;
				case REQUEST_NOTE:
					mWebViewFlipper.removeAnnotation(annotationId, ModelBookAnnotation.AnnotationType.NOTE);
					break;
				case REQUEST_BOOKMARK:
					mWebViewFlipper.removeAnnotation(annotationId, ModelBookAnnotation.AnnotationType.BOOKMARK);
					break;
				default:
					Log.w(TAG, "onActivityResult go an unknown request code of " + requestCode);
					break;
			}
		}
	}

	public class MyWebViewClient extends WebViewClient {
		/**
		 * Index of the WebView this client serves, from 0 to TOTAL_WEB_VIEWS - 1.
		 */
		int webViewId;

		public MyWebViewClient(int id) {
			this.webViewId = id;
		}

		public void onFinished() {
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Waits 500 ms after the load on a background thread, then applies targets on the UI
			// thread, where the WebView must be touched.
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Every target check requires index 0, so loads of the other two pages
							// do not consume the targets. Unlike the cached path in handleIntent,
							// all three scroll targets can apply here one after another.
							if (mScrollToAnnotationId > -1 && webViewId == 0) {
								mWebViewFlipper.scrollToAnnotationId(mScrollToAnnotationId);
								mScrollToAnnotationId = -1;
							}
							
							if (mScrollToY > 0 && webViewId == 0) {
								mWebViewFlipper.scrollToY(mScrollToY);
								mScrollToY = 0;
							}
							if (mScrollToParagraphId > 0 && webViewId == 0) {
								mWebViewFlipper.scrollToParagraphId(mScrollToParagraphId);
								mScrollToParagraphId = 0;
							}
							// The search brain gets a copy of the query, and the field is cleared
							// so later loads do not start it again.
							if (mTempQuery != null && webViewId == 0) {
								mSearchBrain = new ReadingSearchBrain(Reading.this, mWebViewFlipper, new String(mTempQuery));
								mPanelStateBeforeAction = mShowPanels;
								mTempQuery = null;
							}
							else if (mTempAnnotationIds != null && mTempAnnotationIds.size() > 0){
								mAnnotationBrain = new ReadingAnnotationBrain(Reading.this, mWebViewFlipper);
								mPanelStateBeforeAction = mShowPanels;
								mTempAnnotationIds = null;
							}
						}
					});
				}
			}.start();
		}

	};

	// ---------------------------------------------------------------------------------------------------------------------------------
	// WebView Callbacks
	// ---------------------------------------------------------------------------------------------------------------------------------
	private class MyJavascriptInterface {
		/**
		 * Created on the first Facebook share and reused after that.
		 */
		Facebook mFaceApi;

		private String getContentForDevotional(String bookCode) {
			String content = null;
			// Null when the text is not a devotional reference; the caller then tries the other
			// formats.
			SearchTypeGoto.GoToParsedDevotional parsedInput = SearchTypeGoto.parseGoToInputForDevotional(bookCode);
			if (parsedInput != null) {
				ModelExtDownloadItem item = SearchTypeGoto.resolveInputForItem(Reading.this, parsedInput.book);

				// The resolved item must be typed "Devotional" for the month and day lookup to
				// apply.
				if (item != null && item.getType().equals("Devotional")) {
					Cursor cursor = SearchTypeGoto.resolveDevotionalInputForParagraph(Reading.this, item, parsedInput.month, parsedInput.day);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						// The row is the day's chapter; the footnote shows its first paragraph.
						Cursor chapter = cursor;
						// Opens the devotional's database and loads the paragraphs of the chapter
						// found in the row's "id" column.
						cursor = ModelBookChapterParagraph.getAllWhereChapterId(Utilities.openDownloadedDatabase(Reading.this, item,
								EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt), chapter.getInt(chapter.getColumnIndex("id")));
						chapter.close();
						cursor.moveToFirst();
						// The first paragraph's content becomes the footnote text.
						content = cursor.getString(cursor.getColumnIndex(ModelDevotionalBookChapterParagraph.COL_CONTENT));
						cursor.close();
					}
				}
			}

			return content;
		}

		private String getContentForBook(String bookCode) {
			String content = null;

			// An empty or null code returns null without parsing.
			if (bookCode != null && !bookCode.equals("")) {
				SearchTypeGoto.GoToParsed parsedInput = SearchTypeGoto.parseGoToInput(bookCode);

				// First try Book
				if (parsedInput != null) {
					ModelExtDownloadItem item = SearchTypeGoto.resolveInputForItem(Reading.this, parsedInput.book);

					if (item != null) {
						// Looks up the paragraph by page and paragraph number in the resolved
						// item.
						Cursor cursor = SearchTypeGoto.resolveInputForParagraph(Reading.this, item, parsedInput.page, parsedInput.paragraph);
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							content = cursor.getString(cursor.getColumnIndex(ModelBookChapterParagraph.COL_CONTENT));
							cursor.close();
						}
						else {
							Log.w(TAG, "Couldn't resolve input for a page/paragraph.");
						}
					}
				}
			}

			return content;
		}

		private String getContentForPeriodical(String bookCode) {
			String content = null;

			if (bookCode != null && !bookCode.equals("")) {
				SearchTypeGoto.GoToParsedPeriodical parsedInput = SearchTypeGoto.parseGoToInputForPeriodical(bookCode);

				// Try for journal
				if (parsedInput != null) {
					ModelExtDownloadItem item = SearchTypeGoto.resolveInputForItem(Reading.this, parsedInput.book);
					if (item != null) {
						// Periodical references are resolved by day, month and year, passed in
						// that order.
						Cursor cursor = SearchTypeGoto.resolvePeriodicalInputForParagraph(Reading.this, item, parsedInput.day, parsedInput.month,
								parsedInput.year);
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							content = cursor.getString(cursor.getColumnIndex(ModelBookChapterParagraph.COL_CONTENT));
							cursor.close();
						}
					}
				}
			}

			return content;
		}

		private String getContentForBookCode(String bookCode) {
			String content = null;
			// Tries the devotional, book and periodical formats in turn; the first non-null result
			// wins.
			content = getContentForDevotional(bookCode);
			if (content == null) {
				content = getContentForBook(bookCode);

				if (content == null) {
					content = getContentForPeriodical(bookCode);
				}
			}

			return content;
		}

		@JavascriptInterface
		public void footnote(final String bookCode) {
			/**
			 * 1. QAB 2. PP510.4 3. SC95.1 4. AA607.3 5. DA487.2 6. EW208.2
			 */
			final String content = getContentForBookCode(bookCode);

			runOnUiThread(new Runnable() {
				public void run() {
					boolean needsBook = false;
					ModelStoreItem item = null;
					String message = "";

					// When there is no content, the store for the item's language is searched for
					// the referenced book so it can be offered for download.
					if (content == null || content.equals("")) {
						needsBook = true;
						// We didn't find the book. Check in the store.
						ModelStore store = ModelStore.getOneWhereLangCode(Reading.this, EGWApplication.getInstance().mDbHelper, mDownloadItem.getLangCode());
						if (store != null) {
							// Now get the book further
							try {
								// The short code is the text before the first space; for example,
								// "AB 12.3" gives "AB". Without a space, indexOf returns -1,
								// substring throws, and the catch leaves the store item null.
								String shortCode = bookCode.substring(0, bookCode.indexOf(' '));
								
								item = ModelStoreItem.getOneWhereCodeAndStore(EGWApplication.getInstance().mDbHelper, shortCode, store.getId());
								if (item != null) {
									// We found the book, let the user know.
									message = getString(R.string.no_footnote_content);
								}
							}
							catch (StringIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
					else {
						// Content is stored as HTML and is turned into plain text for the dialog
						// message.
						message = Html.fromHtml(content).toString();
					}

					final ModelStoreItem storeItem = item;
					AlertDialog.Builder builder = new AlertDialog.Builder(Reading.this);
					// The dialog title is the reference as the page sent it. When nothing was
					// found anywhere, the message stays empty.
					builder.setTitle(bookCode).setMessage(message).setCancelable(true);

					// Download and cancel buttons appear only when the book is missing locally but
					// was found in the store.
					if (needsBook && storeItem != null) {
						builder.setPositiveButton(getString(R.string.button_download_book), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
									DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
									ModelExtDownloadItem.downloadItem(Reading.this, dbHelper, dbHelperExt, storeItem, null, false, null);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					}

					// Create the alert dialog and show it.
					builder.create().show();
				}
			});
		}

		@JavascriptInterface
		public void enableSelectionToolTip() {
			runOnUiThread(new Runnable() {
				public void run() {
					// The JavaScript call runs on a background thread, so the button state is
					// changed on the UI thread.
					toggleButtonMenu(true);
				}
			});
		}

		@JavascriptInterface
		public void disableSelectionToolTip() {
			runOnUiThread(new Runnable() {
				public void run() {
					toggleButtonMenu(false);
				}
			});
		}

		// Called when a user can remove a highlight
		@JavascriptInterface
		public void enableRemoveHighlightOption() {
			// Only changes a flag; it takes effect the next time onClickOpenSelectToolTip builds
			// the menu.
			mActionItems.get(HIGHLIGHT_REMOVE_POS).setShouldShow(true);
		}
		
		// Called when a user can NO LONGER remove a highlight
		@JavascriptInterface
		public void disableRemoveHighlightOption() {
			mActionItems.get(HIGHLIGHT_REMOVE_POS).setShouldShow(false);
		}

        @JavascriptInterface
        public void removeHighlight(String id) {
                // The id string from the page is parsed into the annotation's database id.
                ModelBookAnnotation annot = ModelBookAnnotation.getOne(EGWApplication.getInstance().mDbHelper, Integer.valueOf(id));

        		try {
                	// Remove the Highlight from the web db
                    mWebViewFlipper.clearHighlight(annot);
                    
                    // Remove the highlight from the ext db
                    annot.setIsDeleted(true);
    				// The record stays in the table with its deleted flag set, and is saved
    				// through the cached DAO.
    				EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class).update(annot);            		
            		Log.i(TAG, "Removed highlight id: "+id);
        		}
        		catch (SQLException e) {
        			e.printStackTrace();
        		}
        }

        @JavascriptInterface
        public void saveHighlightAndShow(final String para_id, final String start_para_attr_id, final String end_para_attr_id, final String start_offset, final String end_offset) {
            // Sends the selection range to the highlight editor. The paragraph id is parsed as an
            // int, while offsets and attribute ids stay strings.
            Intent add_highlight = new Intent(Reading.this, AnnotationSaveHighlight.class);
        	try {
            	add_highlight.putExtra(AnnotationSave.EXTRA_CHAPTER_ID, mWebViewFlipper.getCurrentChapterId());
            	add_highlight.putExtra(AnnotationSave.EXTRA_DOWNLOAD_ITEM_UNIQUE_ID, mDownloadItem.getUniqueId());
            	add_highlight.putExtra(AnnotationSave.EXTRA_END_OFFSET, end_offset);
            	add_highlight.putExtra(AnnotationSave.EXTRA_END_PARAGRAPH_ATTR_ID, end_para_attr_id);
            	add_highlight.putExtra(AnnotationSave.EXTRA_PARAGRAPH_ID, Integer.valueOf(para_id));
            	add_highlight.putExtra(AnnotationSave.EXTRA_START_OFFSET, start_offset);
            	add_highlight.putExtra(AnnotationSave.EXTRA_START_PARAGRAPH_ATTR_ID, start_para_attr_id);

                // Because we have the paragraph, we can try to get an automatic title for the annotation
    			add_highlight.putExtra(AnnotationSave.EXTRA_DEFAULT_TITLE, mWebViewFlipper.getAnnotationDefaultTitle(Integer.valueOf(para_id))); 

    	        // The result returns under REQUEST_HIGHLIGHT, where handleResultInsert or
    	        // handleResultUpdate draws the highlight.
    	        startActivityForResult(add_highlight, REQUEST_HIGHLIGHT);			
			}
			catch (NumberFormatException e) {
				// A paragraph id that is not a number ends here, and no editor opens.
				e.printStackTrace();
			}
        }
        
        @JavascriptInterface
        public void saveNoteAndShow(final String para_id, final String start_para_attr_id, final String end_para_attr_id, final String start_offset, final String end_offset) {
            // Uses the same extras as a highlight; the result returns under REQUEST_NOTE.
            Intent add_note = new Intent(Reading.this, AnnotationSaveNote.class);
        	add_note.putExtra(AnnotationSave.EXTRA_CHAPTER_ID, mWebViewFlipper.getCurrentChapterId());
        	add_note.putExtra(AnnotationSave.EXTRA_DOWNLOAD_ITEM_UNIQUE_ID, mDownloadItem.getUniqueId());
        	add_note.putExtra(AnnotationSave.EXTRA_END_OFFSET, end_offset);
        	add_note.putExtra(AnnotationSave.EXTRA_END_PARAGRAPH_ATTR_ID, end_para_attr_id);
        	add_note.putExtra(AnnotationSave.EXTRA_PARAGRAPH_ID, Integer.valueOf(para_id));
        	add_note.putExtra(AnnotationSave.EXTRA_START_OFFSET, start_offset);
        	add_note.putExtra(AnnotationSave.EXTRA_START_PARAGRAPH_ATTR_ID, start_para_attr_id);

            // Because we have the paragraph, we can try to get an automatic title for the annotation
			add_note.putExtra(AnnotationSave.EXTRA_DEFAULT_TITLE, mWebViewFlipper.getAnnotationDefaultTitle(Integer.valueOf(para_id))); 

	        startActivityForResult(add_note, REQUEST_NOTE);			
        }
        
        @JavascriptInterface
        public void editNote(final String annotationId) {
            Intent edit_note = new Intent(Reading.this, AnnotationSaveNote.class);
        	// Editing an existing note passes only its annotation id.
        	edit_note.putExtra(AnnotationSave.EXTRA_ANNOTATION_ID, Integer.valueOf(annotationId));

	        startActivityForResult(edit_note, REQUEST_NOTE);			
        }
        
        @JavascriptInterface
        public void saveBookmark(final String para_id, final String start_para_attr_id, final String end_para_attr_id, final String start_offset, final String end_offset) {
            // Uses the same extras as a highlight; REQUEST_BOOKMARK makes handleResultInsert show
            // the saved toast.
            Intent add_bookmark = new Intent(Reading.this, AnnotationSaveBookmark.class);
        	add_bookmark.putExtra(AnnotationSave.EXTRA_CHAPTER_ID, mWebViewFlipper.getCurrentChapterId());
        	add_bookmark.putExtra(AnnotationSave.EXTRA_DOWNLOAD_ITEM_UNIQUE_ID, mDownloadItem.getUniqueId());
        	add_bookmark.putExtra(AnnotationSave.EXTRA_END_OFFSET, end_offset);
        	add_bookmark.putExtra(AnnotationSave.EXTRA_END_PARAGRAPH_ATTR_ID, end_para_attr_id);
        	add_bookmark.putExtra(AnnotationSave.EXTRA_PARAGRAPH_ID, Integer.valueOf(para_id));
        	add_bookmark.putExtra(AnnotationSave.EXTRA_START_OFFSET, start_offset);
        	add_bookmark.putExtra(AnnotationSave.EXTRA_START_PARAGRAPH_ATTR_ID, start_para_attr_id);

            // Because we have the paragraph, we can try to get an automatic title for the annotation
			add_bookmark.putExtra(AnnotationSave.EXTRA_DEFAULT_TITLE, mWebViewFlipper.getAnnotationDefaultTitle(Integer.valueOf(para_id))); 

	        startActivityForResult(add_bookmark, REQUEST_BOOKMARK);	
        }

        @JavascriptInterface
        public void editBookmark(String annotationId) {
            Intent edit_bookmark = new Intent(Reading.this, AnnotationSaveBookmark.class);
            edit_bookmark.putExtra(AnnotationSave.EXTRA_ANNOTATION_ID, Integer.valueOf(annotationId));
	        startActivityForResult(edit_bookmark, REQUEST_BOOKMARK);	
        }
        
        @JavascriptInterface
        public void copyText(String text) {
            // Uses the older text ClipboardManager, which takes plain text through setText.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(text);
            Toast.makeText(Reading.this, "Saved text to clipboard", Toast.LENGTH_SHORT).show();
        }
        
        @JavascriptInterface
        public void ttsText(String text) {
    		Log.v("Selected text", text);
    		// Stored first, because the first call may only start the TTS check and speak later
    		// from onInit.
    		mTtsSelectedText = text;
    		
    		ttsPlaySelectedText();
        }
        
        @JavascriptInterface
        public void ttsParagraphNum(String num) {
            Log.v("TTS Paragraph", num);
        }
        
        @JavascriptInterface
        public void share(String text, String paragraph_id) {
			Intent sendIntent = new Intent();
			// Plain-text share: the subject is the item title, and the body is the selected text,
			// " - ", and the paragraph's default annotation title.
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, mDownloadItem.getTitle());
			sendIntent.putExtra(Intent.EXTRA_TEXT, text+ " - " + mWebViewFlipper.getAnnotationDefaultTitle(Integer.valueOf(paragraph_id)));
			startActivity(sendIntent);
        }
        
        @JavascriptInterface
        public void shareFacebook(String text, String paragraph_id) {
        	if (mFaceApi == null) {
        		mFaceApi = new Facebook(Reading.this, 101);
        	}
        	// The same body format as the plain share, sent through the Facebook helper.
        	mFaceApi.shareMe(text + " - " + mWebViewFlipper.getAnnotationDefaultTitle(Integer.valueOf(paragraph_id)));
        }
        
        @JavascriptInterface
        public void showInAllBibles(String verseNumStr) {
        	// When no Bible is installed, the user is told and nothing else runs.
        	List<ModelExtDownloadItem> bibles = ModelExtDownloadItem.getAllWhereType(Reading.this, EGWApplication.getInstance().mDbHelperExt, "Bible");
			if (bibles.isEmpty()) {
				Toast.makeText(Reading.this, getString(R.string.no_bible_installed), Toast.LENGTH_SHORT).show();
				Log.w(TAG, "Couldn't find a bible for the user language");
			}
			else {
				final int verseNum = Integer.parseInt(verseNumStr);
				// First we need to get the Book Name and chapter number for the current chapter.
				SQLiteDatabase db = null;
				
				try {
					// From the current Bible, the chapter row gives the book id and the book row
					// gives the book code; these are then looked up in every Bible.
					db = Utilities.openDownloadedDatabase(Reading.this, mDownloadItem, EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt);
					Cursor chapterCursor = ModelBibleBookChapter.getOneWhereId(db, mWebViewFlipper.getCurrentChapterId());
					if (chapterCursor != null && chapterCursor.getCount() == 1) {
						chapterCursor.moveToFirst();
						
						int bookId = chapterCursor.getInt(chapterCursor.getColumnIndex(ModelBibleBookChapter.COL_BOOK_ID));
						
						Cursor bookCursor = ModelBibleBook.getOneWhereId(db, bookId);
						chapterCursor.close();
						
						bookCursor.moveToFirst();
						final String code = bookCursor.getString(bookCursor.getColumnIndex(ModelBibleBook.COL_BOOK_CODE));
						final int chapterNum = mWebViewFlipper.getCurrentChapterNum();
						
						String result = "";
						
						// For each Bible, the code is matched exactly, then the chapter with the
						// same number, then the verse. A found verse adds an h4 with the Bible's
						// title and a p with the text. A missing chapter or verse throws, is
						// caught for that Bible only, and the loop goes on.
						for (ModelExtDownloadItem bible : bibles) {
							SQLiteDatabase newdb = Utilities.openDownloadedDatabase(Reading.this, bible, EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt);
							try {
								// Find the same book, chapter and verse in this bible.
								Cursor culturalCursor = ModelBibleBook.getOneWhereBookCodeExact(newdb, code);
								bookCursor.close();
								
								culturalCursor.moveToFirst();
								int culturalBookId = culturalCursor.getInt(culturalCursor.getColumnIndex(ModelBibleBook.COL_ID));
								culturalCursor.close();
								
								// Now get the cultural chapter
								Cursor culturalChapterCursor = ModelBibleBookChapter.getOneWhereNum(newdb, chapterNum, culturalBookId);
								if (culturalChapterCursor != null && culturalChapterCursor.getCount() == 1) {
									culturalChapterCursor.moveToFirst();
									
									int culturalChapterId = culturalChapterCursor.getInt(culturalChapterCursor.getColumnIndex(ModelBibleBookChapter.COL_ID));
									culturalChapterCursor.close();
									
									Cursor culturalVerseCursor = ModelBibleBookChapterParagraph.getOneWhereVerse(newdb, culturalChapterId, verseNum);
									if (culturalVerseCursor != null && culturalVerseCursor.getCount() == 1) {
										culturalVerseCursor.moveToFirst();
										String content = culturalVerseCursor.getString(culturalVerseCursor.getColumnIndex("content"));
										culturalVerseCursor.close();
										
										result += "<h4>"+bible.getTitle()+"</h4>";
										result += "<p>"+content+"</p>";
									}
									else {
										// for some reason, there was a different number of verses.
										throw new RuntimeException("Verse cursor couldn't find 1 verse for chapter/verse.");   
									}
								}
								else {
									// for some reason, there is a different number of chapters.
									throw new RuntimeException("Bible cursor couldn't find 1 row for chapter num.");
								}
							}
							catch (RuntimeException e) {
								e.printStackTrace();
							}
							finally {
								// Each Bible's database is closed in finally, whether or not its
								// verse was found.
								if (newdb != null) {
									newdb.close();
								}
							}
						}
						final String htmlContent = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The title joins code, chapter and verse; for example, code
								// "Gen", chapter 3 and verse 15 give "Gen 3:15".
								new AlertDialog.Builder(Reading.this).setMessage(Html.fromHtml(htmlContent)).setTitle(code + " " + chapterNum + ":" + verseNum).setCancelable(true)
										.setNegativeButton(getString(R.string.button_back), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										}).show();
							}
						});
					}
					else {
						// for some reason, there is a different number of chapters.
						throw new RuntimeException("Bible cursor couldn't find 1 row for chapter id.");
					}				
				}
				finally {
					// The current Bible's database is closed even when its chapter row is not
					// found and the exception leaves this method.
					if (db != null) {
						db.close();
					}
				}
			}			
		}

        @JavascriptInterface
        public void recordPosition(String yPos) {
			Log.i(TAG, "Recording history with scroll of "+Integer.valueOf(yPos));
			
			// Answer path for the getScrollPosition requests: the parsed Y position is passed to
			// the flipper's saveHistory.
			mWebViewFlipper.saveHistory(Integer.valueOf(yPos));
        }

		@JavascriptInterface
		public void verseClicked(final String titleAttr, final String text) {
			// The one-chapter list is built on the first verse click and kept in the static field
			// afterwards.
			if (ONE_CHAPTER_BOOKS == null) {
				ONE_CHAPTER_BOOKS = new ArrayList<String>();
				ONE_CHAPTER_BOOKS.add("Obadiah");
				ONE_CHAPTER_BOOKS.add("Philemon");
				ONE_CHAPTER_BOOKS.add("2 John");
				ONE_CHAPTER_BOOKS.add("3 John");
				ONE_CHAPTER_BOOKS.add("Jude");
			}

			// Runs on the UI thread because it shows a progress dialog and later the verse dialog.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PreferenceUser user = PreferenceUser.getUser(Reading.this);
					// Verses are always read from the user's default Bible, not from the item
					// being read.
					final ModelExtDownloadItem bible = user.getDefaultBible();
					if (bible == null) {
						Toast.makeText(Reading.this, getString(R.string.no_bible_installed), Toast.LENGTH_SHORT).show();
						Log.w(TAG, "Couldn't find a bible for the user language");
					}
					else {
						try {
							final ProgressDialog progressDialog = new ProgressDialog(Reading.this);
							progressDialog.setMessage(getString(R.string.loading_verses));
							progressDialog.show();
							
							// Opened on the UI thread and closed by the background thread's
							// finally once the lookup is done.
							final SQLiteDatabase db = Utilities.openDownloadedDatabase(Reading.this, bible, EGWApplication.getInstance().mDbHelper,
									EGWApplication.getInstance().mDbHelperExt);
							
							new Thread() {
								@Override
								public void run() {
									final int paragraphId;
									final int chapterId;
									Cursor verseCursor = null;
									Cursor bookCursor = null;
									final SearchTypeGoto.GoToParsedBible parsedInput;
                            		try {
										// "titleAttr" will be of the format Title Chapter:Verse
										// Title Verse if the book has 1 chapter
										// or Title Chapter:Verse - Chapter:Verse if the title is a range
										parsedInput = SearchTypeGoto.parseGoToInputForBible(titleAttr);
										
										// text will be of the format Chapter:Verse of the chapter title
										// or Verse if the chapter has only 1 chapter.
										// Reset the verses before using the GoToParsedBible in case this is reused.
										parsedInput.verses = null;
										// Test to see if the text has Chapter and Verse or Verse.
										if (text.contains(":")) {
											// Worked example: the text "3:16" splits into "3" and
											// "16", so the verses become "16".
											parsedInput.verses = text.split(":")[1];
										}
										else if (ONE_CHAPTER_BOOKS.contains(parsedInput.book)) {

											// Take the number that follows the book title.
											parsedInput.verses = text.split("^.*? (?=\\d+)")[1];

										}

										// Here, we're getting the verses into a cursor and a count of verses
										bookCursor = ModelBibleBook.getOneWhereBookCode(db, parsedInput.book);
										int bookId = -1;
										String bookCode = parsedInput.book;
										// When the book is found, its id and stored code are used.
										// Otherwise the id stays -1, the code stays the parsed
										// name, and the read-more buttons below do nothing.
										if (bookCursor.getCount() > 0) {
											bookCursor.moveToFirst();
											bookId = bookCursor.getInt(bookCursor.getColumnIndex(ModelBibleBook.COL_ID));
											// The verses are stored under the found book's code, not under the name typed.
											bookCode = bookCursor.getString(bookCursor.getColumnIndex(ModelBibleBook.COL_BOOK_CODE));
										}
										
										verseCursor = ModelBibleBookChapterParagraph.resolveStringToVerses(db, bookCode, parsedInput.chapters, parsedInput.verses);
										
										// The first verse's paragraph and chapter ids become the
										// jump target for the read-more buttons.
										if (verseCursor != null) {
											verseCursor.moveToFirst();
											paragraphId = verseCursor.getInt(verseCursor.getColumnIndex("id"));
											chapterId = verseCursor.getInt(verseCursor.getColumnIndex("chapter_id"));
		
											// Build an html string of the verses in the cursor.
											final String content = ModelBibleBookChapterParagraph.concatinateCursorVerses(verseCursor);
		
											final int bookIdFound = bookId;
											
											runOnUiThread(new Runnable() {
												public void run() {
													// The title is book and chapters, plus ":" and the
													// verses when set; for example, "John 3" becomes
													// "John 3:16".
													String title = parsedInput.book + " " + parsedInput.chapters;
		
													if (parsedInput.verses != null) {
														title = title + ":" + parsedInput.verses;
													}
													
													new AlertDialog.Builder(Reading.this).setMessage(Html.fromHtml(content)).setTitle(title).setCancelable(true)
														.setNegativeButton(getString(R.string.button_back), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
															}
														}).setNeutralButton(getString(R.string.button_read_more_verses_in_current_window), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																if (bookIdFound != -1) {
																	// REORDER_TO_FRONT with SINGLE_TOP brings an
																	// existing reading screen forward, delivering
																	// onNewIntent, which switches it to the Bible
																	// chapter and scrolls to the paragraph.
																	Intent readingIntent = new Intent(Reading.this, Reading.class);
																	readingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
																	readingIntent.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
																	readingIntent.putExtra(Reading.EXTRA_ITEM_ID, bible.getId());
																	readingIntent.putExtra(Reading.EXTRA_PARAGRAPH_ID, paragraphId);
																	readingIntent.setAction(Reading.ACTION_SCROLL_TO_PARAGRAPH);
		
																	startActivity(readingIntent);
																}
															}
														}).setPositiveButton(getString(R.string.button_read_more_verses_in_new_window), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																if (bookIdFound != -1) {
																	// The current window's state is recorded before
																	// setupNewWindow runs. The verses then open through
																	// the same intent as the other button, and
																	// onNewIntent reloads the current window because the
																	// item or chapter differs.
																	ModelView.updateCurrentView(Reading.this, EGWApplication.getInstance().mDbHelper);
																	ModelView.setupNewWindow(Reading.this, EGWApplication.getInstance().mDbHelper);
		
																	Intent readingIntent = new Intent(Reading.this, Reading.class);
																	readingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
																	readingIntent.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
																	readingIntent.putExtra(Reading.EXTRA_ITEM_ID, bible.getId());
																	readingIntent.putExtra(Reading.EXTRA_PARAGRAPH_ID, paragraphId);
																	readingIntent.setAction(Reading.ACTION_SCROLL_TO_PARAGRAPH);
		
																	startActivity(readingIntent);
																}
															}
														}).show();
												}
											});
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									finally {
										// Runs on every path, including parse failures: the
										// progress dialog is dismissed and both cursors and the
										// database are closed.
										if (progressDialog != null) progressDialog.dismiss();
										if (verseCursor != null) verseCursor.close();
										if (bookCursor != null) bookCursor.close();
										if (db != null) db.close();
									}
								}
							}.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// WebView Gesture Listening
	// ---------------------------------------------------------------------------------------------------------------------------------
	private class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap shows or hides the bottom panel and action bar.
			togglePanels();
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			boolean handled = false;
			// A fling changes chapter only when vertical drift is within mMaxSwipeHeight and
			// horizontal travel is at least mMinSwipeWidth. Worked example at density 2 on a 1080
			// px screen: 100 px of drift and 400 px of travel pass the checks (100 ≤ 160, 400 ≥
			// 378). Left to right goes to the previous chapter; right to left goes to the next.
			if (!(Math.abs(e1.getRawY() - e2.getRawY()) > mMaxSwipeHeight)) {
				if (!(Math.abs(e1.getRawX() - e2.getRawX()) < mMinSwipeWidth)) {
					if (e1.getRawX() < e2.getRawX()) {
						showPrevChapter();
					}
					else {
						showNextChapter();
					}
					handled = true;
				}
			}

			return handled;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Find on page
	// ---------------------------------------------------------------------------------------------------------------------------------
	private void showFindOnPagePanel(String query) {
		mFindOnPagePanel.setVisibility(View.VISIBLE);

		TextView text = (TextView) mFindOnPagePanel.findViewById(R.id.find_on_page_text);
		text.setText(query);

		// The find buttons are refreshed so they match the results for the preset text.
		toggleNextFindOnPageButton();
		togglePrevFindOnPageButton();

		// Records the panel state before hiding it; hideFindOnPagePanel restores it after its
		// fade.
		mPanelStateBeforeAction = mShowPanels;
		togglePanels(false);
	}

	private void hideFindOnPagePanel() {
		// A 500 ms fade. The panel is set to GONE, and the other panels come back, only when the
		// animation ends.
		AlphaAnimation aAnim = new AlphaAnimation(1.0f, 0f);
		aAnim.setDuration(500);
		aAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFindOnPagePanel.setVisibility(View.GONE);
				togglePanels(mPanelStateBeforeAction);
			}
		});
		// Clears any running animation so that it does not interfere with the new fade.
		mFindOnPagePanel.clearAnimation();
		mFindOnPagePanel.startAnimation(aAnim);
	}

	public void onClickFindOnPagePrevious(View view) {
		// After each move, only the button for the direction moved is refreshed.
		mWebViewFlipper.showPrevSearchResult();
		togglePrevFindOnPageButton();
	}

	public void onClickFindOnPageNext(View view) {
		mWebViewFlipper.showNextSearchResult();
		toggleNextFindOnPageButton();
	}

	public void onClickFindOnPageExit(View view) {
		hideFindOnPagePanel();
		// The flipper's search results are closed while the panel fades out.
		mWebViewFlipper.closeSearchResults();
	}

	private void toggleNextFindOnPageButton() {
		if (mFindOnPageNextButton == null) {
			// The button is looked up on first use and kept in the field.
			mFindOnPageNextButton = findViewById(R.id.button_find_on_page_next);
		}

		final boolean enabled = mWebViewFlipper.hasNextSearchResult();
		mFindOnPageNextButton.setEnabled(enabled);
	}

	private void togglePrevFindOnPageButton() {
		if (mFindOnPagePrevButton == null) {
			mFindOnPagePrevButton = findViewById(R.id.button_find_on_page_prev);
		}

		final boolean enabled = mWebViewFlipper.hasPrevSearchResult();
		mFindOnPagePrevButton.setEnabled(enabled);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Search Panel
	// ---------------------------------------------------------------------------------------------------------------------------------
	private void hideSearchPanel() {
		AlphaAnimation aAnim = new AlphaAnimation(1.0f, 0f);
		aAnim.setDuration(500);
		aAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mSearchPanel.setVisibility(View.GONE);
				togglePanels(mPanelStateBeforeAction);
			}
		});
		mSearchPanel.clearAnimation();
		mSearchPanel.startAnimation(aAnim);
		
		// Search highlights are removed when the fade starts, not when it ends.
		mWebViewFlipper.removeAllSearchHighlights();
	}

	public void onClickSearchPanel(View view) {
		// Tapping the search panel acts like the back key.
		onBackPressed();
	}
	
	public void onClickSearchPrevious(View view) {
		mSearchBrain.onClickSearchPrevious(view);
	}

	public void onClickSearchNext(View view) {
		mSearchBrain.onClickSearchNext(view);
	}

	public void onClickSearchExit(View view) {
		hideSearchPanel();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Annotation Panel
	// ---------------------------------------------------------------------------------------------------------------------------------
	private void hideAnnotationPanel() {
		AlphaAnimation aAnim = new AlphaAnimation(1.0f, 0f);
		aAnim.setDuration(500);
		aAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnnotationPanel.setVisibility(View.GONE);
				togglePanels(mPanelStateBeforeAction);
			}
		});
		mAnnotationPanel.clearAnimation();
		mAnnotationPanel.startAnimation(aAnim);

	}

	public void onClickAnnotationPanel(View view) {
		onBackPressed();
	}

	public void onClickAnnotationPrevious(View view) {
		mAnnotationBrain.onClickAnnotationPrevious(view);
	}

	public void onClickAnnotationNext(View view) {
		mAnnotationBrain.onClickAnnotationNext(view);
	}

	public void onClickAnnotationExit(View view) {
		hideAnnotationPanel();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Bottom panel
	// ---------------------------------------------------------------------------------------------------------------------------------
	public void onClickPrevious(View view) {
		showPrevChapter();
	}
	
	public void onClickNext(View view) {
		showNextChapter();
	}
	
	private void showPrevChapter() {
		// After flipping, the prev and next buttons and the audio check are redone for the chapter
		// now showing.
		mWebViewFlipper.showPrev();
		showHideButtons();
		mMusicBrain.checkForAudio();
	}

	private void showNextChapter() {
		mWebViewFlipper.showNext();
		showHideButtons();
		mMusicBrain.checkForAudio();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Music player
	// ---------------------------------------------------------------------------------------------------------------------------------
	public void onClickAudio(View view) {
		mMusicBrain.onClickAudio(view);
	}

	/**
	 * 
	 * @param enabled
	 */
	private void toggleButtonMenu(boolean enabled) {
		// The menu button and its icon are enabled or disabled together.
		mButtonSelectToolTip.setEnabled(enabled);
		mIconMenu.setEnabled(enabled);
	}

	private void showHideButtons() {
		if (mButtonPrev == null) {
			mButtonPrev = findViewById(R.id.button_previous);
		}
		if (mButtonNext == null) {
			mButtonNext = findViewById(R.id.button_next);
		}

		if (mIconNext == null) {
			mIconNext = findViewById(R.id.icon_next);
		}
		if (mIconPrev == null) {
			mIconPrev = findViewById(R.id.icon_previous);
		}

		// The buttons and icons follow the flipper; on the first or last page the matching pair is
		// disabled.
		boolean enabled = mWebViewFlipper.hasPrevPage();
		mButtonPrev.setEnabled(enabled);
		mIconPrev.setEnabled(enabled);

		enabled = mWebViewFlipper.hasNextPage();
		mButtonNext.setEnabled(enabled);
		mIconNext.setEnabled(enabled);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Panels
	// ---------------------------------------------------------------------------------------------------------------------------------
	private void togglePanels() {
		togglePanels(!mShowPanels);
	}

	public void togglePanels(boolean shouldShow) {
		mShowPanels = shouldShow;
		// GONE frees the panels' layout space, so the page fills the screen while they are hidden.
		int visible = shouldShow ? View.VISIBLE : View.GONE;
		mBottomPanel.setVisibility(visible);
		if (mActionBar != null) {
			mActionBar.setVisibility(visible);
		}
	}

    private class MyFontSizeClickListener implements OnClickListener {
    	/**
    	 * Preference value for this entry, taken from font_size_values. It shadows the activity's
    	 * mFontSize, which onStart later brings up to date when it sees the new preference.
    	 */
    	private String mFontSize;
    	
    	public MyFontSizeClickListener(String fontSize) {
    		super();
    		this.mFontSize = fontSize;
    	}

		@Override
		public void onClick(View v) {
			// The popup closes before the preference is saved and the size applied.
			mQuickActionFontSize.dismiss();
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Reading.this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("font_size", mFontSize);

			// Keep this call synchronous.
			editor.commit();
			
			// Now, change the font size.
			mWebViewFlipper.changeFontSize(mFontSize);
			
		}
    	
    }
	public void onClickFont(View view) {
		if (mQuickActionFontSize == null) {
			if (mFontSizeEntries == null) {
				mFontSizeEntries = getResources().getStringArray(R.array.font_size_entries);
			}
			if (mFontSizeValues == null) {
				mFontSizeValues = getResources().getStringArray(R.array.font_size_values);
			}
			// One popup entry per label. font_size_values must have at least as many items as
			// font_size_entries, because entry i reads value i.
			final ActionItem[] items = new ActionItem[mFontSizeEntries.length];
			float defaultSize = 12.0f;
			for (int i = 0; i < mFontSizeEntries.length; i++) {
				ActionItem item = new ActionItem();
				item.setTitle(mFontSizeEntries[i]);
				item.setTitleSize(defaultSize);
				item.setOnClickListener(new MyFontSizeClickListener(mFontSizeValues[i]));
				items[i] = item;
				defaultSize += DELTA_BETWEEN_FONT_SIZES;
			}

			mQuickActionFontSize = new QuickActionVertical(view);
			for (ActionItem item : items) {
				mQuickActionFontSize.addActionItem(item);
			}
			mQuickActionFontSize.setAnimStyle(4);
		}

		mQuickActionFontSize.show();
	}

	public void onClickBibleVersion(View view) {
		// The popup is built on first use and reused by later clicks.
		if (mQuickActionBibleVersion == null) {
			if (mBibles == null) {
				mBibles = ModelExtDownloadItem.getAllWhereType(Reading.this, EGWApplication.getInstance().mDbHelperExt, "Bible");
			}
			final ActionItem[] items = new ActionItem[mBibles.size()];
			for (int i = 0; i < mBibles.size(); i++) {
				final ModelExtDownloadItem bible = mBibles.get(i);

				ActionItem item = new ActionItem();
				item.setTitle(bible.getTitle());
				item.setTitleSize(16.0f);
				item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mQuickActionBibleVersion.dismiss();

						// Picking the Bible already shown only closes the popup.
						if (bible.getId() != mDownloadItem.getId()) {
							// First we need to get the Book Name and chapter number for the current chapter.
							SQLiteDatabase db = Utilities.openDownloadedDatabase(Reading.this, mDownloadItem, EGWApplication.getInstance().mDbHelper,
									EGWApplication.getInstance().mDbHelperExt);
							SQLiteDatabase newdb = Utilities.openDownloadedDatabase(Reading.this, bible, EGWApplication.getInstance().mDbHelper,
									EGWApplication.getInstance().mDbHelperExt);

							/**
							 * Resolve the current book by its book code in the other bible, then the chapter with the same number, and reopen this
							 * activity on that chapter.
							 */
							try {
								Intent newIntent = getIntent();
								newIntent.setAction(Reading.ACTION_SCROLL_TO_LATEST_HISTORY);

								// The current chapter row gives the book id, and the book row
								// gives its code. The same code is matched exactly in the other
								// Bible, and then the chapter with the same number. If any step
								// does not find exactly one row, the exception is caught and the
								// screen stays as it is.
								Cursor chapterCursor = ModelBibleBookChapter.getOneWhereId(db, mWebViewFlipper.getCurrentChapterId());
								if (chapterCursor != null && chapterCursor.getCount() == 1) {
									chapterCursor.moveToFirst();
									int bookId = chapterCursor.getInt(chapterCursor.getColumnIndex(ModelBibleBookChapter.COL_BOOK_ID));
									
									Cursor bookCursor = ModelBibleBook.getOneWhereId(db, bookId);
									chapterCursor.close();
									
									bookCursor.moveToFirst();
									String code = bookCursor.getString(bookCursor.getColumnIndex(ModelBibleBook.COL_BOOK_CODE));
									
									Cursor culturalCursor = ModelBibleBook.getOneWhereBookCodeExact(newdb, code);
									bookCursor.close();
									
									culturalCursor.moveToFirst();
									int culturalBookId = culturalCursor.getInt(culturalCursor.getColumnIndex(ModelBibleBook.COL_ID));
									culturalCursor.close();
									
									Cursor culturalChapterCursor = ModelBibleBookChapter.getOneWhereNum(newdb, mWebViewFlipper.getCurrentChapterNum(), culturalBookId);
									if (culturalChapterCursor != null && culturalChapterCursor.getCount() == 1) {
										culturalChapterCursor.moveToFirst();
										// The reused intent gets the other Bible's item id and
										// matching chapter id with the latest-history action, and
										// the activity restarts on it without animation.
										newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										newIntent.putExtra(Reading.EXTRA_CHAPTER_ID, culturalChapterCursor.getInt(culturalChapterCursor
												.getColumnIndex(ModelBibleBookChapter.COL_ID)));
										newIntent.putExtra(Reading.EXTRA_ITEM_ID, bible.getId());
										culturalChapterCursor.close();
										finish();
										startActivity(newIntent);
									}
									else {
										// for some reason, there was a different number of rows.
										throw new RuntimeException("Bible cursor couldn't find 1 row for chapter num.");
									}

								}
								else {
									// for some reason, there is a different number of rows.
									throw new RuntimeException("Bible cursor couldn't find 1 row for chapter id.");
								}

							}
							catch (RuntimeException e) {
								e.printStackTrace();
							}
							finally {
								if (newdb != null) {
									newdb.close();
								}
							}
						}
					}
				});
				items[i] = item;
			}

			mQuickActionBibleVersion = new QuickActionVertical(view);
			for (ActionItem item : items) {
				mQuickActionBibleVersion.addActionItem(item);
			}
			mQuickActionBibleVersion.setAnimStyle(4);
		}

		mQuickActionBibleVersion.show();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Menu
	// ---------------------------------------------------------------------------------------------------------------------------------
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.reading_menu, menu);
         return true;
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean handled = true;
		 // One intent object is filled by whichever menu case runs; the store case replaces it
		 // with a new one.
		 Intent intent = new Intent();

		 switch (item.getItemId()) {
			 case R.id.store:
				intent = new Intent(this, StoreListGroup.class);
				startActivity(intent);
				break;
			 case R.id.settings:
				intent.setClass(this, Settings.class);
				startActivity(intent);
				break;
			 case R.id.study_center:
				intent.setClass(this, StudyCenter.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
			              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			 case R.id.find_on_page:
				// Opens an empty find panel and focuses its text field for typing.
				showFindOnPagePanel("");
				findViewById(R.id.find_on_page_text).requestFocus();
				break;
             case R.id.go_to:
            	 intent.setClass(this, Search.class);
            	 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            			 | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	 // Opens search in go-to mode and brings an existing search screen to the front.
            	 intent.putExtra(Search.EXTRA_TYPE, SearchType.SEARCH_TYPE.GOTO);
            	 startActivity(intent);
            	 break;
			 case R.id.about:
				intent.setClass(this, DownloadItemAbout.class);
				intent.putExtra(DownloadItemAbout.EXTRA_ITEM_UNIQUE_ID, mDownloadItem.getUniqueId());
				startActivity(intent);
				break;
             default:
                 handled = super.onOptionsItemSelected(item);
                 break;
		 }
		 return handled;
	 }
	
	public void onClickWindow(View view) {
		// Rebuilt on every click so it lists the windows as they are now.
		mQuickActionWindow = new QuickActionVertical(view);
		mQuickActionWindow.setAnimStyle(4);
		
		Resources res = getResources();

		// Add windows in descending order by date
		ModelView.updateCurrentView(this, EGWApplication.getInstance().mDbHelper); // need to update before we retrieve
		
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Get all the windows that are not the current view.  Current views have DownloadItem and Chapter ids that are the same as the DownloadItem and 
		// Chapter ids of the chapter currently shown.
		String selection = "NOT ( download_item_id=? AND chapter_id=? )";
		
		String[] selectionArgs = new String[] {String.valueOf(mDownloadItem.getId()), String.valueOf(mWebViewFlipper.getCurrentChapterId())};
		
		// Sorted by date, newest first, so the first rows are the most recent windows.
		Cursor cursor = db.query(ModelView.TABLE, null, selection, selectionArgs, null, null, "date DESC");
		List<ModelView> windows = new ArrayList<ModelView>();
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ModelView window = new ModelView();
					window.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					window.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					window.setChapterId(cursor.getInt(cursor.getColumnIndex("chapter_id")));
					window.setDownloadItemId(cursor.getInt(cursor.getColumnIndex("download_item_id")));
					window.setParagraphId(cursor.getInt(cursor.getColumnIndex("paragraph_id")));
					window.setScrollPosition(cursor.getInt(cursor.getColumnIndex("scroll_position")));
					window.setDate(cursor.getLong(cursor.getColumnIndex("date")));
					windows.add(window);
					cursor.moveToNext();
				}
			}
			finally {
				cursor.close();
			}
		}
		// Create the items, adding up to the 3 most recent windows
		int i = 0;
		// The counter is checked after each add. Trace: add, i=0 (0 ≥ 2 false); add, i=1; add, i=2
		// (2 ≥ 2 true) and break, giving three windows at most.
		for (final ModelView window : windows) {
			ActionItem item= new ActionItem(res.getDrawable(R.drawable.opened_windows_white));
			item.setTitle(window.getTitle());
			item.setTitleSize(16.0f);
			final ModelView windowFinal = window;
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping a window opens it through its own startActivity.
					windowFinal.startActivity(Reading.this);
					mQuickActionWindow.dismiss();
				}
			});
			mQuickActionWindow.addActionItem(item);
			if (i++ >= 2) {
				break;
			}
		}
		
		ActionItem item= new ActionItem(res.getDrawable(R.drawable.opened_windows_white));
		item.setTitle(getString(R.string.window_list));
		item.setTitleSize(16.0f);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The last entries are fixed: the window list, close current and open new.
				startActivity(new Intent(Reading.this, ViewManager.class));
				mQuickActionWindow.dismiss();
			}
		});
		mQuickActionWindow.addActionItem(item);
		
		item = new ActionItem(res.getDrawable(R.drawable.close_window_white));
		item.setTitle(getString(R.string.window_close));
		item.setTitleSize(16.0f);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
					Dao<ModelView, Integer> dao = dbHelper.getCachedDao(ModelView.class);
					// The current window record is read before startNewView and deleted after it.
					ModelView currentView = ModelView.getCurrentView(Reading.this, dbHelper);
					ModelView.startNewView(Reading.this, dbHelper);
					
					dao.delete(currentView);
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
				finally {
					mQuickActionWindow.dismiss();
				}
			}
		});
		mQuickActionWindow.addActionItem(item);

		item = new ActionItem(res.getDrawable(R.drawable.add_window_white));
		item.setTitle(getString(R.string.window_open));
		item.setTitleSize(16.0f);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
				// Starts a new window through ModelView and then closes the popup.
				ModelView.startNewView(Reading.this, dbHelper);
				mQuickActionWindow.dismiss();
			}
		});
		mQuickActionWindow.addActionItem(item);

		mQuickActionWindow.show();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// Text selection quick menu.
	// ---------------------------------------------------------------------------------------------------------------------------------

	public void initActionItems() {
		Resources res = getResources();
		// A new list is built on each call, in the order HIGHLIGHT_REMOVE_POS relies on.
		mActionItems = new ArrayList<MyActionItem>();

		// Create our actionItems in the order they will show up (if they aren't removed)

		MyActionItem item= new MyActionItem(true);
		item.setTitle(getString(R.string.select_menu_bookmark));
		item.setIcon(res.getDrawable(R.drawable.bookmark_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_BOOKMARK));
		
		mActionItems.add(item);

		item = new MyActionItem(true);
		item.setTitle(getString(R.string.select_menu_highlight));
		item.setIcon(res.getDrawable(R.drawable.highlighter_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_HIGHLIGHT));
		mActionItems.add(item);

		// The remove-highlight entry starts hidden; the page enables it through
		// enableRemoveHighlightOption.
		item = new MyActionItem(false);
		item.setTitle(getString(R.string.select_menu_highlight_remove));
		item.setIcon(res.getDrawable(R.drawable.highlighter_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_HIGHLIGHT_REMOVE));
		mActionItems.add(item);

		item = new MyActionItem(true);
		item.setTitle(getString(R.string.select_menu_note));
		item.setIcon(res.getDrawable(R.drawable.note_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_NOTE));
		mActionItems.add(item);

		item = new MyActionItem(true);
		item.setTitle(getString(R.string.select_menu_copy));
		item.setIcon(res.getDrawable(R.drawable.study_center_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_COPY));
		mActionItems.add(item);

		item = new MyActionItem(true);
		item.setTitle(getString(R.string.select_menu_share_facebook));
		item.setIcon(res.getDrawable(R.drawable.share_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_SHARE_FACEBOOK));
		mActionItems.add(item);

		item = new MyActionItem(true);
		item.setTitle(getString(R.string.select_menu_share));
		item.setIcon(res.getDrawable(R.drawable.share_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_SHARE));
		mActionItems.add(item);

		// The all-versions entry is added only for Bible items and comes after the remove entry,
		// so index 2 holds either way.
		if (mDownloadItem.getType().equals("Bible")) {
			item = new MyActionItem(true);
			item.setTitle(getString(R.string.select_menu_show_in_all_versions));
			item.setIcon(res.getDrawable(R.drawable.bible_white));
			item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_BIBLE_ALL_VERSES));
			mActionItems.add(item);
		}

		item = new MyActionItem(true);
		item.setTitle(getString(R.string.tts));
		item.setIcon(res.getDrawable(R.drawable.play_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_TTS));
		mActionItems.add(item);
		
		item = new MyActionItem(true);
		item.setTitle(getString(R.string.select_menu_cancel));
		item.setIcon(res.getDrawable(R.drawable.close_white));
		item.setOnClickListener(new MySelectToolTipClickListener(SELECT_TOOL_TIP_ACTION_CANCEL));
		mActionItems.add(item);

	}

	public void onClickOpenSelectToolTip(View view) {
		// Rebuilt on each click so the current shouldShow flags decide which entries appear.
		mQuickActionSelectToolTip= new QuickActionVertical(view);

		for (MyActionItem item : mActionItems) {
			item.setTitleSize(16.0f);
			if (item.shouldShow()) {
				mQuickActionSelectToolTip.addActionItem(item);
			}
		}

		mQuickActionSelectToolTip.setAnimStyle(4);
		mQuickActionSelectToolTip.show();
	}

	private class MySelectToolTipClickListener implements View.OnClickListener {
		private int	mTextAction;

		public MySelectToolTipClickListener(int textAction) {
			super();
			mTextAction = textAction;
		}

		@Override
		public void onClick(View v) {
			// The action runs in the page, then the popup closes and the button stays disabled
			// until the page reports a new selection.
			mWebViewFlipper.selectToolTipAction(mTextAction);
			mQuickActionSelectToolTip.dismiss();
			toggleButtonMenu(false);
		}

	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the whole field on each change, so clearing the text also sends an empty
			// string to the flipper.
			Editable el = mEditText.getText();
			mWebViewFlipper.highlightWebViewForString(el.toString());
		}
		
		
	}


	// =================================== Below are functions for listening to music plugin

    private class MyOnMediaPlayListener extends SUMediaPlayerBinding.OnMediaPlayListener{
    	public void mediaPlay(TrackDataModel track){
        	// Keeps the music brain's current track and the play button state in step with the
        	// service.
        	mMusicBrain.setCurrentTrack(track);
        	mMusicBrain.toggleButtonAudio(track, true);
    	}
    }

    private class MyOnMediaPauseListener extends SUMediaPlayerBinding.OnMediaPauseListener{
    	public void mediaPause(TrackDataModel track){
    		// On pause the button is set to its not-playing state for the paused track.
    		mMusicBrain.setCurrentTrack(track);
    		mMusicBrain.toggleButtonAudio(track, false);
    	}
    }

    private class MyOnMediaChangeListener extends SUMediaPlayerBinding.OnMediaChangeListener{
    	public void informUI(int currentTrack, int queLength, TrackDataModel track){
                
                // handle custom tts buffering
                if(track.mediaStreamUrl.contains("/TTS/")){
                	// check if tts is not synthesizing then proceed
                	try {
                		// Nothing happens while synthesis runs. When there is no TTS brain yet,
                		// the NullPointerException is swallowed and processing continues.
                		if(mMusicBrain.mTtsBrain.isSynthesizing()) return;
                	 } catch (NullPointerException ex) {
                	 }
                	
                	// Logs how many tracks remain in the queue after the current one.
                	Log.v("Queue Diff", (queLength - currentTrack) + "");

                	int curChapterNum = mWebViewFlipper.getCurrentChapterNum();
                	Log.v("Chapter Num", curChapterNum + " : " + ReadingMusicBrain.currentChapterNum);

                	// if last track switch chapter
                	if( (queLength - currentTrack) == 1){
                		
                		// we want to know that we actually changed the chapter
                		// there is a callback spam when we initiate a "showNextChapter();"
        				
        				// only advance while still on the chapter being read
        				if(mWebViewFlipper.getCurrentChapterNum() == ReadingMusicBrain.currentChapterNum) {
        					
                        	// The next chapter is shown, and its speech file is built with the
                        	// flag set to true.
                        	mTTSpreviousChapterLength = queLength;
                			showNextChapter();
                			mMusicBrain.saveTextToSpeechFile(true);
                		}
                	}
                }
                
    	}
    }
}
