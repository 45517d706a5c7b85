/*
 * Runs the app's first-time setup as a chain of five steps: choosing a language, choosing an
 * auto-update setting, parsing the master store list and then the current language's store, opting
 * in to Google Drive, and downloading the books of required store groups. doInBackground only
 * starts the first step. Later steps mostly run on the UI thread from dialog buttons and from
 * parser or download callbacks, and each one starts the next when it is done. Every finished step
 * publishes a progress increment of 1, and onProgressUpdate ends the run once the sum reaches
 * INITIALIZE_STEPS. Failures go through cancelSequence, whose Try Again restarts a chosen step, or
 * through lost-connection dialogs; onChangeConfiguration and onRetainConfiguration move the
 * progress dialog to a recreated activity.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.PreferenceDrive;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also implements the preference activity-result listener, so an activity result can be forwarded
 * to DriveHelper through onActivityResult. The String arguments passed to execute are ignored, and
 * the Boolean result is always true.
 */
public class Initialize extends AsyncTask<String, String, Boolean> implements PreferenceManager.OnActivityResultListener {
    /**
     * Step codes passed to cancelSequence and stored in mCancelWhen, where they pick both the
     * retry action and the error message.
     */
    private static final int STEP_PRE_EXECUTE = 0;

    private static final int STEP_1_LANGUAGE_SELECT = 1;

    private static final int STEP_2_AUTO_UPDATE = 1;

    private static final int STEP_3_PARSE_STORE = 2;

    private static final int STEP_4_GOOGLE_DRIVE = 3;

    private static final int STEP_5_DOWNLOAD_BOOKS = 4;


    private static final String TAG = "EGW.Initialize";

    private static final boolean LOGV = false;


    /**
     * Created with the first activity; it supplies the Drive service for the study-center import
     * and receives forwarded activity results.
     */
    private DriveHelper mDriveHelper;

    /**
     * Total progress units for the run: each of the five steps adds 1 when it completes, so the
     * fifth completed step triggers the finish.
     */
    private final int INITIALIZE_STEPS;

    /**
     * Each of these builders is created on first use and then reused by later calls of the method
     * that owns it.
     */
    private AlertDialog.Builder mAlertDialogBooks;
    private AlertDialog.Builder mAlertDialogParse;
    private AlertDialog.Builder mAlertDialogCancel;

    // step to retry when "Try Again" of the cancel dialog is clicked
    private int mCancelWhen;


    /**
     * Sum of the counts returned by downloadGroup for all required groups, reset at each
     * book-download attempt. With two groups registering 2 and 1 files it is 3, and the third
     * completed download (or stopped non-sqlite file) finishes the step.
     */
    private int mNumDownloadsToComplete;

    private int mNumDownloadsCompleted = 0;

    /**
     * Bound in the constructor so that its complete and stopped callbacks reach this task;
     * onFinished unbinds and clears it.
     */
    private ServiceDownloadBinding mDownloadBinding;

    // dialogs
    private boolean mIsShowingParseDialog = false;
    /**
     * Each flag is set when its dialog is shown and cleared by that dialog's button, so repeated
     * failures don't pile up copies of the same dialog.
     */
    private boolean mIsShowingBooksDialog = false;
    private boolean mIsShowingCancelDialog = false;
    /**
     * Set in onPreExecute when there is no connection. doInBackground then does nothing, and the
     * lost-connection dialog starts the chain instead.
     */
    private boolean mStartedOffline = false;

    // keeps track of how many publishProgress steps have been done
    private int mProgressNum = 0;

    /**
     * Replaced by onRetainConfiguration after the activity is recreated and set to null by
     * onFinished; askUserToGoToStore does nothing once it is null.
     */
    private Activity mActivity;

    /*
     * Progress dialog tracking how many initialization steps have been done, so we know when the
     * initialization is complete.
     */
    private ProgressDialog mDialog;

    /**
     * Last progress message, reapplied to the rebuilt dialog in onRetainConfiguration.
     */
    private String mLastMessage;

    private List<FileInfo> mFilesToDownload;

    // start time, later the elapsed time of the initialization
    private long mTime;


