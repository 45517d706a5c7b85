package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import egw.estate.models.ModelFolder;
import egw.estate.models.ModelHighlight;
import egw.estate.models.ModelStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest extends AppHost {

    @Test
    public void onCreateSetsUpTheDatabases() throws Exception {
        EGWApplication app = EGWApplication.getInstance();
        String[] codes = app.getResources().getStringArray(R.array.language_values);
        List<ModelStore> stores = app.mDbHelper.getCachedDao(ModelStore.class).queryForAll();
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
}
