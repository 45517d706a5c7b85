/*
 * Screen and helper for installing available book updates. The button handler may first show a
 * large-download warning, then hands off to the static updateBooks. That method runs a start
 * callback on the caller's thread, then walks every store group on a new thread and calls
 * updateGroup on those reporting an update. It runs a finish callback from that worker thread,
 * which the activity uses to close its progress dialog and itself.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.dao.Dao;

import egw.estate.models.ModelStoreGroup;
import egw.estate.models.PreferenceSystem;

public class UpdateBooks extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_books);
	}
	
	public void onClickUpdateBooks(View view) {
		final PreferenceSystem system = PreferenceSystem.getSystem(this);
		// Cancel does nothing and OK updates once. The third button saves the preference that
		// turns the warning off for good, then updates.
		if(system.shouldNotifyLargeDownload()) {
			new AlertDialog.Builder(this)
				.setMessage(getString(R.string.notify_large_download_message))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_updateBooks();
					}
				}).setNeutralButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton(getString(R.string.button_stop_showing_this), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						system.setNotifyLargeDownload(false);
						system.save();
						_updateBooks();
					}
				}).show();
		} else
			_updateBooks();
	}
	
	private void _updateBooks() {
		final ProgressDialog dialog = new ProgressDialog(this);
		updateBooks(this, new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread after all groups are processed or after an exception,
				// so the activity closes in either case.
				dialog.dismiss();
				finish();
			}
		});
	}
		
	public static void updateBooks(Context context) {
		updateBooks(context, null, null);
	}
	
	public static void updateBooks(final Context context, Runnable start, final Runnable finish) {
		// The start callback runs synchronously before the thread starts, so the progress dialog
		// is shown before any group is checked.
		if(start != null)
			start.run();
		new Thread() {@Override public void run() {
			try {
				DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
				DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
				Dao<ModelStoreGroup, Integer> daoStoreGroup = dbHelper.getCachedDao(ModelStoreGroup.class);
				for(ModelStoreGroup group : daoStoreGroup.queryForAll()) {
					if(group.isUpdateAvailable(dbHelper, dbHelperExt))
						group.updateGroup(context, dbHelper, dbHelperExt);
				}
			} catch (Exception e) {
				// Any exception stops the loop at that group, and groups after it are not checked
				// in this run.
				e.printStackTrace();
			} finally {
				if(finish != null)
					finish.run();
			}
		}}.start();
	}
	
	public void onClickCancel(View view) {
		finish();
	}
}
