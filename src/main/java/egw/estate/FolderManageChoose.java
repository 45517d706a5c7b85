/*
 * Lists every folder from the database as an indented list, lets the user pick one and returns its
 * id to the caller as RESULT_OK with EXTRA_FOLDER_ID. Cancel returns RESULT_CANCELED with no data.
 * When the caller sets EXTRA_IS_SELECT_ONLY, the bottom panel is hidden and the pick is not saved
 * as the last used folder. Otherwise the pick is also written to the default shared preferences.
 * The New action opens FolderManageNew and rebuilds the list when it reports a created folder.
 */
package egw.estate;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelFolder;
import egw.estate.models.SharedPreference;

import java.util.List;

/**
 * @desc	Used when choosing a folder.
 * @set_result	-1 + (Intent) data.putExtra(EXTRA_FOLDER_ID, id) | 0
 */
public class FolderManageChoose extends ListActivity {
	
	/**
	 * Read once in onCreate from the launching intent, defaulting to false. It decides both
	 * whether the bottom panel shows and whether a pick is persisted.
	 */
	private boolean mIsSelectOnly;
	
	public static final String EXTRA_FOLDER_ID = "egw.estate.extra_folder_id";
	public static final String EXTRA_IS_SELECT_ONLY = "egw.estate.extra_is_select_only";
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.folder_manage_list );
		
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.setTitle( getResources().getString(R.string.folder_choose) );
		
		mIsSelectOnly = getIntent().getBooleanExtra(EXTRA_IS_SELECT_ONLY, false);
		
		if(mIsSelectOnly){
			// Select-only callers see the list alone, without the bottom panel.
			findViewById(R.id.bottom_panel).setVisibility(View.GONE);
		}
		
		setupListAdapter();
	}
	
	private void setupListAdapter() {
		
		DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
		// Each node carries a folder and its depth, which the adapter turns into leading spaces.
		List<ModelFolderNode> folderNodes = ModelFolder.getFlattenedFolderList(dbHelper);
		
		// R.id.title is only the text view id for ArrayAdapter; getView inflates its own row
		// layout and sets that view itself.
		setListAdapter(new FolderListAdapter(this, R.id.title, folderNodes));
	}
	
	public void onClickCancel(View view) {
		
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onClickNew(View view) {
		
		Intent intent = new Intent(this, FolderManageNew.class);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		
		// A child that is canceled or finishes without a result can deliver null data, so data is
		// checked before its extras are read.
		if(resultCode == RESULT_OK && data != null){
			
			int newFolderId = data.getIntExtra(FolderManageNew.EXTRA_NEW_FOLDER_ID, -1);
					
			// -1 is the default when the extra is absent, so only a real new id reloads the whole
			// list and shows the added folder.
			if(newFolderId > -1){
				setupListAdapter();
			}
		}
	}
	
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ){
		
		super.onListItemClick(l, v, position, id);
		
		ModelFolderNode item = (ModelFolderNode) l.getItemAtPosition(position);
		
		// The last used folder is stored only in normal mode, so picking a parent for a new folder
		// leaves it unchanged.
		if(!mIsSelectOnly){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putInt(SharedPreference.USER_LAST_USED_FOLDER_ID, item.folder.getId());
			// commit writes synchronously, so the value is saved before finish returns control to
			// the caller.
			editor.commit();	
		}
		
		Intent data = new Intent();
		data.putExtra(EXTRA_FOLDER_ID, item.folder.getId());
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	/*
	 * The custom array adapter for folders list.
	 */
	private class FolderListAdapter extends ArrayAdapter<ModelFolderNode> {
		
		/**
		 * Depth 2 gives 6 leading spaces.
		 */
		private final static int SPACES_PER_DEPTH = 3;
		
		public FolderListAdapter( Context context, int textViewResourceId, List<ModelFolderNode> objects ) {
			super( context, textViewResourceId, objects );
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			
			View v = convertView;
			
			// Recycled row views are reused, and a row is inflated only when none is passed in.
			if(v == null){
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.folder_manage_adapter, null);
			}
			
			ModelFolderNode item = getItem(position);
			
			String spaces = "";
			// Depth 0 adds nothing and depth 1 adds three spaces before the name.
			for(int i = 0; i < item.depth * SPACES_PER_DEPTH; i++){
				spaces += " ";
			}
			
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(spaces + item.folder.getName());
			
			return v;
		}
	}
}
