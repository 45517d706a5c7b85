/*
 * Robolectric tests of the Settings preference screen and of what changing its values does
 * elsewhere in the app. They check that each preference key is present with its default, that the
 * drive switch and account summary follow the stored drive preference, that a new language is set
 * up on the next start, that night and full-screen mode restart an open Reading screen, and that
 * turning off external storage moves the download database. Each test starts from launch and
 * answerFirstRun of the AppHost base.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceDrive;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHost {

    @Test
    public void settingsHoldEveryPreferenceWithTheCodesDefaults() throws Exception {
        launch();
        answerFirstRun();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Each key must match the preference key exactly as the settings code spells it, or
        // findPreference returns null and the assertion names the missing key.
        for (String key : new String[]{"user_lang_code", "auto_update", "font_size", "sys_night_mode", "sys_full_screen_mode",
                "sys_notify_large_downlaod", "user_store_downloads_ext", "drive_use", "google_account",
                "export_study_center", "pref_highlight_color_manage"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Default font size is "120%" and the large-download notice starts checked.
        assertEquals("120%", ((ListPreference) settings.findPreference("font_size")).getValue());
        assertTrue(((CheckBoxPreference) settings.findPreference("sys_notify_large_downlaod")).isChecked());
        // The highlight colour preference is backed by an intent to ColorManage rather than a
        // value.
        assertEquals(ColorManage.class.getName(), settings.findPreference("pref_highlight_color_manage").getIntent().getComponent().getClassName());

        // The menu item with id 1 starts an ACTION_VIEW intent.
        settings.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void driveOnAsksForTheAccountAndShowsIt() throws Exception {
        launch();
        answerFirstRun();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("drive_use")).setChecked(true);
        assertEquals(GoogleDriveSwitchAccount.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The account is saved to the drive preference before a new Settings is built, because the
        // summary is read when the screen is set up.
        PreferenceDrive drive = PreferenceDrive.getDrive(app());
        drive.setSelectedAccount("reader@example.com");
        drive.save();
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Using: reader@example.com", again.findPreference("google_account").getSummary().toString());
    }

    @Test
    public void newLanguageIsSetUpOnTheNextStart() throws Exception {
        launch();
        answerFirstRun();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((ListPreference) settings.findPreference("user_lang_code")).setValue("es-mx");
        assertEquals(false, PreferenceSystem.getSystem(app()).isCurrentLanguageInitialized(app()));
        launch();
        // On that next start the app asks about automatic updates; answering positively completes
        // the setup and keeps the new language code.
        answer(app().getString(R.string.init_auto_update_select_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals("es-mx", PreferenceUser.getUser(app()).getLangCode());
    }

    @Test
    public void nightModeRestartsTheReader() throws Exception {
        launch();
        answerFirstRun();
        ActivityController<Reading> controller = Robolectric.buildActivity(Reading.class, ReadingTest.reading("SB", 3)).setup();
        // The reader is paused and stopped before the preferences change, as when the user leaves
        // it for Settings.
        controller.pause().stop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Both display preferences are written straight to the default shared preferences with
        // commit, so they are stored before the reader starts again.
        prefs.edit().putBoolean("sys_night_mode", true).putBoolean("sys_full_screen_mode", true).commit();
        // On restart the reader sees the changed display mode, finishes itself and starts a fresh
        // copy that scrolls to the latest history entry.
        controller.start();
        assertTrue(controller.get().isFinishing());
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Reading.ACTION_SCROLL_TO_LATEST_HISTORY, restart.getAction());
        // Only one restart intent is started even though two preferences changed.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void movingDownloadsToInternalStorageReopensTheDatabaseThere() throws Exception {
        launch();
        answerFirstRun();
        // The database path is read before the change so the test can show it moves.
        String before = PreferenceSystem.getSystem(app()).getExternalDatabasePath();
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        ((CheckBoxPreference) controller.get().findPreference("user_store_downloads_ext")).setChecked(false);
        // The move takes effect by the time Settings is paused; the new path lies under the app's
        // own data directory, the parent of its files directory.
        controller.pause();
        String after = PreferenceSystem.getSystem(app()).getExternalDatabasePath();
        assertTrue(before, !before.equals(after));
        assertTrue(after, after.startsWith(app().getFilesDir().getParentFile().getAbsolutePath()));
        // After a relaunch and ten seconds of main-looper time, both downloaded books must be
        // linked at the new place, with exactly two download rows.
        launch();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitFor("the books linked in the new place", 20000, () -> downloaded("SB") != null && downloaded("SBV") != null);
        assertEquals(2, ModelExtDownloadItem.getAll(EGWApplication.getInstance().mDbHelperExt).size());
    }
}
