/*
 * Downloads a list of store groups in two phases. execute shows a non-cancelable progress dialog,
 * then on a worker thread it sums the groups' file sizes and checks free space under the file
 * manager's base path. The outcome goes back to the main thread through a main-looper Handler.
 * With too little space, the listener receives INSUFFICIENT_STORAGE; otherwise the user may be
 * asked to confirm a large download before downloadAll runs. downloadAll shows a second dialog,
 * downloads each group in turn on another worker thread, and reports DOWNLOAD_INIT and
 * DOWNLOAD_INIT_FINISHED around that work.
 */
package egw.estate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.PreferenceSystem;

import java.util.List;

/**
 * Downloads a group.
 *
 */
public class StoreDownloadGroupTask
{
    private Context mContext;
    private Handler mHandler;
    private OnDownloadAction mActionListener;
    /**
     * Passed unchanged to every group's downloadGroup call; may be null.
     */
    private ModelExtDownloadItem.AlreadyDownloadedItem mAlreadyDownloadedListner;

    /**
     * This form passes no already-downloaded listener.
     */
    StoreDownloadGroupTask(
        final Context context,
        final OnDownloadAction action)
    {
        this(context, action, null);
    }

    StoreDownloadGroupTask(
        final Context context,
        final OnDownloadAction action,
        final ModelExtDownloadItem.AlreadyDownloadedItem listener)
    {
        mContext = context;
        // Bound to the main looper, so runnables posted from the worker threads can show dialogs
        // and toasts and call the listener on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mAlreadyDownloadedListner = listener;
        mActionListener = action;
    }

