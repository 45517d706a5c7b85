/*
 * Tests for book updates and for the start-up checks on the downloads database and storage. One
 * test edits a book on the test server and waits for the update notification. It opens the update
 * screen from that notification's intent and waits until the stored hash changes. Other tests
 * answer the upgrade wizard, count the new-version dialog across a process restart, and break the
 * downloads database or external storage to check the dialog offered at the next launch.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppHost {

    /**
     * Scans every posted notification for one whose content intent opens `target`, returning that
     * saved intent or null if none does.
     */
    private Intent notificationIntent(Class<?> target) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent saved = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (saved != null && saved.getComponent() != null && saved.getComponent().getClassName().equals(target.getName())) {
                return saved;
            }
        }
        return null;
    }

    @Test
    public void changedBookIsOfferedByNotificationThenUpdated() throws Exception {
        launch();
        answerFirstRun();
        // With automatic updating off, the changed book has to be offered through the
        // notification.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("auto_update", "off").commit();
        String oldHash = ReadingTest.item("SB").getDbHash();
        File served = new File(server().getDir(), "en-us/SB.sqlite");
        // Keeps the served file's bytes so the finally block can restore the book for later tests.
        byte[] original = Files.readAllBytes(served.toPath());
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + served)) {
            // Changes one chapter title in the served database, so its hash no longer matches the
            // installed copy.
            db.createStatement().execute("UPDATE chapter SET title = 'Foreword, revised' WHERE id = 1");
        }
        try {
            // Moves the main looper's clock forward so scheduled update checks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            waitFor("the update notification", 20000, () -> notificationIntent(UpdateBooks.class) != null);
            UpdateBooks screen = Robolectric.buildActivity(UpdateBooks.class, notificationIntent(UpdateBooks.class)).setup().get();
            PreferenceSystem system = PreferenceSystem.getSystem(app());
            // Turns off the large-download notice before starting, so the update is not held back
            // for a confirmation.
            system.setNotifyLargeDownload(false);
            system.save();
            screen.onClickUpdateBooks(null);
            waitFor("the updated book", 20000, () -> {
                try {
                    return !ReadingTest.item("SB").getDbHash().equals(oldHash);
                } catch (AssertionError e) {
                    return false;
                }
            });
        } finally {
            Files.write(served.toPath(), original);
        }
    }

    @Test
    public void upgradeWizardAsksDriveAndAutoUpdateThenSavesItsVersion() throws Exception {
        launch();
        answerFirstRun();
        Updater updater = Robolectric.buildActivity(Updater.class).setup().get();
        // Declines the Drive question, then accepts the auto-update question.
        answer(app().getString(R.string.pref_use_google), DialogInterface.BUTTON_NEGATIVE);
        answer(app().getString(R.string.init_auto_update_select_title), DialogInterface.BUTTON_POSITIVE);
        // Finishing the wizard stores updater version 3 and closes the screen.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app()).getInt("sys_updater_version", 0));
        assertTrue(updater.isFinishing());
    }

    @Test
    public void newVersionNoticeShowsOncePerInstall() throws Exception {
        launch();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first launch posts a notification with id 1742 and shows the new-version dialog
        // once.
        assertTrue(shadowOf(nm).getNotification(1742) != null);
        assertEquals(1, newVersionDialogs());
        restartProcess();
        launch();
        // After a process restart and a new launch, the count of those dialogs is still one.
        assertEquals(1, newVersionDialogs());
    }

    private long newVersionDialogs() {
        // Counts shown alert dialogs whose title is the new-version title.
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && app().getString(R.string.title_new_egw_writings).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void downloadsDatabaseGoneOffersToSetUpAgain() throws Exception {
        launch();
        answerFirstRun();
        // Gone at a start, then gone again while the same process runs on.
        for (int time = 1; time <= 2; time++) {
            File db = new File(PreferenceSystem.getSystem(app()).getExternalDatabasePath());
            // The delete must succeed, which proves the database file existed.
            assertTrue(db.delete());
            if (time == 1) {
                restartProcess();
            }
            launch();
            // Declining the "database moved" alert leads to a new downloads database and the
            // first-run questions again.
            answer(app().getString(R.string.alert_message_database_moved), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(EGWApplication.getInstance().mDbHelperExt != null);
            answerFirstRun();
        }
    }

    @Test
    public void unmountedExternalStorageOffersInternal() throws Exception {
        launch();
        answerFirstRun();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch();
        // The alert text is the message with the storage state appended to it.
        answer(app().getString(R.string.alert_message_external_media_not_mounted) + Environment.MEDIA_UNMOUNTED,
                DialogInterface.BUTTON_NEGATIVE);
        // Declining the alert turns off storing downloads on external storage.
        assertFalse(PreferenceUser.getUser(app()).canStoreDownloadsOnExternal());
    }

    @Test
    public void unreadableDownloadsDatabaseOffersDeleteOrExit() throws Exception {
        launch();
        answerFirstRun();
        File db = new File(PreferenceSystem.getSystem(app()).getExternalDatabasePath());
        // Overwrites the downloads database with text that is not SQLite.
        Files.write(db.toPath(), "not a database".getBytes());
        restartProcess();
        launch();
        // Polls until the SQL error dialog is the one showing.
        waitFor("the error", 5000, () -> showingDialog() instanceof AlertDialog
                && app().getString(R.string.sqlexception_message).equals(String.valueOf(shadowOf((AlertDialog) showingDialog()).getMessage())));
        assertNotEquals(null, ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
    }
}
