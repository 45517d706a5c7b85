package egw.estate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

/**
 * Client side of the Messenger link to ServiceDownloadManager. Replies from the service arrive on
 * mMessenger and go to whichever listeners are set. Any listener may be null.
 */
public class ServiceDownloadBinding
{
    /**
     * Messenger for talking to the download service.
     */
    Messenger mService = null;

    /**
     * mHasStartedBind turns true as soon as bindService is requested, but mIsBound only turns true
     * in onServiceConnected. The two differ while the connection is pending.
     */
    boolean mIsBound;
    boolean mHasStartedBind;

    /**
     * Keeps the download files.
     */
    private HashMap<Long, FileInfo> mDownloadingFiles;

    private Context mContext;

    private OnDownloadCompleteListener mDownloadCompleteListener;
    private OnDownloadStoppedListener mDownloadStoppedListener;
    private OnDownloadsReceivedListener mDownloadsReceivedListener;
    private OnDownloadsQueuedReceivedListener mDownloadsQueuedReceivedListener;
    private OnIsBoundListener mIsBoundListener;

    /**
     * Handler() attaches to the looper of the constructing thread, so this object must be created
     * on a thread that has a Looper, such as the main thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param compList Which object to update when a download completes.
     * @param stopList Which object to update when a download is stopped.
     * @param recList Which object to update when downloads are received.
     */
    public ServiceDownloadBinding(
        final Context context,
        final OnDownloadCompleteListener compList,
        final OnDownloadStoppedListener stopList,
        final OnDownloadsReceivedListener recList)
    {
        mContext = context;
        mDownloadCompleteListener = compList;
        mDownloadStoppedListener = stopList;
        mDownloadsReceivedListener = recList;
    }

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param compList Which object to update when a download completes.
     * @param stopList Which object to update when a download is stopped.
     */
    public ServiceDownloadBinding(
        final Context context,
        final OnDownloadCompleteListener compList,
        final OnDownloadStoppedListener stopList)
    {
        this(context, compList, stopList, null);
    }

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param compList Which object to update when a download completes.
     */
    public ServiceDownloadBinding(
        final Context context,
        final OnDownloadCompleteListener compList)
    {
        this(context, compList, null, null);
    }

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public ServiceDownloadBinding(final Context context)
    {
        this(context, null, null, null);
    }


    /**
     * Whether or not we're bound.
     * @return bool <code>true</code> if bound. <code>false</code> otherwise.
     */
    boolean isBound()
    {
        return (mIsBound);
    }

    /**
     * Binds to the service.
     */
    public void doBindService()
    {
        // The guard stops repeated calls from binding twice, so one doUnbindService call undoes
        // it.
        if (!mHasStartedBind) {
            mContext.bindService(
                new Intent(mContext, ServiceDownloadManager.class),
                mConnection,
                Context.BIND_AUTO_CREATE
            );
            mHasStartedBind = true;
            Log.i("Service", "Binding.");
        }
    }

