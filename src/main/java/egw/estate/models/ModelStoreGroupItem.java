/*
 * Links a ModelStoreGroup to a ModelStoreItem as one row of the store_group_item join table.
 * ModelStoreGroup reads this table both through this DAO and by raw SQL built from TABLE and the
 * column constants. The composite unique index lets an item belong to several groups, but only
 * once per group.
 */
package egw.estate.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "store_group_item")
public class ModelStoreGroupItem extends Model
{
    // Table name
    public static String TABLE = "store_group_item";
    
    public static final String COL_STORE_GROUP_ID = "store_group_id";
    public static final String COL_STORE_ITEM_ID = "store_item_id";
    
    ////////////////////////////////
    // FIELDS
    
    @DatabaseField(columnName = COL_STORE_GROUP_ID, foreign = true, foreignAutoRefresh = true, uniqueIndexName = "unique_store_group_item_group_and_item_ids", canBeNull = false)
    private ModelStoreGroup storeGroup;
    /**
     * Both foreign fields auto-refresh, so reading a link also loads the full group and item;
     * getFileSize and downloadGroup depend on getStoreItem returning a populated ModelStoreItem.
     */
    @DatabaseField(columnName = COL_STORE_ITEM_ID, foreign = true, foreignAutoRefresh = true, uniqueIndexName = "unique_store_group_item_group_and_item_ids", canBeNull = false)
    private ModelStoreItem storeItem;
    
    ////////////////////////////////
    
    public void setStoreGroup(ModelStoreGroup storeGroup)
    { this.storeGroup = storeGroup; }
    public ModelStoreGroup getStoreGroup()
    { return storeGroup; }
    
    public void setStoreItem(ModelStoreItem storeItem)
    { this.storeItem = storeItem; }
    public ModelStoreItem getStoreItem()
    { return storeItem; }

    public static List<ModelStoreGroupItem> getAllWhereGroup(DatabaseHelper dbHelper, int groupId)
    {
        List<ModelStoreGroupItem> groupItems;
        try
        {
            // Returns an empty list both for a group with no items and after a printed
            // SQLException.
            Dao<ModelStoreGroupItem, Integer> daoGI = dbHelper.getCachedDao(ModelStoreGroupItem.class);
            PreparedQuery<ModelStoreGroupItem> query = daoGI.queryBuilder()
                    .where()
                    .eq(ModelStoreGroupItem.COL_STORE_GROUP_ID, groupId)
                    .prepare();

            groupItems = daoGI.query(query);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            groupItems = new ArrayList<>();
        }
        return groupItems;
    }
}
