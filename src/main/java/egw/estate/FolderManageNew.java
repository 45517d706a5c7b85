/*
 * Creates a folder from a typed name under a chosen parent and returns the new id as RESULT_OK
 * with EXTRA_NEW_FOLDER_ID. The parent starts as ModelFolder.getLatestUsedFolder. It can be
 * replaced by launching FolderManageChoose in select-only mode, which avoids overwriting the
 * stored last used folder. Save is enabled only while the name field holds text. On save the
 * folder is inserted through the cached ormlite Dao.
 */
package egw.estate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelFolder;

import java.sql.SQLException;

/**
 * @desc	Used to add a new folder.
 * @incoming	None
 * @set_result	-1 + (Intent) data.putExtra(EXTRA_NEW_FOLDER_ID, newFolderId) | 0
 */
public class FolderManageNew extends Activity {
	
	private Button mButtonSave;
	private EditText mEditText;
	private Button mButtonFolder;
	
	/**
	 * Set as the new folder's parent on save. It is replaced only by a successful lookup in
	 * onActivityResult.
	 */
	private ModelFolder mParentFolder;
	
	public static final String EXTRA_NEW_FOLDER_ID = "egw.estate.extra_new_folder_id";
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.file_manage_add );
		
		mParentFolder = ModelFolder.getLatestUsedFolder(this, EGWApplication.getInstance().mDbHelper);
		
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.setTitle( getResources().getString(R.string.folder_add) );
		
		mButtonFolder = (Button) findViewById(R.id.button_folder);
		mButtonFolder.setText( mParentFolder.getName() );
		mButtonSave = (Button) findViewById(R.id.button_save);
		// The name field starts empty, so saving is blocked until something is typed.
		mButtonSave.setEnabled(false);
		
		mEditText = (EditText) findViewById(R.id.folder_name);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// Reads the field rather than s; any character, including a single space, enables
				// Save.
				boolean hasNoText = mEditText.getText().toString().equals("");
				
				if(hasNoText){
					mButtonSave.setEnabled(false);
				}else{
					mButtonSave.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
			}
			
			@Override
			public void afterTextChanged( Editable s ) {
			}
		});
	}
	
	public void onClickSave(View view) {
		
		String folderName = mEditText.getText().toString();
		
		try {
			Dao<ModelFolder, Integer> daoFolder = EGWApplication.getInstance().mDbHelper.getCachedDao(ModelFolder.class);
			ModelFolder folder = new ModelFolder();
			folder.setName(folderName);
			folder.setParentFolder(mParentFolder);
			
			// The id is read after create, so the result carries the id assigned on insert.
			daoFolder.create(folder);
			
			Intent data = new Intent();
			data.putExtra(EXTRA_NEW_FOLDER_ID, folder.getId());
			setResult(RESULT_OK, data);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// finish runs even after an SQLException, in which case no result was set and the caller
		// receives the default RESULT_CANCELED.
		finish();
	}
	
	public void onClickCancel(View view) {
		
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	public void onClickFolder(View view) {
		
		Intent intent = new Intent(this, FolderManageChoose.class);
		// Select-only mode keeps the chooser from storing this pick as the last used folder.
		intent.putExtra(FolderManageChoose.EXTRA_IS_SELECT_ONLY, true);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		
		if(resultCode == RESULT_OK){
			
			int parentFolderId = data.getIntExtra(FolderManageChoose.EXTRA_FOLDER_ID, -1);
			
			if(parentFolderId > -1){
				
				// The returned id is resolved to a model; a null lookup keeps the current parent
				// and label.
				ModelFolder parentFolder = ModelFolder.getOne(EGWApplication.getInstance().mDbHelper, parentFolderId);
				
				if(parentFolder != null){
					mParentFolder = parentFolder;
					mButtonFolder.setText(mParentFolder.getName());
				}
			}
		}
	}
}
