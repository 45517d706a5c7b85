/*
 * Stores enclosures attached to a ModelStoreGroup, adding a foreign group_id column to the fields
 * inherited from ModelEnclosure, and looks them up by group id.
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

@DatabaseTable(tableName = ModelStoreGroupEnclosure.TABLE)
public class ModelStoreGroupEnclosure extends ModelEnclosure
{
    public static final String TABLE = "store_group_enclosure";
    
    public static final String COL_GROUP_ID = "group_id";
    
    /**
     * This foreign field is not auto-refreshed, so a loaded enclosure's group holds only its id
     * until refreshed; the column may be null.
     */
    @DatabaseField(columnName = COL_GROUP_ID, foreign = true)
    private ModelStoreGroup group;
    
    ////////////////////////////////
    // GETTERS SETTERS
    
    public void setGroup(ModelStoreGroup group)
    { this.group = group; }
    public ModelStoreGroup getGroup()
    { return group; }
    
    ////////////////////////////////
    // NON GET/SET FUNCTIONS
    
    public static List<ModelStoreGroupEnclosure> getAllForGroup(DatabaseHelper dbHelper, int groupId)
    {
        List<ModelStoreGroupEnclosure> enclosures;
        try
        {
            // Filters on the raw group id; a SQLException is printed and yields an empty list, the
            // same result as a group without enclosures.
            Dao<ModelStoreGroupEnclosure, Integer> daoSGEnc = dbHelper.getCachedDao(ModelStoreGroupEnclosure.class);
            PreparedQuery<ModelStoreGroupEnclosure> query = daoSGEnc.queryBuilder()
                    .where()
                    .eq(COL_GROUP_ID, groupId)
                    .prepare();
            enclosures = daoSGEnc.query(query);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            enclosures = new ArrayList<>();
        }
        return enclosures;
    }
}
