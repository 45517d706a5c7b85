/*
 * Library search mode: suggestions come from the external download-item database, and a submitted
 * query opens the DownloadListItem activity as an ACTION_SEARCH carrying the query text. Tapping a
 * suggestion row reads its _id, looks up that download item and opens it through the download-item
 * intent. isInstalled always returns true, and the not-installed action does nothing.
 */
package egw.estate;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import egw.estate.models.ModelExtDownloadItem;

public class SearchTypeLibrary extends SearchType {

    public SearchTypeLibrary(Context context) {
        super(context);
    }

    @Override
    public int getImageResource() {
        return R.drawable.library_black;
    }

    @Override
    public int getHintText() {
        return R.string.search_hint_library;
    }

    @Override
    public Cursor getSearchSuggestions(String query) {
        // A null query is replaced with an empty string before it reaches the suggestion lookup.
        if (query == null) {
            query = "";
        }
        SQLiteDatabase dbExt = EGWApplication.getInstance().mDbHelperExt.getWritableDatabase();
        return ModelExtDownloadItem.getSearchSuggestions(dbExt, query, getContext());
    }

    @Override
    public SEARCH_TYPE getType() {
        return SEARCH_TYPE.LIBRARY;
    }

    @Override
    public void onSearch(String query) {
        // Bring up the search results activity.
        Intent intent = new Intent(getContext(), DownloadListItem.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        getContext().startActivity(intent);
    }

    @Override
    public void onListItemClick(int position, Cursor cursor) {
        // Resolve the resource type, and the return id to make an intent to display.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // The suggestion's _id is used as the download item id; if no item has that id, the click
        // opens nothing.
        ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereId(EGWApplication.getInstance().mDbHelperExt, id);
        if (item != null) {
            Intent intent = Utilities.getDownloadItemIntent(getContext(), item);
            getContext().startActivity(intent);
        }
    }

    @Override
    public int getLabel() {
        return R.string.search_label_library;
    }

    @Override
    public boolean isInstalled() {
        return true;
    }

    @Override
    public void performNotInstalledAction() {

    }
}
