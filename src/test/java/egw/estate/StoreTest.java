/*
 * Robolectric tests of the book store and its download service: listing groups, downloading a book
 * or a whole group, cancelling, rejecting a corrupted file, resuming a broken download, holding
 * downloads while offline, and error paths. group and openGroup find a store group by title and
 * open its item list. blockDownloads occupies AsyncTask's serial executor so downloads cannot run
 * until the test releases the latch, and idleExecutor waits for that executor to drain.
 * downloadsInService and stoppedInService read ServiceDownloadManager's private queues by
 * reflection to see what the service holds.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelExtDownloadItemAudio;
import egw.estate.models.ModelStoreGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppHost {

    /**
     * Looks the group up by exact title across all store groups and fails the test with an
     * AssertionError if none matches.
     */
    private ModelStoreGroup group(String title) {
        for (ModelStoreGroup group : ModelStoreGroup.getAll(EGWApplication.getInstance().mDbHelper)) {
            if (group.getTitle().equals(title)) {
                return group;
            }
        }
        throw new AssertionError("no group " + title);
    }

    /**
     * Waits for exactly three rows, so it only serves groups holding three books, such as "More
     * books".
     */
    private StoreListItem openGroup(String title) throws Exception {
        Intent intent = new Intent(app(), StoreListItem.class).putExtra("egw.estate.extra_group_id", group(title).getId());
        StoreListItem store = Robolectric.buildActivity(StoreListItem.class, intent).setup().get();
        waitFor("the books", 10000, () -> store.getListAdapter().getCount() == 3);
        return store;
    }

    @Test
    public void storeGroupsListTheVisibleGroupsAndOpenOne() throws Exception {
        launch();
        answerFirstRun();
        StoreListGroup groups = Robolectric.buildActivity(StoreListGroup.class).setup().get();
        // Three groups are visible and the adapter's items are their titles, with "More books"
        // second.
        assertEquals(3, groups.getListAdapter().getCount());
        assertEquals("More books", groups.getListAdapter().getItem(1));

        shadowOf(groups.getListView()).performItemClick(1);
        Intent opened = shadowOf(groups).getNextStartedActivity();
        assertEquals(StoreListItem.class.getName(), opened.getComponent().getClassName());
        // Opening a group passes its database id in the group-id extra.
        assertEquals(group("More books").getId(), opened.getIntExtra("egw.estate.extra_group_id", -1));
    }

    @Test
    public void downloadOneBookFromItsRow() throws Exception {
        launch();
        answerFirstRun();
        StoreListItem store = openGroup("More books");
        // The title counts downloaded books over all books in the group, here 0 of 3.
        assertEquals("More books: 0 / 3", store.getTitle(store.getIntent()));

        ListView list = store.getListView();
        // The cover thumbnail is cached under the SHA-1 of the served PNG, so the test computes
        // that name to wait for the file.
        String coverHash = ContentServer.sha1(Files.readAllBytes(new File(server().getDir(), "en-us/SD.png").toPath()));
        waitFor("the thumbnail", 10000, () -> new File(app().getCacheDir(), coverHash).isFile());
        // The description view is taken before the click; after the click the first row's
        // description is no longer single-line.
        TextView description = row(list, 0).findViewById(R.id.bookDescription);
        shadowOf(list).performItemClick(0);
        assertEquals(false, row(list, 0).<TextView>findViewById(R.id.bookDescription).isSingleLine());

        row(list, 0).findViewById(R.id.downloadBookButton).performClick();
        // The download counts as done only once the book is recorded and the row has switched to
        // its open button.
        waitFor("the download", 20000, () -> downloaded("SD") != null && row(list, 0).findViewById(R.id.open_book).getVisibility() == View.VISIBLE);
        ModelExtDownloadItem item = downloaded("SD");
        // The recorded hash must equal the SHA-1 of the file actually stored, and the cover art
        // must be on disk.
        assertEquals(ContentServer.sha1(Files.readAllBytes(new File(item.getDbPath()).toPath())), item.getDbHash());
        assertTrue(new File(item.getArtPath()).isFile());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent complete = null;
        // Of all notifications, the last one whose intent opens something other than Downloads is
        // kept; that is the completion notice, which opens the new book.
        for (android.app.Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent saved = shadowOf(notification.contentIntent).getSavedIntent();
            complete = saved.getComponent() != null && !saved.getComponent().getClassName().equals(Downloads.class.getName()) ? saved : complete;
        }
        assertEquals(DictionaryList.class.getName(), complete.getComponent().getClassName());
        assertEquals(item.getId(), complete.getIntExtra("egw.estate.extra_item_id", -1));

        row(list, 0).findViewById(R.id.open_book).performClick();
        // The open button leads to the same screen as the completion notice.
        assertEquals(DictionaryList.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(description);
    }

    @Test
    public void downloadedAudioRowsAreCopied() throws Exception {
        launch();
        answerFirstRun();
        ModelExtDownloadItem book = downloaded("SB");
        // The preinstalled SB book comes with three audio rows in the download database.
        assertEquals(3, ModelExtDownloadItemAudio.getAllWhereItemId(EGWApplication.getInstance().mDbHelperExt, book.getId()).size());
    }

    @Test
    public void downloadAWholeGroup() throws Exception {
        launch();
        answerFirstRun();
        StoreListItem store = openGroup("More books");
        // A whole-group download must record all three books, and the bottom panel is hidden once
        // the group is complete.
        store.onDownloadGroup(store.findViewById(R.id.download_all_button));
        waitFor("the group", 30000, () -> downloaded("SD") != null && downloaded("SDV") != null && downloaded("SP") != null);
        waitFor("the full group", 10000, () -> store.findViewById(R.id.bottom_panel).getVisibility() == View.GONE);
    }

    @Test
    public void cancelOneDownloadFromItsRow() throws Exception {
        launch();
        answerFirstRun();
        StoreListItem store = openGroup("More books");
        ListView list = store.getListView();
        // With the serial executor held, the download is queued but cannot run, which leaves time
        // to cancel it.
        java.util.concurrent.CountDownLatch busy = blockDownloads();
        row(list, 0).findViewById(R.id.downloadBookButton).performClick();
        waitFor("the cancel button", 10000, () -> row(list, 0).findViewById(R.id.cancel_book).getVisibility() == View.VISIBLE
                && downloadsInService() > 0);
        row(list, 0).findViewById(R.id.cancel_book).performClick();
        waitFor("the cancel to reach the service", 5000, () -> true);
        // Releasing the latch lets the queued work run and see the cancel; the service then
        // empties and the row offers the download again with no book recorded.
        busy.countDown();
        waitFor("the service to let go", 10000, () -> downloadsInService() == 0);
        waitFor("the download button again", 10000, () -> row(list, 0).findViewById(R.id.downloadBookButton).getVisibility() == View.VISIBLE
                && row(list, 0).findViewById(R.id.downloadBookButton).isEnabled());
        assertEquals(null, downloaded("SD"));
    }

    @Test
    public void cancelAllDownloadsFromTheDownloadsScreen() throws Exception {
        launch();
        answerFirstRun();
        // The update check, due 10 s after the start, ends first, so that it finds no cancelled file to fetch again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // Passes once the system preference no longer asks for a book update check.
        waitFor("the update check", 20000, () -> !egw.estate.models.PreferenceSystem.getSystem(app()).shouldCheckForBookUpdates());
        StoreListItem store = openGroup("More books");
        java.util.concurrent.CountDownLatch busy = blockDownloads();
        row(store.getListView(), 0).findViewById(R.id.downloadBookButton).performClick();
        // One book queues two downloads here, which the offline test below describes as the book
        // and its cover.
        waitFor("the running downloads", 10000, () -> downloadsInService() == 2);
        // Downloads, opened from the notification, covers the store until Back.
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The store is paused by hand because Downloads is built as a separate activity over it,
        // and it is resumed again only after Downloads finishes.
        host.callActivityOnPause(store);
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        waitFor("the running downloads shown", 10000, () -> downloads.findViewById(R.id.item_downloading_1).getVisibility() == View.VISIBLE);
        // Running downloads are numbered from "1. ".
        assertTrue(((TextView) downloads.findViewById(R.id.item_downloading_1).findViewById(R.id.download_text)).getText().toString().startsWith("1. "));
        downloads.findViewById(R.id.button_cancel_downloads).performClick();
        // The cancel is pressed before the executor is released, so the held downloads are
        // cancelled rather than completed.
        busy.countDown();
        waitFor("no downloads", 10000, () -> downloads.findViewById(R.id.button_complete).getVisibility() == View.VISIBLE);
        // The cancelled tasks must finish before the test checks that nothing was recorded.
        waitFor("the cancelled tasks", 10000, StoreTest::idleExecutor);
        assertEquals(null, downloaded("SD"));
        downloads.findViewById(R.id.button_complete).performClick();
        assertTrue(downloads.isFinishing());
        host.callActivityOnResume(store);
        waitFor("the book offered again", 10000, () -> row(store.getListView(), 0).findViewById(R.id.downloadBookButton).getVisibility() == View.VISIBLE
                && row(store.getListView(), 0).findViewById(R.id.downloadBookButton).isEnabled());
    }

    /** True once every background task queued so far has run. */
    private static boolean idleExecutor() {
        // A task queued on the serial executor runs only after everything queued before it, so its
        // countdown marks the drain; a wait past 10 s returns false and waitFor polls again.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            return done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The downloads the service holds, running or waiting to run. */
    private int downloadsInService() {
        try {
            // The lookup depends on the field's exact name; if it is renamed, every test using
            // this helper fails with an IllegalStateException.
            java.lang.reflect.Field field = ServiceDownloadManager.class.getDeclaredField("mDownloadingFiles");
            field.setAccessible(true);
            return ((java.util.Map<?, ?>) field.get(service(ServiceDownloadManager.class))).size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the device's background tasks busy until the latch is counted down. */
    private static java.util.concurrent.CountDownLatch blockDownloads() {
        // The serial executor runs one task at a time, so this single task waiting on the latch
        // holds back every task queued after it.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and restores the thread's interrupt flag.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    @Test
    public void corruptedFileIsDeletedAndNotRecorded() throws Exception {
        launch();
        answerFirstRun();
        StoreListItem store = openGroup("More books");
        File served = new File(server().getDir(), "en-us/SD.sqlite");
        byte[] original = Files.readAllBytes(served.toPath());
        try {
            // Appending bytes to the served book makes its hash differ from the one the store feed
            // gives for it.
            Files.write(served.toPath(), "changed".getBytes(), java.nio.file.StandardOpenOption.APPEND);
            row(store.getListView(), 0).findViewById(R.id.downloadBookButton).performClick();
            waitFor("the download to end", 20000, () -> downloadsInService() == 0 && store.getListAdapter().getCount() == 3
                    && row(store.getListView(), 0).findViewById(R.id.downloadBookButton).isEnabled());
        } finally {
            Files.write(served.toPath(), original);
        }
        assertEquals(null, downloaded("SD"));
        File dir = FileManager.getDirBasedOnInt(app(), 0);
        // The failed file must not stay in download destination 0; a directory that does not
        // exist, so that listFiles returns null, also passes.
        assertTrue(dir.listFiles() == null || java.util.Arrays.stream(dir.listFiles()).noneMatch(f -> f.getName().equals("SD.sqlite")));
    }

    @Test
    public void interruptedDownloadResumesWithARange() throws Exception {
        launch();
        answerFirstRun();
        StoreListItem store = openGroup("More books");
        row(store.getListView(), 0).findViewById(R.id.downloadBookButton).performClick();
        long end = System.currentTimeMillis() + 10000;
        Intent started = null;
        // Polls for up to 10 s for the service intent whose file is the sqlite book, leaving it
        // unrun; any other queued service, such as the cover, is run so the queue moves on.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).peekNextStartedService();
            FileInfo info = next == null ? null : (FileInfo) next.getExtras().get(ServiceDownloadManager.EXTRA_FILE_INFO);
            if (info != null && info.mEnclosure.getMimeType().contains("sqlite")) {
                started = next;
            } else if (next != null) {
                runStartedServices();
            }
            Thread.sleep(10);
        }
        FileInfo info = (FileInfo) started.getExtras().get(ServiceDownloadManager.EXTRA_FILE_INFO);
        byte[] whole = Files.readAllBytes(new File(server().getDir(), "en-us/SD.sqlite").toPath());
        int half = whole.length / 2;
        // The book is made to look half downloaded: the first half of the served bytes goes into
        // the destination file, and the FileInfo records that it continues from there.
        File dir = FileManager.getDirBasedOnInt(app(), info.mDestination);
        dir.mkdirs();
        Files.write(new File(dir, info.mFileName).toPath(), java.util.Arrays.copyOf(whole, half));
        info.mInnerState.mContinuingDownload = true;
        info.mInnerState.mBytesSoFar = half;
        info.mTotalBytes = whole.length;
        // The SHA-1 is seeded with the same first half, so after the rest arrives the digest
        // covers the whole file; for a 10,000-byte file the resume starts at byte 5,000.
        info.mSha1 = java.security.MessageDigest.getInstance("SHA-1");
        info.mSha1.update(whole, 0, half);
        // The changed FileInfo is written back into the held intent, so the service receives the
        // resume state when it runs.
        started.putExtra(ServiceDownloadManager.EXTRA_FILE_INFO, info);
        // The file is gone from the server for a while: the resume is answered with an error,
        // which must not be written into the partial file.
        File served = new File(server().getDir(), "en-us/SD.sqlite");
        File away = new File(served.getPath() + ".away");
        assertTrue(served.renameTo(away));
        try {
            // The failed resume shows as an entry in the service's stopped queue, and the partial
            // file must still be exactly half long.
            waitFor("the failed resume", 20000, () -> !stoppedInService().isEmpty());
            assertEquals(half, new File(dir, info.mFileName).length());
        } finally {
            // Renaming the served file back is asserted in the finally so the later retry can find
            // it.
            assertTrue(away.renameTo(served));
        }
        // Ten seconds of main-looper time let the stopped download be tried again; the finished
        // file must match the served bytes exactly.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitFor("the resumed download", 20000, () -> downloaded("SD") != null);
        assertTrue(java.util.Arrays.equals(whole, Files.readAllBytes(new File(downloaded("SD").getDbPath()).toPath())));
    }

    /** The downloads the service holds back until they can be tried again. */
    private java.util.List<?> stoppedInService() {
        try {
            // Returns the service's own list object, so later reads see its current contents.
            java.lang.reflect.Field field = ServiceDownloadManager.class.getDeclaredField("mDownloadStoppedQueue");
            field.setAccessible(true);
            return (java.util.List<?>) field.get(service(ServiceDownloadManager.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void downloadsAddedOfflineWaitForTheConnectionAndACancelDropsOnlyItsOwn() throws Exception {
        launch();
        answerFirstRun();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline part.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DatabaseHelper db = EGWApplication.getInstance().mDbHelper;
        for (String code : new String[]{"SD", "SDV"}) {
            ModelExtDownloadItem.downloadItem(app(), db, EGWApplication.getInstance().mDbHelperExt, egw.estate.models.ModelStoreItem
                    .getOneWhereCodeAndStore(db, code, egw.estate.models.ModelStore.getOne(app(), db).getId()), null, false, null);
        }
        // With no network, each of the two books and its cover is held back, four entries in all.
        waitFor("the book and cover of each held back", 10000, () -> stoppedInService().size() == 4);
        // The cancel message is sent straight to the service's messenger with 103 as its first
        // argument while all four are held; afterwards only SDV must download and SD must be
        // absent.
        service(ServiceDownloadManager.class).mMessenger.send(android.os.Message.obtain(null, ServiceDownloadManager.MSG_CANCEL_DOWNLOAD, 103, 0));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network alone changes nothing until a connectivity broadcast is sent for
        // receivers to react to.
        app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the download once online", 20000, () -> downloaded("SDV") != null && downloadsInService() == 0);
        assertEquals(null, downloaded("SD"));
    }

    @Test
    public void groupThatIsNotFoundOpensWithoutTheGroupButton() throws Exception {
        launch();
        answerFirstRun();
        // Id 9999 matches no group, and the screen opens without its download-all button.
        Intent intent = new Intent(app(), StoreListItem.class).putExtra("egw.estate.extra_group_id", 9999);
        StoreListItem store = Robolectric.buildActivity(StoreListItem.class, intent).setup().get();
        assertEquals(View.GONE, store.findViewById(R.id.download_all_button).getVisibility());
    }

    @Test
    public void storeSearchInALanguageWithoutAStoreFindsNothing() throws Exception {
        launch();
        answerFirstRun();
        egw.estate.models.PreferenceUser user = egw.estate.models.PreferenceUser.getUser(app());
        // Language "xx" has no store of its own.
        user.setLangCode("xx");
        user.save();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped so an exception thrown on a background thread is caught
        // and recorded instead of going unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            StoreListItem store = Robolectric.buildActivity(StoreListItem.class, new Intent(app(), StoreListItem.class)
                    .setAction(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Sample")).setup().get();
            // The main looper is run for up to two seconds or until a crash is caught.
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end && crash[0] == null) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(null, crash[0]);
            assertEquals(0, store.getListAdapter().getCount());
        } finally {
            // The previous handler is put back even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void storeFeedMissingFromEveryMirrorEndsInAnError() throws Exception {
        launch();
        answerFirstRun();
        Exception[] error = new Exception[1];
        // Parsing a store feed path that no mirror has must end in onError; onFinished does
        // nothing here.
        new ParseStore("/android/published/xx/store.xml", app(), new ParseStore.OnFinishedListener() {
            @Override
            void onFinished() {
            }

            @Override
            void onError(Exception e) {
                error[0] = e;
            }
        }).execute("");
        waitFor("the error", 20000, () -> error[0] != null);
    }

    @Test
    public void mirrorThatFailsItsCheckKeepsHttps() {
        // A domain built for this address with true as its second argument is not active yet still
        // reports SSL support.
        egw.estate.models.ModelDomain domain = new egw.estate.models.ModelDomain("127.0.0.1:1", true);
        assertEquals(false, domain.isActive());
        assertTrue(domain.supportsSSL());
    }

    @Test
    public void largeGroupAsksBeforeDownloadingOffWifi() throws Exception {
        launch();
        answerFirstRun();
        File cover = new File(server().getDir(), "en-us/SP.png");
        byte[] original = Files.readAllBytes(cover.toPath());
        try {
            // Arrays.copyOf pads the cover with 5 * 1024 * 1024 = 5,242,880 zero bytes after its
            // own content, making the group a large download.
            byte[] padded = java.util.Arrays.copyOf(original, 5 * 1024 * 1024 + original.length);
            Files.write(cover.toPath(), padded);
            egw.estate.models.PreferenceSystem system = egw.estate.models.PreferenceSystem.getSystem(app());
            // Setting the last parse to 1 and relaunching leads to a fresh store parse, which the
            // wait below confirms by an enclosure of item 105 longer than 5,000,000 bytes.
            system.setLastParseOfMasterXML(1);
            system.save();
            launch();
            waitFor("the new store", 20000, () -> egw.estate.models.ModelStoreItemEnclosure.getAllWhereItemId(
                    EGWApplication.getInstance().mDbHelper, egw.estate.models.ModelStoreItem.getOneWhereUniqueId(
                            EGWApplication.getInstance().mDbHelper, 105).getId()).stream().anyMatch(e -> e.getLength() > 5000000));
            StoreListItem store = openGroup("More books");
            store.onDownloadGroup(store.findViewById(R.id.download_all_button));
            // Off Wi-Fi, the group download first asks with the large-download message, and only
            // the positive answer lets all three books download.
            waitFor("the question", 10000, () -> showingDialog() instanceof android.app.AlertDialog
                    && app().getString(R.string.notify_large_download_message).equals(
                    String.valueOf(shadowOf((android.app.AlertDialog) showingDialog()).getMessage())));
            ((android.app.AlertDialog) showingDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the group", 30000, () -> downloaded("SD") != null && downloaded("SDV") != null && downloaded("SP") != null);
        } finally {
            // The cover is restored even if a wait fails, so later tests see the original file.
            Files.write(cover.toPath(), original);
        }
    }
}
