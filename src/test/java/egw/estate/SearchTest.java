/*
 * Robolectric tests that drive the Search activity for each search type the way a user does: type
 * a query into its field, press the search button, then build whichever activity the started
 * intent names and check what it shows. The search helper builds a Search screen for one type, and
 * searchFor types the query, clicks, and returns the next intent the screen starts. Each test
 * first calls launch and answerFirstRun from the AppHost base before it searches.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;

import egw.estate.SearchType.SEARCH_TYPE;
import egw.estate.views.MySearchAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppHost {

    /**
     * Builds and fully sets up a Search screen whose EXTRA_TYPE picks the kind of search, so one
     * test can open several screens of different types.
     */
    private Search search(SEARCH_TYPE type) {
        return Robolectric.buildActivity(Search.class, new Intent(app(), Search.class).putExtra(Search.EXTRA_TYPE, type))
                .setup().get();
    }

    /** Types the query and presses the search button, as a user does. */
    private Intent searchFor(Search search, String query) throws Exception {
        ((MySearchAutoComplete) search.findViewById(R.id.search_text)).setText(query);
        // The click may start its activity only after background work finishes, so the started
        // intent is polled for rather than read at once.
        search.findViewById(R.id.button_search).performClick();
        // A one-slot array lets the polling lambda hand the found intent back out, since a lambda
        // can only capture effectively final locals.
        Intent[] started = new Intent[1];
        // Each poll takes the next started activity from the shadow's queue, so a null poll
        // consumes nothing; the wait gives up after 10 s.
        waitFor("a screen for " + query, 10000, () -> (started[0] = shadowOf(search).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void fullTextSearchPagesHitsAndOpensOne() throws Exception {
        launch();
        answerFirstRun();
        // A full-text search hands the query on as an ACTION_SEARCH intent rather than opening a
        // page directly.
        Intent results = searchFor(search(SEARCH_TYPE.FTS), "grace");
        assertEquals(Intent.ACTION_SEARCH, results.getAction());
        ReadingSearch hits = Robolectric.buildActivity(ReadingSearch.class, results).setup().get();
        // More than 30 rows marks the first page of hits as loaded.
        waitFor("the first page", 20000, () -> hits.getListAdapter() != null && hits.getListAdapter().getCount() > 30);
        ListAdapter list = hits.getListAdapter();
        // Asking the adapter for the view of the last row is how the test makes the list fetch its
        // next page; the wait below then expects at least 61 rows.
        list.getView(list.getCount() - 1, null, hits.getListView());
        waitFor("the second page", 20000, () -> hits.getListAdapter().getCount() >= 61);
        assertTrue(ReadingTest.title(hits).startsWith(app().getString(R.string.search_hits) + " ("));

        // Clicking a hit must open Reading with the same query, and Reading shows its search panel
        // for it.
        shadowOf(hits.getListView()).performItemClick(35);
        Intent open = shadowOf(hits).getNextStartedActivity();
        assertEquals(Reading.class.getName(), open.getComponent().getClassName());
        assertEquals("grace", open.getStringExtra(SearchManager.QUERY));
        Reading reading = pages(Robolectric.buildActivity(Reading.class, open).setup().get());
        waitFor("the search panel", 10000, () -> reading.findViewById(R.id.search_panel).getVisibility() == android.view.View.VISIBLE);

        // A second query brought to the open results starts a result set of its own.
        hits.onNewIntent(new Intent(results).putExtra(SearchManager.QUERY, "peace"));
        // The title ends with ": peace" only once the hits for the new query are in place.
        waitFor("the new hits", 20000, () -> ReadingTest.title(hits).endsWith(": peace"));
        shadowOf(hits.getListView()).performItemClick(0);
        Intent second = shadowOf(hits).getNextStartedActivity();
        // The result set handed to Reading after the second query holds a single entry.
        assertEquals(1, second.getParcelableArrayListExtra("egw.estate.extra_search_results_chunk").size());
    }

    @Test
    public void bibleSearchFindsVersesOnly() throws Exception {
        launch();
        answerFirstRun();
        Intent results = searchFor(search(SEARCH_TYPE.BIBLE), "grace");
        // A Bible search marks its results intent with EXTRA_IS_BIBLE_SEARCH, and its hits are
        // verse references.
        assertTrue(results.getBooleanExtra(ReadingSearch.EXTRA_IS_BIBLE_SEARCH, false));
        ReadingSearch hits = Robolectric.buildActivity(ReadingSearch.class, results).setup().get();
        waitFor("the hits", 20000, () -> hits.getListAdapter() != null && hits.getListAdapter().getCount() > 30);
        ReadingSearchResult first = (ReadingSearchResult) hits.getListAdapter().getItem(0);
        assertTrue(first.title, first.title.startsWith("Gen 1:") || first.title.startsWith("John 3:"));
    }

    @Test
    public void goToEachKindOfReference() throws Exception {
        launch();
        answerFirstRun();
        // The SDV and SP books are installed first because the day and issue references below
        // point into them.
        install("SDV");
        install("SP");
        // A "code page.paragraph" reference resolves to the SB item and a positive paragraph id.
        Intent page = searchFor(search(SEARCH_TYPE.GOTO), "SB 2.3");
        assertEquals(ReadingTest.item("SB").getId(), page.getIntExtra(Reading.EXTRA_ITEM_ID, -1));
        assertTrue(page.getIntExtra(Reading.EXTRA_PARAGRAPH_ID, -1) > 0);
        Intent day = searchFor(search(SEARCH_TYPE.GOTO), "SDV 1/5");
        // A day reference in SDV is expected to resolve to chapter id 7.
        assertEquals(2 + 5, day.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
        Intent issue = searchFor(search(SEARCH_TYPE.GOTO), "SP Mar 5, 1890");
        // A dated issue in SP is expected to resolve to chapter id 1.
        assertEquals(1, issue.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
        Intent verse = searchFor(search(SEARCH_TYPE.GOTO), "John 3:16");
        // A Bible verse reference opens the SBV item.
        assertEquals(ReadingTest.item("SBV").getId(), verse.getIntExtra(Reading.EXTRA_ITEM_ID, -1));
        Intent book = searchFor(search(SEARCH_TYPE.GOTO), "SB");
        // A bare book code opens the book's chapter list instead of a reading page.
        assertEquals(BookChapter.class.getName(), book.getComponent().getClassName());

        // An unknown reference starts no activity, so searchFor cannot be used; the field is
        // filled and the button clicked directly, and the test passes once any toast text is
        // recorded.
        Search unknown = search(SEARCH_TYPE.GOTO);
        ((MySearchAutoComplete) unknown.findViewById(R.id.search_text)).setText("XYZ 9.9");
        unknown.findViewById(R.id.button_search).performClick();
        waitFor("the toast", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void librarySearchSuggestsAndListsDownloadedBooks() throws Exception {
        launch();
        answerFirstRun();
        Search search = search(SEARCH_TYPE.LIBRARY);
        MySearchAutoComplete field = search.findViewById(R.id.search_text);
        field.setText("Bible");
        // Suggestions come through the field's adapter as cursor rows; "Bible" must match exactly
        // one downloaded book.
        waitFor("suggestions", 5000, () -> field.getAdapter() != null && field.getAdapter().getCount() == 1);
        Cursor row = (Cursor) field.getAdapter().getItem(0);
        assertEquals("Sample Bible Version", row.getString(row.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // A library search lists downloaded books in DownloadListItem, and "Sample" matches two of
        // them.
        Intent results = searchFor(search, "Sample");
        assertEquals(DownloadListItem.class.getName(), results.getComponent().getClassName());
        DownloadListItem list = Robolectric.buildActivity(DownloadListItem.class, results).setup().get();
        waitFor("the books", 10000, () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
    }

    @Test
    public void storeSearchListsStoreBooks() throws Exception {
        launch();
        answerFirstRun();
        // A store search lists store books in StoreListItem, and "Dictionary" matches one.
        Intent results = searchFor(search(SEARCH_TYPE.STORE), "Dictionary");
        assertEquals(StoreListItem.class.getName(), results.getComponent().getClassName());
        StoreListItem list = Robolectric.buildActivity(StoreListItem.class, results).setup().get();
        waitFor("the books", 10000, () -> list.getListAdapter().getCount() == 1);
    }

    @Test
    public void refusedTypeIsNotSearchedAndNewIntentSwitchesType() throws Exception {
        launch();
        answerFirstRun();
        Search search = search(SEARCH_TYPE.FTS);
        // The tips button shows an alert whose message differs from its title.
        search.findViewById(R.id.search_tips).performClick();
        android.app.AlertDialog tips = (android.app.AlertDialog) showingDialog();
        assertNotEquals(String.valueOf(shadowOf(tips).getTitle()), String.valueOf(shadowOf(tips).getMessage()));
        tips.dismiss();
        // The home button opens a popup of search types; choosing the dictionary while it is not
        // installed is refused with a toast.
        search.findViewById(R.id.button_home).performClick();
        tapPopup(app().getString(R.string.search_label_dictionary));
        assertEquals(app().getString(R.string.dictionary_not_installed), ShadowToast.getTextOfLatestToast());
        // After the refused choice the screen still runs a full-text search, so the query goes to
        // ReadingSearch.
        Intent results = searchFor(search, "grace");
        assertEquals(ReadingSearch.class.getName(), results.getComponent().getClassName());

        // A new intent with another EXTRA_TYPE switches the open screen to that type, here go-to,
        // so "SB" opens the chapter list.
        search.onNewIntent(new Intent(app(), Search.class).putExtra(Search.EXTRA_TYPE, SEARCH_TYPE.GOTO));
        Intent book = searchFor(search, "SB");
        assertEquals(BookChapter.class.getName(), book.getComponent().getClassName());
    }

    @Test
    public void dictionarySearchSuggestsAndShowsTheWord() throws Exception {
        launch();
        answerFirstRun();
        // The dictionary book SD must be installed before dictionary search can suggest or show
        // words.
        install("SD");
        Search search = search(SEARCH_TYPE.DICTIONARY);
        MySearchAutoComplete field = search.findViewById(R.id.search_text);
        field.setText("hop");
        waitFor("suggestions", 5000, () -> field.getAdapter() != null && field.getAdapter().getCount() == 1);
        // An exact word match opens DictionaryWord and passes the word in its extra.
        Intent word = searchFor(search, "HOPE");
        assertEquals(DictionaryWord.class.getName(), word.getComponent().getClassName());
        assertEquals("HOPE", word.getStringExtra("egw.estate.extra_word"));
    }
}
