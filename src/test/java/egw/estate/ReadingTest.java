/*
 * Drives the Reading activity under Robolectric, with HostWebView standing in for the page, from
 * the chapter list through turning chapters, recording history, restoring after recreation,
 * footnotes, double tap and annotation navigation. The static helpers item, reading, page, html,
 * title and bridge are shared with ReadingToolsTest. A chapter may be turned only once ready
 * reports every page loaded, so the tests wait on ready before each next or previous click. They
 * then follow the turn through the action bar title.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends AppHost {

    /**
     * Fails with the missing code in the message rather than a NullPointerException further on.
     */
    static ModelExtDownloadItem item(String code) {
        ModelExtDownloadItem item = downloaded(code);
        if (item == null) {
            throw new AssertionError("not installed: " + code);
        }
        return item;
    }

    /**
     * The reader takes the item's database id, not its code, together with the chapter id to open.
     */
    static Intent reading(String code, int chapterId) {
        return new Intent(EGWApplication.getInstance(), Reading.class)
                .putExtra(Reading.EXTRA_ITEM_ID, item(code).getId())
                .putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
    }

    static WebView page(Reading reading) {
        // The flipper holds the WebViews, and the one on screen is the page the tests look at.
        return (WebView) ((ViewFlipper) reading.findViewById(R.id.flipper)).getCurrentView();
    }

    static String html(Reading reading) {
        // Throws if nothing has been loaded into the page yet, so callers wait for a load first.
        return shadowOf(page(reading)).getLastLoadDataWithBaseURL().data;
    }

    static String title(android.app.Activity activity) {
        ViewGroup bar = activity.findViewById(R.id.actionbar);
        // The title is the second child of the action bar.
        return ((TextView) bar.getChildAt(1)).getText().toString();
    }

    /** True once the reader's pages have all finished loading, so it may turn a chapter. */
    static boolean ready(Reading reading) {
        try {
            // Reads the private fields mWebViewFlipper and mNumOfWebViewsCurrentlyLoaded, so
            // renaming either breaks every test that waits on this.
            java.lang.reflect.Field flipper = Reading.class.getDeclaredField("mWebViewFlipper");
            flipper.setAccessible(true);
            java.lang.reflect.Field loaded = WebViewFlipper.class.getDeclaredField("mNumOfWebViewsCurrentlyLoaded");
            loaded.setAccessible(true);
            ViewFlipper views = reading.findViewById(R.id.flipper);
            for (int i = 0; i < views.getChildCount(); i++) {
                WebView view = (WebView) views.getChildAt(i);
                // A child with a tag but no loaded data is still loading; untagged children are
                // ignored.
                if (view.getTag() != null && shadowOf(view).getLastLoadDataWithBaseURL() == null) {
                    return false;
                }
            }
            // Once every tagged child has data, three WebViews must also have reported loading for
            // the reader to turn a chapter.
            return loaded.getInt(flipper.get(reading)) >= 3;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of the page's Android bridge, as the page's script does. */
    static void bridge(Reading reading, String method, String... args) throws Exception {
        // The page's Android JavaScript interface is looked up by name on the shadow WebView.
        Object bridge = shadowOf(page(reading)).getJavascriptInterface("Android");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // Matches a method whose parameters are all strings, one per argument; no arguments
        // selects a method that takes none, such as enableSelectionToolTip.
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the call through even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void chapterListOpensTheReaderAtAChapter() throws Exception {
        launch();
        answerFirstRun();
        Intent intent = new Intent(app(), BookChapter.class).putExtra(Reading.EXTRA_ITEM_ID, item("SB").getId());
        BookChapter chapters = Robolectric.buildActivity(BookChapter.class, intent).setup().get();
        ListView list = chapters.getListView();
        // The chapter list has five entries; populateItems creates the row views so getChildAt can
        // reach row 2.
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("The First Chapter", ((TextView) list.getChildAt(2)).getText().toString());
        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(chapters).getNextStartedActivity();
        assertEquals(Reading.class.getName(), open.getComponent().getClassName());
        // Row 2, "The First Chapter", opens the reader at chapter id 3.
        assertEquals(3, open.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
    }

    @Test
    public void readerShowsTurnsAndRecordsChapters() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = pages(Robolectric.buildActivity(Reading.class, reading("SB", 1)).setup().get());
        waitFor("the page", 10000, () -> shadowOf(page(reading)).getLastLoadDataWithBaseURL() != null);
        // Chapter id 1 is titled with "II", and turning forward gives the title ending " I".
        assertEquals("< SB " + app().getString(R.string.chapter) + " II", title(reading));
        assertTrue(html(reading).contains("paragraph"));

        waitFor("the pages", 10000, () -> ready(reading));
        reading.findViewById(R.id.button_next).performClick();
        waitFor("the next chapter", 10000, () -> title(reading).endsWith(" I"));
        // The scroll position reaches the bridge as a string, and history stores it as the number
        // 120 against chapter 2.
        bridge(reading, "recordPosition", "120");
        ModelHistory history = ModelHistory.getLatest(EGWApplication.getInstance().mDbHelper);
        assertEquals(2, history.getChapterId());
        assertEquals(120, history.getScrollPosition());
        waitFor("the pages", 10000, () -> ready(reading));
        reading.findViewById(R.id.button_previous).performClick();
        waitFor("the chapter before", 10000, () -> title(reading).endsWith(" II"));

        Dashboard home = launch().get();
        home.findViewById(R.id.currently_reading).performClick();
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(Reading.class.getName(), again.getComponent().getClassName());
        // The dashboard's currently reading entry reopens the reader at the chapter history last
        // recorded.
        assertEquals(ModelHistory.getLatest(EGWApplication.getInstance().mDbHelper).getChapterId(),
                again.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
    }

    @Test
    public void recreatedReaderReopensTheChapterOnScreen() throws Exception {
        launch();
        answerFirstRun();
        ActivityController<Reading> controller = Robolectric.buildActivity(Reading.class, reading("SB", 3)).setup();
        Reading reading = pages(controller.get());
        waitFor("the pages", 10000, () -> ready(reading));
        reading.findViewById(R.id.button_next).performClick();
        waitFor("chapter 2", 10000, () -> title(reading).endsWith(" 2"));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The new reader gets the same chapter 3 intent but the saved state, and it must show
        // chapter 2, so the saved state wins over the intent.
        Reading again = pages(Robolectric.buildActivity(Reading.class, reading("SB", 3)).setup(state).get());
        waitFor("the page", 10000, () -> title(again).endsWith(" 2"));
    }

    @Test
    public void footnotesShowTheParagraphTheyName() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = Robolectric.buildActivity(Reading.class, reading("SB", 3)).setup().get();
        bridge(reading, "footnote", "SB 1.1");
        waitFor("the footnote", 5000, () -> showingDialog() instanceof AlertDialog);
        assertNotNull(shadowOf((AlertDialog) showingDialog()).getMessage());
        // A footnote naming "SB 1.1" opens a dialog whose message holds more than ten characters
        // of the named paragraph.
        assertTrue(shadowOf((AlertDialog) showingDialog()).getMessage().length() > 10);
    }

    @Test
    public void doubleTapHidesAndShowsThePanels() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = pages(Robolectric.buildActivity(Reading.class, reading("SB", 3)).setup().get());
        waitFor("the pages", 10000, () -> ready(reading));
        doubleTap(page(reading));
        assertEquals(android.view.View.GONE, reading.findViewById(R.id.bottom_panel).getVisibility());
        doubleTap(page(reading));
        assertEquals(android.view.View.VISIBLE, reading.findViewById(R.id.bottom_panel).getVisibility());
    }

    @Test
    public void annotationThatIsGoneStillMovesTheButtons() throws Exception {
        launch();
        answerFirstRun();
        // Annotation ids 9998 and 9999 are passed with a search offset of 1, so the reader starts
        // on the second annotation.
        Intent intent = reading("SB", 3).putIntegerArrayListExtra(Reading.EXTRA_ANNOTATION_IDS,
                new java.util.ArrayList<>(java.util.Arrays.asList(9998, 9999))).putExtra("egw.estate.extra_search_offset", 1);
        Reading reading = pages(Robolectric.buildActivity(Reading.class, intent).setup().get());
        waitFor("the annotation panel", 10000, () -> reading.findViewById(R.id.annotation_panel).getVisibility() == android.view.View.VISIBLE);
        android.view.View previous = reading.findViewById(R.id.button_annotation_prev);
        assertTrue(previous.isEnabled());
        previous.performClick();
        // Going back from offset 1 reaches the first annotation, which disables previous and
        // leaves next enabled, even for annotations that are gone.
        assertEquals(false, previous.isEnabled());
        assertTrue(reading.findViewById(R.id.button_annotation_next).isEnabled());
    }

    /**
     * Sends two taps at (20, 20): down at 0 ms and up at 50 ms, then down at 150 ms and up at 200
     * ms after now.
     */
    private static void doubleTap(WebView view) {
        long t = android.os.SystemClock.uptimeMillis();
        int[][] events = {{0, android.view.MotionEvent.ACTION_DOWN}, {50, android.view.MotionEvent.ACTION_UP},
                {150, android.view.MotionEvent.ACTION_DOWN}, {200, android.view.MotionEvent.ACTION_UP}};
        for (int[] event : events) {
            // Events under 150 ms share the first tap's down time t, and the later ones use t +
            // 150 as the second tap's down time.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t + (event[0] < 150 ? 0 : 150), t + event[0], event[1], 20, 20, 0));
        }
    }
}