    public void execute(final List<ModelStoreGroup> storeGroups)
    {
        // Not cancelable, so the user waits until the size check has finished.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setCancelable(false);
        pDialog.setMessage(
            mContext.getString(R.string.book_preparing_downloading)
        );
        pDialog.show();

        new Thread()
        {
            public void run()
            {
                try {
                    // Sizes add up as a long and are checked as one total; for example, groups of
                    // 300 and 500 bytes give 800.
                    long fileSize = 0;
                    for (final ModelStoreGroup group : storeGroups) {
                        fileSize += group.getFileSize();
                    }

                    // Copied into a final local so the posted runnables can capture it.
                    final long size = fileSize;
                    final FileManager fileManager = new FileManager(mContext);

                    if (!fileManager.hasSufficientSpace(
                        size,
                        fileManager.getBaseFile().getAbsolutePath())
                    ) {
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                if (mActionListener != null) {
                                    // The listener is told first, then the toast appears; no
                                    // download starts on this path.
                                    mActionListener.action(
                                        OnDownloadAction.Action
                                            .INSUFFICIENT_STORAGE
                                    );
                                }

                                Toast.makeText(
                                    mContext,
                                    R.string.no_sufficient_space,
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        });
                    } else {
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                final PreferenceSystem system =
                                    PreferenceSystem.getSystem(mContext);

                                // PreferenceSystem decides from the total size whether to prompt;
                                // when it returns false, downloading starts with no dialog.
                                if (system.shouldNotifyLargeDownload(size)) {

                                    // The dialog's title is the formatted total size. OK downloads
                                    // everything, and Cancel only closes the dialog, so nothing
                                    // downloads and no action is reported.
                                    AlertDialog alertDialog =
                                        new AlertDialog.Builder(mContext)
                                            .setTitle(
                                                Utilities
                                                    .formatFileSize(
                                                        size
                                                    )
                                            )
                                            .setMessage(
                                                mContext.getString(
                                                    R.string
                                                        .notify_large_download_message
                                                )
                                            )
                                            .setCancelable(true)
                                            .setPositiveButton(
                                                mContext.getString(
                                                    R.string.button_ok
                                                ),
                                                new DialogInterface
                                                    .OnClickListener()
                                            {
                                                @Override
                                                public void onClick(
                                                    DialogInterface d,
                                                    int i)
                                                {
                                                    // Starts the downloads with the same list that was
                                                    // passed to execute.
                                                    downloadAll(storeGroups);
                                                }
                                            })
                                            .setNeutralButton(
                                                mContext.getString(
                                                    R.string.button_cancel
                                                ),
                                                new DialogInterface
                                                    .OnClickListener()
                                            {
                                                @Override
                                                public void onClick(
                                                    DialogInterface d,
                                                    int i)
                                                {
                                                    // Nothing.
                                                }
                                            })
                                            .setNegativeButton(
                                                mContext.getString(
                                                    R.string
                                                        .button_stop_showing_this
                                                ),
                                                new DialogInterface
                                                    .OnClickListener()
                                            {
                                                @Override
                                                public void onClick(
                                                    DialogInterface d,
                                                    int i)
                                                {
                                                    if (mActionListener
                                                        != null) {
                                                        mActionListener.action(
                                                            OnDownloadAction.Action.CANCELLED
                                                        );
                                                    }

                                                    system
                                                        .setNotifyLargeDownload(
                                                            false
                                                        );

                                                    // Saving persists the disabled flag, so later
                                                    // shouldNotifyLargeDownload calls see it.
                                                    system.save();

                                                    downloadAll(storeGroups);
                                                }
                                            })
                                            .show();
                                } else {
                                    downloadAll(storeGroups);
                                }
                            }
                        });
                    }
                } finally {
                    // Runs once the size check is done and its follow-up is posted; the
                    // confirmation dialog or the downloads may still be pending.
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
            };
        }.start();
    }

    /**
     * Reached only from main-thread callbacks in execute, after the space check has passed.
     */
    private void downloadAll(final List<ModelStoreGroup> groups)
    {
        // DOWNLOAD_INIT is reported before the null check below; if the context is null, nothing
        // downloads and no DOWNLOAD_INIT_FINISHED follows.
        if (mActionListener != null) {
            mActionListener
                .action(OnDownloadAction.Action.DOWNLOAD_INIT);
        }

        if (mContext != null && mHandler != null) {
            final DatabaseHelperExternal dbHelperExt =
                EGWApplication.getInstance().mDbHelperExt;

            final DatabaseHelper dbHelper =
                EGWApplication.getInstance().mDbHelper;

            final ProgressDialog pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(
                mContext.getString(R.string.book_download_initializing_message)
            );
            pDialog.setCancelable(false);
            pDialog.show();

            new Thread()
            {
                public void run()
                {
                    // Set by any group's exception; the finally block copies it into a final local
                    // so the posted runnable can read it.
                    boolean failed = false;
                    try {
                        // Groups download one after another on this worker thread. An exception
                        // from one group is printed, the remaining groups still download, and the
                        // user is told once they are all done.
                        for (final ModelStoreGroup group : groups) {
                            try {
                                group.downloadGroup(
                                    mContext,
                                    dbHelper,
                                    dbHelperExt,
                                    false,
                                    mAlreadyDownloadedListner
                                );
                            } catch (final Exception ex) {
                                ex.printStackTrace();
                                // One failure is enough for the single error toast at the end,
                                // however many groups fail.
                                failed = true;
                            }
                        }
                    } finally {
                        final boolean anyFailed = failed;
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        // Posting from finally lets DOWNLOAD_INIT_FINISHED reach the listener on
                        // the main thread even if something outside the per-group catch throws.
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mActionListener != null) {
                                    mActionListener
                                        .action(
                                            OnDownloadAction.Action
                                                .DOWNLOAD_INIT_FINISHED
                                        );
                                }
                                if (anyFailed) {
                                    Toast.makeText(
                                        mContext,
                                        R.string.error,
                                        Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }
                        });
                    }
                };
            }.start();
        }
    }

    /**
     * Listener for the stages of a group download.
     */
    public static abstract class OnDownloadAction
    {
        /**
         * DOWNLOAD_INIT and DOWNLOAD_INIT_FINISHED bracket downloadAll. INSUFFICIENT_STORAGE ends
         * execute before any download. CANCELLED is sent from the large-download dialog's
         * stop-showing button.
         */
        public static enum Action
        {
            DOWNLOAD_INIT,
            DOWNLOAD_INIT_FINISHED,
            INSUFFICIENT_STORAGE,
            CANCELLED
        }

        /**
         * Called when the download reaches a new stage.
         *
         * @param data The stage that was reached.
         */
        public abstract void action(final Action data);
    }
}
