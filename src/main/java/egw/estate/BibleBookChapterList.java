/*
 * Shows the chapter titles of one book from a downloaded Bible's database and opens Reading for
 * the tapped chapter. onCreate calls setupContentView, which reads the item and book ids from the
 * launching intent, looks up the download item, builds the action bar and opens the item's
 * database into db. Only then does handleIntent query the chapters of mBookId and bind them to the
 * list. A version button opens a popup of download items of type "Bible", and choosing another one
 * restarts this screen on the same book in that Bible. onDestroy closes db.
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
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelBibleBook;
import egw.estate.models.ModelBibleBookChapter;
import egw.estate.models.ModelExtDownloadItem;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickActionVertical;

public class BibleBookChapterList extends ListActivity
{
	private static final String TAG = "EGW.BibleBookList";
	/**
	 * Extra keys that BibleBookList fills when it starts this screen; the item id is also passed
	 * on to Reading.
	 */
	public static final String EXTRA_ITEM_ID = "egw.estate.extra_item_id";
	public static final String EXTRA_BOOK_ID = "egw.estate.extra_book_id";
	// View / object references
	private QuickActionVertical 			mQuickActionBibleVersion;
	// Data / other
	Cursor cursorChapters;
	/**
	 * Connection to the selected item's downloaded database; stays null if the item lookup fails
	 * or opening throws.
	 */
	SQLiteDatabase db;
	/**
	 * Both ids are -1 when the launching intent lacks the extra.
	 */
	private int mItemId;
	private int mBookId;
	/**
	 * Loaded on the first click of the version button and kept for the life of the activity.
	 */
	private List<ModelExtDownloadItem> mBibles;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setupContentView();
		// Must run after setupContentView, which sets mBookId and opens db for the chapter query.
		// Without a db the screen is already finishing, and there is nothing to list.
		if (db != null)
			handleIntent(getIntent());
	}
	
	private void setupContentView()
	{
		setContentView(R.layout.list_generic);
		
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		Intent homeIntent = new Intent (this, Dashboard.class);
        actionbar.setTitle(getResources().getString(R.string.app_name));
	    actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
		
	    // Handle the intent
		final Intent intent = this.getIntent();
		mItemId = intent.getIntExtra(EXTRA_ITEM_ID, -1);
		mBookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);

		// Open the database
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
		
		// Get the ModelItem, if any is found
		ModelExtDownloadItem modelItem;
		modelItem = ModelExtDownloadItem.getOneWhereId(dbHelperExt, mItemId);
		// On this path db is never opened, so onCreate skips listing while the activity finishes.
		if(modelItem == null) {
			Log.e(TAG, "There is no item for the id "+mItemId);
			Toast.makeText(this, "There is no item for the id "+mItemId, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			actionbar.setTitle("< "+modelItem.getTitle());
			actionbar.setOnTitleClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent();
					// With REORDER_TO_FRONT an existing BibleBookList is brought forward instead
					// of a new one being stacked; the item id keeps it on the same Bible.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setClass(BibleBookChapterList.this, BibleBookList.class);
					intent.putExtra(EXTRA_ITEM_ID, mItemId);
					startActivity(intent);
					finish();
				}
			});
			// The version button is labelled with the current item's code.
			actionbar.addAction(new ActionBar.OnClickTextAction(new View.OnClickListener() {
				public void onClick(View v) {
					onClickBibleVersion(v);
				}
			}, modelItem.getCode()));
			 
			try
			{
				// If opening fails, the activity finishes with db left null.
				this.db = Utilities.openDownloadedDatabase(this, modelItem, dbHelper, dbHelperExt);
			}
			catch (MySqliteException e)
			{
				Log.e(TAG, "Could not open the database connection. Error: "+e.getMessage());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if(db != null && db.isOpen()){
			db.close();
		}
		super.onDestroy();
	}
	
	private void handleIntent(Intent intent)
	{
		this.cursorChapters = ModelBibleBookChapter.getChaptersWhereBookId(db, mBookId);
		// Managed by the activity, so the cursor is closed when the activity is destroyed.
		startManagingCursor(this.cursorChapters);
		
		// Define a name for the table columns we're trying to match
		String[] cols = new String[] { ModelBibleBookChapter.COL_TITLE };
		// Match the elements in the listView to the respective columns we're
		// getting the data from
		int[] to = new int[] { R.id.chapter_title };
		// SimpleCursorAdapter needs an "_id" column in the cursor; only COL_TITLE is shown, in the
		// row's chapter_title view.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.cursor_list_adapter, this.cursorChapters, cols, to);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		// The list item is the adapter's cursor moved to the tapped row, so its "_id" is that
		// chapter's id.
		SQLiteCursor item = (SQLiteCursor) l.getItemAtPosition(position);
		int chapterId = item.getInt(item.getColumnIndex("_id"));
		
		Intent i = new Intent (this, Reading.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
        i.putExtra(EXTRA_ITEM_ID, mItemId);
        startActivity(i);
	}
	
	public void onClickBibleVersion(View v) {
		// The popup is built on the first click only and reused afterwards.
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
						if(bible.getId() != mItemId) {
							// This second connection is only used to look up the matching book id
							// and is closed in the finally block.
							SQLiteDatabase newdb = Utilities.openDownloadedDatabase(BibleBookChapterList.this, bible, EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt);
							try {
								// Find the same book in the newly selected bible by its book code
								Cursor cursorThisBook = ModelBibleBook.getOneWhereId(BibleBookChapterList.this.db, mBookId);
								cursorThisBook.moveToFirst();
								String bookCode = cursorThisBook.getString(cursorThisBook.getColumnIndex(ModelBibleBook.COL_BOOK_CODE));
								Cursor cursorNewBook = ModelBibleBook.getOneWhereBookCodeExact(newdb, bookCode);
								cursorThisBook.close();
								cursorNewBook.moveToFirst();
								int newBookId = cursorNewBook.getInt(cursorNewBook.getColumnIndex(ModelBibleBook.COL_ID));
								cursorNewBook.close();
								
								// Reuses the launching intent with both ids replaced; finish then
								// startActivity runs onCreate again for the other Bible.
								final Intent intent = getIntent();
								intent.putExtra(BibleBookChapterList.EXTRA_BOOK_ID, newBookId);
								intent.putExtra(BibleBookChapterList.EXTRA_ITEM_ID, bible.getId());
								finish();
								startActivity(intent);
							} catch(RuntimeException e) {
								e.printStackTrace();
							} finally {
								if(newdb != null) {
									newdb.close();
								}
							}
						}
					}
				});
				actiontemp_version[i] = tempitem;
			}
			
			// Anchored to the clicked version button.
			mQuickActionBibleVersion = new QuickActionVertical(v);
			for(ActionItem tempitem : actiontemp_version) {
				mQuickActionBibleVersion.addActionItem(tempitem);
			}
			mQuickActionBibleVersion.setAnimStyle(4);
		}
		
		mQuickActionBibleVersion.show();
	}
	
}
