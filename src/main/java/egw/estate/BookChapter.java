/*
 * Lists the chapter titles stored in a downloaded item's database and opens Reading for the tapped
 * chapter. onCreate reads the item id, looks up the download item into mDownloadItem and builds
 * the action bar. The title links back to the item's store group and an icon starts search. Then
 * onCreate opens the item's database and handleIntent binds all chapters to the list.
 * onSearchRequested opens Search in full-text mode, limited to this item when it is known, and
 * onDestroy closes db.
 */
package egw.estate;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelBookChapter;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStoreGroup;

public class BookChapter extends ListActivity
{
	private static final String TAG = "EGW.BookChapter";
	public static final String EXTRA_ITEM_ID = "egw.estate.extra_item_id";
	// Data / other
	SQLiteDatabase db;
	/**
	 * Kept for onSearchRequested; null when the lookup fails.
	 */
	private ModelExtDownloadItem			mDownloadItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setupContentView();
		
		final Intent intent = this.getIntent();
		// getInt gives 0 when the key is missing.
		int itemId = intent.getExtras().getInt(EXTRA_ITEM_ID);

		// Open the database
		final DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		final DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
		
		// Get the ModelItem, if any is found
		mDownloadItem = ModelExtDownloadItem.getOneWhereId(dbHelperExt, itemId);
		// The activity finishes without opening db or filling the list.
		if(mDownloadItem == null) {
			Log.e(TAG, "There is no item for the id "+itemId);
			Toast.makeText(this, "There is no item for the id "+itemId, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			final ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
			actionbar.setTitle("< "+mDownloadItem.getTitle());
			final ModelStoreGroup storeGroup = mDownloadItem.getStoreGroup();
			if(storeGroup != null){
				actionbar.setOnTitleClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClass(BookChapter.this, DownloadListItem.class);
						intent.putExtra(DownloadListGroup.EXTRA_GROUP_ID, storeGroup.getId());
						startActivity(intent);
						finish();
					}
				});
			}
			// The search icon goes through the same onSearchRequested that the system calls for a
			// search request.
			actionbar.addAction(new ActionBar.OnClickAction(new View.OnClickListener() {
				public void onClick(View v) {
					onSearchRequested();
				}
			}, R.drawable.search_white));
			try
			{
				this.db = Utilities.openDownloadedDatabase(this, mDownloadItem, dbHelper, dbHelperExt);
			}
			catch (MySqliteException e)
			{
				Log.e(TAG, "Could not open the database connection. Error: "+e.getMessage());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				finish();
				// Returning here skips handleIntent, which would query a null db.
				return;
			}
			handleIntent(getIntent());
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		final Intent intent = new Intent(this, Search.class);
		// Without a known item, no item id is added to the Search intent.
		if(mDownloadItem != null){
			intent.putExtra(Search.EXTRA_ITEM_UNIQUE_ID, mDownloadItem.getUniqueId());
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(Search.EXTRA_TYPE, SearchType.SEARCH_TYPE.FTS);
		startActivity(intent);
		// Returning true reports the search as handled.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		if(db != null && db.isOpen()){
			db.close();
		}
		super.onDestroy();
	}
	
	private void setupContentView()
	{
		setContentView(R.layout.list_generic);
		
		final ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		Intent homeIntent = new Intent (this, Dashboard.class);
        actionbar.setTitle(getResources().getString(R.string.app_name));
	    actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
	}
	
	private void handleIntent(Intent intent)
	{
		// Unlike the Bible screens, no filter is applied: every row the query returns is listed.
		final Cursor cursorChapters = ModelBookChapter.getChapters(this.db);
		startManagingCursor(cursorChapters);
		
		// Define a name for the table columns we're trying to match
		String[] cols = new String[] { ModelBookChapter.COL_TITLE };
		// Match the elements in the listView to the respective columns we're
		// getting the data from
		int[] to = new int[] { R.id.chapter_title };
		final HtmlSimpleCursorAdapter adapter = new HtmlSimpleCursorAdapter(this, R.layout.cursor_list_adapter, cursorChapters, cols, to);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// The item id is read again from the launching intent instead of being stored in a field.
		int itemId = getIntent().getExtras().getInt(EXTRA_ITEM_ID);
		
		final SQLiteCursor item = (SQLiteCursor) getListAdapter().getItem(position);
		// "_id" is read as text and turned into an int below, for example "12" becomes 12; a
		// non-numeric value would throw NumberFormatException.
		String chapterId = item.getString(item.getColumnIndex("_id"));
		
		final Intent i = new Intent (this, Reading.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(Reading.EXTRA_CHAPTER_ID, Integer.valueOf(chapterId));
        i.putExtra(EXTRA_ITEM_ID, itemId);
        startActivity(i);
	}
}
