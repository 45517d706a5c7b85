/*
 * Lists the books of a downloaded Bible and opens BibleBookChapterList for the tapped book.
 * handleIntent runs from onCreate and again from onNewIntent. Each run reads the item id, looks up
 * the download item, rebuilds the action bar and opens the item's database. Only after that does
 * it release the previous list cursor and connection and bind the new book titles. The version
 * popup restarts this screen with another Bible's id, and the OT and NT buttons scroll the list to
 * the start of each part.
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
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelBibleBook;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStoreGroup;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickActionVertical;

public class BibleBookList extends ListActivity
{
	private static final String TAG = "EGW.BibleBookList";
	/**
	 * Same key string as BibleBookChapterList.EXTRA_ITEM_ID, so the intent from that screen's
	 * title click is read here.
	 */
	public static final String EXTRA_ITEM_ID = "egw.estate.extra_item_id";
	// View / object references
	private QuickActionVertical 			mQuickActionBibleVersion;
	// Data / other
	SQLiteDatabase db;
	private int mItemId;
	/**
	 * Cached after the first click of the version button, across reloads.
	 */
	private List<ModelExtDownloadItem> mBibles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setupContentView();
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		if(db != null && db.isOpen()){
			db.close();
		}
		super.onDestroy();
	}
	
	private void setupContentView(){
		setContentView(R.layout.bible_book_list);
	}
	
	public void onClickOT(View view) {
		// The Old Testament starts at the first row.
		getListView().setSelection(0);
	}
	// The New Testament starts after the 39 books of the Old Testament
	public void onClickNT(View view) {
		getListView().setSelection(39);
	}
	
	private void handleIntent(Intent intent)
	{
	    // Handle the intent
		final Bundle extras = intent.getExtras();
		// Bundle.getInt gives 0 when the key is missing.
		mItemId = extras.getInt(EXTRA_ITEM_ID);
		
		// Open the database
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
		
		// Get the ModelItem, if any is found
		ModelExtDownloadItem modelItem;
		modelItem = ModelExtDownloadItem.getOneWhereId(dbHelperExt, mItemId);
		// With no matching item the activity finishes and the current list and db are left
		// untouched.
		if(modelItem == null) {
			Log.e(TAG, "There is no item for the id "+mItemId);
			Toast.makeText(this, "There is no item for the id "+mItemId, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			final ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
			final LinearLayout actionViews = (LinearLayout) actionbar.findViewById(R.id.actionbar_actions);
			// Clears actions added by an earlier handleIntent, so a reload does not add a second
			// version button. The version popup was anchored to the old button, so it is built
			// again on the next click.
			actionViews.removeAllViews();
			mQuickActionBibleVersion = null;
			
			Intent homeIntent = new Intent (this, Dashboard.class);
	        actionbar.setTitle(getResources().getString(R.string.app_name));
		    actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
			
			actionbar.setTitle("< "+modelItem.getTitle());
			// Without a store group no title listener is set here.
			final ModelStoreGroup storeGroup = modelItem.getStoreGroup();
			if(storeGroup != null){
				actionbar.setOnTitleClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClass(BibleBookList.this, DownloadListItem.class);
						intent.putExtra(DownloadListGroup.EXTRA_GROUP_ID, storeGroup.getId());
						startActivity(intent);
						finish();
					}
				});
			}
			actionbar.addAction(new ActionBar.OnClickTextAction(new View.OnClickListener() {
				public void onClick(View v) {
					onClickBibleVersion(v);
				}
			}, modelItem.getCode()));
			// Kept so the old connection is closed only after the new one opened; if opening
			// fails, the early return leaves the old list and connection as they were.
			SQLiteDatabase oldDb = this.db;
			try
			{
				this.db = Utilities.openDownloadedDatabase(this, modelItem, dbHelper, dbHelperExt);
			}
			catch (MySqliteException e)
			{
				Log.e(TAG, "Could not open the database connection. Error: "+e.getMessage());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// A reload lets go of the list and connection of the item shown before.
			if (getListAdapter() != null) {
				// The cast holds because this method only sets SimpleCursorAdapter;
				// stopManagingCursor comes first so the activity does not later act on a cursor
				// already closed.
				Cursor oldBooks = ((CursorAdapter) getListAdapter()).getCursor();
				stopManagingCursor(oldBooks);
				oldBooks.close();
			}
			// Closed after the old cursor, which read from it.
			if (oldDb != null && oldDb.isOpen()) {
				oldDb.close();
			}
			Cursor cursorBooks = ModelBibleBook.getBooks(this.db);
			startManagingCursor(cursorBooks);
			
			// Define a name for the table columns we're trying to match
			String[] cols = new String[] { ModelBibleBook.COL_TITLE };
			// Match the elements in the listView to the respective columns we're
			// getting the data from
			int[] to = new int[] { R.id.chapter_title };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.cursor_list_adapter, cursorBooks, cols, to);
			setListAdapter(adapter);
		}
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		SQLiteCursor item = (SQLiteCursor) l.getItemAtPosition(position);
		
		final Intent intent = new Intent(this, BibleBookChapterList.class);
		intent.putExtra(BibleBookChapterList.EXTRA_ITEM_ID, mItemId);
		// Passes the book's "_id" together with the current item id, which BibleBookChapterList
		// needs to open the same database.
		intent.putExtra(BibleBookChapterList.EXTRA_BOOK_ID, item.getInt(item.getColumnIndex("_id")));
		startActivity(intent);
	}
	
	public void onClickBibleVersion(View v) {
		// mQuickActionBibleVersion is reset in handleIntent, so after a reload the popup is built
		// again and anchored to the new button.
		if(mQuickActionBibleVersion == null) {
			
			if(mBibles == null) {
				mBibles = ModelExtDownloadItem.getAllWhereType(this, EGWApplication.getInstance().mDbHelperExt, "Bible");
			}
			
			ActionItem actiontemp_version[] = new ActionItem[mBibles.size()];
			for (int i = 0; i < mBibles.size(); i++) {
				final ModelExtDownloadItem bible = mBibles.get(i);
				ActionItem tempitem = new ActionItem();
				tempitem.setTitle(bible.getTitle());
				tempitem.setTitleSize(18);
				tempitem.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mQuickActionBibleVersion.dismiss();
						// Only proceed if the user has selected another bible.
						if(bible.getId() != mItemId){
							// getIntent returns the intent that created this activity, here given
							// the new item id; finish then startActivity runs onCreate for the
							// chosen Bible.
							final Intent intent = getIntent();
							intent.putExtra(EXTRA_ITEM_ID, bible.getId());
							finish();
							startActivity(intent);
						}
					}
				});
				actiontemp_version[i] = tempitem;
			}
			
			mQuickActionBibleVersion = new QuickActionVertical(v);
			for(ActionItem tempitem : actiontemp_version) {
				mQuickActionBibleVersion.addActionItem(tempitem);
			}
			mQuickActionBibleVersion.setAnimStyle(4);
		}
		
		mQuickActionBibleVersion.show();
	}
	
}
