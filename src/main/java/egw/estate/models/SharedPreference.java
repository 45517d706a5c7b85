/*
 * Base for preference snapshots. It keeps the Context, defines the key names used in the default
 * SharedPreferences file, and implements save() by opening an editor and passing it to the
 * subclass's save(editor). That method writes the subclass's fields and commits. Subclasses load
 * through their own static factories and use getContext for lookups that need a Context.
 */
package egw.estate.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

abstract public class SharedPreference
{
    private final Context mContext;

    /**
     * These strings are the stored key names. Changing any value leaves data saved under the old
     * name unread, so loads fall back to their defaults.
     */
    public static final String
        MIGRATE_EXTERNAL_DIR = "migrate_external_dir",

        SYS_INITIALIZED_LANGS = "sys_initialized_languages",
        SYS_EXTERNAL_DB_PATH = "sys_ext_db_path",
        SYS_EXTERNAL_DB_VERSION = "sys_ext_db_version",
        SYS_LAST_PARSE_MASTER_XML = "sys_last_parse_master_xml",
        SYS_LAST_CHECK_UPDATE_BOOKS = "sys_last_check_update_books",
        SYS_FULL_SCREEN_MODE = "sys_full_screen_mode",
        SYS_NIGHT_MODE = "sys_night_mode",
        SYS_NOTIFY_LARGE_DOWNLOAD = "sys_notify_large_downlaod",
        SYS_CURRENT_VIEW_ID = "current_view_id",
        SYS_STUDY_CENTER_ITEM_ID = "sys_study_center_item_id",
        SYS_LAST_SEARCH_QUERY = "sys_last_search_query",
        SYS_AUTO_UPDATE = "auto_update",
        SYS_UPDATER_VERSION = "sys_updater_version",

        USER_HIGHLIGHT_COLOR = "user_highlight_color",
        USER_LANG_CODE = "user_lang_code",
        USER_LAST_USED_FOLDER_ID = "user_last_used_folder_id",
        USER_SEARCH_METHOD = "search_method",
        USER_STORE_DOWNLOADS_EXTERNAL = "user_store_downloads_ext",
        USER_LAST_USED_BIBLE_ID = "user_last_used_bible_id",

        FTS_LAST_POSITION_IN_LOOP = "fts_last_pos_in_loop",
        FTS_LAST_OFFSET = "fts_last_offset",
        FTS_HAS_NEXT_PAGE = "fts_has_next_page",
        FTS_HAS_PREV_PAGE = "fts_has_prev_page",
        FTS_LAST_BOOK_ID = "fts_last_book_id",

        DRIVE_USE = "drive_use",
        DRIVE_SELECTED_ACCOUNT = "drive_selected_account",
        DRIVE_LAST_MODIFIED_FOR_ANNOTATIONS = "drive_last_modified_for_annotations",
        DRIVE_ANNOTATION_FILE_ID = "drive_annotation_file_id",
        DRIVE_LAST_MODIFIED_FOR_FOLDER = "drive_last_modified_for_folder",
        DRIVE_FOLDER_FILE_ID = "drive_folder_file_id";

    protected SharedPreference(Context context)
    {
        mContext = context;
    }

    /**
     * Implementations must put their own fields and call commit themselves; the base save() only
     * supplies the editor.
     */
    abstract protected void save(SharedPreferences.Editor editor);

    public void save()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        save(prefs.edit());
    }

    protected Context getContext()
    {
        return mContext;
    }
}
