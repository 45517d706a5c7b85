/*
 * Keeps per-user choices: highlight color, language code, last folder, search scope, external
 * storage flag and last Bible. getUser loads them from the default SharedPreferences and save
 * writes them back. Beyond plain accessors, it resolves the default Bible and the items to search
 * by querying the external database through ModelExtDownloadItem and the ORMLite DAO. Each getUser
 * call returns a separate snapshot, so setter changes reach other readers only after save().
 */
package egw.estate.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import egw.estate.DatabaseHelperExternal;
import egw.estate.EGWApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PreferenceUser extends SharedPreference
{
    private String highlightColor;
    private String langCode;
    private int lastUsedFolderId;
    private int searchMethod;
    private boolean storeDownloadsOnExternal;
    private int lastUsedBibleId;

    protected PreferenceUser(Context context)
    {
        super(context);
    }

    /**
     * The keys written here must match those read in getUser; commit writes synchronously.
     */
    @Override
    protected void save(SharedPreferences.Editor editor)
    {
        editor.putString(USER_HIGHLIGHT_COLOR, highlightColor);
        editor.putString(USER_LANG_CODE, langCode);
        editor.putInt(USER_LAST_USED_FOLDER_ID, lastUsedFolderId);
        editor.putInt(USER_SEARCH_METHOD, searchMethod);
        editor.putBoolean(USER_STORE_DOWNLOADS_EXTERNAL, storeDownloadsOnExternal);
        editor.putInt(USER_LAST_USED_BIBLE_ID, lastUsedBibleId);
        editor.commit();
    }

    /**
     * Defaults when absent: highlight "#FFFF00", an empty language code that isLangCodeDefault
     * treats as default, folder 0, and search method -1, which means all searchable items.
     * External storage defaults to on and the Bible id to 0.
     */
    public static PreferenceUser getUser(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        PreferenceUser user = new PreferenceUser(context);
        user.setHighlightColor(prefs.getString(USER_HIGHLIGHT_COLOR, "#FFFF00"));
        user.setLangCode(prefs.getString(USER_LANG_CODE, ""));
        user.setLastUsedFolderId(prefs.getInt(USER_LAST_USED_FOLDER_ID, 0));
        user.setSearchMethod(prefs.getInt(USER_SEARCH_METHOD, -1));
        user.setStoreDownloadsOnExternal(prefs.getBoolean(USER_STORE_DOWNLOADS_EXTERNAL, true));
        user.setLastUsedBibleId(prefs.getInt(USER_LAST_USED_BIBLE_ID, 0));

        return user;
    }

    /**
     * Tries the Bible saved by id first. If no row has that _id, it falls back to the first Bible
     * in the user's language whose item_references is above 0. With the default id 0, the first
     * query looks up _id 0 and the fallback runs if that finds nothing. Returns null when neither
     * query finds a row or a SQLException occurs.
     */
    public ModelExtDownloadItem getDefaultBible()
    {
        ModelExtDownloadItem bible;
        try
        {
            Dao<ModelExtDownloadItem, Integer>
                extDao = EGWApplication.getInstance().mDbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            bible = extDao.queryForFirst(extDao.queryBuilder().where().eq("_id", lastUsedBibleId).prepare());

            if (bible == null)
                bible = extDao.queryForFirst(extDao.queryBuilder()
                                                    .where().eq("type", "Bible")
                                                    .and().eq("lang_code", getLangCode())
                                                    .and().gt("item_references", 0)
                                                    .prepare());
        } catch (SQLException e)
        {
            e.printStackTrace();
            bible = null;
        }

        return bible;
    }

    /**
     * Changes memory only; the choice survives a restart only after save().
     */
    public void setDefaultBible(ModelExtDownloadItem bible)
    {
        lastUsedBibleId = bible.getId();
    }

    public void setLangCode(String langCode)
    {
        this.langCode = langCode;
    }

    public String getLangCode()
    {
        return langCode;
    }

    /**
     * PreferenceSystem relies on this to treat a user with no chosen language as not initialized.
     */
    public boolean isLangCodeDefault()
    {
        return "".equals(langCode);
    }

    public void setHighlightColor(String highlightColor)
    {
        this.highlightColor = highlightColor;
    }

    public String getHighlightColor()
    {
        return this.highlightColor;
    }

    public void setLastUsedFolderId(int lastUsedFolderId)
    {
        this.lastUsedFolderId = lastUsedFolderId;
    }

    public int getLastUsedFolderId()
    {
        return this.lastUsedFolderId;
    }

    public void setSearchMethod(int method)
    {
        this.searchMethod = method;
    }

    public void setLastUsedBibleId(int id)
    {
        lastUsedBibleId = id;
    }

    public int getSearchMethod()
    {
        return this.searchMethod;
    }

    /**
     * searchMethod encodes the scope: -1 means all searchable items and -2 means only searchable
     * Bibles. Any other value is looked up as a single item's unique id. Example: 42 yields a
     * one-element list holding whatever the lookup returned for unique id 42.
     */
    public List<ModelExtDownloadItem> getSearchableItems(DatabaseHelperExternal dbHelperExt)
    {
        List<ModelExtDownloadItem> searchable = new ArrayList<>();

        if (searchMethod == -1)
            searchable = ModelExtDownloadItem.getAllSearchable(getContext(), dbHelperExt);
        else if (searchMethod == -2)
            searchable = ModelExtDownloadItem.getAllSearchableBibles(getContext(), dbHelperExt);
        else
        {
            ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereUniqueId(dbHelperExt, searchMethod);
            searchable.add(item);
        }

        return searchable;
    }

    public void setStoreDownloadsOnExternal(boolean storeDownloadsOnExternal)
    {
        this.storeDownloadsOnExternal = storeDownloadsOnExternal;
    }

    public boolean canStoreDownloadsOnExternal()
    {
        return storeDownloadsOnExternal;
    }
}
