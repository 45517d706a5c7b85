/*
 * Shows the top menu of a downloaded devotional book: any preface chapters first, then twelve
 * fixed month names. onCreate loads the download item by id and sets the action bar title. When
 * the item has a store group, a title click returns to DownloadListItem for that group. It then
 * opens the item's SQLite file into db, and handleIntent fills mItems and mPrefaceIds side by
 * side. onListItemClick splits positions at mNumPrefaceChapters: lower ones open a preface chapter
 * in Reading, higher ones open DevotionalDayList with a month offset, and onDestroy closes db.
 */
package egw.estate;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelDevotionalBook;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStoreGroup;

import java.util.ArrayList;

public class DevotionalMonthList extends ListActivity {
	public static final String EXTRA_ITEM_ID = "egw.estate.extra_item_id";
	SQLiteDatabase db;
	private int mItemId;
	private static final String TAG = "EGW.DevotionalMonthList";
	/**
	 * Number of preface rows at the head of mItems; it stays 0 when getPrefaceChapters returns
	 * null, making every row a month.
	 */
	private int mNumPrefaceChapters;
	/**
	 * Row labels in display order; mPrefaceIds holds chapter ids for only the first
	 * mNumPrefaceChapters rows, at the same indexes.
	 */
	ArrayList<String> mItems;
	ArrayList<Integer> mPrefaceIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the content view and grab the intent
		setupContentView();
		Intent intent = getIntent();
		// An intent without extras makes getExtras() null and this line throw.
		mItemId = intent.getExtras().getInt(EXTRA_ITEM_ID);
		
		// grab instances
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;

		// get the current model data
		ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereId(dbHelperExt, mItemId);

		if (item == null) {
			Log.e(TAG, "There is no item for the id "+mItemId);
			Toast.makeText(this, "There is no item for the id "+mItemId, 
				Toast.LENGTH_SHORT).show();

			finish();
		}
		else {
			if (! item.getType().equals("Devotional")) {
				throw new RuntimeException("Type must be devotional.");
			}

			// grab navbar instance
			ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
			// Replaces the app-name title that setupContentView set before the item was known.
			actionbar.setTitle("< "+item.getTitle());
			
			final ModelStoreGroup storeGroup = item.getStoreGroup();
			if (storeGroup != null) {
				actionbar.setOnTitleClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						int taskflags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
						intent.setFlags(taskflags);
						// Opens the group's item list and finishes this screen so it does not stay
						// beneath it.
						intent.setClass(DevotionalMonthList.this, DownloadListItem.class);
						intent.putExtra(DownloadListGroup.EXTRA_GROUP_ID, storeGroup.getId());
						startActivity(intent);
						DevotionalMonthList.this.finish();
					}
				});
			}
			
			// attempt to open the database
			try {
				// On failure db stays null and the return skips handleIntent, so the list is never
				// built.
				db = Utilities.openDownloadedDatabase(this, item, dbHelper, dbHelperExt);
			} catch (MySqliteException e) {
				Log.e(TAG, "Could not open the database connection. Error: " +e.getMessage());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		if(db != null && db.isOpen()) {
			db.close();
		}
		super.onDestroy();
	}

	private void setupContentView() {
		setContentView(R.layout.list_generic);
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);

		// create home intent
		Intent homeIntent = new Intent(this, Dashboard.class);
		
		// set title and home button
		actionbar.setTitle(getResources().getString(R.string.app_name));
		actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
	}

	private void handleIntent(Intent intent) {
		
		// Get any preface chapters
		Cursor cursorPreface = ModelDevotionalBook.getPrefaceChapters(db);
		mItems = new ArrayList<String>();
		mPrefaceIds = new ArrayList<Integer>();
		
		// add any preface items
		if (cursorPreface != null){
			// Counted before iterating; onListItemClick uses this as the split between chapter
			// rows and month rows.
			mNumPrefaceChapters = cursorPreface.getCount();
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// adds nothing and the count stays 0.
			cursorPreface.moveToFirst();
			while(! cursorPreface.isAfterLast()){
				String title = cursorPreface.getString(cursorPreface.getColumnIndex(ModelDevotionalBook.COL_TITLE));
				int id = cursorPreface.getInt(cursorPreface.getColumnIndex("_id"));
				mItems.add(title);
				mPrefaceIds.add(id);
				cursorPreface.moveToNext();
			}
			// Closed right away because only titles and ids are kept and the cursor is not managed
			// by the activity.
			cursorPreface.close();
		}
		
		// add the static months
		mItems.add(getString(R.string.january)); // January
		mItems.add(getString(R.string.february)); // February
		mItems.add(getString(R.string.march)); // March
		mItems.add(getString(R.string.april)); // April
		mItems.add(getString(R.string.may)); // May
		mItems.add(getString(R.string.june)); // June
		mItems.add(getString(R.string.july)); // July
		mItems.add(getString(R.string.august)); // August
		mItems.add(getString(R.string.september)); // September
		mItems.add(getString(R.string.october)); // October
		mItems.add(getString(R.string.november)); // November
		mItems.add(getString(R.string.december)); // December
		
		// create the adapter
		setListAdapter(new ArrayAdapter<String>(this, 
			android.R.layout.simple_list_item_1, mItems));
		
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With 2 preface chapters, positions 0 and 1 open those chapters; position 2 opens January
		// with offset 0 and position 13 opens December with offset 11.
		if (position < mNumPrefaceChapters){
			Intent intent = new Intent(this, Reading.class);
			int taskflags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
					intent.setFlags(taskflags);
			intent.putExtra(Reading.EXTRA_CHAPTER_ID, mPrefaceIds.get(position));
			intent.putExtra(Reading.EXTRA_ITEM_ID, mItemId);
			startActivity(intent);
		}
		else {

			Intent intent = new Intent(this, DevotionalDayList.class);
			intent.putExtra(DevotionalDayList.EXTRA_ITEM_ID, mItemId);
			intent.putExtra(DevotionalDayList.EXTRA_MONTH_OFFSET, position-mNumPrefaceChapters);
			startActivity(intent);
		}
    }
}
