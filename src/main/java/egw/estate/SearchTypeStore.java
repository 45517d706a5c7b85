/*
 * Store search mode: supplies the icon, hint and label for store searches, builds suggestion
 * cursors from the store's items, and opens StoreListItem with ACTION_SEARCH when a query is
 * submitted. A tapped suggestion goes through onSearch, so typed and picked queries reach the same
 * list screen. isInstalled always returns true, so performNotInstalledAction does nothing.
 */
package egw.estate;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreItem;

import java.sql.SQLException;

public class SearchTypeStore extends SearchType
{
    /**
     * Constructor.
     *
     * @param context Application environment. This can cause issues if this
     * object is kept around after an activity is destroyed.
     */
    public SearchTypeStore(final Context context)
    {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getImageResource()
    {
        return R.drawable.book_store_black;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHintText()
    {
        return R.string.search_hint_store;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor getSearchSuggestions(String filter)
    {
        // A null filter is replaced with an empty string before it reaches the suggestion query.
        if (filter == null) {
            filter = "";
        }

        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        Cursor results = null;

        try {
            // Suggestions are limited to the id of the store returned here. If this call or the
            // query throws SQLException, results stays null and the method returns null.
            ModelStore store = ModelStore.getOne(getContext(), dbHelper);

            results = ModelStoreItem.getSearchSuggestions(
                    dbHelper.getReadableDatabase(),
                    filter,
                    store.getId()
                );
        } catch (final SQLException ex)
        {}

        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SEARCH_TYPE getType()
    {
        return SearchType.SEARCH_TYPE.STORE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearch(final String query)
    {
        Intent intent = new Intent(getContext(), StoreListItem.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        getContext().startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(final int position, final Cursor cursor)
    {
        // Reads SUGGEST_COLUMN_QUERY at the cursor's current row, so the cursor must already be on
        // the tapped row; position is not used.
        onSearch(
            cursor.getString(
                cursor.getColumnIndex(
                    SearchManager.SUGGEST_COLUMN_QUERY
                )
            )
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLabel()
    {
        return R.string.search_label_store;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInstalled()
    {
        return (true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performNotInstalledAction()
    {
        return;
    }

}
