/*
 * Extends the enclosure mapping with chapter and part numbers and stores these rows in their own
 * store_item_audio table. getAllForId loads the audio rows of one store item through the
 * store_item_id column taken from the parent enclosure mapping.
 */
package egw.estate.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "store_item_audio")
public class ModelStoreItemAudio extends ModelStoreItemEnclosure {
    public static String TABLE = "store_item_audio";

    public static final String COL_PART = "part";
    public static final String COL_CHAPTER = "chapter";

    @DatabaseField(columnName = "chapter")
    private int chapter;
    @DatabaseField(columnName = "part")
    private int part;

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getChapter() {
        return chapter;
    }

    public void setPart(int part) {
        this.part = part;
    }

    public int getPart() {
        return part;
    }

    /**
     * Returns all audio rows whose store_item_id equals id, in the order the database yields them.
     * No match gives an empty list, and a printed SQLException also gives an empty list, so the
     * result is never null.
     */
    public static List<ModelStoreItemAudio> getAllForId(DatabaseHelper dbHelper, int id) {
        Dao<ModelStoreItemAudio, Integer> daoStoreAudio;
        List<ModelStoreItemAudio> audios;
        try {
            daoStoreAudio = dbHelper.getCachedDao(ModelStoreItemAudio.class);
            audios = daoStoreAudio.query(daoStoreAudio.queryBuilder().where()
                    .eq(COL_ITEM_ID, id).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            audios = new ArrayList<>();
        }

        return audios;
    }
}
