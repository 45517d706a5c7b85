/*
 * One-time setup screen that asks two questions in turn and then records that it has run. The
 * first dialog stores whether Google Drive is used and, on yes, starts importing the Study Center
 * through the activity's DriveHelper. Either answer leads to the second dialog, which lets the
 * user pick an auto-update setting. Its OK button stores VERSION as the updater version and closes
 * the activity. Both dialogs are non-cancelable, so complete is reached only through that OK
 * button.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;

import egw.estate.models.PreferenceDrive;
import egw.estate.models.PreferenceSystem;

public class Updater extends Activity {

	public static final int VERSION = 3;
	
	/**
	 * Created in onCreate before start runs, since the Drive import, requestService and
	 * onActivityResult all use it.
	 */
	private DriveHelper mDriveHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updater);
		
		mDriveHelper = new DriveHelper(this);

		start();
	}
	
	private void start() {
		runDrive();
	}
	
	private void complete() {
		PreferenceSystem system = PreferenceSystem.getSystem(this);
		system.setUpdaterVersion(VERSION);
		system.save();
		finish();
	}
	
	private void runDrive() {
		final PreferenceDrive drivePref = PreferenceDrive.getDrive(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Updater.this).setTitle(R.string.pref_use_google)
						.setCancelable(false)
						.setMessage(R.string.pref_use_google_summary)
						.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								drivePref.setUseDrive(true);
								drivePref.save();
								try {
									DriveHelper.importStudyCenter(Updater.this, mDriveHelper.getDriveService(), new DriveHelper.OnImportFinishedListener() {
										@Override
										void onFinished(Exception e) {
											// A missing Drive service is handled by asking
											// DriveHelper to request one, and the resulting
											// account comes back through onActivityResult. Any
											// other exception passed here is ignored.
											if(e instanceof DriveHelper.ServiceIsNull) {
												mDriveHelper.requestService();
											}
										}
									});
								} catch (DriveHelper.ShowErrorDialogException e) {
									GooglePlayServicesUtil.getErrorDialog(
											e.errorResult, Updater.this, 
											2000).show();
								}
								// Called right after the import is started, not from its callback,
								// so the auto-update question appears while the import may still
								// be running. It is also reached after the Play Services error
								// dialog is shown.
								runAutoUpdate();
							}
							
						}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								drivePref.setUseDrive(false);
								drivePref.save();
								runAutoUpdate();
							}
							
						}).show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The account picked for requestService reaches DriveHelper, as in Dashboard and Initialize.
		if (!mDriveHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void runAutoUpdate() {
		final PreferenceSystem system = PreferenceSystem.getSystem(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Index 1 is only preselected on screen: a value is saved only when the user taps
				// an entry. values[which] relies on auto_update_values lining up with
				// auto_update_entries.
				new AlertDialog.Builder(Updater.this).setTitle(R.string.init_auto_update_select_title)
						.setCancelable(false)
						.setSingleChoiceItems(R.array.auto_update_entries, 1,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String[] values = getResources().getStringArray(
												R.array.auto_update_values);
										system.setAutoUpdate(values[which]);
										system.save();
									}

								})
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										complete();
									}

								}).show();
			}
		});
	}

}
