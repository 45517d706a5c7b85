/*
 * Imports study center data from Google Drive or from CSV, depending on PreferenceDrive, behind a
 * progress screen. Success shows a toast and finishes with RESULT_IMPORT_OK. On the Drive path,
 * DriveHelper.importStudyCenter reports through a listener with null on success or the exception.
 * Each exception leads to one of these: a new service request, an authorization request, a
 * no-internet dialog or the retry dialog. Listener UI work is posted through runOnUiThread. Back
 * is ignored while DriveHelper's import or export flag is set.
 */
package egw.estate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import egw.estate.models.PreferenceDrive;

import java.io.IOException;

public class ImportStudyCenter extends Activity {

  private DriveHelper mDrive;
  /**
   * Equals Activity.RESULT_FIRST_USER, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so
   * callers must compare against this constant.
   */
  public static final int RESULT_IMPORT_OK = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.progress);
    TextView message = (TextView) findViewById(R.id.progressMessage);
    message.setText(R.string.importing_from_drive);

    PreferenceDrive drivePref = PreferenceDrive.getDrive(this);

    if(drivePref.useDrive()){

    	if(!Utilities.isInternetAvailable(this)){

    		// When offline, no DriveHelper is created and no import starts.
    		Utilities.createAlertDialogNoInternet(this).show();
    		
    	}else{
    		
    		mDrive = new DriveHelper(this);
    		
    		try {
    			
    			// getDriveService can throw ShowErrorDialogException, which the catch below turns
    			// into a Play Services dialog.
    			DriveHelper.importStudyCenter(this, mDrive.getDriveService(), new DriveHelper.OnImportFinishedListener() {
    				
    				@Override
    				void onFinished(Exception e) {
    					
    					if(e == null){
    						runOnUiThread(new Runnable() {
    							
    							@Override
    							public void run() {
    								complete();
    							}
    						});
    					}else{
    						if(e instanceof DriveHelper.ServiceIsNull){

    							// A missing service leads to a new service request instead of an
    							// error dialog.
    							mDrive.requestService();

    						} else if(e instanceof UserRecoverableAuthIOException){

    							// The exception carries the intent that lets the user grant Drive
    							// access.
    							mDrive.requestAuthorization(
    									((UserRecoverableAuthIOException) e).getIntent());

    						} else if (e instanceof IOException){
    							// IO likely means no internet connection
    							if(!Utilities.isInternetAvailable(ImportStudyCenter.this)){
    								runOnUiThread(new Runnable() {

    									@Override
    									public void run() {
    										Utilities.createAlertDialogNoInternet(ImportStudyCenter.this).show();
    									}
    								});
    							}else{
    								// A connection is present, so the IOException is treated as a
    								// Drive failure.
    								e.printStackTrace();
    								
    								runOnUiThread(new Runnable() {
    									
    									@Override
    									public void run() {
    										error();
    									}
    								});
    							}
    						}else{
    							e.printStackTrace();
    							
    							runOnUiThread(new Runnable() {
    								
    								@Override
    								public void run() {
    									error();
    								}
    							});
    						}
    					}
    				}
    			});
    		} catch (DriveHelper.ShowErrorDialogException e) {
    			// Request code 2000 tags the Play Services error dialog's resolution request.
    			GooglePlayServicesUtil.getErrorDialog(e.errorResult,
    					this, 2000).show();
    		}

    	}

    }else{
      // Without Drive, the CSV import runs on the UI thread; complete() follows only when it read
      // the files.
      if (CsvStudyCenter.doImport(this, EGWApplication.getInstance().mDbHelper)) {
        complete();
      } else {
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        finish();
      }
    }
  }
  
  /**
   * Offers retry and cancel; what each button does is decided inside Utilities.createAlertDialog.
   */
  private void error(){
	  Utilities.createAlertDialog(
				R.string.error_drive, R.string.dialog_retry,
				R.string.dialog_cancel, ImportStudyCenter.this).show();
  }

  private void complete() {

    // The message is a literal string, not a string resource.
    Toast.makeText(ImportStudyCenter.this, "Import complete.", Toast.LENGTH_SHORT).show();
    setResult(RESULT_IMPORT_OK);

    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // DriveHelper returns true when the result belonged to its service or authorization request.
    if(!mDrive.onActivityResult(requestCode, resultCode, data)){
      // if we don't have to be concerned with auth code
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    // do not go back while importing or exporting
    if (!DriveHelper.isExporting && !DriveHelper.isImporting) {
      super.onBackPressed();
    }
  }
}
