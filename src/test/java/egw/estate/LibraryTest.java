/*
 * Tests the library screens under Robolectric: the group list, a group's book list, the book
 * list's context and options menus, search inside that list, and the suggestions of both content
 * providers. Most tests start the app, answer the first-run prompt, build DownloadListGroup or
 * DownloadListItem by hand, and wait for the list adapter to fill before asserting. openEssentials
 * chains these steps to reach the second group's two books, and select hands the book list a
 * context-menu choice shaped like a long press on a row. Deleting a book here drops its reference
 * count to 0, and the test checks that the file and row go away only after the dashboard is left.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStoreGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/**
 * Extends AppHost for launch, answerFirstRun, waitFor, row, answer, showingDialog and app, which
 * these tests use as building blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppHost {

    /**
     * Returns the book list of the Essentials group, reached the way a user would: the library
     * must show two rows, with row 1 being Essentials, and the group must list two books before
     * this returns.
     */
    private DownloadListItem openEssentials() throws Exception {
        launch();
        answerFirstRun();
        DownloadListGroup library = Robolectric.buildActivity(DownloadListGroup.class).setup().get();
        // The adapter is null until the list has loaded, so it is checked before getCount; a count
        // of 2 means the English row plus the Essentials group.
        waitFor("the library", 10000, () -> library.getListAdapter() != null && library.getListAdapter().getCount() == 2);
        ModelStoreGroup essentials = (ModelStoreGroup) library.getListAdapter().getItem(1);
        assertEquals("Essentials", essentials.getTitle());
        shadowOf(library.getListView()).performItemClick(1);
        // performItemClick only records the intent in Robolectric, so the intent is taken back
        // here and used to build the next activity.
        Intent intent = shadowOf(library).getNextStartedActivity();
        DownloadListItem items = Robolectric.buildActivity(DownloadListItem.class, intent).setup().get();
        waitFor("the group's books", 10000, () -> items.getListAdapter() != null && items.getListAdapter().getCount() == 2);
        return items;
    }

    /**
     * Menu ids are the ones the book list acts on: in the tests below, 2 opens the about screen
     * and 1 deletes the book.
     */
    private void select(DownloadListItem items, int position, int menuId) {
        ListView list = items.getListView();
        // The position is passed both as the row position and as the row id, so the activity sees
        // the same value whichever it reads.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(list, position), position, position);
        RoboMenuItem item = new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // onContextItemSelected reads the row through getMenuInfo, which is why the overridden
        // item returns the info built above.
        items.onContextItemSelected(item);
    }

    @Test
    public void libraryListsInstalledGroupsWithTheirImages() throws Exception {
        launch();
        answerFirstRun();
        DownloadListGroup library = Robolectric.buildActivity(DownloadListGroup.class).setup().get();
        waitFor("the library", 10000, () -> library.getListAdapter() != null && library.getListAdapter().getCount() == 2);
        ListView list = library.getListView();
        assertEquals("English", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Essentials", ((TextView) row(list, 1).findViewById(R.id.groupTitle)).getText().toString());
        ImageView image = row(list, 1).findViewById(R.id.groupImage);
        // The image is set after the row is drawn, so the test waits until the drawable's
        // intrinsic height is 64 rather than checking once.
        waitFor("the group image", 10000, () -> image.getDrawable().getIntrinsicHeight() == 64);
    }

    @Test
    public void groupBooksOpenShowTheirAboutAndDelete() throws Exception {
        DownloadListItem items = openEssentials();
        ListView list = items.getListView();
        ModelExtDownloadItem book = (ModelExtDownloadItem) items.getListAdapter().getItem(0);
        assertEquals(book.getTitle(), ((TextView) row(list, 0).findViewById(R.id.bookTitle)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(items).getNextStartedActivity();
        // Only the component is compared, so extras on the started intent need not match the
        // freshly built one.
        assertEquals(Utilities.getDownloadItemIntent(items, book).getComponent(), open.getComponent());

        select(items, 0, 2);
        Intent about = shadowOf(items).getNextStartedActivity();
        DownloadItemAbout screen = Robolectric.buildActivity(DownloadItemAbout.class, about).setup().get();
        assertEquals(book.getCode(), ((TextView) screen.findViewById(R.id.code)).getText().toString());
        assertEquals(book.getTitle(), ((TextView) screen.findViewById(R.id.title)).getText().toString());

        // The path is read while the row still exists, because the check after cleanup needs it
        // once the row may be gone.
        File file = new File(book.getDbPath());
        select(items, 0, 1);
        // After delete the list shows one book, but the row is kept with a reference count of 0
        // rather than removed.
        assertEquals(1, items.getListAdapter().getCount());
        assertEquals(0, ModelExtDownloadItem.getOneWhereId(EGWApplication.getInstance().mDbHelperExt, book.getId()).getReferences());

        Dashboard home = launch().get();
        home.onBackPressed();
        // Relaunching the dashboard and pressing back sets off the cleanup; both the database file
        // and the row must be gone.
        waitFor("the garbage collection", 10000, () -> !file.exists()
                && ModelExtDownloadItem.getOneWhereId(EGWApplication.getInstance().mDbHelperExt, book.getId()) == null);
    }

    @Test
    public void removeAllAsksThenEmptiesTheGroup() throws Exception {
        DownloadListItem items = openEssentials();
        // The remove-all item is chosen by the string resource id, which the options menu uses as
        // the item id.
        items.onOptionsItemSelected(new RoboMenuItem(R.string.button_remove_all));
        answer(app().getString(R.string.title_are_you_sure), DialogInterface.BUTTON_POSITIVE);
        // Done once every downloaded item has a reference count of 0, that is, nothing in any
        // group is still held.
        waitFor("the removal", 10000, () -> ModelExtDownloadItem.getAll(EGWApplication.getInstance().mDbHelperExt)
                .stream().allMatch(item -> item.getReferences() == 0));
    }

    @Test
    public void searchAfterAGroupLeavesTheGroupAlone() throws Exception {
        DownloadListItem items = openEssentials();
        // A search intent delivered to the open list narrows it to the one book matching
        // "Version".
        items.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Version"));
        waitFor("the found book", 10000, () -> items.getListAdapter() != null && items.getListAdapter().getCount() == 1);
        items.onOptionsItemSelected(new RoboMenuItem(R.string.button_remove_all));
        answer(app().getString(R.string.title_are_you_sure), DialogInterface.BUTTON_POSITIVE);
        // The wait is for the confirmation flow to end, because the check below expects reference
        // counts left unchanged.
        waitFor("the end of the removal", 10000, () -> showingDialog() == null);
        // Two items still referenced means remove-all after a search did not empty the group the
        // list showed before.
        assertEquals(2, ModelExtDownloadItem.getAll(EGWApplication.getInstance().mDbHelperExt).stream()
                .filter(item -> item.getReferences() > 0).count());
    }

    @Test
    public void bookCompletedBeforeTheListHasLoadedIsLeftToTheList() throws Exception {
        launch();
        answerFirstRun();
        DatabaseHelper db = EGWApplication.getInstance().mDbHelper;
        ModelStoreGroup essentials = ModelStoreGroup.getAll(db).stream().filter(g -> g.getTitle().equals("Essentials")).findFirst().get();
        egw.estate.models.ModelStoreItem book = egw.estate.models.ModelStoreItem.getOneWhereUniqueId(db, 101);
        // Builds the completed download from the sqlite enclosure of the store item with unique id
        // 101; get() throws if that item has no such enclosure.
        FileInfo done = new FileInfo(app(), egw.estate.models.ModelStoreItemEnclosure.getAllWhereItemId(db, book.getId()).stream()
                .filter(e -> e.getMimeType().contains("sqlite")).findFirst().get(), null);
        done.mDownloadGroupId = essentials.getId();
        done.mItemUniqueId = 101;
        // Read by reflection, so renaming the private field mBinding in DownloadListItem breaks
        // this test.
        java.lang.reflect.Field binding = DownloadListItem.class.getDeclaredField("mBinding");
        binding.setAccessible(true);
        // Only create() runs, so the list's load has not finished when the completion message is
        // handled below.
        DownloadListItem items = Robolectric.buildActivity(DownloadListItem.class, new Intent(app(), DownloadListItem.class)
                .putExtra("egw.estate.extra_group_id", essentials.getId())).create().get();
        // Handled at once on the main thread, ahead of the list's own post however soon its thread ends.
        ((ServiceDownloadBinding) binding.get(items)).new IncomingHandler().handleMessage(
                android.os.Message.obtain(null, ServiceDownloadManager.MSG_DOWNLOAD_COMPLETE, done));
        // The list must still settle at exactly two books after a completion that arrived before
        // it had loaded.
        waitFor("the group's books", 10000, () -> items.getListAdapter() != null && items.getListAdapter().getCount() == 2);
    }

    @Test
    public void providersSuggestDownloadedAndStoreBooks() throws Exception {
        launch();
        answerFirstRun();
        // The search term goes both in the suggestion URI path and in the selection arguments.
        Cursor downloads = app().getContentResolver().query(Uri.parse("content://" + DownloadContentProvider.AUTHORITY
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Sample"), null, " ?", new String[]{"Sample"}, null);
        assertEquals(2, downloads.getCount());
        Cursor store = app().getContentResolver().query(Uri.parse("content://egw.estate.StoreContentProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/Dict"), null, " ?", new String[]{"Dict"}, null);
        assertEquals(1, store.getCount());
        store.moveToFirst();
        // The store provider's single match for "Dict" must carry "Sample Dictionary" in its first
        // text column.
        assertEquals("Sample Dictionary", store.getString(store.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }
}
