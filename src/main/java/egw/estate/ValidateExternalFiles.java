package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import java.io.File;

/**
 * NOTE: Currently only works for databases
 */
public class ValidateExternalFiles {
  
  private static final String TAG = "ValidateExternalFiles";
  private static final boolean LOGV = false;
  
  /**
   * Set once and never cleared in this class, so the reinitialize button starts Initialize at most
   * once per process.
   */
  private static Initialize mInit;
  
  /**
   * Run all checks!
   * 
   * @param activity
   * @param dbHelperExt
   * @return
   */
  public static boolean runAll(Activity activity, DatabaseHelperExternal dbHelperExt) {
    return runDatabaseCheck(activity, dbHelperExt);
  }

  /**
   * Checks to see whether the external databases are present, 
   * and puts up a dialog prompt.
   * 
   * @param activity
   */
  public static boolean runDatabaseCheck(Activity activity, DatabaseHelperExternal dbHelperExt) {
    PreferenceSystem system = PreferenceSystem.getSystem(activity);
    // Version sync runs only when the stored path is present; otherwise the dialog is shown and
    // false is returned.
    if (!isDatabasePathInPlace(system)) {
      //alert dialog is here.
      Log.e(TAG, "Database was tampered with.");
      showAlertDialogDatabaseIsGone(activity);
      return false;
    } else {
      syncDatabaseVersion(dbHelperExt, system);
    }
    return true;
  }
  
  /**
   * Upgrades the external database if its stored version is not the current one.
   * 
   * If there's no preference data for the database, 
   * then the old version is set to 0.
   *  
   * @param dbHelperExt
   * @param system
   */
  private static void syncDatabaseVersion(DatabaseHelperExternal dbHelperExt, PreferenceSystem system) {
    boolean isCorrectVersion = false;
    // The target version is 3; any other stored version, lower or higher, is passed to onUpgrade.
    int version = (system == null) ? 0 : system.getExternalDatabaseVersion();
    
    isCorrectVersion = (version == 3);  
    
    if (!isCorrectVersion) {
      dbHelperExt.onUpgrade(version, 3);
    } 
  }
  
  /**
   * Alerts the user that the external database is gone, 
   * offering to exit or reinitialize the files.
   * 
   * @param activity
   */
  public static void showAlertDialogDatabaseIsGone(final Activity activity) {
    // Posted to the UI thread so that callers on a background thread can still show the dialog.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        new AlertDialog.Builder(activity)
        .setMessage(R.string.alert_message_database_moved)
        .setCancelable(false)
        .setPositiveButton(R.string.button_mount_and_exit, new DialogInterface.OnClickListener() {
          // Ends the process outright instead of finishing the activity.
          public void onClick(DialogInterface dialog, int id) {
            //exit, allow user to mount
            System.exit(1);
          }
        })
        .setNegativeButton(R.string.button_reinitialize, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            //reset first
            EGWApplication.getInstance().reinitExternalDb();
            
            // A setup that already ran to its end leaves mInit set, so the flag tells whether
            // one still runs.
            if (mInit == null || !Dashboard.mIsInitializing) {
              //start a reinitialization.
              mInit = new Initialize(activity);
              mInit.execute("");
              Dashboard.mIsInitializing = true;
            } 
          }
        })
        .show();
      }
    });
  }

  /**
   * Checks whether the database path stored in the system preferences 
   * still exists. Returns true if no path is stored.
   *  
   * @param system
   */
  public static boolean isDatabasePathInPlace(PreferenceSystem system) {
    String pathToDb = system.getExternalDatabasePath();
    
    // No stored path means there is nothing to check, so it counts as in place.
    if (pathToDb == null) {
      return true;
    } else {
      File fileToDb = new File(pathToDb);
      return fileToDb.exists();     
    }
  }
  
  
  ///////////////
  // MEDIA CHECK
  ///////////////

  /**
   * Validate if there is media present, and it has been selected in user preferences.
   * 
   * @param activity
   * @return
   */
  public static boolean validateExternalMedia(Activity activity) {
    // Passes no listener, so continuing only changes the preference.
    return validateExternalMedia(activity, null);
  }

  public interface ExternalMediaListener {
    public void onContinue();
  }
  /**
   * Alerts user when external media is not present. Currently only checks 
   * for when storing on external.
   * 
   * listener is called after the "continue" button is pressed.
   * 
   * @param activity
   * @param listener
   */
  public static boolean validateExternalMedia(final Activity activity, final ExternalMediaListener listener) {
    // Returns false while the dialog is up. The only later signal is the listener, after the user
    // switches to internal storage, since the other button ends the process. Must be called on the
    // UI thread, because show runs directly.
    final PreferenceUser user = PreferenceUser.getUser(activity);
    //will only check when using external storage for downloads
    if (user.canStoreDownloadsOnExternal() && !FileManager.isExternalMediaWritable()) {
      //alert user
      final String state = Environment.getExternalStorageState();
      new AlertDialog.Builder(activity)
        .setMessage(activity.getString(R.string.alert_message_external_media_not_mounted) + state)
        .setCancelable(false)
        .setPositiveButton(R.string.button_mount_and_exit, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            //exit, allow user to mount
            System.exit(1);
          }
        })
        .setNegativeButton(R.string.button_continue_with_internal, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            //change pref to internal
            user.setStoreDownloadsOnExternal(false);
            user.save();
            if (listener != null) listener.onContinue();
          }
        })
        .show();
      return false;
    } else {
      return true;
    }
  }
}
