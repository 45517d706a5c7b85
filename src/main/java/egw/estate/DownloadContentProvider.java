/*
 * Serves downloaded items to the platform search framework as a read-only content provider. A
 * static UriMatcher maps the item list, single-item and search-suggestion URIs to integer codes.
 * getType answers for all three, but query only handles suggestion requests: it passes the first
 * selection argument to ModelExtDownloadItem against the external database. Inserts, deletes and
 * updates all throw.
 */
package egw.estate;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import egw.estate.models.ModelExtDownloadItem;

public class DownloadContentProvider extends ContentProvider {
    public static final String AUTHORITY = "egw.estate.DownloadContentProvider";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/item");
    
    /**
     * Built once when the class loads; the match codes below are compile-time constants, so their
     * values are already set when buildUriMatcher runs.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    
    private static final int SEARCH_ITEMS = 0;
    private static final int GET_ITEM = 1;
    private static final int SEARCH_SUGGEST = 2;
    
    public static final String ITEMS_MIME_TYPE 
                             = "vnd.android.cursor.dir/vnd.egw.estate.searchdownloaditems";
    
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        
        // to get items...
        matcher.addURI(AUTHORITY, "item", SEARCH_ITEMS);
        
        // to get a particular item...
        matcher.addURI(AUTHORITY, "item/#", GET_ITEM);
        
        // to get search suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Registered with and without a trailing segment, so a suggestion URI matches whether or
        // not the typed query is appended to its path.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        
        return matcher;
    }
    
    @Override
    public String getType(Uri uri) {
        switch(sURIMatcher.match(uri)) {
        case SEARCH_ITEMS:
        case GET_ITEM: {
                return ITEMS_MIME_TYPE;
            }
            case SEARCH_SUGGEST: {
                return SearchManager.SUGGEST_MIME_TYPE;
            }
            // Any URI the matcher does not recognise gets NO_MATCH and ends up here.
            default: throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    
    @Override
    public boolean onCreate() {
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        switch(sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                // The search framework passes the typed text as the first selection argument;
                // without it there is nothing to look up.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                
                return ModelExtDownloadItem.getSearchSuggestions(EGWApplication.getInstance().mDbHelperExt.getWritableDatabase(), selectionArgs[0], getContext());
            }
            default: {
                throw new IllegalArgumentException("Unknown Uri: " + uri);
            }
        }
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported, so this provider can only be read through query.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
