/*
 * Models a group of store items belonging to one ModelStore, linked to its items through the
 * store_group_item table, and drives installing, updating and removing the whole group. Item
 * unique ids are read from the main database by joining store items with group items. Those ids
 * are then matched against ModelExtDownloadItem rows in the external database, where a positive
 * item_references count marks an item as installed. Downloads and deletes run inside SQLite
 * transactions so that a failure part way rolls back. Update checks do nothing while either
 * ParsingConstants parsing flag is set, and isEntireGroupDownloaded reports true during store
 * parsing.
 */
package egw.estate.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;
import egw.estate.DatabaseHelperExternal;
import egw.estate.EGWApplication;
import egw.estate.ParsingConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "store_group")
public class ModelStoreGroup extends Model
{
    private static final String TAG = "EGW.StoreGroup";
    private static final boolean LOGV = false;

    public static final int INITIALIZE_GROUP_ID = 60;
    
    // Table name
    public static String TABLE = "store_group";
    
    // Column names
    public static final String COL_STORE_ID = "store_id";
    public static final String COL_TITLE = "title";
    public static final String COL_UNIQUE_ID = "unique_id";
    public static final String COL_REQUIRED = "required";
    public static final String COL_IS_HIDDEN = "is_hidden";
    
    ////////////////////////////////
    // FIELDS
    
    @DatabaseField(canBeNull = false, foreign = true, columnName = COL_STORE_ID, uniqueIndexName = "unique_store_group_id_and_store_id")
    private ModelStore store;

    @DatabaseField(columnName = COL_TITLE)
    private String title;

    /**
     * Shares a unique index with the store column, so a uniqueId may repeat across stores but not
     * within one store.
     */
    @DatabaseField(columnName = COL_UNIQUE_ID, uniqueIndexName = "unique_store_group_id_and_store_id")
    private int uniqueId;

    @DatabaseField(columnName = COL_REQUIRED)
    private boolean isRequired;

    @DatabaseField(columnName = COL_IS_HIDDEN)
    private boolean isHidden;

    ////////////////////////////////
    // GETTERS SETTERS
    
    public void setStore(ModelStore store)
    { this.store = store; }
    /**
     * This foreign field is not auto-refreshed, so a loaded group's store carries only its id
     * until refreshed.
     */
    public ModelStore getStore()
    { return store; }
    
    public void setTitle(String title)
    { this.title = title; }
    public String getTitle()
    { return title; }
    
    public void setUniqueId(int uniqueId)
    { this.uniqueId = uniqueId; }
    public int getUniqueId()
    { return uniqueId; }
    
    public void setRequired(boolean isRequired)
    { this.isRequired = isRequired; }
    public boolean isRequired()
    { return isRequired; }
    
    public void setHidden(boolean isHidden)
    { this.isHidden = isHidden; }
    public boolean isHidden()
    { return isHidden; }

    /////////////

    public long getFileSize()
    {
        // Takes the helpers from the EGWApplication instance rather than from parameters, so both
        // must already be set there.
        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;

        long groupDlSize = 0;

        try
        {
            Dao<ModelStoreGroupItem, Integer> daoStoreGroupItem = dbHelper.getCachedDao(ModelStoreGroupItem.class);
            PreparedQuery<ModelStoreGroupItem> query = daoStoreGroupItem.queryBuilder()
                    .where()
                    .eq(ModelStoreGroupItem.COL_STORE_GROUP_ID, getId())
                    .prepare();
            List<ModelStoreGroupItem> storeGroupItems = daoStoreGroupItem.query(query);
            List<Integer> installedItemUniqueIds = getInstalledItemUniqueIds(dbHelper, dbHelperExt);
            // Sums only the items not yet installed, which gives the remaining download size: with
            // items of size 100 and 250 where the first is installed, the result is 250.
            // getStoreItem returns a populated item because ModelStoreGroupItem auto-refreshes its
            // foreign fields. A SQLException leaves the total at whatever was summed before it.
            for (ModelStoreGroupItem storeGroupItem : storeGroupItems)
            {
                ModelStoreItem storeItem = storeGroupItem.getStoreItem();
                if (installedItemUniqueIds.contains(storeItem.getUniqueId()))
                    continue;
                groupDlSize += storeItem.getFileSize();
            }
        }
        catch (SQLException e) { e.printStackTrace(); }

        return groupDlSize;
    }

    /**
     * Returns the groups of all stores; a SQLException is swallowed without logging and yields an
     * empty list.
     */
    public static List<ModelStoreGroup> getAll(DatabaseHelper databaseHelper)
    {
        List<ModelStoreGroup> storeGroups;
        try
        {
            Dao<ModelStoreGroup, Integer> daoStoreGroup = databaseHelper.getCachedDao(ModelStoreGroup.class);
            PreparedQuery<ModelStoreGroup> query = daoStoreGroup.queryBuilder()
                    .prepare();
            storeGroups = daoStoreGroup.query(query);
        }
        catch (SQLException e)
        {
            storeGroups = new ArrayList<>();
        }
        return storeGroups;
    }
    
