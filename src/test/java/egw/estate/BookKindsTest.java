/*
 * Robolectric tests walk the app's browsing screens for each kind of item and check several
 * features of the Reading screen. The browsing screens are Bible books and chapters, devotional
 * months and days, and dictionary lookup. The Reading features are font size, the menu, find on
 * page, windows, footnote and verse popups, and switching Bible versions. Each test first calls
 * launch() and answerFirstRun(). It then builds every following activity from the intent that the
 * previous one started, which next() reads back from the shadow. Results that appear later are
 * polled with waitFor up to a timeout. Items are named by short codes passed to install, read and
 * ReadingTest.item.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import egw.estate.views.MySearchAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookKindsTest extends AppHost {

    /**
     * Robolectric's shadow hands back the oldest intent the activity started and removes it from
     * its queue, so each call uses up one started intent. It returns null when none is pending.
     */
    private Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bibleBooksThenChaptersThenTheReaderAndAnotherVersion() throws Exception {
        launch();
        answerFirstRun();
        install("SBW");
        // The list opens on item SBV while SBW is installed beside it; SBW is the version the
        // chooser offers later in this test.
        Intent intent = Utilities.getDownloadItemIntent(app(), ReadingTest.item("SBV"));
        BibleBookList books = Robolectric.buildActivity(BibleBookList.class, intent).setup().get();
        // The list has two books; clicking position 1 opens the second book, whose chapter list
        // holds one entry.
        assertEquals(2, books.getListAdapter().getCount());
        shadowOf(books.getListView()).performItemClick(1);
        BibleBookChapterList chapters = Robolectric.buildActivity(BibleBookChapterList.class, next(books)).setup().get();
        assertEquals(1, chapters.getListAdapter().getCount());
        shadowOf(chapters.getListView()).performItemClick(0);
        Intent read = next(chapters);
        // Clicking a chapter must start Reading directly, not another list.
        assertEquals(Reading.class.getName(), read.getComponent().getClassName());
        Reading reading = pages(Robolectric.buildActivity(Reading.class, read).setup().get());
        // The page counts as loaded once the shadow WebView has recorded a loadDataWithBaseURL
        // call, and the data-verse marker shows that verse markup was rendered.
        waitFor("the page", 10000, () -> shadowOf(ReadingTest.page(reading)).getLastLoadDataWithBaseURL() != null);
        assertTrue(ReadingTest.html(reading).contains("data-verse"));
        ((android.view.ViewGroup) reading.findViewById(R.id.actionbar)).getChildAt(1).performClick();
        // The action-bar button goes back to the chapter list. The flag is tested through a mask,
        // so other flags may also be set.
        Intent back = next(reading);
        assertEquals(BibleBookChapterList.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The version chooser opened from the book list starts an intent that carries SBW's item
        // id.
        books.onClickBibleVersion(books.findViewById(R.id.actionbar));
        tapPopup("Sample Bible Other Version");
        Intent other = next(books);
        assertEquals(ReadingTest.item("SBW").getId(), other.getIntExtra(Reading.EXTRA_ITEM_ID, -1));
        // Brought forward for the other version, the list lets go of the first one's database.
        android.database.sqlite.SQLiteDatabase first = books.db;
        books.onNewIntent(other);
        assertEquals(false, first.isOpen());
        // After the switch the list shows SBW's books, which are also two.
        assertEquals(2, books.getListAdapter().getCount());

        // The completion notice of the second Bible opens that Bible, not the first.
        android.app.NotificationManager notifications = (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The PendingIntent's shadow returns the intent it was built from, so the item id the
        // notice would open can be read directly.
        Intent notice = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(ReadingTest.item("SBW").getId(), notice.getIntExtra(Reading.EXTRA_ITEM_ID, -1));

        // Given an item id that the test never installed, the chapter list is expected to finish
        // itself during setup instead of showing an empty list.
        BibleBookChapterList unknown = Robolectric.buildActivity(BibleBookChapterList.class,
                new Intent(app(), BibleBookChapterList.class).putExtra(BibleBookChapterList.EXTRA_ITEM_ID, 9999)).setup().get();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void devotionalMonthsThenDaysThenTheReader() throws Exception {
        launch();
        answerFirstRun();
        install("SDV");
        Intent intent = Utilities.getDownloadItemIntent(app(), ReadingTest.item("SDV"));
        DevotionalMonthList months = Robolectric.buildActivity(DevotionalMonthList.class, intent).setup().get();
        assertEquals(14, months.getListAdapter().getCount());
        shadowOf(months.getListView()).performItemClick(3);
        DevotionalDayList days = Robolectric.buildActivity(DevotionalDayList.class, next(months)).setup().get();
        assertEquals(28, days.getListAdapter().getCount());
        shadowOf(days.getListView()).performItemClick(4);
        Intent read = next(days);
        // The day click's intent must carry chapter id 2 + 31 + 5, which is 38.
        assertEquals(2 + 31 + 5, read.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
    }

    @Test
    public void dictionarySuggestsWordsAndShowsADefinition() throws Exception {
        launch();
        answerFirstRun();
        install("SD");
        Intent intent = Utilities.getDownloadItemIntent(app(), ReadingTest.item("SD"));
        DictionaryList list = Robolectric.buildActivity(DictionaryList.class, intent).setup().get();
        MySearchAutoComplete field = list.findViewById(R.id.auto_complete);
        field.setText("gra");
        // The suggestions are polled because the autocomplete filter runs asynchronously, so the
        // adapter count is not final right after setText.
        waitFor("suggestions", 5000, () -> field.getAdapter().getCount() == 1);
        // Each suggestion is a Cursor row; the test reads the matched word from the "word" column.
        Cursor row = (Cursor) field.getAdapter().getItem(0);
        assertEquals("GRACE", row.getString(row.getColumnIndex("word")));
        // A spare ListView carries the field's adapter, so onItemClick gets a parent whose adapter
        // holds the suggestion at position 0. The view argument is null and the id is 0.
        ListView suggestions = new ListView(list);
        suggestions.setAdapter(field.getAdapter());
        list.onItemClick(suggestions, null, 0, 0);
        DictionaryWord word = Robolectric.buildActivity(DictionaryWord.class, next(list)).setup().get();
        // The definition is read back from the HTML last passed to the WebView's
        // loadDataWithBaseURL.
        String html = shadowOf((android.webkit.WebView) word.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>"));
    }

    @Test
    public void fontSizeIsPickedFromItsPopupAndSaved() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = read("SB", 3);
        // The pages are still loading when the size is picked, and the screen does not wait for them.
        HostWebView.sProgress = 50;
        try {
            reading.onClickFont(reading.findViewById(R.id.bottom_panel));
            tapPopup("Large");
            // Choosing "Large" stores "140%" under font_size at once, even though the page is not
            // ready.
            assertEquals("140%", android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("font_size", null));
        } finally {
            HostWebView.sProgress = 100;
        }
        // Once progress is back at 100, the page should receive the same size through a
        // javascript: URL calling changeFontSize.
        waitFor("the new size on the page", 5000, () -> "javascript:changeFontSize(\"140%\")".equals(
                shadowOf(ReadingTest.page(reading)).getLastLoadedUrl()));
    }

    @Test
    public void readingMenuAndFindOnPage() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = read("SB", 3);
        // A RoboMenuItem with only an id is enough to trigger each menu action, without inflating
        // the menu.
        reading.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.go_to));
        Intent search = next(reading);
        // Go-to opens the search screen with type GOTO in the "egw.estate.extra_type" extra.
        assertEquals(SearchType.SEARCH_TYPE.GOTO, search.getSerializableExtra("egw.estate.extra_type"));
        reading.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.study_center));
        assertEquals(StudyCenter.class.getName(), next(reading).getComponent().getClassName());
        reading.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.find_on_page));
        // Find on page shows its panel, and text typed into its field should reach the page.
        assertEquals(View.VISIBLE, reading.findViewById(R.id.find_on_page_panel).getVisibility());
        ((TextView) reading.findViewById(R.id.find_on_page_text)).setText("grace");
        // Shadow.extract returns the HostWebView shadow attached to the page; its getFind reports
        // the text the page was asked to find.
        HostWebView page = (HostWebView) org.robolectric.shadow.api.Shadow.extract(ReadingTest.page(reading));
        waitFor("the find", 5000, () -> "grace".equals(page.getFind()));
    }

    @Test
    public void windowsAreListedOpenedAndManaged() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = read("SB", 3);
        // The first Reading, at chapter 3, is kept as a window through the popup's open entry
        // before a second Reading opens chapter 4.
        reading.onClickWindow(reading.findViewById(R.id.bottom_panel));
        tapPopup(app().getString(R.string.window_open));
        Reading second = read("SB", 4);
        second.onClickWindow(second.findViewById(R.id.bottom_panel));
        // The window popup lists the earlier window by its chapter title, markup included, and
        // tapping it returns to chapter 3.
        tapPopup("A Sample Book: The <i>First</i> Chapter");
        Intent back = next(second);
        assertEquals(3, back.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
        second.onClickWindow(second.findViewById(R.id.bottom_panel));
        tapPopup(app().getString(R.string.window_list));
        ViewManager manager = Robolectric.buildActivity(ViewManager.class, next(second)).setup().get();
        // The window manager must list at least the two windows opened here.
        assertTrue(manager.getListAdapter().getCount() >= 2);
    }

    @Test
    public void devotionalFootnoteAndVerseLinkShowTheirText() throws Exception {
        launch();
        answerFirstRun();
        install("SDV");
        Reading reading = read("SB", 3);
        // ReadingTest.bridge drives the page callbacks by name. A footnote that points at the
        // devotional must show a dialog whose message is longer than 10 characters.
        ReadingTest.bridge(reading, "footnote", "SDV 1/5");
        waitFor("the footnote", 5000, () -> showingDialog() instanceof android.app.AlertDialog);
        assertTrue(shadowOf((android.app.AlertDialog) showingDialog()).getMessage().length() > 10);
        showingDialog().dismiss();
        // A verse link opens a dialog titled with the book name; the second link tests a full book
        // name with a verse range.
        ReadingTest.bridge(reading, "verseClicked", "John 3:16", "John 3:16");
        waitFor("the verses", 10000, () -> showingDialog() instanceof android.app.AlertDialog
                && String.valueOf(shadowOf((android.app.AlertDialog) showingDialog()).getTitle()).contains("John"));
        showingDialog().dismiss();
        ReadingTest.bridge(reading, "verseClicked", "Genesis 2:5-7", "Genesis 2:5-7");
        waitFor("the verses of a full book name", 10000, () -> showingDialog() instanceof android.app.AlertDialog
                && String.valueOf(shadowOf((android.app.AlertDialog) showingDialog()).getTitle()).contains("Genesis"));
    }

    @Test
    public void readerSwitchesToAnotherBibleAtTheSameChapter() throws Exception {
        launch();
        answerFirstRun();
        install("SBW");
        Reading reading = read("SBV", 3);
        // The version chooser in the bottom panel keeps the current chapter, so the new intent
        // carries SBW's id with chapter 3.
        reading.onClickBibleVersion(reading.findViewById(R.id.bottom_panel));
        tapPopup("Sample Bible Other Version");
        Intent other = next(reading);
        assertEquals(ReadingTest.item("SBW").getId(), other.getIntExtra(Reading.EXTRA_ITEM_ID, -1));
        assertEquals(3, other.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
        // The same chapter in the other version must render different HTML, which shows the switch
        // loaded other content.
        assertNotEquals(ReadingTest.html(reading), ReadingTest.html(read("SBW", 3)));
    }
}
