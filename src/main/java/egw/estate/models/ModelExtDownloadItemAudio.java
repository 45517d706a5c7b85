/*
 * Maps rows of the download_item_audio table through ORMLite. Each row ties an audio enclosure to
 * a download item, together with chapter and part numbers. The static helpers fetch the cached DAO
 * from DatabaseHelperExternal, build a query or delete on the item and chapter columns, and run
 * it. An SQLException is printed and turned into an empty list or a zero count, so callers see a
 * failure the same way as having no matching rows.
 */
package egw.estate.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelperExternal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "download_item_audio")
public class ModelExtDownloadItemAudio extends ModelEnclosure
{
    public static String TABLE = "download_item_audio";
    
    public final static String COL_ITEM_ID = "download_item_id";
    public final static String COL_CHAPTER = "chapter";
    public final static String COL_PART = "part";
    
    /**
     * A foreign field without auto-refresh, so ORMLite fills in only the id of the returned item.
     * Reading the item's other fields needs a refresh through its own DAO.
     */
    @DatabaseField(columnName = COL_ITEM_ID, foreign = true)
    private ModelExtDownloadItem item;
    
    @DatabaseField(columnName = COL_CHAPTER)
    private int chapter;
    
    @DatabaseField(columnName = COL_PART)
    private int part;
    
    public void setItem(ModelExtDownloadItem item) {
        this.item = item;
    }
    
    public ModelExtDownloadItem getItem() {
        return this.item;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getChapter() {
        return this.chapter;
    }

    public void setPart(int part) {
        this.part = part;
    }

    public int getPart() {
        return this.part;
    }

    public static List<ModelExtDownloadItemAudio> getAll(DatabaseHelperExternal dbHelperExt)
    {
        // {{{
        List<ModelExtDownloadItemAudio> data;

        try {
            Dao<ModelExtDownloadItemAudio, Integer> daoDownloadAudio = dbHelperExt.getCachedDao(ModelExtDownloadItemAudio.class);
            // Has no where clause, so it returns every audio row in whatever order the database
            // gives.
            PreparedQuery<ModelExtDownloadItemAudio> query = daoDownloadAudio.queryBuilder().prepare();
            
            data = daoDownloadAudio.query(query);
        } catch(SQLException e) {
            e.printStackTrace();
            data = new ArrayList<ModelExtDownloadItemAudio>();
        }

        return data;    
        // }}}
    }
    
    public static List<ModelExtDownloadItemAudio> getAllWhereItemId(DatabaseHelperExternal dbHelperExt, int itemId)
    {
        // {{{
        List<ModelExtDownloadItemAudio> data;

        try {
            Dao<ModelExtDownloadItemAudio, Integer> daoDownloadAudio = dbHelperExt.getCachedDao(ModelExtDownloadItemAudio.class);
            // Matches the raw foreign-key column against the item id, so no item object is needed
            // to run the query.
            PreparedQuery<ModelExtDownloadItemAudio> query = daoDownloadAudio.queryBuilder().where().eq(COL_ITEM_ID, itemId).prepare();
            
            data = daoDownloadAudio.query(query);
        } catch(SQLException e) {
            e.printStackTrace();
            data = new ArrayList<ModelExtDownloadItemAudio>();
        }

        return data;    
        // }}}
    }
    
    public static List<ModelExtDownloadItemAudio> getAllWhereItemIdAndChapterNum(DatabaseHelperExternal dbHelperExt, int itemId, int chapter)
    {
        // {{{
        List<ModelExtDownloadItemAudio> data;

        try {
            Dao<ModelExtDownloadItemAudio, Integer> daoDownloadAudio = dbHelperExt.getCachedDao(ModelExtDownloadItemAudio.class);
            // Both the item id and the chapter number must match. Every part of that chapter is
            // returned, in no particular order.
            PreparedQuery<ModelExtDownloadItemAudio> query = daoDownloadAudio.queryBuilder()
                .where()
                    .eq(COL_ITEM_ID, itemId)
                    .and()
                    .eq(COL_CHAPTER, chapter)
                .prepare();
            
            data = daoDownloadAudio.query(query);
        } catch(SQLException e) {
            e.printStackTrace();
            data = new ArrayList<ModelExtDownloadItemAudio>();
        }

        return data;    
        // }}}
    }
    
    public static int deleteWhereItemId(DatabaseHelperExternal dbHelperExt, int id)
    {
        // {{{
        int rowsAffected = 0;

        try {
            Dao<ModelExtDownloadItemAudio, Integer> daoDownloadAudio = dbHelperExt.getCachedDao(ModelExtDownloadItemAudio.class);
            // The where clause's prepare result is cast to the delete type, so the DAO runs it as
            // a DELETE of every row for the item.
            PreparedDelete<ModelExtDownloadItemAudio> query = (PreparedDelete<ModelExtDownloadItemAudio>) daoDownloadAudio.deleteBuilder().where().eq(COL_ITEM_ID, id).prepare();
            
            // Returns the number of rows removed. A result of 0 means either that no rows matched
            // or that the delete failed.
            rowsAffected = daoDownloadAudio.delete(query);
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return rowsAffected;
        // }}}
    }
}
