/*
 * Runs a study center export as soon as the activity starts, showing a progress screen meanwhile.
 * When the Drive preference is on, DriveHelper exports asynchronously and reports through a
 * listener, whose UI work is posted back with runOnUiThread. Authorization and service problems
 * are handed to the DriveHelper, and activity results come back through onActivityResult to the
 * same helper. Otherwise CsvStudyCenter writes the export synchronously on the main thread, and
 * the activity closes with a toast. Back presses are ignored while DriveHelper's static export or
 * import flags are set.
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

/**
 * Exports the study center, either to Drive or as CSV.
 */
public class ExportStudyCenter extends Activity {
    // used during exporting of data to Drive
    private DriveHelper mDrive;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.progress);

        TextView tv = (TextView) this.findViewById(R.id.progressMessage);
        tv.setText(R.string.exporting_to_drive);

        PreferenceDrive drive = PreferenceDrive.getDrive(this);
        if (drive.useDrive()) {
            // Without a connection only the dialog is shown; the activity stays open on the
            // progress screen.
            if (!Utilities.isInternetAvailable(this)) {
                Utilities.createAlertDialogNoInternet(this).show();
                return;
            }

            mDrive = new DriveHelper(this);
            try {
                DriveHelper.exportStudyCenter(this, mDrive.getDriveService(),
                        new DriveHelper.OnExportFinishedListener() {
                    public void onFinished(Exception e) {
                        if (e == null) {
                            ExportStudyCenter.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    ExportStudyCenter.this.complete();
                                }
                            });
                        } else {
                            // A missing service is passed to the helper to ask the user for it;
                            // this branch shows no error dialog.
                            if (e instanceof DriveHelper.ServiceIsNull) {
                                mDrive.requestService();
                            }
                            else if (e instanceof UserRecoverableAuthIOException) {
                                // UserRecoverableAuthIOException is an IOException subclass, so it
                                // has to be tested before the IOException branch or it would get
                                // the generic error handling.
                                mDrive.requestAuthorization(
                                        ((UserRecoverableAuthIOException) e).getIntent());
                            } else if (e instanceof IOException) {
                                // A plain IOException is treated as lost connectivity when no
                                // internet is available now; otherwise it is printed and the retry
                                // dialog is shown.
                                if (!Utilities.isInternetAvailable(ExportStudyCenter.this)) {
                                    ExportStudyCenter.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Utilities.createAlertDialogNoInternet(
                                                    ExportStudyCenter.this).show();
                                        }
                                    });
                                }
                                else {
                                    e.printStackTrace();
                                    ExportStudyCenter.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            error();
                                        }
                                    });
                                }
                            } else if (e instanceof DriveHelper.ModifiedDateOutOfSync) {
                                // nothing to do here
                            } else {
                                e.printStackTrace();
                                ExportStudyCenter.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        error();
                                    }
                                });
                            }
                        }
                    }
                });
            } catch (DriveHelper.ShowErrorDialogException e) {
                // Play services reported a problem; its error dialog uses request code 2000.
                GooglePlayServicesUtil.getErrorDialog(e.errorResult,
                        this, 2000).show();
            }
        } else {
            // complete() runs only when doExport wrote the files; either way the activity closes.
            if (CsvStudyCenter.doExport(this, EGWApplication.getInstance().mDbHelper)) {
                complete();
            } else {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Shown for unexpected Drive failures, with retry and cancel buttons.
     */
    private void error() {
        Utilities.createAlertDialog(R.string.error_drive, R.string.dialog_retry,
                R.string.dialog_cancel, this).show();
    }

    private void complete() {
        Toast.makeText(this, "Export complete.", Toast.LENGTH_SHORT).show();
        this.finish();
    }

    // called after a process opened a new activity and then returns with a
    // result, used by Drive export
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Result codes the helper doesn't claim fall through to the default handling.
        if (!mDrive.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        if (DriveHelper.isExporting || DriveHelper.isImporting) {
            // ignore back while a Drive export or import is running
        } else {
            super.onBackPressed();
        }
    }
}
