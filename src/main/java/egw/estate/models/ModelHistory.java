/*
 * Records places the user has read as ORMLite history rows. Each row holds a download item id,
 * chapter id, paragraph id, scroll position, title and date as plain values rather than foreign
 * objects. The two lookups sort by _id in descending order and take the first row, so "latest"
 * means the highest id, not the greatest date. Both return null when nothing matches or the query
 * fails.
 */
package egw.estate.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;

import java.sql.SQLException;

/**
 * History of what the user has been reading
 */
@DatabaseTable(tableName = "history")
public class ModelHistory extends Model
{
    public static String TABLE = "history";
    
    public final static String COL_DATE = "date";
    public final static String COL_TITLE = "title";
    /**
     * These ids are plain int columns, not ORMLite foreign fields, so reading a history row loads
     * no related objects.
     */
    public final static String COL_DOWNLOAD_ITEM_ID = "download_item_id";
    public final static String COL_SCROLL_POSITION = "scroll_position";
    public final static String COL_PARAGRAPH_ID = "paragraph_id";
    public final static String COL_CHAPTER_ID = "chapter_id";
    
    @DatabaseField(columnName = COL_PARAGRAPH_ID)
    private int paragraphId;
    
    @DatabaseField(columnName = COL_TITLE)
    private String title;
    
    /**
     * Stored as a plain long, holding whatever value callers pass to setDate.
     */
    @DatabaseField(columnName = COL_DATE)
    private long date;
    
    @DatabaseField(columnName = COL_DOWNLOAD_ITEM_ID)
    private int downloadItemId;

    @DatabaseField(columnName = COL_CHAPTER_ID)
    private int chapterId;
    
    /**
     * Cached position in scroll view so that when
     * the user returns to this place in history
     * they will see where they were reading.
     */
    @DatabaseField(columnName = COL_SCROLL_POSITION)
    private int scrollPosition;

    /**
     * Paragraph id indicates what paragraph the user was last reading
     * @param paragraphId
     */
    public void setParagraphId(int paragraphId)
    {
        this.paragraphId = paragraphId;
    }
    
    /**
     * Paragraph id indicates what paragraph the user was last reading
     */
    public int getParagraphId()
    {
        return this.paragraphId;
    }
    
    /**
     * Attribute: title(s)
     */
    public void setTitle(String title){
        this.title = title;
    }
    
    public String getTitle(){
        return this.title;
    }
    
    /**
     * Attribute: timestamp(s)
     */
    public void setDate(long date){
        this.date = date;
    }
    
    public long getDate(){
        return this.date;
    }
    
    /**
     * Attribute: chapterId(s)
     */
    public void setChapterId(int chapterId){
        this.chapterId = chapterId;
    }
    
    public int getChapterId(){
        return this.chapterId;
    }
    
    /**
     * Attribute: scrollPosition(s)
     */
    public void setScrollPosition(int scrollPosition){
        this.scrollPosition = scrollPosition;
    }
    
    public int getScrollPosition(){
        return this.scrollPosition;
    }
    
    public void setDownloadItemId(int downloadItemId){
        this.downloadItemId = downloadItemId;
    }
    
    public int getDownloadItemId(){
        return this.downloadItemId;
    }
    
    /**
     * Get the latest history entry
     */
    public static ModelHistory getLatest(DatabaseHelper dbHelper)
    {
        // {{{
        ModelHistory data;
        
        try {
            Dao<ModelHistory, Integer> daoHistory = dbHelper.getCachedDao(ModelHistory.class);
            // Sorting by _id descending makes queryForFirst return the row with the highest _id.
            // An empty table gives null.
            data = daoHistory.queryForFirst(daoHistory.queryBuilder().orderBy("_id", false).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            data = null;
        }
        
        return data;
        // }}}
    }
    
    /**
     * Get the latest history entry for a download item and chapter
     */
    public static ModelHistory getLatestForDownloadItemIdAndChapterId(DatabaseHelper dbHelper, int downloadItemId, int chapterId)
    {
        // {{{
        ModelHistory data;
        
        try {
            Dao<ModelHistory, Integer> daoHistory = dbHelper.getCachedDao(ModelHistory.class);
            // Filters on both the download item id and the chapter id, then takes the highest _id
            // among the matches. Calling orderBy before where still applies the sort to the whole
            // query.
            data = daoHistory.queryForFirst(daoHistory.queryBuilder()
                    .orderBy("_id", false)
                        .where()
                            .eq(ModelHistory.COL_DOWNLOAD_ITEM_ID, downloadItemId)
                                .and()
                            .eq(ModelHistory.COL_CHAPTER_ID, chapterId)
                    .prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            // Null here covers both having no history for that item and chapter and a failed
            // query, so callers cannot tell the two apart.
            data = null;
        }
        
        return data;
        // }}}
    }
    
}
