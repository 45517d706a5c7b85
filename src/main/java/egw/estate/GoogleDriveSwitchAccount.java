/*
 * Shows a progress message while DriveHelper requests the Drive service. Results of activities
 * started for that request are forwarded to DriveHelper.
 */
package egw.estate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class GoogleDriveSwitchAccount extends Activity {
	
	private DriveHelper mDrive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.progress);
		TextView message = (TextView) findViewById(R.id.progressMessage);
		message.setText(R.string.pref_switch_google_acc);
		
		mDrive = new DriveHelper(this);
		mDrive.requestService();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The screen closes only when DriveHelper reports that it handled the result; other
		// results get default handling.
		if (mDrive.onActivityResult(requestCode, resultCode, data)) {
			finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}	
	}
}