    /**
     * Unbinds from the service.
     */
    public void doUnbindService()
    {
        if (mHasStartedBind) {
            // Detach our existing connection.
            if (this.mService != null) {
                try {
                    // Tell the service we are disconnecting.
                    Message msg =
                        Message.obtain(null, ServiceDownloadManager.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (final RemoteException e) {
                    // Nothing to do
                }
            }

            // unbindService does not trigger onServiceDisconnected, so mService and mIsBound are
            // cleared here.
            mContext.unbindService(mConnection);
            mHasStartedBind = false;
            mService = null;
            mIsBound = false;
            Log.i("Service", "Unbinding.");
        }
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mService = new Messenger(service);

            Log.i("Service", "Attached.");

            // We want to notify the service that we are connected.
            Message msg = Message.obtain(null, ServiceDownloadManager.MSG_REG_CLIENT);
            // This is sent before mIsBound is set. sendMessage checks only mHasStartedBind and
            // mService, so it still goes through.
            sendMessage(msg);

            mIsBound = true;

            // The bound listener is called only here and is not replayed. Set it before the
            // connection completes or this callback is missed.
            if (mIsBoundListener != null) {
                mIsBoundListener.isBound();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Runs only when the connection is lost unexpectedly. The binding stays requested, so
            // mHasStartedBind remains true.
            mService = null;
            mIsBound = false;
            Log.i("Service", "Disconnected.");

            Toast.makeText(
                mContext,
                R.string.local_service_stopped,
                Toast.LENGTH_SHORT
            ).show();
        }
    };

    /**
     * Handler of incoming messages from service.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // Any other what falls through to Handler.handleMessage.
            switch (msg.what) {
                case ServiceDownloadManager.MSG_DOWNLOAD_COMPLETE:
                    if (mDownloadCompleteListener != null) {
                        mDownloadCompleteListener.downloadComplete((FileInfo) msg.obj);
                    }
                    break;
                case ServiceDownloadManager.MSG_DOWNLOAD_STOPPED:
                    if (mDownloadStoppedListener != null) {
                        mDownloadStoppedListener.downloadStopped((FileInfo) msg.obj);
                    }
                    break;
                // Currently downloading files received.
                case ServiceDownloadManager.MSG_GET_DOWNLOADS:
                    // The map is cached even when no listener is set. msg.obj must be a HashMap,
                    // and its generic types are not checked.
                    mDownloadingFiles = (HashMap<Long, FileInfo>) msg.obj;
                    if (mDownloadsReceivedListener != null) {
                        mDownloadsReceivedListener
                            .downloadsReceived(mDownloadingFiles);
                    }
                    break;
                // Queued download ids received.
                case ServiceDownloadManager.MSG_GET_DOWNLOADS_QUEUED:
                    if (mDownloadsQueuedReceivedListener != null) {
                        mDownloadsQueuedReceivedListener
                            .downloadsQueuedReceived((List<Integer>) msg.obj);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sends a message to the service.
     *
     * @param msg Object to send off to the service.
     */
    public void sendMessage(final Message msg)
    {
        // Only send the message if we've bound.
        if (mHasStartedBind && mService != null) {
            // Messages sent before onServiceConnected or after doUnbindService are dropped without
            // notice, and a RemoteException is swallowed. Every outgoing message carries
            // mMessenger so the service can reply.
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Stops all downloads and clears the queue.
     */
    public void cancelDownloads()
    {
        sendMessage(
            Message.obtain(null, ServiceDownloadManager.MSG_CANCEL_DOWNLOADS)
        );
    }

    /**
     * Stop a specific download.
     *
     * @param uniqueId ID of the download to stop.
     */
    public void cancelDownload(final int uniqueId)
    {
        Message msg =
            Message.obtain(null, ServiceDownloadManager.MSG_CANCEL_DOWNLOAD);
        // The download id travels in arg1.
        msg.arg1 = uniqueId;
        sendMessage(msg);
    }

    /**
     * Requests the current downloads.
     */
    public void requestCurrentDownloads()
    {
        // The service answers with the same what, which IncomingHandler reads as the map of
        // current downloads.
        sendMessage(
            Message.obtain(null, ServiceDownloadManager.MSG_GET_DOWNLOADS)
        );
    }

    /**
     * Requests the queued downloads.
     */
    public void requestQueuedDownloads()
    {
        // The service answers with the same what, which IncomingHandler hands to the queued
        // listener as a List of Integer ids.
        sendMessage(
            Message.obtain(null, ServiceDownloadManager.MSG_GET_DOWNLOADS_QUEUED)
        );
    }

    /**
     * Adds a listener for whenever the service successfully binds.
     *
     * @param listener The listener instance to be notified.
     */
    public void setIsBoundListener(final OnIsBoundListener listener)
    {
        mIsBoundListener = listener;
    }

    /**
     * Adds a listener for when the currently downloading files are received.
     *
     * @param listener The listener instance to be notified.
     */
    public void setDownloadsReceivedListener(
        final OnDownloadsReceivedListener listener)
    {
        mDownloadsReceivedListener = listener;
    }

    /**
     * Adds a listener for when different queued objects are received.
     *
     * @param listener The listener instance to be notified.
     */
    public void setDownloadsQueuedReceivedListener(
        final OnDownloadsQueuedReceivedListener listener)
    {
        mDownloadsQueuedReceivedListener = listener;
    }

    /**
     * Interface to recieve message when a download is complete.
     */
    public static abstract class OnDownloadCompleteListener
    {
        /**
         * Method called after a download is complete.
         *
         * @param model Completed download data.
         */
        public abstract void downloadComplete(final FileInfo model);
    }

    /**
     * Interface to recieve message when a download is stopped.
     */
    public static abstract class OnDownloadStoppedListener
    {
        /**
         * Method called after a download is stopped.
         *
         * @param model Stopped download data.
         */
        public abstract void downloadStopped(final FileInfo model);
    }


    /**
     * Interface for letting the caller know when the service is downloading.
     */
    public static abstract class OnIsDownloadingListener
    {
        /**
         * Method called with the downloading state of the service.
         *
         * @param downloading Whether or not we're downloading.
         */
        public abstract void isDownloading(final boolean downloading);
    }

    /**
     * Interface for letting the caller know when the service is bound.
     */
    public static abstract class OnIsBoundListener
    {
        /**
         * Method called after we've received a response the service is bound.
         */
        public abstract void isBound();
    }

    /**
     * Interface for letting the caller know when the currently downloading
     * files have been received.
     */
    public static abstract class OnDownloadsReceivedListener
    {
        /**
         * Method called after we've receive the currently downloading files.
         *
         * @param files Currently downloading files.
         */
        public abstract void downloadsReceived(
            final HashMap<Long, FileInfo> files);
    }

    /**
     * Interface for letting the caller know when the download queue has been
     * received.
     */
    public static abstract class OnDownloadsQueuedReceivedListener
    {
        /**
         * Method called after we've receive the queued downloads.
         *
         * @param ids File Ids that are currently queued.
         */
        public abstract void downloadsQueuedReceived(
            final List<Integer> ids);
    }

}
