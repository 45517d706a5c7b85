/*
 * Robolectric tests of Dashboard's first-run setup against the local content server. They cover
 * the language and auto-update questions, parsing the store catalog, and downloading the required
 * books. They also check the later-start rule that reparses the store only when the catalog
 * changed, and recovery from a failed parse, from rotations and from a missing network. store()
 * reads the ModelStore record from the main database. Tests that edit or move the catalog file in
 * the server's directory put it back in a finally block.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import contentserver.ContentServer;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStore;
import egw.estate.models.PreferenceSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppHost {

    private ModelStore store() throws Exception {
        return ModelStore.getOne(app(), EGWApplication.getInstance().mDbHelper);
    }

    @Test
    public void firstRunParsesTheStoreAndDownloadsTheRequiredBooks() throws Exception {
        launch();
        answerFirstRun();

        // After the first run the language is marked initialized and auto_update holds "wifi".
        assertTrue(PreferenceSystem.getSystem(app()).isCurrentLanguageInitialized(app()));
        assertEquals("wifi", PreferenceManager.getDefaultSharedPreferences(app()).getString("auto_update", null));
        List<ModelExtDownloadItem> items = ModelExtDownloadItem.getAll(EGWApplication.getInstance().mDbHelperExt);
        // Exactly two items are downloaded, each with one reference. Each file's SHA-1 must equal
        // its stored hash, which shows the download is complete.
        assertEquals(2, items.size());
        for (ModelExtDownloadItem item : items) {
            assertEquals(1, item.getReferences());
            File file = new File(item.getDbPath());
            assertEquals(item.getDbHash(), ContentServer.sha1(Files.readAllBytes(file.toPath())));
        }
        // Equal available and last-parsed hashes mean the stored parse matches the current
        // catalog.
        assertEquals(store().getAvailableHash(), store().getLastParsedHash());
        assertEquals(false, Dashboard.mIsInitializing);
    }

    @Test
    public void languageDialogOkSavesTheCheckedLanguage() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        // The default locale is set to Japan only while Dashboard launches and the language dialog
        // is answered. It is restored in finally so later tests keep the original locale.
        java.util.Locale.setDefault(java.util.Locale.JAPAN);
        try {
            launch();
            answer(app().getString(R.string.init_language_select_title), DialogInterface.BUTTON_POSITIVE);
        } finally {
            java.util.Locale.setDefault(locale);
        }
        answer(app().getString(R.string.init_auto_update_select_title), DialogInterface.BUTTON_POSITIVE);
        // Pressing OK under that locale must still save "en-us" as the language code.
        assertEquals("en-us", egw.estate.models.PreferenceUser.getUser(app()).getLangCode());
        // Declining Drive and the store offer answers the last of the setup's questions.
        answer(app().getString(R.string.pref_use_google), DialogInterface.BUTTON_NEGATIVE);
        answer(app().getString(R.string.ask_user_to_go_to_store_message), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void laterStartReparsesTheStoreOnlyWhenTheMasterHashChanged() throws Exception {
        launch();
        answerFirstRun();
        long firstParse = store().getLastParse();

        PreferenceSystem system = PreferenceSystem.getSystem(app());
        // Setting the master parse time back to 1 makes the next launch check the master file
        // again. The wait ends once that time moves past 1.
        system.setLastParseOfMasterXML(1);
        system.save();
        launch();
        waitFor("master parse", 20000, () -> PreferenceSystem.getSystem(app()).getLastParseOfMasterXML() > 1);
        // With the catalog unchanged, the store's parse time must stay the same.
        assertEquals(firstParse, store().getLastParse());

        File catalog = new File(server().getDir(), "en-us/" + ContentServer.CATALOG);
        String before = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8);
        try {
            // Changing one title in the catalog changes its hash, so the next launch must reparse
            // the store.
            Files.write(catalog.toPath(), before.replace("A book of three chapters", "A book of three long chapters")
                    .getBytes(StandardCharsets.UTF_8));
            system = PreferenceSystem.getSystem(app());
            system.setLastParseOfMasterXML(1);
            system.save();
            launch();
            waitFor("store parse", 20000, () -> {
                try {
                    // store() throws a checked exception, so the condition wraps it in an
                    // unchecked one.
                    return store().getLastParse() != firstParse;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            assertEquals(store().getAvailableHash(), store().getLastParsedHash());
        } finally {
            Files.write(catalog.toPath(), before.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void failedStepThenTryAgainCompletes() throws Exception {
        // The catalog is moved aside so the parse fails with init_cancelled_during_parse. It is
        // moved back, with an assertion, before the dialog's positive answer tries again.
        File catalog = new File(server().getDir(), "en-us/" + ContentServer.CATALOG);
        File away = new File(catalog.getPath() + ".away");
        assertTrue(catalog.renameTo(away));
        try {
            launch();
            answer(app().getString(R.string.init_auto_update_select_title), DialogInterface.BUTTON_POSITIVE);
            waitFor("the parse error", 20000, () -> showingDialog() != null
                    && app().getString(R.string.init_cancelled_during_parse).equals(
                    String.valueOf(shadowOf((android.app.AlertDialog) showingDialog()).getMessage())));
        } finally {
            assertTrue(away.renameTo(catalog));
        }
        // Trying again with the catalog back must finish the setup and clear mIsInitializing.
        answer(app().getString(R.string.init_cancelled_during_parse), DialogInterface.BUTTON_POSITIVE);
        answer(app().getString(R.string.pref_use_google), DialogInterface.BUTTON_NEGATIVE);
        answer(app().getString(R.string.ask_user_to_go_to_store_message), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceSystem.getSystem(app()).isCurrentLanguageInitialized(app()));
        assertEquals(false, Dashboard.mIsInitializing);
    }

    @Test
    public void setupGoesOnOverTwoRotations() throws Exception {
        ActivityController<Dashboard> home = launch();
        waitFor("the first question", 20000, () -> showingDialog() != null);
        // Two recreations replace the activity twice; the progress dialog must be showing on the
        // activity that exists now.
        home.recreate();
        home.recreate();
        Dashboard now = home.get();
        // The setup's progress is shown again on the screen there is now.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                dialog instanceof android.app.ProgressDialog && dialog.isShowing() && shownOn(dialog, now)));
    }

    /**
     * Unwraps ContextWrapper layers until it reaches the activity or a context that is not a
     * wrapper. It returns true only if the dialog's chain of contexts leads to that activity
     * itself.
     */
    private static boolean shownOn(android.app.Dialog dialog, android.app.Activity activity) {
        android.content.Context context = dialog.getContext();
        while (context != activity && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    @Test
    public void firstStartWithoutNetworkOffersRetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the positive answer to the no-internet dialog must finish
        // Dashboard and start a new one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Dashboard dashboard = launch().get();
        answer(app().getString(R.string.no_internet_message), DialogInterface.BUTTON_POSITIVE);
        assertTrue(dashboard.isFinishing());
        Intent again = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), again.getComponent().getClassName());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After the network is back, the restarted Dashboard must complete the first run and
        // download items.
        Robolectric.buildActivity(Dashboard.class, again).setup();
        answerFirstRun();
        assertTrue(PreferenceSystem.getSystem(app()).isCurrentLanguageInitialized(app()));
        assertNotEquals(0, ModelExtDownloadItem.getAll(EGWApplication.getInstance().mDbHelperExt).size());
    }
}
