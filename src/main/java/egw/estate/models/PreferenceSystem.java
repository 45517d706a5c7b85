/*
 * Holds app-wide state: the languages already set up, the external database location, when the
 * master XML was last parsed, when book updates were last checked, display modes and the
 * auto-update policy. getSystem loads it from the default SharedPreferences and save writes it
 * back. The should... methods weigh these stored values against the clock, the network type or the
 * ModelStore record to decide whether work is due. Each getSystem call builds a new, independent
 * instance, so a change made through setters reaches other readers only after save() and a fresh
 * getSystem. Timestamps are epoch milliseconds from System.currentTimeMillis, and 0 means never.
 */
package egw.estate.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import egw.estate.EGWApplication;
import egw.estate.Updater;
import egw.estate.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceSystem extends SharedPreference
{
    /**
     * Language codes already set up, persisted as one '|'-separated string. When nothing was
     * stored, loading yields a single empty entry. isCurrentLanguageInitialized never matches that
     * entry, because an empty user code counts as default there.
     */
    private List<String> listOfInitLangs;
    private String externalDatabasePath;
    private int externalDatabaseVersion;
    /**
     * Epoch ms of the last master XML parse; the load default of 0 makes shouldParseMasterXML
     * return true without touching the store.
     */
    private long lastParseOfMasterXML;
    private long lastCheckForBookUpdates;

    /**
     * 30 minutes is 1,800,000 ms; a book update check is due only once strictly more than this has
     * passed.
     */
    private static final int TIME_DIFF_NEEDED_TO_CHECK_UPDATES = 30 * 60 * 1000;
    /**
     * One hour is 3,600,000 ms. Within this window the master XML is parsed again only if the
     * store has no XML url.
     */
    private static final int TIME_DIFF_NEEDED_TO_PARSE = 60 * 60 * 1000;
    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * 5 MiB is 5,242,880 bytes; downloads of at least this size are flagged when the device is not
     * on WiFi.
     */
    private static final long NOTIFY_DOWNLOAD_SIZE = 5 * 1024 * 1024;
    private boolean fullScreenMode;
    private boolean nightMode;
    private int currentViewId;
    private boolean notifyLargeDownload;
    private int studyCenterItemId;
    private boolean hasMigratedExternalDir;
    private String lastSearchQuery;
    /**
     * Network policy read by shouldAutoUpdate. "3g" allows any connection, "wifi" requires WiFi,
     * and any other value gives false. getSystem defaults it to "wifi".
     */
    private String autoUpdate;
    private int updaterVersion;

    protected PreferenceSystem(Context context)
    {
        super(context);
    }

    /**
     * Example: with the last parse 20 minutes ago the window applies, so the answer depends on the
     * store's XML url. With it 90 minutes ago, or never (0), the answer is true without a lookup.
     */
    public boolean shouldParseMasterXML()
    {
        boolean result = true;

        //    if it's never ran, or it's been over 1 hour since the last parse, then we will parse.
        //      Otherwise, we only parse if the store has no XML url populated.
        if (lastParseOfMasterXML > 0 && System.currentTimeMillis() - lastParseOfMasterXML <= TIME_DIFF_NEEDED_TO_PARSE)
            try
            {
                ModelStore store = ModelStore.getOne(getContext(), EGWApplication.getInstance().mDbHelper);
                result = null == store.getUrlToXml() || "".equals(store.getUrlToXml());
            } catch (SQLException e)
            {
                e.printStackTrace();
                // A database error counts as no parse needed, while a run outside the window
                // always parses.
                result = false;
            }

        return result;
    }

    public boolean shouldCheckForBookUpdates()
    {
        // The test is strictly greater: exactly 30 minutes after the last check gives false, one
        // millisecond later gives true. A stored time of 0 or below means never checked.
        return lastCheckForBookUpdates <= 0 || (System.currentTimeMillis() - lastCheckForBookUpdates) > TIME_DIFF_NEEDED_TO_CHECK_UPDATES;
    }
    public boolean shouldAutoUpdate()
    {
        // WiFi state is queried only for the "wifi" policy, since "3g" short-circuits the || and
        // any other value fails the equals test first.
        return autoUpdate.equals("3g") || ( autoUpdate.equals("wifi") && Utilities.isConnectedToWiFi(getContext()) );
    }

    /**
     * Reads the user's current language fresh from PreferenceUser and records it once, skipping
     * duplicates. Nothing is persisted until save() is called.
     */
    public void setCurrentLanguageInitialized(Context c)
    {
        String code = PreferenceUser.getUser(c).getLangCode();
        if (!listOfInitLangs.contains(code))
            listOfInitLangs.add(code);
    }

    /**
     * A user with the empty default code is never reported as initialized, whatever the list
     * holds.
     */
    public Boolean isCurrentLanguageInitialized(Context c)
    {
        PreferenceUser user = PreferenceUser.getUser(c);
        return user.isLangCodeDefault()
                      ? false
                      : listOfInitLangs.contains(user.getLangCode());
    }

    public boolean shouldRunUpdater()
    {
        // True until updaterVersion reaches Updater.VERSION; the stored default is 0.
        return Updater.VERSION > updaterVersion;
    }

    /**
     * Writes every field under its key. getSystem must read the same keys back, so a field added
     * here also needs a matching read with a default there.
     */
    protected void save(SharedPreferences.Editor editor)
    {
        // The list is turned into an array because implodeArray takes a String[]. Its "|"
        // separator matches the split in getSystem.
        String[] langArray = new String[listOfInitLangs.size()];
        listOfInitLangs.toArray(langArray);

        editor.putString(SYS_INITIALIZED_LANGS, Utilities.implodeArray(langArray, "|"));
        editor.putString(SYS_EXTERNAL_DB_PATH, externalDatabasePath);
        editor.putInt(SYS_EXTERNAL_DB_VERSION, externalDatabaseVersion);

        editor.putLong(SYS_LAST_PARSE_MASTER_XML, lastParseOfMasterXML);
        editor.putLong(SYS_LAST_CHECK_UPDATE_BOOKS, lastCheckForBookUpdates);
        editor.putBoolean(SYS_FULL_SCREEN_MODE, fullScreenMode);
        editor.putBoolean(SYS_NIGHT_MODE, nightMode);
        editor.putBoolean(SYS_NOTIFY_LARGE_DOWNLOAD, notifyLargeDownload);
        editor.putInt(SYS_CURRENT_VIEW_ID, currentViewId);
        editor.putInt(SYS_STUDY_CENTER_ITEM_ID, studyCenterItemId);
        editor.putBoolean(MIGRATE_EXTERNAL_DIR, hasMigratedExternalDir);
        editor.putString(SYS_LAST_SEARCH_QUERY, lastSearchQuery);
        editor.putString(SYS_AUTO_UPDATE, autoUpdate);
        editor.putInt(SYS_UPDATER_VERSION, updaterVersion);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Defaults when a key is absent: empty language list, null DB path, DB version 0, both
     * timestamps 0, large-download notice on, view and study center ids -1, empty search query,
     * auto-update "wifi" and updater version 0.
     */
    public static PreferenceSystem getSystem(Context c)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        PreferenceSystem system = new PreferenceSystem(c);

        // "en|fr" splits into ["en", "fr"]; an empty stored value splits into a one-element array
        // holding "".
        String[] langs = prefs.getString(SYS_INITIALIZED_LANGS, "")
                .split("\\|");
        // The array is copied into an ArrayList because Arrays.asList is fixed-size, and
        // setCurrentLanguageInitialized must be able to add to the list.
        system.listOfInitLangs = new ArrayList<String>(Arrays.asList(langs));
        system.setExternalDatabasePath(prefs.getString(SYS_EXTERNAL_DB_PATH, null));
        system.setExternalDatabaseVersion(prefs.getInt(SYS_EXTERNAL_DB_VERSION, 0));
        system.setLastParseOfMasterXML(prefs.getLong(SYS_LAST_PARSE_MASTER_XML, 0));
        system.setLastCheckForBookUpdates(prefs.getLong(SYS_LAST_CHECK_UPDATE_BOOKS, 0));
        system.setFullScreenMode(prefs.getBoolean(SYS_FULL_SCREEN_MODE, false));
        system.setNightMode(prefs.getBoolean(SYS_NIGHT_MODE, false));
        system.setNotifyLargeDownload(prefs.getBoolean(SYS_NOTIFY_LARGE_DOWNLOAD, true));
        system.setCurrentViewId(prefs.getInt(SYS_CURRENT_VIEW_ID, -1));
        system.setStudyCenterItemId(prefs.getInt(SYS_STUDY_CENTER_ITEM_ID, -1));
        system.setHasMigratedExternalDir(prefs.getBoolean(MIGRATE_EXTERNAL_DIR, false));
        system.setLastSearchQuery(prefs.getString(SYS_LAST_SEARCH_QUERY, ""));
        system.setAutoUpdate(prefs.getString(SYS_AUTO_UPDATE, "wifi"));
        system.setUpdaterVersion(prefs.getInt(SYS_UPDATER_VERSION, 0));

        return system;
    }

    public void setExternalDatabasePath(String externalDatabasePath)
    {
        this.externalDatabasePath = externalDatabasePath;
    }

    public String getExternalDatabasePath()
    {
        return this.externalDatabasePath;
    }

    public void setExternalDatabaseVersion(int externalDatabaseVersion)
    {
        this.externalDatabaseVersion = externalDatabaseVersion;
    }

    public int getExternalDatabaseVersion()
    {
        return externalDatabaseVersion;
    }

    public void setLastParseOfMasterXML(long time)
    {
        lastParseOfMasterXML = time;
    }

    public long getLastParseOfMasterXML()
    {
        return lastParseOfMasterXML;
    }

    public void setLastCheckForBookUpdates(long time)
    {
        lastCheckForBookUpdates = time;
    }

    public void setFullScreenMode(boolean fullScreenMode)
    {
        this.fullScreenMode = fullScreenMode;
    }

    public boolean isFullScreenMode()
    {
        return fullScreenMode;
    }

    public void setNightMode(boolean nightMode)
    {
        this.nightMode = nightMode;
    }

    public boolean isNightMode()
    {
        return nightMode;
    }

    public void setNotifyLargeDownload(boolean notifyLargeDownload)
    {
        this.notifyLargeDownload = notifyLargeDownload;
    }

    /**
     * Passes the threshold itself, so the size test always holds. The answer then reduces to the
     * user setting combined with not being on WiFi.
     */
    public boolean shouldNotifyLargeDownload()
    {
        return shouldNotifyLargeDownload(NOTIFY_DOWNLOAD_SIZE);
    }

    /**
     * Example with the setting on and no WiFi: 4 MiB gives false and exactly 5 MiB gives true. On
     * WiFi or with the setting off the result is false for any size.
     */
    public boolean shouldNotifyLargeDownload(long downloadSize)
    {
        return notifyLargeDownload && (downloadSize >= NOTIFY_DOWNLOAD_SIZE && !Utilities.isConnectedToWiFi(getContext()));
    }

    public void setCurrentViewId(int currentViewId)
    {
        this.currentViewId = currentViewId;
    }

    public int getCurrentViewId()
    {
        return this.currentViewId;
    }

    public void setStudyCenterItemId(int studyCenterItemId)
    {
        this.studyCenterItemId = studyCenterItemId;
    }

    public int getStudyCenterItemId()
    {
        return studyCenterItemId;
    }

    public void setHasMigratedExternalDir(boolean hasMigrated)
    {
        this.hasMigratedExternalDir = hasMigrated;
    }

    public boolean hasMigratedExternalDir()
    {
        return hasMigratedExternalDir;
    }

    public String getLastSearchQuery()
    {
        return lastSearchQuery;
    }

    public void setLastSearchQuery(String lastSearchQuery)
    {
        this.lastSearchQuery = lastSearchQuery;
    }

    public void setAutoUpdate(String auto)
    {
        this.autoUpdate = auto;
    }

    public void setUpdaterVersion(int version)
    {
        this.updaterVersion = version;
    }
}
