/*
 * Persists store rows in the store table, each for one language: its code and title, the URL of
 * its XML, a publication date, when it was last parsed and two hashes. shouldParse compares the
 * hash of the last parsed XML with the currently available one to decide whether that XML must be
 * parsed again. The static lookups find the row whose language code matches the user's code from
 * PreferenceUser. getInstalledItemUniqueIds gathers installed item ids by asking each
 * ModelStoreGroup in turn.
 */
package egw.estate.models;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;
import egw.estate.DatabaseHelperExternal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "store")
public class ModelStore extends Model
{
    private static final String TAG = "EGW.ModelStore";

    // Table name
    public static String TABLE = "store";
    
    // Columns
    public static final String COL_LANGUAGE_CODE = "language_code";
    public static final String COL_LANGUAGE_TITLE = "language_title";
    public static final String COL_URL_TO_XML = "url_to_xml";
    public static final String COL_PUB_DATE = "pub_date";
    public static final String COL_LAST_PARSE = "last_parse";
    public static final String COL_HASH_AVAILABLE = "hash_available";
    public static final String COL_HASH_LAST_PARSED = "hash_last_parsed";
    
    @DatabaseField(columnName = COL_LANGUAGE_CODE)
    private String languageCode;
    @DatabaseField(columnName = COL_LANGUAGE_TITLE)
    private String languageTitle;
    @DatabaseField(columnName = COL_URL_TO_XML)
    private String urlToXml;
    @DatabaseField(columnName = COL_PUB_DATE)
    private String pubDate;
    /**
     * shouldParse reads zero here as never parsed.
     */
    @DatabaseField(columnName = COL_LAST_PARSE)
    private long lastParse;
    @DatabaseField(columnName = COL_HASH_AVAILABLE)
    private String availableHash;
    @DatabaseField(columnName = COL_HASH_LAST_PARSED)
    private String lastParsedHash;
    
    public void setLanguageCode(String languageCode)
    { this.languageCode = languageCode; }
    public String getLanguageCode()
    { return languageCode; }
    public void setPubDate(String pubDate)
    { this.pubDate = pubDate; }
    public String getPubDate()
    { return pubDate; }
    public void setLastParse(long lastParse)
    { this.lastParse = lastParse; }
    public long getLastParse()
    { return lastParse; }
    public void setAvailableHash(String hash)
    { this.availableHash = hash; }
    public String getAvailableHash()
    { return availableHash; }
    public void setLastParsedHash(String lastParsedHash)
    { this.lastParsedHash = lastParsedHash; }
    public String getLastParsedHash()
    { return lastParsedHash; }
    
    /**
     * Checks in order: never parsed (lastParse 0 or no stored parsed hash) means parse; a missing
     * available hash logs an error and means do not parse; otherwise parse only when the two
     * hashes differ. For example, lastParse 1 with hashes "a" and "a" gives false, and with "a"
     * and "b" gives true.
     */
    public boolean shouldParse()
    {
        if (lastParse == 0 || lastParsedHash == null) return true;
        else if (availableHash == null)
        {
            Log.e(TAG, "availableHash is null. Should never be null.");
            return false;
        }
        else if (lastParsedHash.equals(availableHash)) return false;
    
        return true;
    }
    
    /**
     * Looks up the row for the user's current language code; when there is no such row yet, it
     * returns true so the store gets parsed. A SQLException is printed and yields false, so a
     * failing query never triggers parsing.
     */
    public static boolean shouldParse(Context context, DatabaseHelper dbHelper)
    {
        try
        {
            Dao<ModelStore, Integer> daoStore = dbHelper.getCachedDao(ModelStore.class);
            PreparedQuery<ModelStore> query = daoStore.queryBuilder()
                    .where()
                    .eq(COL_LANGUAGE_CODE, PreferenceUser.getUser(context).getLangCode())
                    .prepare();
            ModelStore store = daoStore.queryForFirst(query);
            return (store == null || store.shouldParse());
        }
        catch (SQLException e) { e.printStackTrace(); }
        
        return false;
    }
    
    /**
     * Runs the same lookup as the static shouldParse, but lets SQLException propagate and returns
     * null when the user's language has no row; getRequiredGroups handles both outcomes.
     */
    public static ModelStore getOne(Context context, DatabaseHelper dbHelper) throws SQLException
    {
        Dao<ModelStore, Integer> daoStore = dbHelper.getCachedDao(ModelStore.class);
        PreparedQuery<ModelStore> query = daoStore.queryBuilder()
            .where()
            .eq(COL_LANGUAGE_CODE, PreferenceUser.getUser(context).getLangCode())
            .prepare();
        return daoStore.queryForFirst(query);
    }
    
    /**
     * Returns the first row for the given code, or null when there is none or the query fails.
     */
    public static ModelStore getOneWhereLangCode(Context context, DatabaseHelper dbHelper, String langCode)
    {
        ModelStore store = null;
        try
        {
            Dao<ModelStore, Integer> daoStore = dbHelper.getCachedDao(ModelStore.class);
            PreparedQuery<ModelStore> query = daoStore.queryBuilder()
                    .where()
                    .eq(COL_LANGUAGE_CODE, langCode)
                    .prepare();
            store = daoStore.queryForFirst(query);
        }
        catch (SQLException e) { e.printStackTrace(); }
        return store;
    }
    
    /**
     * Returns every store row regardless of language; an empty list means either an empty table or
     * a printed query failure.
     */
    public static List<ModelStore> getAll(DatabaseHelper dbHelper)
    {
        List<ModelStore> stores;
        try
        {
            Dao<ModelStore, Integer> daoStore = dbHelper.getCachedDao(ModelStore.class);
            PreparedQuery<ModelStore> query = daoStore.queryBuilder().prepare();
            stores = daoStore.query(query);
            
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            stores = new ArrayList<>();
        }
        return stores;
    }
    
    public void setUrlToXml(String urlToXml)
    { this.urlToXml = urlToXml; }
    public String getUrlToXml()
    { return urlToXml; }
    public void setLanguageTitle(String languageTitle)
    { this.languageTitle = languageTitle; }
    public String getLanguageTitle()
    { return languageTitle; }

    /////////////

    /**
     * Create a list of the installed item unique IDs from all store groups.
     */
    public static List<Integer> getInstalledItemUniqueIds(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt)
    {
        // Groups come from every store, not only the user's language, and the lists are
        // concatenated without removing repeats, so an item installed and linked to two groups
        // appears twice.
        List<ModelStoreGroup> storeGroups = ModelStoreGroup.getAll(dbHelper);
        List<Integer> ids = new ArrayList<>();
        for (ModelStoreGroup storeGroup : storeGroups)
            ids.addAll(storeGroup.getInstalledItemUniqueIds(dbHelper, dbHelperExt));
        return ids;
    }
}
