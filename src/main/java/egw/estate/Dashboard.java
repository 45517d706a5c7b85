/*
 * Home screen that checks the external database and media on each start, then either runs
 * first-time initialization or starts annotation sync, store catalog parsing and the updater.
 * onCreate picks up a retained Initialize task after a configuration change. It also starts
 * background sync of downloaded items, schedules an update check ten seconds later and shows a
 * one-time notice about a newer app. onStart puts all normal work behind the database checks, and
 * those checks can end in a dialog that exits the process. The static mIsInitializing flag is set
 * when initialization starts, and while it is set, sync and parsing are held back.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelHistory;
import egw.estate.models.ModelStore;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class Dashboard extends Activity

{

    private static final String TAG = "EGW.Dashboard";
    public static final boolean LOGV = false;
    /**
     * Read by CustomExceptionHandler to decide whether crash reports are uploaded.
     */
    public static final boolean LOG_TO_SERVER = false;
    /**
     * Static, so it outlives recreated activity instances; set in handleIntent when an Initialize
     * task starts, and checked before reusing that task or starting sync and parsing.
     */
    public static Boolean mIsInitializing = false;
    /**
     * Intent extra; when true, onStart only finishes the activity and handles nothing else.
     */
    public static final String EXIT_APP = "egw.estate.exit_app";
    /**
     * Static guard so the new-version notice is considered at most once per process, however often
     * the activity is created.
     */
    private static boolean sNotificationShowed;
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    private ModelHistory mHistory;
    private View mIconCurrentlyReading;

    /**
     * Initialization task owned by this instance; handed to the next instance through
     * onRetainNonConfigurationInstance.
     */
    private Initialize mInit;
    /**
     * Created when the activity is built, so runnables posted to it run on the UI thread.
     */
    private Handler handler = new Handler();
    private DriveHelper mDriveHelper;
    /**
     * Default-preferences key that records the new-version dialog was shown, so later launches
     * skip it.
     */
    private static final String KEY_DIALOG_SHOWED
            = "egw.estate.KEY_DIALOG_SHOWED";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        mIconCurrentlyReading =
                findViewById(R.id.icon_currently_reading);

        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.setTitle(getResources().getString(R.string.app_name));

        // A retained task is reused only while initialization is still flagged as running;
        // otherwise it is dropped.
        Initialize retained = (Initialize) getLastNonConfigurationInstance();
        if (retained != null && mIsInitializing)
        {
            // Hands the new activity to the retained task before this instance adopts it.
            retained.onRetainConfiguration(this);
            mInit = retained;
        }

        // Sync of downloaded items touches both database helpers and runs on its own thread so
        // onCreate is not blocked.
        new Thread() {
            public void run() {
                SyncDownloadedItems.run(
                        EGWApplication.getInstance().mDbHelper,
                        EGWApplication.getInstance().mDbHelperExt);
            }
        }.start();

        // Update check runs 10000 ms (10 s) after creation, on the UI thread through the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdatesService.run(Dashboard.this);
            }
        }, 10000);

        // The static guard inside means a recreated activity does not repeat the notice.
        showNewVersionDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Error path for an earlier SQLException or a missing external helper; every route through
        // this branch returns, so normal intent handling is skipped.
        if (EGWApplication.getInstance().mHadSQLException
                || EGWApplication.getInstance().mDbHelperExt == null)
        {
            if(EGWApplication.getInstance().mDbHelperExt == null)
            {
                PreferenceSystem system = PreferenceSystem.getSystem(this);
                // A missing helper whose database file is no longer at its recorded path gets its
                // own dialog instead of the delete-or-exit one.
                if(!ValidateExternalFiles.isDatabasePathInPlace(system))
                {
                    Log.e(TAG, "Database was tampered with.");
                    ValidateExternalFiles.showAlertDialogDatabaseIsGone(this);
                    return;
                }
            }
            // With no helper the error dialog appears without checking media; otherwise it appears
            // only when media validation returns true, the same result that lets the normal path
            // proceed below.
            if (EGWApplication.getInstance().mDbHelperExt == null
                    || ValidateExternalFiles.validateExternalMedia(this,
                            new ValidateExternalFiles.ExternalMediaListener() {

                                @Override
                                public void onContinue()
                                {
                                    // Rebuilds the external database helper, then restarts this
                                    // activity with the same intent so onStart runs again.
                                    EGWApplication.getInstance()
                                            .reinitExternalDb();
                                    /*
                                     * Reinit!
                                     */
                                    finish();
                                    startActivity(getIntent());
                                }
                            })) {
                // Both buttons end with finish and System.exit(1); only the positive one first
                // deletes the external database file and clears its stored path and version.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.sqlexception_message)
                        .setPositiveButton(R.string.sqlexception_button_delete,
                                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PreferenceSystem s =
                                PreferenceSystem.getSystem(Dashboard.this);
                        String path = s.getExternalDatabasePath();

                        if (path != null)
                        {
                            File file = new File(path);
                            if (file != null && file.exists())
                            {
                                // Preferences are reset only when the file existed; a missing file
                                // leaves the stored path as it was.
                                file.delete();
                                s.setExternalDatabasePath(null);
                                s.setExternalDatabaseVersion(0);
                                s.save();
                            }
                        }

                        Dashboard.this.finish();
                        // Exit code 1 ends the whole process, so the next launch starts in a new
                        // process.
                        System.exit(1);
                    }
                }).setNegativeButton(R.string.sqlexception_button_exit,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        Dashboard.this.finish();
                                        System.exit(1);
                                    }
                                }).show();
            }
            return;
        }
        // Normal path: continue only when media validation returns true; if the listener fires, it
        // reinitializes the external database and restarts the activity.
        if (ValidateExternalFiles.validateExternalMedia(this,
                new ValidateExternalFiles.ExternalMediaListener() {

                    @Override
                    public void onContinue()
                    {
                        EGWApplication.getInstance()
                                .reinitExternalDb();
                        finish();
                        startActivity(getIntent());
                    }
                }))
        {
            // An intent carrying EXIT_APP=true only finishes this activity.
            if (getIntent().getBooleanExtra(EXIT_APP, false))
            {
                finish();
            }
            else if (ValidateExternalFiles.runAll(this, EGWApplication.getInstance().mDbHelperExt))
            {
                // Reached only when runAll approves the external database; the currently-reading
                // button is refreshed after the intent is handled.
                handleIntent(getIntent());
                checkCurrentlyReadingHistory();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Tells the running Initialize about the configuration change and returns it, so onCreate
        // of the next instance can take it back.
        if (mInit != null)
        {
            mInit.onChangeConfiguration();
            return mInit;
        }
        return null;
    }

    /**
     * Parses the catalog XML of the store row from ModelStore.getOne, only when a row exists and
     * the network is available; a SQLException is logged and ends the call.
     */
    protected void parseStore()
    {
        ModelStore s;
        try
        {
            s = ModelStore.getOne(this, EGWApplication.getInstance().mDbHelper);
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
            return;
        }

        if (s != null && Utilities.isInternetAvailable(this))
        {
            ParseStore parser = new ParseStore(s.getUrlToXml(),
                    Dashboard.this,
                    new ParseStore.OnFinishedListener() {
                        @Override
                        void onFinished() {}
                        @Override
                        void onError(Exception e) {}
                    });
            // The URL goes through the constructor; the execute argument is just an empty string.
            parser.execute("");
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        PreferenceUser user = PreferenceUser.getUser(this);
        // Stores -1 as the search method before opening full-text search; returning true marks the
        // request as handled.
        user.setSearchMethod(-1);
        user.save();

        Intent search = new Intent(this, Search.class);
        search.putExtra(Search.EXTRA_TYPE,
                SearchType.SEARCH_TYPE.FTS);
        startActivity(search);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent comes first so later getIntent calls, such as the restarts in onStart, see the
        // newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not finish the dashboard: it cleans up download records and the TTS cache,
        // then sends the task to the background.
        ModelExtDownloadItem.garbageCollect(this,
                EGWApplication.getInstance().mDbHelper,
                EGWApplication.getInstance().mDbHelperExt);

        final File base = ReadingTTSBrain.getTtsBaseDirectory(this);
        // mkdirs makes sure the directory exists, so the isDirectory check passes whether it
        // already existed or was just created.
        base.mkdirs();

        if (base.isDirectory())
        {
            new Thread() {
                public void run() {
                String[] children = base.list();
                // Deletes each child but keeps base itself; if one child fails, the error is
                // logged and the loop moves on.
                for (String file : children)
                {
                    try
                    {
                        FileManager.deleteRecursive(new File(base, file));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                }
            }.start();
        }

        // Passing true moves the task back even when this is not the task's root activity.
        moveTaskToBack(true);
    }

    /**
     * Enables the currently-reading button and icon only when the latest history entry exists and
     * its download item is still in the external database; both are disabled first, so an earlier
     * enabled state never carries over.
     */
    private void checkCurrentlyReadingHistory()
    {
        View currentlyReading = findViewById(R.id.currently_reading);
        currentlyReading.setEnabled(false);
        mIconCurrentlyReading.setEnabled(false);

        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        mHistory = ModelHistory.getLatest(dbHelper);
        if (mHistory != null)
        {
            ModelExtDownloadItem item =
                    ModelExtDownloadItem.getOneWhereId(
                            EGWApplication.getInstance().mDbHelperExt,
                            mHistory.getDownloadItemId());
            if (item != null)
            {
                currentlyReading.setEnabled(true);
                mIconCurrentlyReading.setEnabled(true);
            }
        }
    }

    private void handleIntent(Intent intent)
    {
        // Not initialized and no initialization running: start Initialize, or show the no-internet
        // dialog; otherwise consider sync, store parsing and the updater.
        if (Utilities.isSystemInitialized(this) == false && mIsInitializing == false)
        {
            Log.v(TAG, "System is not initialized");

            if (!Utilities.isInternetAvailable(this))
                Utilities.createAlertDialogNoInternet(this).show();
            else
            {
                Log.v(TAG, "Running init!");
                mInit = new Initialize(this);
                mInit.execute(new String[] {""});
                // Setting the static flag stops a second Initialize on later intents and holds
                // back sync and parsing in the else branch until it is cleared.
                mIsInitializing = true;
            }
        }
        else
        {
            // Annotation sync starts only when initialization is not flagged as running.
            if(mIsInitializing == false)
                startService(new Intent(this, AnnotationSyncService.class));

            syncRequiredItems();

            PreferenceSystem system = PreferenceSystem.getSystem(this);
            // Master XML parsing comes first when it is due; the per-store parse is then chained
            // from its onFinished, which checks the flags again because they may have changed
            // during the master parse.
            if (system.shouldParseMasterXML()
                    && ParsingConstants.StoreMaster.isParsing == false
                    && !mIsInitializing)
            {
                ParseStoreMaster masterParser = new ParseStoreMaster(this,
                        new ParseStore.OnFinishedListener() {
                            @Override
                            void onFinished() {
                                boolean shouldParse = ModelStore.shouldParse(
                                        Dashboard.this, EGWApplication.getInstance().mDbHelper)
                                        && ParsingConstants.Store.isParsing == false
                                        && !mIsInitializing;
                                if(shouldParse) {
                                    Dashboard.this.parseStore();
                                }
                            }
                            @Override
                            void onError(Exception e) {
                                e.printStackTrace();
                            }
                        });
                masterParser.execute("");
            }
            else
            {
                // Example: master parse not due, store parse due, nothing parsing and no
                // initialization running, so parseStore is scheduled.
                boolean shouldParse = ModelStore.shouldParse(
                        this, EGWApplication.getInstance().mDbHelper)
                        && ParsingConstants.Store.isParsing == false
                        && !mIsInitializing
                        && ParsingConstants.StoreMaster.isParsing == false;
                if (shouldParse) {
                    // The worker thread only posts parseStore back to the UI thread, so the parse
                    // starts after the current callback returns.
                    new Thread() {
                        public void run() {
                            Dashboard.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Dashboard.this.parseStore();
                                }
                            });
                        }
                    }.start();
                }
            }

            // The updater check runs whichever parse path was taken.
            if (system.shouldRunUpdater())
            {
                startActivity(new Intent(this, Updater.class));
            }
        }
    }

    private void syncRequiredItems()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the Initialize task when one exists; otherwise results are
        // ignored.
        if (mInit != null)
        {
            mInit.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickCurrentlyReading(View v)
    {
        if (mHistory != null)
        {
            Intent  i = new Intent(this, Reading.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing Reading screen forward instead
            // of stacking a new one; the chapter and item ids from history say what to open.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra(Reading.EXTRA_CHAPTER_ID,
                    mHistory.getChapterId());
            i.putExtra(Reading.EXTRA_ITEM_ID,
                    mHistory.getDownloadItemId());

            i.setAction(Reading.ACTION_SCROLL_TO_LATEST_HISTORY);
            startActivity(i);
        }
    }

    public void onClickLibrary(View v)
    {
        Intent i = new Intent(this, DownloadListGroup.class);
        startActivity(i);
    }

    public void onClickStore(View v)
    {
        Intent i = new Intent(this, StoreListGroup.class);
        startActivity(i);
    }

    public void onClickStudyCenter(View v)
    {
        Intent i = new Intent(this, StudyCenter.class);
        startActivity(i);
    }

    public void onClickSearch(View v)
    {
        Intent i = new Intent(this, Search.class);
        // Opens search in GOTO mode, unlike the FTS mode used by onSearchRequested.
        i.putExtra(Search.EXTRA_TYPE,
                SearchType.SEARCH_TYPE.GOTO);
        startActivity(i);
    }

    public void onClickSettings(View v)
    {
        Intent i = new Intent(this, Settings.class);
        startActivity(i);
    }

    public void onClickWindow(View v)
    {
        Intent i = new Intent(this, ViewManager.class);
        startActivity(i);
    }

    /**
     * Runs at most once per process through the static flag, and across launches only until
     * KEY_DIALOG_SHOWED is stored; posts a notification and a dialog that both lead to the app's
     * store page.
     */
    private static void showNewVersionDialog(@NonNull final Context context) {
        if (sNotificationShowed)
            return;
        sNotificationShowed = true;

        SharedPreferences preference =
                PreferenceManager.getDefaultSharedPreferences(context);

        // The market: scheme is tried first; the click handler falls back to the web store address
        // when nothing resolves it.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.whiteestate.egwwritings"));

        if (!preference.getBoolean(KEY_DIALOG_SHOWED, false))
        {
            NotificationManager nm =
                    (NotificationManager) context
                            .getSystemService(
                                    Context.NOTIFICATION_SERVICE);
            // The notification id and request code are fixed, so a repeated post replaces the same
            // notification, and FLAG_UPDATE_CURRENT refreshes the existing PendingIntent.
            nm.notify(1742, new NotificationCompat.Builder(
                            context)
                            .setContentIntent(PendingIntent.getActivity(
                                    context, 1740,
                                    intent,
                                    PendingIntent
                                            .FLAG_UPDATE_CURRENT))
                            .setContentTitle(
                                    context.getString(
                                            R.string.content_title_new_egw_writings))
                            .setDefaults(Notification
                                    .DEFAULT_VIBRATE |
                                    Notification
                                            .DEFAULT_LIGHTS)
                            .setSmallIcon(
                                    R.drawable.ic_notification)
                            .setAutoCancel(true).build());

            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Both buttons dismiss the dialog; only the positive one opens the
                            // store, and if neither address resolves, nothing opens.
                            if (which ==
                                    DialogInterface.BUTTON_POSITIVE) {
                                PackageManager pm = context
                                                .getPackageManager();
                                if (intent.resolveActivity(
                                        pm) != null) {
                                    context
                                            .startActivity(intent);
                                }
                                else {
                                    intent.setData(Uri
                                            .parse("https://play.google.com/store/apps/details?id=com.whiteestate.egwwritings"));
                                    if (intent.resolveActivity(pm) != null){
                                        context
                                                .startActivity(intent);
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    };

            // setCancelable(false) means the dialog closes only through one of its two buttons.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.title_new_egw_writings)
                    .setMessage(R.string.message_new_egw_writings)
                    .setPositiveButton(R.string.go_market,
                            listener)
                    .setNegativeButton(R.string.no_thanks,
                            listener).setCancelable(false)
                    .show();

            // The flag is written as soon as the dialog appears, before any button is pressed, so
            // the dialog is not shown again even if the process dies first.
            preference.edit().putBoolean(KEY_DIALOG_SHOWED,
                    true).commit();
        }
    }
}
