/*
 * Provides the dictionary search mode: the constructor opens the first downloaded item of type
 * "Dictionary" as a database, and that one handle drives the rest. isInstalled, the icon choice
 * and getSearchSuggestions all depend on whether it opened. A search or a clicked suggestion opens
 * the DictionaryWord screen with the word and the download item's id.
 */
package egw.estate;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import egw.estate.models.ModelDictionaryWord;
import egw.estate.models.ModelExtDownloadItem;

import java.util.List;

public class SearchTypeDictionary extends SearchType {

    /**
     * Set only when a dictionary item is found; otherwise it stays 0 and onSearch still passes 0.
     */
    private int mItemId;
    private SQLiteDatabase mDbDict;

    public SearchTypeDictionary(Context context) {
        super(context);

        // Opened once per instance, so a dictionary installed later is only seen by a newly
        // constructed SearchTypeDictionary.
        mDbDict = getDictionaryDB();
    }

    @Override
    protected void finalize() throws Throwable {

        // Closes the handle when the object is finalized, since nothing else in the class closes
        // it.
        if (mDbDict != null) {
            if (mDbDict.isOpen())
                mDbDict.close();
            mDbDict = null;
        }

        super.finalize();
    }

    @Override
    public int getImageResource() {
        return isInstalled() ? R.drawable.bookmark_black : R.drawable.bookmark_white;
    }

    @Override
    public int getLabel() {
        return R.string.search_label_dictionary;
    }

    @Override
    public int getHintText() {
        return R.string.search_hint_dictionary;
    }

    @Override
    public SEARCH_TYPE getType() {

        return SEARCH_TYPE.DICTIONARY;
    }

    @Override
    public void onSearch(String searchText) {

        Context context = getContext();

        Intent intent = new Intent(context, DictionaryWord.class);

        intent.putExtra(DictionaryWord.EXTRA_ITEM_ID, mItemId);
        intent.putExtra(DictionaryWord.EXTRA_WORD, searchText);

        context.startActivity(intent);

    }

    @Override
    public Cursor getSearchSuggestions(String query) {


        // A null cursor means no suggestions when no dictionary database opened.
        if (mDbDict == null) {
            return null;
        } else {
            return ModelDictionaryWord.getSearchSuggestions(mDbDict, query);
        }
    }

    @Override
    public void onListItemClick(int position, Cursor cursor) {
        try {
            // If the cursor lacks the word column, getColumnIndex gives -1 and getString throws;
            // the catch turns that into a printed stack trace with no search.
            String word = cursor.getString(cursor.getColumnIndex(ModelDictionaryWord.COL_WORD));
            onSearch(word);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isInstalled() {

        return mDbDict != null;
    }

    @Override
    public void performNotInstalledAction() {
        Context context = getContext();

        Toast.makeText(context, context.getString(R.string.dictionary_not_installed), Toast.LENGTH_SHORT).show();

    }

    private SQLiteDatabase getDictionaryDB() {

        SQLiteDatabase result = null;

        try {
            Context context = getContext();

            DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
            DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;


            // Only the first "Dictionary" item is used, and any others are ignored.
            List<ModelExtDownloadItem> dicts = ModelExtDownloadItem.getAllWhereType(context, dbHelperExt, "Dictionary");
            if (!dicts.isEmpty()) {
                ModelExtDownloadItem downloadItem = dicts.get(0);
                mItemId = downloadItem.getId();

                result = Utilities.openDownloadedDatabase(context, downloadItem, dbHelper, dbHelperExt);

            }
        } catch (Exception e) {
            // Any failure while looking up or opening leaves result null, which reads as not
            // installed.
            e.printStackTrace();
        }
        return result;
    }

}
