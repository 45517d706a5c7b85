/*
 * Maps a file attached to a store item, adding to the base enclosure a foreign key to its
 * ModelStoreItem in column store_item_id. The static helpers load an item's enclosures and pick
 * out the one that holds a database, judged by its MIME type.
 */
package egw.estate.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "store_item_enclosure")
public class ModelStoreItemEnclosure extends ModelEnclosure {

    public static final String COL_ITEM_ID = "store_item_id";
    public static final String TABLE = "store_item_enclosure";

    /**
     * Only the item's id is filled when an enclosure is loaded. Callers that need its other fields
     * must refresh it, as ModelStoreItem.getOneWhereDbHash does.
     */
    @DatabaseField(columnName = COL_ITEM_ID, foreign = true)
    private ModelStoreItem item;

    public void setItem(ModelStoreItem item) {
        this.item = item;
    }

    public ModelStoreItem getItem() {
        return item;
    }

    /**
     * Returns an empty list both when the item has no enclosures and when the query fails, and
     * never null.
     */
    public static List<ModelStoreItemEnclosure> getAllWhereItemId(DatabaseHelper dbHelper, int itemId) {
        Dao<ModelStoreItemEnclosure, Integer> dao;
        List<ModelStoreItemEnclosure> enclosures;
        try {
            dao = dbHelper.getCachedDao(ModelStoreItemEnclosure.class);
            enclosures = dao.query(
                    dao.queryBuilder().where().eq(COL_ITEM_ID, itemId).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            enclosures = new ArrayList<>();
        }

        return enclosures;
    }

    /**
     * Scans the item's enclosures in query order and returns the first whose MIME type contains
     * "sqlite". For example, "application/x-sqlite3" matches while "audio/mpeg" does not. Returns
     * null when none matches.
     */
    public static ModelStoreItemEnclosure getDbEnclosure(DatabaseHelper dbHelper, ModelStoreItem item) {
        List<ModelStoreItemEnclosure> encs = getAllWhereItemId(dbHelper, item.getId());
        ModelStoreItemEnclosure ret = null;
        for (ModelStoreItemEnclosure enc : encs) {
            String mime = enc.getMimeType();
            if (mime.contains("sqlite")) {
                ret = enc;
                break;
            }
        }
        return ret;
    }
}