    public static List<ModelStoreGroup> getAllWhereStoreId(Context context, DatabaseHelper databaseHelper, int storeId) throws SQLException
    {
        return getAllWhereStoreId(context, databaseHelper, storeId, null);
    }
    
    /**
     * A null DAO falls back to the helper's cached one, so callers that already hold a DAO can
     * pass it in; unlike most lookups here, SQLException propagates.
     */
    public static List<ModelStoreGroup> getAllWhereStoreId(Context context,
        DatabaseHelper databaseHelper, int storeId, Dao<ModelStoreGroup, Integer> daoStoreGroup) throws SQLException
    {
        if (daoStoreGroup == null) daoStoreGroup = databaseHelper.getCachedDao(ModelStoreGroup.class);
        PreparedQuery<ModelStoreGroup> query = daoStoreGroup.queryBuilder()
            .where()
            .eq(ModelStoreGroup.COL_STORE_ID, storeId)
            .prepare();
        return daoStoreGroup.query(query);
    }
    
    /**
     * unique_id is unique only per store, so when several stores share it the first row found is
     * returned; returns null on no match or on failure.
     */
    public static ModelStoreGroup getOneWhereUniqueId(DatabaseHelper dbHelper, int uniqueId)
    {
        ModelStoreGroup sg = null;
        try
        {
            Dao<ModelStoreGroup, Integer> daoStoreGroup = dbHelper.getCachedDao(ModelStoreGroup.class);
            PreparedQuery<ModelStoreGroup> query = daoStoreGroup.queryBuilder()
                    .where()
                    .eq(ModelStoreGroup.COL_UNIQUE_ID, uniqueId)
                    .prepare();
            sg = daoStoreGroup.queryForFirst(query);
        }
        catch (SQLException e) { e.printStackTrace(); }
        return sg;
    }
    
    /**
     * Returns a list of 'required' ModelStoreGroups
     * @param dbHelper 
     * @return List<ModelStoreGroup> list
     */
    public static List<ModelStoreGroup> getRequiredGroups(Context context, DatabaseHelper dbHelper)
    {
        List<ModelStoreGroup> groups;
        ModelStore store;
        try
        {
            // Limits the search to the store for the user's language; a failing lookup and a
            // missing store both return an empty list before the group query runs.
            store = ModelStore.getOne(context, dbHelper);
        }
        catch (SQLException e1) { e1.printStackTrace(); return new ArrayList<>(); }
        // No store for the user's language yet
        if (store == null) return new ArrayList<>();
        try
        {
            Dao<ModelStoreGroup, Integer> daoStoreGroup = dbHelper.getCachedDao(ModelStoreGroup.class);
            PreparedQuery<ModelStoreGroup> query = daoStoreGroup.queryBuilder()
                    .where()
                    .eq(COL_REQUIRED, true)
                    .and()
                    .eq(COL_STORE_ID, store.getId())
                    .prepare();
            groups = daoStoreGroup.query(query);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            groups = new ArrayList<>();
        }
        return groups;
    }
    
    ////////////////////////////////////
    // NON-GET/SET FUNCTIONS

    public int downloadGroup(Context context, DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt,
        boolean isUpdate, ModelExtDownloadItem.AlreadyDownloadedItem listener) throws Exception
    {
        // Fails on a null context before any query or transaction starts.
        if (context == null) throw new NullPointerException();

        int numItemsDownloading = 0;

        Dao<ModelStoreGroupItem, Integer> daoStoreGroupItem = dbHelper.getCachedDao(ModelStoreGroupItem.class);
        PreparedQuery<ModelStoreGroupItem> query = daoStoreGroupItem.queryBuilder()
                .where()
                .eq(ModelStoreGroupItem.COL_STORE_GROUP_ID, getId())
                .prepare();
        // The links are loaded before the transactions open, so the loop works on this snapshot of
        // the group's items.
        List<ModelStoreGroupItem> storeGroupItems = daoStoreGroupItem.query(query);

        // Open connections
        SQLiteDatabase dbExt = dbHelperExt.getWritableDatabase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both databases begin a transaction, the external one first. If any downloadItem call
        // throws, the success marks below are skipped, so both transactions roll back in the
        // finally block.
        dbExt.beginTransaction();
        db.beginTransaction();
        try
        {
            for (ModelStoreGroupItem storeGroupItem : storeGroupItems)
            {
                // Adds up the count each item's download returns; for example, per-item results of
                // 1, 0 and 1 give 2.
                numItemsDownloading += ModelExtDownloadItem.downloadItem(context, dbHelper, dbHelperExt,
                    storeGroupItem.getStoreItem(), this, isUpdate, listener);
            }

            // Commit DB transaction
            dbExt.setTransactionSuccessful();
            db.setTransactionSuccessful();
        }
        finally
        {
            // End transactions
            dbExt.endTransaction();
            db.endTransaction();
        }

        return numItemsDownloading;
    }
    
