/*
 * Lets the user search the word list of a downloaded dictionary in an auto-complete field and open
 * a chosen word in DictionaryWord. onCreate sets the layout and action bar; handleIntent then
 * loads the download item by id and sets the title, plus a back-to-group click when the item has a
 * store group. It wires the field's listeners, opens the item's SQLite file into mDb, and fills
 * MySearchAdapter with the suggestions for the empty query. Later typed text is queried again
 * against mDb through the adapter's runQueryOnBackgroundThread, and onDestroy closes mDb.
 */
package egw.estate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelDictionaryWord;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStoreGroup;
import egw.estate.views.MySearchAutoComplete;

public class DictionaryList extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{
	public static final String EXTRA_ITEM_ID = "egw.estate.extra_item_id";
	// database instance used by cursor adapter
	private SQLiteDatabase mDb;
	
	// hold the current item id yielded from model
	private int mItemId;
	
	// tag used for logging
	private static final String TAG = "EGW.DictionaryList";

	// reference the searcher
	MySearchAutoComplete mAutoComplete;
	/**
	 * Holds cursors from ModelDictionaryWord.getSearchSuggestions over mDb, so it is created only
	 * once mDb is open.
	 */
	private MySearchAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupContentView();
		handleIntent(getIntent());
	}
	
	private void setupContentView() {
		setContentView(R.layout.dictionary_list);
		
		// grab navbar instance
		setupActionBar();
	}

	/**
	 * Setup the actionbar with the app name as title
	 */
	private void setupActionBar() {
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		
		// create home intent
		Intent homeIntent = new Intent(this, Dashboard.class);
		
		// set title and home button
		actionbar.setTitle(getString(R.string.app_name));
		actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
	}

	private void handleIntent(Intent intent) {
		Log.i("intent", "handle intent");
		
		// Get the extras from the intent object.
		mItemId = intent.getExtras().getInt(EXTRA_ITEM_ID);
		
		// grab instances
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;

		// get the current model data
		ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereId(dbHelperExt, mItemId);
		

		// Finishing here leaves mDb null and the field unwired; onDestroy's null check covers
		// that.
		if (item == null) {
			Log.e(TAG, "There is no item for the id "+mItemId);
			Toast.makeText(this, "There is no item for the id "+mItemId, 
				Toast.LENGTH_SHORT).show();

			finish();
		}
		else {

			// grab navbar instance
			ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
			actionbar.setTitle("< "+item.getTitle());
			
			// look if there is a group
			final ModelStoreGroup storeGroup = item.getStoreGroup();
			if (storeGroup != null) {
				actionbar.setOnTitleClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						int taskflags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
						intent.setFlags(taskflags);
						intent.setClass(DictionaryList.this, DownloadListItem.class);
						intent.putExtra(DownloadListGroup.EXTRA_GROUP_ID, storeGroup.getId());
						startActivity(intent);
						DictionaryList.this.finish();
					}
				});
			}

			// grab instance of the auto complete
			mAutoComplete = (MySearchAutoComplete) findViewById(R.id.auto_complete);
			mAutoComplete.setThreshold(0);
			mAutoComplete.setOnItemClickListener(this);
			mAutoComplete.setOnItemSelectedListener(this);
			// The field's back-button callback runs MyOnBackButtonPressed, which calls this
			// activity's onBackPressed.
			mAutoComplete.setBackButtonListener(new MyOnBackButtonPressed());
			
			try {
				// open the local database
				mDb = Utilities.openDownloadedDatabase(this, item, dbHelper, dbHelperExt);
				
				// Depends on the open above: getSearchSuggestions queries mDb immediately for the
				// empty string to fill the initial list.
				mAdapter = new MySearchAdapter(this, getSearchSuggestions(""));
				mAutoComplete.setAdapter(mAdapter);
				mAutoComplete.setOnItemClickListener(this);
				
			} catch (MySqliteException e) {
				// mDb stays null and no adapter is set before the activity finishes.
				Log.e(TAG, "Could not open the database connection. Error: " +e.getMessage());
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				
		// The adapter item is the cursor moved to the tapped row; its word column and mItemId are
		// passed so DictionaryWord can open the same download.
		SQLiteCursor cursor = (SQLiteCursor) listView.getItemAtPosition(position);
		
		Intent intent = new Intent(this, DictionaryWord.class);
		intent.putExtra(DictionaryWord.EXTRA_ITEM_ID, mItemId);
		intent.putExtra(DictionaryWord.EXTRA_WORD, cursor.getString(cursor.getColumnIndex(ModelDictionaryWord.COL_WORD)));
		startActivity(intent);
        
		
    }

	/**
	 * Selection events need no handling; both callbacks exist only to satisfy
	 * OnItemSelectedListener.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	/**
	 * Every suggestion query, initial or filtered, goes through this method against the current
	 * mDb.
	 */
	private Cursor getSearchSuggestions(String query) {
		
		
		// get a cursor from the database that matches the current query
		return ModelDictionaryWord.getSearchSuggestions(mDb, query);
	}

	/**
	 * CursorAdapter's filter calls runQueryOnBackgroundThread off the UI thread and swaps in the
	 * returned cursor.
	 */
	private class MySearchAdapter extends SearchCursorAdapter {

		public MySearchAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// A null constraint becomes "", giving the same query as the initial list.
			if (constraint == null) {
				constraint = "";
			}
			
			return getSearchSuggestions(constraint.toString());
		}
	}
	
	/**
	 * Forwards the search field's back button to the activity so it leaves this screen.
	 */
	private class MyOnBackButtonPressed extends MySearchAutoComplete.OnBackButtonPressed {
		@Override
		public void onBack() {
			DictionaryList.this.onBackPressed();
		}
	}
}