    /**
     * Starts binding the download service and creates the Drive helper at construction, long
     * before the book step registers any downloads.
     */
    public Initialize(Activity activity) {
        mActivity = activity;

        mDownloadBinding =
                new ServiceDownloadBinding(mActivity.getApplicationContext(), new MyDownloadCompleteListener(),
                        new MyDownloadStoppedListener());

        mDownloadBinding.doBindService();

        mFilesToDownload = new ArrayList<FileInfo>();

        mDriveHelper = new DriveHelper(mActivity);

        INITIALIZE_STEPS = 5;
    }


    @Override
    protected void onPreExecute() {
        // Without internet doInBackground starts nothing. The dialog's confirm button starts the
        // chain by hand, from init().
        if (!Utilities.isInternetAvailable(mActivity)) {
            displayLostInternetConnectionDialogDuringPreExecute();
            mStartedOffline = true;
        } else {
            init();
        }
    }

    /**
     * Initialize the time and dialog. This is done on PreExecute and when the OK button of the
     * 'lost connection' dialog is clicked.
     */
    private void init() {
        // init also runs from the lost-connection dialog and from Try Again at STEP_PRE_EXECUTE,
        // so the start time is reset on each fresh start.
        mTime = System.currentTimeMillis();
        initDialog();
    }

    /**
     * initialize the dialog. This is done on PreExecute and on onRetainConfiguration().
     */
    private void initDialog() {
        // A new ProgressDialog is tied to whatever mActivity is at the time, which is why
        // onRetainConfiguration calls this again after recreation. The bar's max is
        // INITIALIZE_STEPS, so it fills one unit per finished step.
        mDialog = new ProgressDialog(mActivity);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setTitle(R.string.init_title);
        mDialog.setMessage("Loading...");
        // Not cancelable, so a back press cannot dismiss the dialog while steps are still running.
        mDialog.setCancelable(false);
        mDialog.setMax(INITIALIZE_STEPS);
        mDialog.show();
    }


    @Override
    protected Boolean doInBackground(String... params) {
        // Returns almost at once. beginLanguageSelect either posts a dialog to the UI thread or
        // runs straight into beginAutoUpdateSelect, which posts one, so the rest of the chain runs
        // from UI callbacks rather than on this worker thread.
        if (!mStartedOffline) executeSteps();
        return true;
    }

    /**
     * Starts the first step; each step starts the next one when it is finished.
     */
    private void executeSteps() {
        beginLanguageSelect();
    }


