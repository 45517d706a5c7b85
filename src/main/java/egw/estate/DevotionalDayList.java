/*
 * Lists the chapter titles for one month of a downloaded devotional book and opens a chosen
 * chapter in Reading. onCreate loads the download item by the id extra, sets up the action bar (a
 * title click returns to DevotionalMonthList), then opens the item's own SQLite file into db.
 * handleIntent queries db for the month named by the month-offset extra. A missing item ends the
 * activity with a toast, a non-devotional item throws, and onDestroy closes db.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelDevotionalBook;
import egw.estate.models.ModelExtDownloadItem;

public class DevotionalDayList extends ListActivity {
	public static final String EXTRA_ITEM_ID = "egw.estate.extra_item_id";
	public static final String EXTRA_MONTH_OFFSET = "egw.estate.extra_month_offset";
	SQLiteDatabase db;
	private int mItemId;
	private static final String TAG = "EGW.DevotionalDayList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the extras from the intent object.
		Intent intent = getIntent();
		// getExtras() is null for an intent with no extras, which makes this throw; callers such
		// as DevotionalMonthList always put EXTRA_ITEM_ID.
		this.mItemId = intent.getExtras().getInt(EXTRA_ITEM_ID);
		
		// grab instances
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;

		// get the current model data
		ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereId(dbHelperExt, mItemId);

		// set the content view
		setupContentView(item);
		

		// setupContentView has already run with the null item and simply left the title unset;
		// finishing here leaves db null, which is why onDestroy checks it.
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

			
			try {
				// On failure db stays null and the return skips handleIntent, so no cursor query
				// runs against it.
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

	private void setupContentView(ModelExtDownloadItem item) {
		setContentView(R.layout.list_generic);
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);

		// create home intent
		Intent homeIntent = new Intent(this, Dashboard.class);
		
		// set title and home button
		if (item != null) {
			actionbar.setTitle("< "+item.getTitle());
		}
		actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
		// Goes back to the month list of the same item, reusing an existing instance through
		// REORDER_TO_FRONT, and finishes this day list.
		actionbar.setOnTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				int taskflags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
				intent.setFlags(taskflags);
				intent.setClass(DevotionalDayList.this, DevotionalMonthList.class);
				intent.putExtra(DevotionalMonthList.EXTRA_ITEM_ID, mItemId);
				startActivity(intent);
				DevotionalDayList.this.finish();
			}
		});
	}

	private void handleIntent(Intent intent) {
		
		// Defaults to 0 when absent; DevotionalMonthList sends its list position minus the preface
		// count, so 0 is the January row.
		int monthOffset = intent.getIntExtra(EXTRA_MONTH_OFFSET, 0);
		Cursor cursorChapters = ModelDevotionalBook.getChaptersForMonth(db, monthOffset);
		
		// The activity manages this cursor's lifecycle from here on, so it is not closed in this
		// class.
		startManagingCursor(cursorChapters);
		int[] to = new int[] {R.id.chapter_title};
		final String[] cols = new String[] {
			ModelDevotionalBook.COL_TITLE,
		};

		// create the adapter
		ListAdapter adapter = new SimpleCursorAdapter(this,
			R.layout.cursor_list_adapter, cursorChapters, cols, to);
		setListAdapter(adapter);
		
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		
		// The adapter item is the cursor moved to the tapped row; its "_id" and mItemId are both
		// sent so Reading can open the same download and chapter.
		SQLiteCursor cursor = (SQLiteCursor) l.getItemAtPosition(position);
		int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
		
		Intent intent = new Intent(this, Reading.class);
		int taskflags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		intent.setFlags(taskflags);
		intent.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
		intent.putExtra(Reading.EXTRA_ITEM_ID, mItemId);
		startActivity(intent);
		
        
		
    }
}
