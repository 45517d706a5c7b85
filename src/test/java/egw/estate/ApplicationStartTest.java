/*
 * Checks what the application's start leaves behind. It expects one store per language code in
 * resource order, a single root folder with no parent, yellow as the first highlight, and the
 * external helper in place. It also checks that a book in the old download directory stays where
 * it is when the move to the new place is blocked.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import egw.estate.models.ModelFolder;
import egw.estate.models.ModelHighlight;
import egw.estate.models.ModelStore;
import egw.estate.models.PreferenceSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest extends AppHost {

    @Test
    public void onCreateSetsUpTheDatabases() throws Exception {
        EGWApplication app = EGWApplication.getInstance();
        String[] codes = app.getResources().getStringArray(R.array.language_values);
        List<ModelStore> stores = app.mDbHelper.getCachedDao(ModelStore.class).queryForAll();
        // Stores are compared index by index, so the rows from queryForAll must follow the order
        // of the language_values array.
        assertEquals(codes.length, stores.size());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], stores.get(i).getLanguageCode());
        }
        List<ModelFolder> folders = app.mDbHelper.getCachedDao(ModelFolder.class).queryForAll();
        assertEquals(1, folders.size());
        assertEquals(app.getString(R.string.folder_root), folders.get(0).getName());
        assertNull(folders.get(0).getParentFolder());
        List<ModelHighlight> highlights = app.mDbHelper.getCachedDao(ModelHighlight.class).queryForAll();
        assertEquals("#FFFF00", highlights.get(0).getColor());
        assertNotNull(app.mDbHelperExt);
    }

    @Test
    public void oldDownloadsThatCannotBeMovedAreKept() throws Exception {
        // The old download location under the app's files directory; mkdirs must create it fresh,
        // or the assertion fails.
        File old = new File(app().getFilesDir(), "SU/egw.estate/databases");
        assertTrue(old.mkdirs());
        Files.write(new File(old, "book.sqlite").toPath(), new byte[]{1, 2, 3});
        // The new place already holds a folder of that name.
        assertTrue(new File(app().getFilesDir(), "databases/other").mkdirs());
        PreferenceSystem system = PreferenceSystem.getSystem(app());
        // Clearing the migrated flag makes the restarted process try the move again.
        system.setHasMigratedExternalDir(false);
        system.save();
        // restartProcess runs the application's onCreate again, where the move is attempted.
        restartProcess();
        // The book must still be in the old place after the blocked move.
        assertTrue(new File(old, "book.sqlite").isFile());
    }
}
