/*
 * Provides the full-text search mode over installed books. A search hands the text to
 * ReadingSearch as a standard search intent, and this mode offers no suggestions. It counts as
 * installed when any download item has item_references above 0.
 */
package egw.estate;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import egw.estate.models.ModelExtDownloadItem;

import java.sql.SQLException;

public class SearchTypeFTS extends SearchType {


    public SearchTypeFTS(Context context) {

        super(context);

    }

    @Override
    public int getImageResource() {
        return isInstalled() ? R.drawable.open_book_black : R.drawable.open_book_white;
    }

    @Override
    public int getLabel() {
        return R.string.search_label_fts;
    }

    @Override
    public int getHintText() {
        return R.string.search_hint_fts;
    }

    @Override
    public SEARCH_TYPE getType() {

        return SEARCH_TYPE.FTS;
    }

    @Override
    public void onSearch(String searchText) {

        Context context = getContext();

        Intent intent = new Intent(context, ReadingSearch.class);
        // ACTION_SEARCH with SearchManager.QUERY is the standard search-intent form for passing
        // the typed text to ReadingSearch.
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, searchText);

        context.startActivity(intent);

    }

    /**
     * No suggestions are offered, so the list stays empty.
     */
    @Override
    public Cursor getSearchSuggestions(String query) {
        return null;
    }

    /**
     * Left empty because a null suggestion cursor leaves no items to click.
     */
    @Override
    public void onListItemClick(int position, Cursor cursor) {

    }

    /**
     * Queries the external database on each call, including every getImageResource call.
     */
    @Override
    public boolean isInstalled() {
        boolean result = false;


        try {

            DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;

            Dao<ModelExtDownloadItem, Integer> dao = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            QueryBuilder<ModelExtDownloadItem, Integer> qb = dao.queryBuilder();
            // A positive item_references on any download item counts as at least one installed
            // book.
            qb.where().gt("item_references", 0);
            PreparedQuery<ModelExtDownloadItem> prep = qb.prepare();

            if (dao.query(prep).size() > 0) {
                result = true;
            }
        } catch (SQLException e) {
            // A query failure leaves result false, so the mode shows as not installed.
            e.printStackTrace();
        }


        return result;
    }

    @Override
    public void performNotInstalledAction() {

        Context context = getContext();

        Toast.makeText(context, context.getString(R.string.books_not_installed), Toast.LENGTH_SHORT).show();
    }
}