    public void deleteGroup(Context context, DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt) throws Exception
    {
        // Delete all ModelStoreItem items inside the ModelStoreGroup
        List<ModelExtDownloadItem> downloadItems = getDownloadedItems(dbHelper, dbHelperExt);
        
        // Open connections
        SQLiteDatabase dbExt = dbHelperExt.getWritableDatabase();
        // Only the external database is in a transaction here, and the item list was read before
        // it began. If deleteItem throws, setTransactionSuccessful is skipped, so the external
        // deletions roll back.
        dbExt.beginTransaction();
        try
        {
            for (ModelExtDownloadItem downloadItem : downloadItems)
                if (downloadItem != null)
                    ModelExtDownloadItem.deleteItem(context, dbHelper, dbHelperExt, downloadItem.getId(), true);
            
            // Commit DB transaction
            dbExt.setTransactionSuccessful();
        }
        finally
        {
            // End transaction
            dbExt.endTransaction();
        }
    }
    
    public List<ModelExtDownloadItem> getDownloadedItems(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt)
    {
        // Matches external rows on the group's item unique ids and includes rows whose
        // item_references is 0, unlike getDownloadedItemsToDisplay and getInstalledItemUniqueIds.
        List<Integer> uniqueIds = getItemUniqueIds(dbHelper);
        List<ModelExtDownloadItem> downloadItems;

        try
        {
            Dao<ModelExtDownloadItem, Integer> daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            PreparedQuery<ModelExtDownloadItem> query = daoDownloadItem.queryBuilder()
                    .where()
                    .in("unique_id", uniqueIds)
                    .prepare();
            downloadItems = daoDownloadItem.query(query);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            downloadItems = new ArrayList<>();
        }

        return downloadItems;
    }
    
    public List<ModelExtDownloadItem> getDownloadedItemsToDisplay(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt)
    {
        List<Integer> uniqueIds = getItemUniqueIds(dbHelper);
        List<ModelExtDownloadItem> downloadItems;
        
        try
        {
            Dao<ModelExtDownloadItem, Integer> daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            // Keeps only referenced rows (item_references above 0) and orders them by sort_index,
            // ascending.
            PreparedQuery<ModelExtDownloadItem> query = daoDownloadItem.queryBuilder()
                    .orderBy("sort_index", true)
                    .where()
                    .in("unique_id", uniqueIds)
                    .and()
                    .gt("item_references", 0)
                    .prepare();
            downloadItems = daoDownloadItem.query(query);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            downloadItems = new ArrayList<>();
        }
        return downloadItems;
    }
    
