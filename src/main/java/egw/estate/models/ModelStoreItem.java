/*
 * Maps one row of the store_item table through ORMLite and gathers the queries that look store
 * items up. Each item belongs to a store through the store_id foreign key, and its enclosures
 * point back to it through store_item_id; getFileSize and getOneWhereDbHash follow that link in
 * opposite directions. Most lookups take a DatabaseHelper, fetch a cached DAO from it, print any
 * SQLException and answer null or -1 instead of throwing. getSearchSuggestions works on a raw
 * SQLiteDatabase instead and shapes its cursor for the platform search suggestion columns.
 */
package egw.estate.models;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;
import egw.estate.DatabaseHelperExternal;
import egw.estate.EGWApplication;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "store_item")
public class ModelStoreItem extends Model {
    public static String TABLE = "store_item";

    public static final String COL_STORE_ID = "store_id";
    public static final String COL_TITLE = "title";
    public static final String COL_TYPE = "type";
    public static final String COL_DATE = "date";
    public static final String COL_CODE = "code";
    public static final String COL_UNIQUE_ID = "unique_id";
    public static final String COL_SORT_INDEX = "sort_index";
    public static final String COL_DESCRIPTION = "description";
    public static final String KEY_WORD = "suggest_text_1";
    public static final String KEY_DEFINITION = "suggest_text_2";

    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "type")
    private String type;
    @DatabaseField(columnName = "date")
    private String date;
    @DatabaseField(columnName = "code")
    private String code;
    /**
     * Declared unique, so a lookup by this value matches at most one row.
     */
    @DatabaseField(columnName = "unique_id", unique = true)
    private int uniqueId;
    @DatabaseField(columnName = "sort_index")
    private int sortIndx;
    @DatabaseField(columnName = "description")
    private String description;

    /**
     * Required foreign key to the owning store. ORMLite keeps only the store's id in store_id, and
     * a loaded item holds a store object with just that id set unless it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = COL_STORE_ID)
    private ModelStore store;

    /**
     * Totals the byte lengths of every enclosure row whose store_item_id equals this item's id.
     * For example, enclosures of 1000 and 250 give 1250. An item with no enclosures gives 0 and a
     * SQLException gives -1, so a failure can be told apart from an empty item. It uses the
     * application-wide helper rather than one passed in.
     */
    public long getFileSize() {
        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        Dao<ModelStoreItemEnclosure, Integer> daoStoreItemEnclosure;
        long size = 0;
        try {
            daoStoreItemEnclosure = dbHelper.getCachedDao(ModelStoreItemEnclosure.class);
            List<ModelStoreItemEnclosure> storeItemEnclosures = daoStoreItemEnclosure.query(
                    daoStoreItemEnclosure.queryBuilder().where().
                            eq(ModelStoreItemEnclosure.COL_ITEM_ID, getId()).prepare());
            for (ModelStoreItemEnclosure enc : storeItemEnclosures) {
                size += enc.getLength();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
        return size;
    }

    /**
     * Finds the first group-item row that links this item to a group. It then hands the item and
     * that group to ModelExtDownloadItem.downloadItem, with false and null as the last two
     * arguments. Every exception, SQL or otherwise, is printed and the method returns normally.
     */
    public void download(Context context, DatabaseHelper dbHelper,
                         DatabaseHelperExternal dbHelperExt)  {

        try {
            Dao<ModelStoreGroupItem, Integer> daoGroupItems = dbHelper.getCachedDao(ModelStoreGroupItem.class);
            ModelStoreGroupItem groupItem = daoGroupItems.queryForFirst(daoGroupItems.queryBuilder()
                    .where().eq("store_item_id", getId()).prepare());
            ModelExtDownloadItem.downloadItem(context, dbHelper, dbHelperExt, this, groupItem.getStoreGroup(), false, null);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Perform a search on the database from the input text
     *
     * @param input
     * @return cursor over the matching titles, or null if there are none
     */
    public static Cursor getSearchSuggestions(SQLiteDatabase db, String input, int storeId) {

        // Both values are bound as arguments. Any % or _ the user types still acts as a LIKE
        // wildcard inside the pattern.
        String selection = ModelStoreItem.COL_STORE_ID + " = ? AND " +
                ModelStoreItem.COL_TITLE + " LIKE ?";

        // For input "sun" and store 3 the arguments become "3" and "%sun%", which match any title
        // containing sun. Empty input gives "%%", which matches every non-null title in that
        // store.
        String[] selectionArgs = new String[]{ String.valueOf(storeId), "%" + input + "%" };


        // The title is returned twice under the two alias names the search framework reads. One is
        // the text shown in the list, the other is the query sent when that suggestion is picked.
        String[] columns = new String[]{
                BaseColumns._ID,
                ModelStoreItem.COL_TITLE + " as " + ModelStoreItem.KEY_WORD,
                ModelStoreItem.COL_TITLE + " as " + SearchManager.SUGGEST_COLUMN_QUERY};

        // Caps the list at 50 rows. With no sort order given, SQLite decides which 50.
        String limit = "50";

        Cursor cursor = db.query(
                ModelStoreItem.TABLE, // from tables
                columns, // The columns to return
                selection, // columns for the where clause
                selectionArgs, // values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                null, // The sort order
                limit
        );

        // A non-empty cursor is returned already moved to its first row. An empty one is closed
        // before it is dropped, so it does not stay open.
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Returns the single item with this unique_id, or null when none matches or the query fails.
     */
    public static ModelStoreItem getOneWhereUniqueId(DatabaseHelper dbHelper, int id) {
        Dao<ModelStoreItem, Integer> daoStoreItems;
        ModelStoreItem storeItem;
        try {
            daoStoreItems = dbHelper.getCachedDao(ModelStoreItem.class);
            storeItem = daoStoreItems.queryForFirst(daoStoreItems.queryBuilder().where()
                    .eq(ModelStoreItem.COL_UNIQUE_ID,id).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return storeItem;
    }

    /**
     * The store_id condition narrows the code to one store. If several rows still match,
     * queryForFirst returns whichever row the database yields first. Null means no match or a
     * failed query.
     */
    public static ModelStoreItem getOneWhereCodeAndStore(DatabaseHelper dbHelper, String code, int storeId) {
        Dao<ModelStoreItem, Integer> daoStoreItems;
        ModelStoreItem storeItem;
        try {
            daoStoreItems = dbHelper.getCachedDao(ModelStoreItem.class);
            QueryBuilder<ModelStoreItem, Integer> qb = daoStoreItems.queryBuilder();
            Where<ModelStoreItem, Integer> where = qb.where();
            storeItem = daoStoreItems.queryForFirst(where.eq(ModelStoreItem.COL_CODE, code)
                    .and().eq(ModelStoreItem.COL_STORE_ID, storeId).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return storeItem;
    }

    /**
     * Goes from an enclosure's hash column to the item that owns it: the enclosure is found first,
     * then its item is read back. Null comes back when no enclosure has that hash or either query
     * fails.
     */
    public static ModelStoreItem getOneWhereDbHash(DatabaseHelper dbHelper, String hash) {
        Dao<ModelStoreItemEnclosure, Integer> daoEnclosue;
        ModelStoreItem storeItem;
        try {
            daoEnclosue = dbHelper.getCachedDao(ModelStoreItemEnclosure.class);
            ModelStoreItemEnclosure enclosure = daoEnclosue.queryForFirst(daoEnclosue.queryBuilder()
                    .where().eq("hash", hash).prepare());
            if (enclosure == null) return null;
            // The foreign field is not auto-refreshed, so ORMLite fills in only the item's id
            // here. The item is refreshed so that its other fields are read.
            storeItem = enclosure.getItem();
            dbHelper.getCachedDao(ModelStoreItem.class).refresh(storeItem);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        return storeItem;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setStore(ModelStore store) {
        this.store = store;
    }

    public ModelStore getStore() {
        return store;
    }

    /**
     * Sets code, type, date and title to null, the id to 0 and the store to null.
     */
    public void clear() {
        code = null;
        type = null;
        date = null;
        title = null;
        setId(0);
        setStore(null);
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSortIndx(int sortIndx) {
        this.sortIndx = sortIndx;
    }

    public int getSortIndx() {
        return sortIndx;
    }
}