    /**
     * Step 1. Settles the language code one of three ways and saves it through saveLangCode, then
     * publishes 1 and starts step 2. The first publish of 0 only changes the dialog message.
     */
    protected void beginLanguageSelect() {
        // progress 0
        publishProgress(mActivity.getString(R.string.init_language_select_begin), "0");
        // The user preference is read once here; isLangCodeDefault decides between picking the
        // language automatically, keeping the saved code, or asking the user.
        final PreferenceUser user = PreferenceUser.getUser(mActivity);

        // first time running and the system lang matches a default, go to next step
        if (user.isLangCodeDefault() && Utilities.doesSystemLangMatchADefault()) {
            // Example: on a first run the user still has the default code and the system language
            // matches one of the app defaults, so the system code is converted to the app's form
            // and saved without asking.
            String code = Utilities.convertSystemLangCode(Utilities.getSystemLangCode());
            saveLangCode(code);

            // progress 1
            publishProgress(mActivity.getString(R.string.init_language_select_begin), "1");
            beginAutoUpdateSelect();

            // language already chosen, keep it
        } else if (!user.isLangCodeDefault()) {
            saveLangCode(user.getLangCode());

            // progress 1
            publishProgress(mActivity.getString(R.string.init_language_select_begin), "1");

            // go to next step
            beginAutoUpdateSelect();

            // first time running, system lang doesn't match a default, show lang select dialog
        } else {
            // show a dialog to the user to choose between the app langs, no cancel button
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // OK saves the checked item, which is item 0 until another is clicked.
                    new AlertDialog.Builder(mActivity).setTitle(R.string.init_language_select_title)
                            .setCancelable(false)
                            .setSingleChoiceItems(R.array.language_entries, 0, new DialogInterface.OnClickListener() {

                                // Clicking a row saves its value right away. language_values must
                                // line up index by index with language_entries, or the wrong code
                                // is saved.
                                public void onClick(DialogInterface dialog, int which) {
                                    String[] values = mActivity.getResources().getStringArray(R.array.language_values);
                                    saveLangCode(values[which]);
                                }
                            }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String[] values = mActivity.getResources().getStringArray(R.array.language_values);
                            saveLangCode(values[((AlertDialog) dialog).getListView().getCheckedItemPosition()]);
                            // progress 1
                            publishProgress(mActivity.getString(R.string.init_language_select_begin), "1");

                            beginAutoUpdateSelect();
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * Step 2. OK saves the checked choice, which is item 1 until another is clicked.
     */
    protected void beginAutoUpdateSelect() {
        // progress 0
        publishProgress(mActivity.getString(R.string.init_auto_update_select_begin), "0");
        // PreferenceSystem is loaded once and captured by both listeners, so every row click and
        // the OK button write to the same object before it is saved.
        final PreferenceSystem system = PreferenceSystem.getSystem(mActivity);

        // show auto-update select dialog
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mActivity).setTitle(R.string.init_auto_update_select_title)
                        .setCancelable(false).setSingleChoiceItems(R.array.auto_update_entries, 1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] values = mActivity.getResources().getStringArray(R.array.auto_update_values);

                                // which indexes auto_update_values, which must line up with
                                // auto_update_entries.
                                system.setAutoUpdate(values[which]);
                                system.save();
                            }
                        }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] values = mActivity.getResources().getStringArray(R.array.auto_update_values);
                        system.setAutoUpdate(values[((AlertDialog) dialog).getListView().getCheckedItemPosition()]);
                        system.save();
                        // progress 1
                        publishProgress(mActivity.getString(R.string.init_auto_update_select_begin), "1");

