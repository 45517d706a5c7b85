/*
 * Robolectric tests cover syncing the study center with Google Drive against a local DriveServer.
 * The server's root URL is passed through the egw.estate.drive system property. driveOn runs the
 * first-run setup, adds a Google account, turns Drive on with that account selected, and stores
 * one bookmark. Tests then run export, import or the background sync service. They check the Drive
 * copies of egw_annotations.csv and egw_folders.csv against the local annotations, waiting for
 * toasts or dialogs. stopDrive clears the property and stops the server after each test.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import drivestandin.DriveServer;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;
import egw.estate.models.PreferenceDrive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveTest extends AppHost {
    /**
     * The same name is added to the device and saved as the selected account, and the tests
     * compare against it.
     */
    private static final String ACCOUNT = "reader@example.com";
    private DriveServer mDrive;

    /** The first run, then Drive on with a Google account on the device and one bookmark. */
    private void driveOn() throws Exception {
        mDrive = new DriveServer(0);
        // The property is set before launch(), so it is in place from the app's start.
        System.setProperty("egw.estate.drive", mDrive.getRootUrl());
        launch();
        answerFirstRun();
        shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
        PreferenceDrive drive = PreferenceDrive.getDrive(app());
        drive.setUseDrive(true);
        drive.setSelectedAccount(ACCOUNT);
        drive.save();
        // The bookmark goes straight into the annotation table through the cached DAO, with
        // matching start and end paragraphs and offsets 0 to 5 stored as strings.
        DatabaseHelper db = EGWApplication.getInstance().mDbHelper;
        ModelBookAnnotation bookmark = new ModelBookAnnotation();
        bookmark.setAnnotationType(ModelBookAnnotation.AnnotationType.BOOKMARK);
        bookmark.setTitle("First bookmark");
        bookmark.setStartParagraphId("paragraph25");
        bookmark.setEndParagraphId("paragraph25");
        bookmark.setStartOffset("0");
        bookmark.setEndOffset("5");
        // Folder 1 is expected to exist after the first run; the tests that follow assume this
        // bookmark is the only annotation.
        bookmark.setFolder(db.getCachedDao(ModelFolder.class).queryForId(1));
        db.getCachedDao(ModelBookAnnotation.class).create(bookmark);
    }

    @After
    public void stopDrive() {
        // mDrive is null-checked because a test can fail before driveOn creates the server.
        System.clearProperty("egw.estate.drive");
        if (mDrive != null) {
            mDrive.stop();
        }
    }

    private List<ModelBookAnnotation> annotations() throws Exception {
        // The tests create one annotation, so get(0) on this list is the bookmark.
        return EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class).queryForAll();
    }

    private void export() throws Exception {
        // Building the activity starts the export. The toast is reset after it appears, so a later
        // wait cannot match the old "Export complete." text.
        Robolectric.buildActivity(ExportStudyCenter.class).setup();
        waitFor("the export", 20000, () -> "Export complete.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void exportLandsOnDriveAndAChangeThereComesBack() throws Exception {
        driveOn();
        export();
        DriveServer.StoredFile annotations = mDrive.find("egw_annotations.csv");
        assertNotNull(annotations);
        // Both files must sit in Drive's appdata folder, and the annotations file must contain the
        // bookmark's title.
        assertEquals("appdata", annotations.parent);
        assertTrue(new String(annotations.content, StandardCharsets.UTF_8).contains("First bookmark"));
        assertNotNull(mDrive.find("egw_folders.csv"));

        // The Drive copy is edited directly, then the import activity must bring the new title
        // into the local table.
        mDrive.write("egw_annotations.csv", new String(annotations.content, StandardCharsets.UTF_8)
                .replace("First bookmark", "Renamed elsewhere").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(ImportStudyCenter.class).setup();
        waitFor("the import", 20000, () -> "Import complete.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Renamed elsewhere", annotations().get(0).getTitle());
    }

    @Test
    public void driveCopyChangedSinceTheLastSyncIsImportedBeforeTheExport() throws Exception {
        driveOn();
        export();
        String content = new String(mDrive.find("egw_annotations.csv").content, StandardCharsets.UTF_8);
        mDrive.write("egw_annotations.csv", content.replace("First bookmark", "Changed on the phone too")
                .getBytes(StandardCharsets.UTF_8));
        export();
        assertEquals("Changed on the phone too", annotations().get(0).getTitle());
        assertTrue(new String(mDrive.find("egw_annotations.csv").content, StandardCharsets.UTF_8).contains("Changed on the phone too"));
    }

    @Test
    public void accountIsChosenSavedAndShown() throws Exception {
        driveOn();
        PreferenceDrive drive = PreferenceDrive.getDrive(app());
        drive.setSelectedAccount(null);
        drive.save();
        GoogleDriveSwitchAccount chooser = Robolectric.buildActivity(GoogleDriveSwitchAccount.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, PreferenceDrive.getDrive(app()).getSelectedAccount());
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Using: " + ACCOUNT, settings.findPreference("google_account").getSummary().toString());
    }

    @Test
    public void backgroundSyncImportsNewerDriveFiles() throws Exception {
        driveOn();
        export();
        String content = new String(mDrive.find("egw_annotations.csv").content, StandardCharsets.UTF_8);
        // Only the annotations changed on Drive; the folders are as they were.
        mDrive.write("egw_annotations.csv", content.replace("First bookmark", "From the tablet").getBytes(StandardCharsets.UTF_8));
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("auto_update", "3g").commit();
        app().startService(new Intent(app(), AnnotationSyncService.class));
        waitFor("the sync", 20000, () -> "Study center synced".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("From the tablet", annotations().get(0).getTitle());

        // Once the service has ended, a later change on Drive is no longer brought in.
        service(AnnotationSyncService.class).onDestroy();
        mDrive.write("egw_annotations.csv", content.replace("First bookmark", "After the end").getBytes(StandardCharsets.UTF_8));
        // Idling the main looper for five minutes runs any delayed work at once. The loop then
        // checks the title every 100 ms for three real seconds to catch a late import.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            assertEquals("From the tablet", annotations().get(0).getTitle());
            Thread.sleep(100);
        }
    }

    @Test
    public void exportMeetingOneChangedDriveFileWithoutTheOtherEnds() throws Exception {
        driveOn();
        export();
        mDrive.find("egw_folders.csv").title = "elsewhere.csv";
        mDrive.write("egw_annotations.csv", mDrive.find("egw_annotations.csv").content);
        Robolectric.buildActivity(ExportStudyCenter.class).setup();
        // The timestamp lives in an array so the lambda can update it. The wait ends only after
        // neither the export nor the import flag has been set for more than 2000 ms in a row.
        long[] busy = {System.currentTimeMillis()};
        waitFor("the export and import to stop", 20000, () -> {
            if (DriveHelper.isExporting || DriveHelper.isImporting) {
                busy[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - busy[0] > 2000;
        });
        assertTrue(!"Export complete.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void driveFailureIsReportedAsOne() throws Exception {
        driveOn();
        mDrive.stop();
        Robolectric.buildActivity(ExportStudyCenter.class).setup();
        waitFor("the error", 20000, () -> showingDialog() != null);
        assertTrue(!"Export complete.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void upgradeWizardHandsThePickedAccountToDrive() throws Exception {
        driveOn();
        PreferenceDrive drive = PreferenceDrive.getDrive(app());
        drive.setSelectedAccount(null);
        drive.save();
        Updater updater = Robolectric.buildActivity(Updater.class).setup().get();
        answer(app().getString(R.string.pref_use_google), android.content.DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitFor("the account picker", 10000, () -> (asked[0] = shadowOf(updater).getNextStartedActivityForResult()) != null);
        shadowOf(updater).receiveResult(asked[0].intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, PreferenceDrive.getDrive(app()).getSelectedAccount());
    }
}