    /**
     * Returns ModelStoreItem IDs from the group.
     * This list includes uninstalled items.
     * @param dbHelper
     */
    public List<Integer> getItemUniqueIds(DatabaseHelper dbHelper)
    {
        // Collects unique_id from the join, which supplies it from the store item table, for every
        // item linked to this group whether installed or not. For an empty group, moveToFirst
        // fails and isAfterLast is true at once, so an empty list is returned.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM "+ModelStoreItem.TABLE+
            " INNER JOIN "+ModelStoreGroupItem.TABLE+
            " ON "+ModelStoreItem.TABLE+"._id="+ModelStoreGroupItem.TABLE+"."+ModelStoreGroupItem.COL_STORE_ITEM_ID+
            " WHERE "+ModelStoreGroupItem.TABLE+"."+ModelStoreGroupItem.COL_STORE_GROUP_ID+" = ?";
        String[] selectionArgs = new String[] { String.valueOf(getId()) };
        Cursor cursor = db.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        List<Integer> ids = new ArrayList<>();
        while(cursor.isAfterLast() == false)
        {
            ids.add(cursor.getInt(cursor.getColumnIndex("unique_id")));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }
    
    public void updateGroup(Context context, DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt) throws Exception
    {
        // Does nothing while either store parsing flag is set.
        if (ParsingConstants.Store.isParsing == false && ParsingConstants.StoreMaster.isParsing == false)
        {
            List<ModelExtDownloadItem> dlItems = getDownloadedItems(dbHelper, dbHelperExt);
            for (ModelExtDownloadItem dlItem : dlItems)
            {
                if (dlItem != null && ModelExtDownloadItem.isUpdateAvailable(dbHelper, dbHelperExt, dlItem))
                {
                    // An item whose store entry is missing stays installed as it is; otherwise the
                    // old download is deleted first and then downloaded again as an update, with
                    // no listener.
                    ModelStoreItem storeItem = ModelStoreItem.getOneWhereUniqueId(dbHelper, dlItem.getUniqueId());
                    if (storeItem != null)
                    {
                        ModelExtDownloadItem.deleteItem(context, dbHelper, dbHelperExt, dlItem.getId());
                        ModelExtDownloadItem.downloadItem(context, dbHelper, dbHelperExt, storeItem, this,
                                true, null);
                    }
                }
            }
        }
    }
    
    public boolean isUpdateAvailable(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt)
    {
        if (ParsingConstants.Store.isParsing == false && ParsingConstants.StoreMaster.isParsing == false)
        {
            List<ModelExtDownloadItem> dlItems = getDownloadedItemsToDisplay(dbHelper, dbHelperExt);
            for (ModelExtDownloadItem dlItem : dlItems)
            {
                // A null entry also counts as an available update, so the first null or outdated
                // item ends the scan with true.
                if (dlItem == null || ModelExtDownloadItem.isUpdateAvailable(dbHelper, dbHelperExt, dlItem))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true if all items in list are downloaded
     * @param dbHelper 
     * @param dbHelperExt 
     */
    public boolean isEntireGroupDownloaded(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt)
    {
        // Reports the group as complete during store parsing without querying either database.
        if (ParsingConstants.Store.isParsing) return true;
        List<Integer> installedItemUniqueIds = getInstalledItemUniqueIds(dbHelper, dbHelperExt);
        List<Integer> itemUniqueIds = getItemUniqueIds(dbHelper);
        // The group is complete when the sizes match and every group id is found among the
        // installed ids. For group ids [5, 7], installed ids [7, 5] give true, while installed ids
        // [5] fail the size check and give false.
        if (installedItemUniqueIds.size() != itemUniqueIds.size()) return false;
        boolean existsInBoth;
        for (Integer itemUniqueId : itemUniqueIds)
        {
            existsInBoth = false;
            for (Integer installedItemId : installedItemUniqueIds)
            {
                if (itemUniqueId.equals(installedItemId))
                {
                    existsInBoth = true;
                    break;
                }
            }
            if (!existsInBoth) return false;
        }
        return true;
    }
    
    public int getNumOfItems(DatabaseHelper dbHelper)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = ModelStoreGroupItem.COL_STORE_GROUP_ID+" = ? ";
        String[] selectionArgs = new String[] { String.valueOf(getId()) };

        Cursor cursor = null;
        try
        {
            // Counts this group's rows in store_group_item, installed or not. It returns -1 only
            // if the query yields no cursor, and the finally block closes the cursor on both
            // return paths.
            if ((cursor = db.query(ModelStoreGroupItem.TABLE, null, query, selectionArgs, null, null, null)) == null)
                return -1;
            return cursor.getCount();
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }
    
    public int getNumOfItemsInstalled(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt)
    {
        List<Integer> uniqueStoreItemIds = getItemUniqueIds(dbHelper);
        int numDownloadItems = 0;
        try
        {
            // Counts external rows for the group's items whose item_references is above 0; a
            // SQLException is printed and leaves 0.
            Dao<ModelExtDownloadItem, Integer> daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            PreparedQuery<ModelExtDownloadItem> query = daoDownloadItem.queryBuilder()
                    .where()
                    .in("unique_id", uniqueStoreItemIds)
                    .and()
                    .gt("item_references", 0)
                    .prepare();
            List<ModelExtDownloadItem> downloadItems = daoDownloadItem.query(query);
            numDownloadItems = downloadItems.size();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return numDownloadItems;
    }
    
    /**
     * Create a list of all item unique IDs from this store group which are actually downloaded.
     * Only installed items with at least one reference are included.
     */
    public List<Integer> getInstalledItemUniqueIds(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt)
    {
        List<Integer> uniqueIds;

        try
        {
            Dao<ModelExtDownloadItem, Integer> daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            List<Integer> itemUniqueIds = getItemUniqueIds(dbHelper);
            // Selects only the unique_id column, since nothing else is read from the rows; a
            // SQLException gives an empty list, which getFileSize reads as nothing installed.
            PreparedQuery<ModelExtDownloadItem> query = daoDownloadItem.queryBuilder()
                    .selectColumns("unique_id")
                    .where()
                    .in("unique_id", itemUniqueIds)
                    .and()
                    .gt("item_references", 0)
                    .prepare();
            List<ModelExtDownloadItem> downloadItems = daoDownloadItem.query(query);
            uniqueIds = new ArrayList<>();
            for (ModelExtDownloadItem downloadItem : downloadItems)
                uniqueIds.add(downloadItem.getUniqueId());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            uniqueIds = new ArrayList<>();
        }

        return uniqueIds;
    }
}
