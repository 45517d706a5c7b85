/*
 * Content provider behind the store's search suggestions. The URI matcher recognises item, item/id
 * and the search-suggest paths, but query serves only suggestions; every other URI, and every
 * write, throws. Suggestions are the items of the store returned by ModelStore.getOne, filtered by
 * the first selection argument.
 */
package egw.estate;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreItem;

import java.sql.SQLException;

public class StoreContentProvider extends ContentProvider
{
    public static final String AUTHORITY =
        "egw.estate.StoreContentProvider";
    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/item");

    private static final int SEARCH_ITEMS = 0;
    private static final int GET_ITEM = 1;
    private static final int SEARCH_SUGGEST = 2;

    /**
     * Built once when the class loads, before any getType or query call uses it.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    public static final String ITEMS_MIME_TYPE =
        "vnd.android.cursor.dir/vnd.egw.estate.searchitems";

    private static UriMatcher buildUriMatcher()
    {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "item", SEARCH_ITEMS);
        matcher.addURI(AUTHORITY, "item/#", GET_ITEM);

        // to get suggestions...
        matcher.addURI(
            AUTHORITY,
            SearchManager.SUGGEST_URI_PATH_QUERY,
            SEARCH_SUGGEST);
        // The suggest path maps to SEARCH_SUGGEST both with and without one extra trailing
        // segment.
        matcher.addURI(
            AUTHORITY,
            SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
            SEARCH_SUGGEST);

        return matcher;
    }

    @Override
    public String getType(Uri uri)
    {
        // Both item URIs, the list and the single-id form, share one directory MIME type;
        // unmatched URIs throw.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_ITEMS:
            case GET_ITEM:
                return ITEMS_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public boolean onCreate()
    {
        return (true);
    }

    @Override
    public Cursor query(
        final Uri uri,
        final String[] projection,
        final String selection,
        final String[] selectionArgs,
        final String sortOrder)
    {
        DatabaseHelper dbHelper =
            EGWApplication.getInstance().mDbHelper;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // The filter text comes from selectionArgs[0], not from the path, so callers must
                // pass it there. An empty array throws at that index.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                        "selectionArgs must be provided for the Uri: " + uri
                    );
                }

                Cursor results = null;
                try {
                    ModelStore store =
                        ModelStore.getOne(getContext(), dbHelper);

                    results = ModelStoreItem.getSearchSuggestions(
                        db, selectionArgs[0], store.getId()
                    );
                } catch (final SQLException ex) {}

                // If an SQLException occurred, results is still null and null goes back to the
                // caller.
                return (results);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // The provider only answers queries; inserts, deletes and updates throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
        Uri uri,
        ContentValues values,
        String selection,
        String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
