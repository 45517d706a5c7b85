/*
 * Started service that imports the study center from Drive again and again for as long as it runs.
 * onStartCommand starts a single loop on the main-thread handler. Each pass clears the import
 * notification and, when Drive is enabled, starts a worker thread. That thread checks connectivity
 * and the auto-update preference, compares the local annotation and folder files with Drive, and
 * imports only when one of them differs. A successful import posts a toast back through the same
 * handler, and onDestroy removes the pending pass, which ends the loop.
 */
package egw.estate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import egw.estate.models.PreferenceDrive;
import egw.estate.models.PreferenceSystem;

import java.io.IOException;

public class AnnotationSyncService extends Service {
    /**
     * Delay between passes in milliseconds: 300000 ms is 5 minutes.
     */
    private static final int SYNC_FREQUENCY = 300000;
    private static final int NOTIFICATION_ID_IMPORT = 100;
    private NotificationManager notificationManager;
    /**
     * Created when the service is constructed on the main thread, so the loop and the success
     * toast run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Prevents a second loop when more start commands arrive; it is never reset, so each service
     * instance runs at most one loop.
     */
    private boolean isRunningImportLoop = false;

    private Runnable importRunnable = new Runnable() {
        @Override
        public void run() {
            doImport();
            // Each pass schedules the next one; doImport returns as soon as its worker thread is
            // started, so the interval runs from the start of a pass, not from the end of the
            // import.
            mHandler.postDelayed(importRunnable, SYNC_FREQUENCY);
        }
    };

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loop ends with the service.
        mHandler.removeCallbacks(importRunnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunningImportLoop) {
            isRunningImportLoop = true;
            // The first pass runs right away, and later ones follow every SYNC_FREQUENCY ms.
            mHandler.post(importRunnable);
        }

        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance begins its own loop on its next start command.
        return START_STICKY;
    }

    private void doImport() {
        // Clears any notification shown under NOTIFICATION_ID_IMPORT before each pass.
        notificationManager.cancel(NOTIFICATION_ID_IMPORT);
        final PreferenceDrive drivePref = PreferenceDrive.getDrive(this);
        final DriveHelper driveHelper = new DriveHelper(this);

        if (drivePref.useDrive()) {
            // Network and Drive calls run on a new thread for each pass, keeping them off the
            // handler's thread.
            new Thread() {
                @Override
                public void run() {
                    if (Utilities.isInternetAvailable(AnnotationSyncService.this)) {
                        PreferenceSystem system = PreferenceSystem.getSystem(AnnotationSyncService.this);
                        if (system.shouldAutoUpdate()) {
                            try {
                                // Returns without importing when both files are in sync with
                                // Drive.
                                if (!fileNeedsUpdating(drivePref, driveHelper)) {
                                    return;
                                }
                            } catch (DriveHelper.ServiceIsNull serviceIsNull) {
                                // ServiceIsNull and IOException are only logged, and the import
                                // below still runs; any other exception ends this pass.
                                serviceIsNull.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                DriveHelper.importStudyCenter(AnnotationSyncService.this,
                                        driveHelper.getDriveService(), new DriveHelper.OnImportFinishedListener() {
                                    @Override
                                    void onFinished(Exception e) {
                                        if (e == null) {
                                            // The toast is posted through mHandler so that it is
                                            // shown on the main thread rather than the worker.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(AnnotationSyncService.this, "Study center synced",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (DriveHelper.ShowErrorDialogException errorDialog) {

                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * True when the annotation file or the folder file is not in sync with Drive. If the
     * annotation file is not, the folder file is not checked.
     */
    private boolean fileNeedsUpdating(PreferenceDrive drivePref, DriveHelper driveHelper)
            throws DriveHelper.ServiceIsNull, IOException {
        // Starts as true and becomes false only when both checks pass; for example, an annotation
        // file in sync with a folder file out of sync gives true.
        boolean fileNeedsUpdating = true;
        Uri fileAnnotation = Uri.fromFile(CsvStudyCenter.getAnnotationFile(this));
        // Each file is compared with Drive using the last-modified value stored for it in the
        // Drive preference.
        if (DriveHelper.isFileInSyncWithDrive(driveHelper.getDriveService(),
                fileAnnotation,
                drivePref.getLastModifiedForAnnotations())) {
            Uri fileFolder = Uri.fromFile(CsvStudyCenter.getFolderFile(this));
            if (DriveHelper.isFileInSyncWithDrive(driveHelper.getDriveService(),
                    fileFolder,
                    drivePref.getLastModifiedForFolder())) {
                fileNeedsUpdating = false;
            }
        }
        return fileNeedsUpdating;
    }

    /**
     * Builds a notification that opens resumeClass when tapped and dismisses itself on tap;
     * posting again with the same id replaces the earlier one.
     */
    private void addNotification(String title, String body, int id, Class<?> resumeClass) {
        Intent notificationIntent = new Intent(this, resumeClass);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(body);

        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        notificationManager.notify(id, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding is not supported; the service works through start commands.
        return null;
    }
}