                        beginParse();
                    }
                }).show();
            }
        });
    }

    /**
     * Step 3. Parses the master store list first; its finish listener decides whether the current
     * language's store must be parsed as well. Success publishes 1 and starts the Drive step.
     * Errors show the lost-connection dialog when offline and otherwise go to cancelSequence with
     * STEP_3_PARSE_STORE, whose Try Again calls this method again.
     */
    protected void beginParse() {
        // parse the master store list, then the store of the selected language if needed
        ParseStoreMaster masterParse = new ParseStoreMaster(this.mActivity, new ParseStore.OnFinishedListener() {

                    @Override
                    void onFinished() {
                        DatabaseHelper databaseHelper = EGWApplication.getInstance().mDbHelper;
                        Dao<ModelStore, Integer> daoStore;
                        try {
                            // get dao for store
                            daoStore = databaseHelper.getCachedDao(ModelStore.class);

                            // query for the current store
                            PreparedQuery<ModelStore> query = daoStore.queryBuilder().where()
                                    .eq("language_code",
                                            PreferenceUser.getUser(Initialize.this.mActivity).getLangCode())
                                    .prepare();

                            // query for the store
                            ModelStore store = daoStore.queryForFirst(query);

                            // The second parse is skipped when a store exists for the saved
                            // language code and shouldParse reports it current. A SQLException
                            // here is only logged, and execution falls through to a full parse.
                            if (store != null && !store.shouldParse()) {
                                // progress is 2
                                publishProgress(mActivity.getString(R.string.parse_finished), "1");

                                // go to the next step
                                beginGoogleDrive();
                                return;
                            }
                        } catch (SQLException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        // otherwise parse the store
                        final ModelStore store;
                        try {
                            // getOne loads the store for the current language. A database error
                            // cancels the sequence and reports the exception; a null store cancels
                            // it and sends a text report instead.
                            store = ModelStore.getOne(mActivity, EGWApplication.getInstance().mDbHelper);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            cancelSequence(STEP_3_PARSE_STORE, e);
                            return;
                        }

                        if (store == null) {
                            // report the missing store to the server
                            CustomExceptionHandler.sendStringToServer("ParseStore failed. store object was null.");
                            cancelSequence(STEP_3_PARSE_STORE, null);

                        } else {
                            // if no internet, display dialog and finish doInBackground
                            if (!Utilities.isInternetAvailable(mActivity)) {
                                // Returning here leaves the chain paused until the dialog's button
                                // runs beginParse again.
                                displayLostInternetConnectionDialogDuringParse();
                                return;
                            }

                            // Parses the XML at the store's URL. On this path, only this
                            // listener's onFinished completes step 3.
                            ParseStore parser = new ParseStore(store.getUrlToXml(),
                                    Initialize.this.mActivity, new ParseStore.OnFinishedListener() {

                                @Override
                                void onFinished() {
                                    publishProgress(mActivity.getString(R.string.parse_finished), "1");
                                    beginGoogleDrive();
                                }

                                @Override
                                void onError(Exception e) {
                                    // Parse errors while offline get the lost-connection dialog
                                    // instead of the retry dialog.
                                    if (!Utilities.isInternetAvailable(mActivity)) {
                                        displayLostInternetConnectionDialogDuringParse();
                                    } else {
                                        cancelSequence(STEP_3_PARSE_STORE, e);
                                    }
                                }

                            });
                            parser.execute("");
                        }
                    }

                    @Override
                    void onError(Exception e) {
                        if (!Utilities.isInternetAvailable(mActivity)) {
                            displayLostInternetConnectionDialogDuringParse();
                        } else {
                            cancelSequence(STEP_3_PARSE_STORE, e);
                        }
                    }

                }
        );

        // The 0 published after starting the parse only changes the message; the step's 1 comes
        // from one of the finish listeners.
        masterParse.execute("");

        // progress is 0
        publishProgress(mActivity.getString(R.string.parse_start), "0");
    }

    /**
     * Step 4. Asks whether to use Google Drive and saves the answer in PreferenceDrive. Either
     * button then publishes 1 and starts the book step.
     */
    protected void beginGoogleDrive() {
        final PreferenceDrive drivePref = PreferenceDrive.getDrive(mActivity);

        publishProgress(mActivity.getString(R.string.init_drive_start), "0");

        // show the dialog to user to ask them if they want to use Drive, no cancel button
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mActivity).setTitle(R.string.pref_use_google).setCancelable(false)
                        .setMessage(R.string.pref_use_google_summary).setPositiveButton(R.string.button_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // progress is 3
                                drivePref.setUseDrive(true);
                                drivePref.save();

                                // Yes also starts a study-center import. The step moves on once
                                // importStudyCenter returns or throws; its listener reacts only to
                                // a missing Drive service, by asking mDriveHelper for one.
                                try {
                                    DriveHelper.importStudyCenter(mActivity, mDriveHelper.getDriveService(),
                                            new DriveHelper.OnImportFinishedListener() {
                                                @Override
                                                void onFinished(Exception e) {
                                                    if (e instanceof DriveHelper.ServiceIsNull) {
                                                        mDriveHelper.requestService();
                                                    }
                                                }
                                            }
                                    );
                                } catch (DriveHelper.ShowErrorDialogException e) {
                                    // A Play services problem is shown in the library's error
                                    // dialog with request code 2000, and the step still continues.
                                    GooglePlayServicesUtil.getErrorDialog(e.errorResult, mActivity,
                                            2000).show();
                                }

                                publishProgress(mActivity.getString(R.string.init_drive_finished), "1");

                                beginBookDownloads();
                            }
                        }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        drivePref.setUseDrive(false);
                        drivePref.save();

                        publishProgress(mActivity.getString(R.string.init_drive_finished), "1");

                        beginBookDownloads();
                    }
                }).show();
            }
        });
    }

    /**
     * Step 5. Finds the required groups of the current language's store and registers their files
     * for download on the UI thread. The step completes in onDownloadComplete once all registered
     * files are done, or at once when nothing was registered. A SQLException while querying is
     * only logged.
     */
    protected void beginBookDownloads() {
        /*******************************************************************************
         * download books marked as required in each group of the current store
         *******************************************************************************/
        DatabaseHelper databaseHelper = EGWApplication.getInstance().mDbHelper;
        Dao<ModelStoreGroup, Integer> daoStoreGroup;
        try {
            // get dao for store group
            daoStoreGroup = databaseHelper.getCachedDao(ModelStoreGroup.class);

            // select the current store from the user's selected language
            final ModelStore store = ModelStore.getOne(mActivity, databaseHelper);

            // query for all storegroups in this store
            PreparedQuery<ModelStoreGroup> query = daoStoreGroup.queryBuilder().where()
                    .eq("store_id", store.getId()).and()
                    .eq("required", true).prepare();

            // select all required store groups from the selected store
            final List<ModelStoreGroup> storeGroups = daoStoreGroup.query(query);

            // progress is 4
            publishProgress(mActivity.getString(R.string.init_started_book_download), "0");

            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Try Again after a failure registers the downloads afresh, so both counts
                    // start over.
                    mNumDownloadsToComplete = 0;
                    mNumDownloadsCompleted = 0;
                    try {
                        // for each storegroup found to download
                        for (ModelStoreGroup storeGroup : storeGroups) {
                            DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;

                            // register each individual file that is inside group to
                            // download
                            mNumDownloadsToComplete += storeGroup.downloadGroup(mActivity,
                                    databaseHelper,
                                    dbHelperExt,
                                    false, null);
                        }

                        // With nothing to wait for, the step's 1 is published here; otherwise it
                        // comes from onDownloadComplete.
                        if (mNumDownloadsToComplete == 0) {
                            Log.w(TAG, "There were no books to download.");

                            publishProgress(mActivity.getString(R.string.init_no_books), "1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "problem downloading the group in the initialize task: " +
                                e.getMessage());
                        // Any error while registering is reported and offers Try Again, which runs
                        // this method again.
                        cancelSequence(STEP_5_DOWNLOAD_BOOKS, e);
                        return;
                    }
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "Error in initBooks: " + e.getMessage());
        }
    }


    /**
     * Runs on the UI thread for each publishProgress call. values[0] is the message and values[1]
     * the increment, "0" or "1". The increment goes to both the bar and mProgressNum, and the sum
     * is kept even when there is no dialog so it can be restored after recreation.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        if (mDialog != null) {
            mDialog.setMessage(values[0]);
            mDialog.incrementProgressBy(Integer.valueOf(values[1]));
        }

        mLastMessage = values[0];

        mProgressNum += Integer.valueOf(values[1]);

        // Example: language, auto-update, parse and Drive each add 1 for a total of 4; the last
        // book download adds 1, the sum reaches 5 and the run ends. The store prompt comes before
        // onFinished because onFinished sets mActivity to null, and askUserToGoToStore needs it.
        if (mProgressNum >= INITIALIZE_STEPS) {
            // attempt to start store activity
            askUserToGoToStore();

            onFinished();
        }
    }


    /**
     * Ends the initialization: marks the current language as initialized, dismisses the dialog
     * and unbinds the download service.
     */
    private void onFinished() {
        // Called both after the last step and by Cancel on the error dialog, so a cancelled run is
        // also marked initialized. The finally block clears Dashboard.mIsInitializing even if a
        // save or the unbind throws.
        try {
            if (mActivity != null) {
                // save that this is finished with initializing
                final PreferenceSystem system = PreferenceSystem.getSystem(mActivity);
                // mark the lang/store/onward selection as done
                system.setCurrentLanguageInitialized(mActivity);
                system.setUpdaterVersion(Updater.VERSION);
                system.save();
            }

            if (mDialog != null && mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                mDialog = null;
            }

            // Turns the start time into the elapsed milliseconds.
            mTime = System.currentTimeMillis() - mTime;

            if (mActivity != null) {
                mActivity = null;
            }

            if (mDownloadBinding != null) {
                mDownloadBinding.doUnbindService();
                mDownloadBinding = null;
            }
        } finally {
            Dashboard.mIsInitializing = false;
        }
    }


    /**
     * Called before the activity goes away: it dismisses the dialog tied to the old activity and
     * drops it, so progress updates until onRetainConfiguration only change the counters and
     * mLastMessage.
     */
    public void onChangeConfiguration() {
        Log.i(TAG, "onChange");

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Adopts the recreated activity and rebuilds the dialog, restoring mProgressNum as the bar
     * position along with the last message. initDialog overwrites mDialog without dismissing it,
     * so the old dialog is expected to be gone already.
     */
    public void onRetainConfiguration(Activity activity) {
        Log.i(TAG, "onRetain");

        mActivity = activity;
        initDialog();
        mDialog.setProgress(mProgressNum);
        if (mLastMessage != null) {
            mDialog.setMessage(mLastMessage);
        }
    }


    /**
     * Saves the given language code in the user preferences.
     */
    private void saveLangCode(String code) {
        // update the application language preference
        PreferenceUser user = PreferenceUser.getUser(mActivity);
        user.setLangCode(code);
        user.save();
    }


    /**
     * When download completes.
     */
    private void onDownloadComplete(FileInfo f) {
        // Only sqlite files update the message; other files are counted silently. Every call,
        // including for stopped non-sqlite files, adds one to the completed count.
        if (f.mEnclosure.getMimeType().contains("sqlite")) {
            // progress is 4
            publishProgress(mActivity.getString(R.string.init_completed_download) + ": " +
                    f.mTitle, "0");
        }

        mNumDownloadsCompleted += 1;

        // Removes only the first entry with the same URL. Breaking right after remove keeps the
        // for-each iterator from throwing ConcurrentModificationException.
        for (FileInfo myFile : mFilesToDownload) {
            if (myFile.mEnclosure.getUrl().equals(f.mEnclosure.getUrl())) {
                mFilesToDownload.remove(myFile);
                break;
            }
        }

        // Fires on the call where the completed count reaches the registered count, and the step's
        // 1 is published there.
        if (mNumDownloadsCompleted == mNumDownloadsToComplete) {
            // progress should already be 4
            publishProgress(mActivity.getString(R.string.init_completed_download), "1");
        }
    }

    /**
     * Reports the throwable when there is one, records the step in mCancelWhen, sets the message
     * for that step and shows the retry dialog on the UI thread unless it is already showing.
     */
    private void cancelSequence(final int when, Throwable e) {
        if (e != null) {
            CustomExceptionHandler.sendStacktraceToServer(e);
        }

        // The cached builder's Try Again listener reads this field rather than the when argument,
        // because the builder and its listeners are created only on the first call.
        mCancelWhen = when;

        // Prepare the alert dialog asking the user to try again
        if (mAlertDialogCancel == null) {
            mAlertDialogCancel =
                    new AlertDialog.Builder(mActivity).setTitle("Error")
                            .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (mCancelWhen) {
                                        case STEP_5_DOWNLOAD_BOOKS:
                                            beginBookDownloads();
                                            break;
                                        case STEP_3_PARSE_STORE:
                                            beginParse();
                                            break;
                                        case STEP_4_GOOGLE_DRIVE:
                                            break;
                                        case STEP_1_LANGUAGE_SELECT:
                                            beginLanguageSelect();
                                            break;
                                        case STEP_PRE_EXECUTE:
                                            // For STEP_PRE_EXECUTE, init runs before the chain so
                                            // the start time and progress dialog are fresh.
                                            init();
                                            executeSteps();
                                            break;
                                    }

                                    mIsShowingCancelDialog = false;
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel ends the run through onFinished without doing the remaining
                            // steps.
                            onFinished();
                        }
                    });
        }

        // depending if error, set different text
        switch (when) {
            // Only the books and parse steps have their own message; every other code gets the
            // generic text.
            case STEP_5_DOWNLOAD_BOOKS:
                mAlertDialogCancel.setMessage(R.string.init_cancelled_during_books);
                break;
            case STEP_3_PARSE_STORE:
                mAlertDialogCancel.setMessage(R.string.init_cancelled_during_parse);
                break;
            default:
                mAlertDialogCancel
                        .setMessage("There was an error during the initial setup process. Click Try Again " +
                                "to retry or click Cancel to stop the initialize process and begin browsing the " +
                                "app contents.");
                break;
        }

        if (!mIsShowingCancelDialog) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mAlertDialogCancel.show();
                    mIsShowingCancelDialog = true;
                }
            });
        }
    }

    /**
     * Displays a dialog telling the user there is no internet connection.
     */
    private void displayLostInternetConnectionDialogDuringPreExecute() {
        // Built fresh on each call with no showing flag, so while still offline its button shows a
        // new copy. Once connected, the button resets the time and dialog and starts the chain
        // from the UI thread.
        new AlertDialog.Builder(mActivity).setMessage(R.string.init_lost_internet_connection_message)
                .setPositiveButton(R.string.init_button_i_am_connected,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if (!Utilities.isInternetAvailable(mActivity)) {
                                    displayLostInternetConnectionDialogDuringPreExecute();
                                } else {
                                    init();
                                    executeSteps();
                                }
                            }
                        }).show();
    }

    /**
     * Displays a dialog telling the user there is no internet connection. Shows a dialog so only
     * if it is currently not showing.
     */
    private void displayLostInternetConnectionDialogDuringParse() {
        // The builder is created once. While still offline, its button calls this method again
        // before clearing the flag; once online, it runs beginParse again.
        if (mAlertDialogParse == null) {
            mAlertDialogParse = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.init_lost_internet_connection_message)
                    .setPositiveButton(R.string.init_button_i_am_connected,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (!Utilities.isInternetAvailable(mActivity)) {
                                        displayLostInternetConnectionDialogDuringParse();
                                    } else {
                                        beginParse();
                                    }

                                    mIsShowingParseDialog = false;
                                }
                            });
        }

        if (!mIsShowingParseDialog) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mAlertDialogParse.show();
                    mIsShowingParseDialog = true;
                }
            });
        }
    }

    /**
     * Displays a dialog telling the user there is no internet connection. Shows a dialog so only
     * if it is currently not showing.
     */
    private void displayLostInternetConnectionDialogDuringBooks() {
        // The builder is created once. When connected, its button only clears the flag and starts
        // nothing else.
        if (mAlertDialogBooks == null) {
            mAlertDialogBooks = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.init_lost_internet_connection_message)
                    .setPositiveButton(R.string.init_button_i_am_connected,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (!Utilities.isInternetAvailable(mActivity)) {
                                        displayLostInternetConnectionDialogDuringBooks();
                                    }

                                    mIsShowingBooksDialog = false;
                                }
                            });
        }

        if (!mIsShowingBooksDialog) {
            mAlertDialogBooks.show();
            mIsShowingBooksDialog = true;
        }
    }

    /**
     * Asks the user whether to open the store list.
     */
    private void askUserToGoToStore() {
        // Keeps mActivity in a local so the button still has it after onFinished sets the field to
        // null. Yes opens StoreListGroup; No just closes the dialog.
        if (mActivity != null) {
            final Activity that = mActivity;
            new AlertDialog.Builder(that).setMessage(R.string.ask_user_to_go_to_store_message)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (that != null) {
                                that.startActivity(new Intent(that, StoreListGroup.class));
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();
        }
    }

    /**
     * Forwards the result to DriveHelper and returns false if the helper is missing or does not
     * handle the result.
     */
    @Override
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        return mDriveHelper != null && mDriveHelper.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Handles downloads that stop short: a non-sqlite file counts as complete, a sqlite file
     * stopped while online cancels the book step with a Try Again, and one stopped while offline
     * shows the lost-connection dialog.
     */
    private class MyDownloadStoppedListener extends ServiceDownloadBinding.OnDownloadStoppedListener {

        @Override
        public void downloadStopped(FileInfo f) {
            if (!f.mEnclosure.getMimeType().contains("sqlite")) {
                // not a .sqlite, treat it as complete
                onDownloadComplete(f);
            } else {
                // checks if file is an sqlite and if it was interrupted by loss of internet
                if (Utilities.isInternetAvailable(mActivity)) {
                    // wasn't interrupted
                    CustomExceptionHandler.sendStringToServer("DownloadBooks Failed. Internet available... " +
                            "Not sure why it failed.");
                    cancelSequence(STEP_5_DOWNLOAD_BOOKS, null);
                } else {
                    // display dialog that notifies of loss in connection
                    displayLostInternetConnectionDialogDuringBooks();
                }
            }
        }
    }

    /**
     * Passes each finished download to onDownloadComplete, which keeps the count that ends step 5.
     */
    private class MyDownloadCompleteListener extends ServiceDownloadBinding.OnDownloadCompleteListener {

        @Override
        public void downloadComplete(FileInfo f) {
            onDownloadComplete(f);
        }

    }
}
