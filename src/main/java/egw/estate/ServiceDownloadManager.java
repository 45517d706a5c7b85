package egw.estate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import egw.estate.models.ModelDomain;
import egw.estate.models.ModelEnclosure;
import egw.estate.models.ModelExtDownloadItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

/**
 * Service that holds the queue for all the current downloads. All
 * communication from an Activity to the service should be done with MSG_*
 * messages.
 */
public class ServiceDownloadManager extends Service {

	public static final String EXTRA_FILE_INFO = "egw.estate.EXTRA_FILE_INFO";

	/**
	 * Downloads waiting to start.
	 */
	private LinkedList<FileInfo> mDownloadQueue;

	/**
	 * Downloads that were stopped for some reason(most likely no internet
	 * connection when executed).
	 */
	private LinkedList<FileInfo> mDownloadStoppedQueue;

	/**
	 * The downloads currently downloading.
	 */
	private HashMap<Long, FileInfo> mDownloadingFiles;

	/**
	 * Updates the download progress notification.
	 */
	private UpdateProgress mUpdateProgress;

	/**
	 * Handler of the service's thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Database for the external component.
	 */
	private DatabaseHelperExternal mDatabaseHelperExt;

	/**
	 * Last unique download ID, used when the ID of the FileInfo is 0, to make
	 * sure no duplicate ids occur.
	 */
	private long mLastUniqId = 0;

	/**
	 * Notification id for download. Downloads progress is split in two
	 * notifications, one for the progress of downloads, one when a download
	 * completes.
	 */
	private int mNotiDownloadId = 1;

	/**
	 * Notification id used when a download completes.
	 */
	private int mNotiCompleteId = 2;

	/**
	 * Files related to current download.
	 */
	private String mFileNames = "";

	/**
	 * Progress on all current downloads.
	 */
	private double mProgress = 0, mTotal = 0;

	/**
	 * This Service's NotificationManager object.
	 */
	private NotificationManager mNM;

	/**
	 * Manages the download files and the free space.
	 */
	private FileManager mFileManager;

	/**
	 * Domains the files can be downloaded from.
	 */
	private List<ModelDomain> mDomains;

	/**
	 * Receives connection changes and retries the stopped downloads.
	 */
	private ConnectionChangedReceiver mConnChangedReceiver;

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears notifications left showing; a new instance starts with empty queues.
		mNM.cancelAll();
		mFileManager = new FileManager(this);
		mDownloadingFiles = new HashMap<Long, FileInfo>();
		mUpdateProgress = new UpdateProgress();
		mDownloadQueue = new LinkedList<FileInfo>();
		mDownloadStoppedQueue = new LinkedList<FileInfo>();
		mConnChangedReceiver = new ConnectionChangedReceiver();
		mDatabaseHelperExt = EGWApplication.getInstance().mDbHelperExt;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(mConnChangedReceiver, filter);

		mDomains = new ArrayList<ModelDomain>();
		// The list is copied once at creation, and each download task takes its own copy of it.
		mDomains.addAll(Utilities.getDomains());
	}

	/**
	 * Queues the download passed in the start intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent or a missing extra throws, and the exception is ignored.
			FileInfo f = (FileInfo) intent.getExtras().get(EXTRA_FILE_INFO);
			if (f != null) {
				addDownload(f);
			}
		} catch (Exception e) {
			// nothing to do.
		}
		// The service is not recreated after being killed, and the in-memory queues are gone with
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mConnChangedReceiver != null) {
			unregisterReceiver(mConnChangedReceiver);
		}
		mNM.cancelAll();
	}

	/*
	 * Messaging Service.
	 */

	public static final int MSG_ADD_DOWNLOAD = 1;

	public static final int MSG_GET_DOWNLOADS = 2;

	public static final int MSG_GET_DOWNLOADS_QUEUED = 3;

	public static final int MSG_REG_CLIENT = 4;

	public static final int MSG_DOWNLOAD_COMPLETE = 5;

	public static final int MSG_DOWNLOAD_STOPPED = 6;

	public static final int MSG_UNREGISTER_CLIENT = 7;

	public static final int MSG_IS_DOWNLOADING = 8;
	public static final int MSG_CANCEL_DOWNLOADS = 9;
	public static final int MSG_CANCEL_DOWNLOAD = 10;

	/**
	 * List of all registered clients.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * Handles messages sent from the Activities.
	 *
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from
											// clients.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_DOWNLOAD:
				FileInfo f = (FileInfo) msg.obj;
				if (f != null) {
					addDownload(f);
				}
				break;
			case MSG_GET_DOWNLOADS:
				sendMsgDownloads();
				break;
			case MSG_GET_DOWNLOADS_QUEUED:
				sendMsgDownloadsQueuedDelayed();
				break;
			case MSG_REG_CLIENT:
				// Registering twice would deliver every message twice to that client.
				if (!mClients.contains(msg.replyTo)) {
					mClients.add(msg.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				if (mClients.contains(msg.replyTo)) {
					mClients.remove(msg.replyTo);
				}
				break;
			case MSG_IS_DOWNLOADING:
				int id = msg.arg1;
				Set<Entry<Long, FileInfo>> set = mDownloadingFiles.entrySet();
				Iterator<Entry<Long, FileInfo>> iter = set.iterator();
				Boolean isDownloading = false;
				while (iter.hasNext()) {
					Entry<Long, FileInfo> entry = iter.next();
					FileInfo file = entry.getValue();
					// Matches on mItemUniqueId, not on the map key mId.
					if (file.mItemUniqueId == id) {
						isDownloading = true;
						break;
					}
				}
				Message rmsg = new Message();
				rmsg.obj = isDownloading;
				rmsg.what = MSG_IS_DOWNLOADING;
				try {
					msg.replyTo.send(rmsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case MSG_CANCEL_DOWNLOADS:
				mDownloadStoppedQueue.clear();
				mDownloadQueue.clear();
				Set<Entry<Long, FileInfo>> downloadingFiles = mDownloadingFiles
						.entrySet();
				Iterator<Entry<Long, FileInfo>> downloadIter = downloadingFiles
						.iterator();
				while (downloadIter.hasNext()) {
					Entry<Long, FileInfo> entry = downloadIter.next();
					FileInfo file = entry.getValue();
					// Each running task notices status 5 at its next chunk and stops. The map is
					// cleared here, so the task's own remove in onPostExecute finds nothing.
					file.mStatus = 5;
				}

				mDownloadingFiles.clear();
				break;
			case MSG_CANCEL_DOWNLOAD:
				long uniqueId = msg.arg1;

				// Only the stopped download of this item is dropped; the others stay for their retry.
				Iterator<FileInfo> stoppedIter = mDownloadStoppedQueue.iterator();
				while (stoppedIter.hasNext()) {
					if (stoppedIter.next().mItemUniqueId == uniqueId) {
						stoppedIter.remove();
					}
				}
				Iterator<Entry<Long, FileInfo>> itemDownloadIter = mDownloadingFiles
						.entrySet().iterator();
				while (itemDownloadIter.hasNext()) {
					Entry<Long, FileInfo> entry = itemDownloadIter.next();
					FileInfo file = entry.getValue();
					if (file.mItemUniqueId == uniqueId) {
						// A running download is left in the map. It stops at its next chunk and
						// reports itself through onDownloadFailed.
						file.mStatus = 5;
					}
				}

				// NOT downloading, so try to remove from queue
				ListIterator<FileInfo> queueIter = mDownloadQueue
						.listIterator();
				while (queueIter.hasNext()) {
					try {
						FileInfo file = queueIter.next();
						if (file.mItemUniqueId == uniqueId) {
							file.mStatus = 5;
							// Removing through the iterator avoids a
							// ConcurrentModificationException. No task exists for a queued item,
							// so the stop is reported here.
							queueIter.remove();
							sendMsgOnDownloadStopped(file);
						}
					} catch (NoSuchElementException e) {
					}
				}

				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Receives the messages of the clients.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Sends the unique ids of the queued database downloads to all clients.
	 */
	private void sendMsgDownloadsQueued() {
		List<Integer> ids = new ArrayList<Integer>();
		ListIterator<FileInfo> itr = mDownloadQueue.listIterator();
		while (itr.hasNext()) {
			FileInfo file = itr.next();
			// Only database downloads (mime type containing "sqlite") are reported as queued.
			if (file.mEnclosure.getMimeType().contains("sqlite")) {
				ids.add(file.mItemUniqueId);
			}
		}
		Message msg = Message.obtain(null, MSG_GET_DOWNLOADS_QUEUED, 0, 0, ids);
		sendMsg(msg);
	}

	/**
	 * Prevent the queued items from updating progress too frequently. Delays
	 * the update by 500 ms if the last one was 2 seconds ago or less.
	 */
	private void sendMsgDownloadsQueuedDelayed() {
		// A last send 1500 ms ago gives a 500 ms delay; one 2500 ms ago sends at once.
		// removeCallbacks folds a burst of requests into one send.
		long delay = System.currentTimeMillis() - mTimeLastCalledMsgDownlaodsQueued > 2000 ? 0
				: 500;

		mHandler.removeCallbacks(mSendMsgDownloadsQueuedDelayed);
		mHandler.postDelayed(mSendMsgDownloadsQueuedDelayed, delay);
	}

	/**
	 * 
	 * Latest time sendMsgDownloadsQueued in
	 * {@link ServiceDownloadManager#sendMsgDownloadsQueuedDelayed sendMsgDownloadsQueuedDelayed()}
	 * was called.
	 */
	private long mTimeLastCalledMsgDownlaodsQueued;

	/**
	 * Calls sendMsgDownloadsQueued() and records the time in
	 * {@link #mTimeLastCalledMsgDownlaodsQueued mTimeLastCalledMsgDownlaodsQueued}.
	 */
	private Runnable mSendMsgDownloadsQueuedDelayed = new Runnable() {
		public void run() {
			mTimeLastCalledMsgDownlaodsQueued = System.currentTimeMillis();
			sendMsgDownloadsQueued();
		}
	};

	/**
	 * Sends the current downloads to all clients.
	 */
	private void sendMsgDownloads() {
		Message msg = Message.obtain(null, MSG_GET_DOWNLOADS, 0, 0,
				mDownloadingFiles);
		sendMsg(msg);
	}

	/**
	 * Sends a message to all registered clients.
	 * 
	 * @param msg
	 */
	private void sendMsg(Message msg) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(msg));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going
				// through the list from back to front so this is safe to do
				// inside the loop.
				mClients.remove(i);
			} catch (AndroidRuntimeException e) {

			}
		}
	}

	/**
	 * Retries the stopped downloads.
	 */
	Runnable mCheckStoppedQueueRunnable = new Runnable() {
		@Override
		public void run() {
			notifyStoppedQueue();
		}
	};

	/**
	 * Check 10 seconds after a download has stopped, to see if there are any
	 * other downloads stopped and attempt them if there are.
	 */
	private void delayedCheckToNotifyStoppedQueue() {
		mHandler.postDelayed(mCheckStoppedQueueRunnable, DELAYED_CHECK_TIME);
	}

	private static final int DELAYED_CHECK_TIME = 10000;

	/**
	 * Queues f unless it is already downloading or queued, and gives it a
	 * unique id if it has none.
	 * 
	 * @param f
	 */
	private void addDownload(FileInfo f) {
		if (!isFileDownloadingOrQueued(f)) {
			// mId 0 means no id yet, and the counter only moves while something is downloading.
			// With keys {1, 2} and mLastUniqId 1 it steps to 3; with nothing downloading the
			// current value is reused.
			if (f.mId == 0) {
				Set<Long> set = mDownloadingFiles.keySet();
				if (!set.isEmpty()) {
					boolean found = false;
					while (!found) {
						mLastUniqId += 1;
						if (!set.contains(mLastUniqId)) {
							found = true;
						}
					}
				}

				f.mId = mLastUniqId;
			}
			if (!mDownloadQueue.contains(f)) {
				mDownloadQueue.add(f);
				notifyQueue();
			}
		}
	}

	/**
	 * Max of 3 downloads at the same time.
	 * 
	 * Update the progresses of all queued items.
	 */
	private void notifyQueue() {
		// At most 3 downloads run at once, and each call starts at most one. Every finished task
		// calls notifyQueue() again, which drains the queue.
		if (!(mDownloadingFiles.size() >= 3) && !mDownloadQueue.isEmpty()) {
			FileInfo f = mDownloadQueue.remove();
			startDownload(f);
			sendMsgDownloads();
		}

		// Update all queued items progresses.
		sendMsgDownloadsQueuedDelayed();
	}

	private long timeLastInvokedNoInternetToast = 0;

	/**
	 * Attempts to start the new download.
	 * 
	 * @param f
	 */
	private void startDownload(FileInfo f) {
		if (Utilities.isInternetAvailable(this)) { // connected to the internet
			// Only a task that actually starts enters mDownloadingFiles, so the limit of 3 counts
			// running tasks.
			mDownloadingFiles.put(f.mId, f);
			DownloadFile task = new DownloadFile();
			task.execute(f);
		} else {
			// Parked with the stopped downloads, which a connection that comes up retries.
			mDownloadStoppedQueue.add(f);
			// The toast shows at most once every DELAYED_CHECK_TIME (10 s).
			if (System.currentTimeMillis() - timeLastInvokedNoInternetToast > DELAYED_CHECK_TIME) {
				Toast.makeText(this, getString(R.string.no_internet_message),
						Toast.LENGTH_SHORT).show();

				timeLastInvokedNoInternetToast = System.currentTimeMillis();
			}
		}
	}

	/**
	 * @param f
	 *            {@link FileInfo}
	 * @return true if the {@link FileInfo} is currently downaloding or queued.
	 */
	private boolean isFileDownloadingOrQueued(FileInfo f) {
		Collection<FileInfo> files = mDownloadingFiles.values();
		for (FileInfo file : files) {
			// Duplicates are detected by item unique id together with the enclosure URL.
			if (file.mItemUniqueId == f.mItemUniqueId
					&& file.mEnclosure.getUrl().equals(f.mEnclosure.getUrl())) {
				return true;
			}
		}

		Iterator<FileInfo> iter = mDownloadQueue.iterator();
		while (iter.hasNext()) {
			FileInfo file = iter.next();
			if (file.mItemUniqueId == f.mItemUniqueId
					&& file.mEnclosure.getUrl().equals(f.mEnclosure.getUrl())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runnable to updates the progress of downloads every 3 seconds.
	 * 
	 */
	private class UpdateProgress {
		private boolean isRunning = false;
		private Timer time = new Timer();
		/**
		 * One Notification object is created once and updated in place on each run.
		 */
		private UpdateNotificationRunnable update = new UpdateNotificationRunnable(
				"Starting Notification");

		public UpdateProgress() {
		}

		/**
		 * start() runs the first update almost at once. restart() schedules the next one 3 seconds
		 * later, and isRunning keeps a second one from being scheduled during a run.
		 */
		public void start() {
			if (!isRunning && !mDownloadingFiles.isEmpty()) {
				time.schedule(new UpdateTask(), 1L);
			}
		}

		public void restart() {
			if (!isRunning && !mDownloadingFiles.isEmpty()) {
				time.schedule(new UpdateTask(), 3000L);
			}
		}

		class UpdateTask extends TimerTask {

			@Override
			public void run() {
				// This runs on the Timer thread while the main thread changes the map and the
				// queue. A ConcurrentModificationException is caught below, and the whole queue
				// size is shown instead.
				isRunning = true;
				Set<Entry<Long, FileInfo>> set = mDownloadingFiles.entrySet();
				Iterator<Entry<Long, FileInfo>> iter = set.iterator();
				mProgress = 0;
				mTotal = 0;
				String names = "";
				int numRunningTasks = 0;
				int numQueued = 0;

				try {
					while (iter.hasNext()) {
						Entry<Long, FileInfo> entry = iter.next();
						FileInfo info = entry.getValue();
						int truncateLength = 17;
						switch (info.mStatus) {
						// Statuses 3, 4, 10 and 11 count as running for the progress totals.
						case 3:
						case 4:
						case 10:
						case 11:
							try {
								mProgress += info.mInnerState.mBytesSoFar;
								mTotal += info.mTotalBytes;
								String title = info.mTitle;

								// Titles over 17 characters are cut; for example, a 20-character
								// title shows its first 17 characters and "...".
								if (!TextUtils.isEmpty(title)
										&& title.length() > truncateLength) {
									title = title.substring(0, truncateLength)
											+ "...";
								}

								names = names.equals("") ? title : names + ", "
										+ title;
								numRunningTasks++;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						default:
							break;
						}
					}

					// Count the Queued items of type Database
					ListIterator<FileInfo> itr = mDownloadQueue.listIterator();
					while (itr.hasNext()) {
						FileInfo file = itr.next();
						if (file.mEnclosure.getMimeType().contains("sqlite")) {
							numQueued++;
						}
					}
				} catch (ConcurrentModificationException e) {
					// Display the queue size as the number queued
					numQueued = mDownloadQueue.size();
				}

				if (numQueued > 0) {
					names += ", " + numQueued + " "
							+ getString(R.string.download_queued) + ".";
				}

				mFileNames = names;

				// Reset before restart() below, which schedules nothing while isRunning is true.
				isRunning = false;

				// With nothing running or queued, the loop stops and the progress notification is
				// removed. Otherwise the update is posted to the main thread and the next run is
				// scheduled.
				if (numRunningTasks <= 0 && numQueued <= 0) {
					mHandler.post(new CancelNotificationRunnable(
							mNotiDownloadId));
				} else {
					mHandler.post(update);
					restart();
				}

			}

		}

	}

	/**
	 * Updates the download progress notification.
	 * 
	 */
	class UpdateNotificationRunnable implements Runnable {
		Notification notif;

		public UpdateNotificationRunnable(String fileName) {
			notif = createNotificationDownload(fileName);
		}

		@Override
		public void run() {
			updateNotificationDownload(notif);
		}

	}

	/**
	 * Cancels the notification with the given id.
	 */
	class CancelNotificationRunnable implements Runnable {

		int notiId;

		public CancelNotificationRunnable(int id) {
			notiId = id;
		}

		@Override
		public void run() {
			cancelNotification(notiId);
		}
	}

	/**
	 * Cancels the notification with id notiId.
	 * 
	 * @param notiId
	 */
	public void cancelNotification(int notiId) {
		mNM.cancel(notiId);
	}

	/**
	 * Downloads a file, trying the active domains of mDomains in turn.
	 */
	private class DownloadFile extends
			AsyncTask<FileInfo, Long, Boolean> {

		private ModelDomain chosenDomain;

		/**
		 * The domains still to try; refilled from mDomains when empty.
		 */
		private Stack<ModelDomain> availableDomains = new Stack<ModelDomain>();

		public DownloadFile() {
			// A Stack pops from the end, so the last domain of mDomains is tried first.
			availableDomains.addAll(mDomains);
		}

		/**
		 * Returns the URL of the file on the next active domain. Images use
		 * https when not on WiFi and the domain supports SSL.
		 * 
		 * @return The URL, or null when no active domain is left or the URL is
		 *         malformed.
		 */
		private URL getUrl() {
			URL url = null;
			try {
				// Refilling when empty lets retries cycle through the domains again after all have
				// been tried.
				if (availableDomains.isEmpty()) {
					availableDomains.addAll(mDomains);
				}

				// Inactive domains are popped and skipped. If none is active the loop ends with
				// url null, and doInBackground returns false.
				while (!availableDomains.isEmpty()) {
					ModelDomain domain = availableDomains.pop();
					if (domain.isActive()) {
						chosenDomain = domain;
						String tmpUrl = domain.getUrl()
								+ mInfo.mEnclosure.getUrl();
						if (!Utilities.isConnectedToWiFi(ServiceDownloadManager.this)) {
							if (domain.supportsSSL()
									&& mInfo.mEnclosure.getMimeType().contains(
											"image")) {
								tmpUrl = tmpUrl.replaceFirst("https?", "https");
							}
						}

						url = new URL(tmpUrl);
						break;
					}
				}
			} catch (MalformedURLException e) {

			}

			return url;
		}

		String mBasePath;
		private ModelExtDownloadItem mDownloadItem;
		long time;
		FileInfo mInfo;
		File mFile;
		FileOutputStream mOutStream;
		AndroidHttpClient mClient;

		@Override
		protected Boolean doInBackground(FileInfo... params) {
			mBasePath = mFileManager.getBaseFile().getAbsolutePath();
			mInfo = params[0];

			// A partial wake lock keeps the CPU running during the transfer. The finally block
			// releases it on every path, including the early return when no domain is left.
			PowerManager.WakeLock wakeLock = null;
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"EGW.DownloadManager");
				wakeLock.acquire();
				mClient = AndroidHttpClient.newInstance("Android",
						ServiceDownloadManager.this);
				HttpClientParams.setRedirecting(mClient.getParams(), true);
				int totalPass = 0;
				// A download cancelled while it waited to run keeps its status 5.
				if (mInfo.mStatus != 5) mInfo.mStatus = 3;
				mUpdateProgress.start();
				boolean isFinished = false;
				// Each pass asks getUrl() for the next active domain. A pass ends the loop on
				// success, on a final stop status, on no internet or after too many failures.
				while (!isFinished) {
					URL url = getUrl();
					if (url == null) {
						return false;
					} else if (!Utilities
							.isInternetAvailable(ServiceDownloadManager.this)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(
										ServiceDownloadManager.this,
										getString(R.string.no_internet_message),
										Toast.LENGTH_SHORT).show();
							}
						});
						// mStatus stays 3 here. onPostExecute treats that as a failure, and the
						// default branch of onDownloadFailed parks the download in the stopped
						// queue.
						isFinished = true;
						break;
					}

					HttpGet request = new HttpGet(url.toString());
					try {
						executeDownload(request);
						mInfo.mStatus = 2;
						saveDownload();
						isFinished = true;
					} catch (Exception e) {
						// Any other failure counts as one failed pass. This includes a
						// NumberFormatException from a malformed Content-Length.
						Log.e("EGW.DownloadManager",
								"Failed executing download " + e.getMessage());
						totalPass++;
					} catch (StopRequest e) {
						Log.e("EGW.DownloadManager",
								"Failed executing download " + e.getMessage());
						// Status 14 (HTTP status outside 200..400) is retried like an exception.
						// Every other stop status ends the loop and is handled in onPostExecute.
						mInfo.mStatus = e.mFinalStatus;
						if (mInfo.mStatus == 14) {
							totalPass++;
						} else {
							isFinished = true;
						}
					} finally {
						// Aborting after every pass releases the connection before the next
						// attempt or before the client is closed.
						request.abort();
					}

					// After the fourth failed pass (totalPass 4) the download gives up with status
					// 1.
					if (totalPass > 3) {
						mInfo.mStatus = 1;
						break;
					}
				}

			} catch (Exception e) {
				Log.e("EGW.DownloadManager",
						"Error " + e.getMessage());
			} finally {
				if (wakeLock != null) {
					wakeLock.release();
				}
				if (mClient != null) {
					mClient.close();
					mClient = null;
				}
				try {
					if (mOutStream != null) {
						mOutStream.close();
						mOutStream = null;
					}
				} catch (IOException e) {
					Log.e("EGW.DownloadManager",
							"Error closing file: " + e.getMessage());
					e.printStackTrace();
				}
			}

			// The result is ignored; onPostExecute decides from mInfo.mStatus only.
			return true;
		}

		private void saveDownload() {
			ModelEnclosure enclosure = new ModelEnclosure();
			enclosure.setUrl(mFile.getAbsolutePath());
			enclosure.setHash(mInfo.mEnclosure.getHash());
			enclosure.setLength((int) mInfo.mInnerState.mBytesSoFar);
			enclosure.setMimeType(mInfo.mEnclosure.getMimeType());
			// Only item downloads are recorded in the database.
			if (mInfo.mDownloadType == FileInfo.DOWNLOAD_TYPE_ITEM) {
				try {
					int itemId = ModelExtDownloadItem.onDownloadEnd(
							ServiceDownloadManager.this,
							EGWApplication.getInstance().mDbHelperExt,
							enclosure, mInfo);
					mDownloadItem = ModelExtDownloadItem.getOneWhereId(
							mDatabaseHelperExt, itemId);
				} catch (Exception e) {
					// A failed database write turns a finished download into status 13, which
					// onPostExecute handles as a failure.
					mInfo.mStatus = 13;
					e.printStackTrace();
					Log.e("EGW.DownloadManager",
							"Unable to save information to database: "
									+ e.getMessage());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			time = System.currentTimeMillis();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			time = System.currentTimeMillis() - time;
			double d = (time) / 1000.0;
			// Any status other than 2 counts as a failure. With bytes already on disk, the next
			// attempt resumes with a Range request instead of starting over.
			if (mInfo.mStatus != 2) {
				if (mInfo.mInnerState.mBytesSoFar > 0) {
					mInfo.mInnerState.mContinuingDownload = true;
				} else {
					mInfo.mInnerState.mContinuingDownload = false;
				}
				mInfo.mNumFailed++;
			}

			// The slot is freed before notifyQueue() below, so a queued download can take it.
			mDownloadingFiles.remove(mInfo.mId);

			switch (mInfo.mStatus) {
			case 2:
				// A completion notification is shown only for database (sqlite) downloads.
				// createNotificationDownloadComplete shows nothing when saveDownload() found no
				// database item.
				if (mInfo.mEnclosure.getMimeType().contains("sqlite")) {
					createNotificationDownloadComplete(mInfo.mTitle
							+ " "
							+ ServiceDownloadManager.this
									.getString(R.string.download_completed),
							mDownloadItem);
				}

				sendMsgOnDownloadComplete(mInfo);
				break;
			default:
				onDownloadFailed(mInfo);
			}

			notifyQueue();
		}

		private void onDownloadFailed(final FileInfo fileInfo) {
			Log.i("EGW.DownloadManager",
					"onDownloadFailed() num of fails: " + fileInfo.mNumFailed);
			// Database bookkeeping runs on its own thread so onPostExecute, on the main thread,
			// does not wait for it. It is started only by the branches below that record a
			// failure.
			Thread databaseOnDownloadFailed = new Thread() {
				public void run() {
					ModelEnclosure enclosure = new ModelEnclosure();
					if (mFile != null) {
						enclosure.setUrl(mFile.getAbsolutePath());
					}
					enclosure.setHash(fileInfo.mEnclosure.getHash());
					enclosure.setLength((int) fileInfo.mInnerState.mBytesSoFar);
					enclosure.setMimeType(fileInfo.mEnclosure.getMimeType());
					if (fileInfo.mDownloadType == FileInfo.DOWNLOAD_TYPE_ITEM) {
						try {
							ModelExtDownloadItem.onDownloadFailed(
									ServiceDownloadManager.this, EGWApplication
											.getInstance().mDbHelperExt,
									enclosure, fileInfo);
						} catch (Exception e) {
							fileInfo.mStatus = 13;
							e.printStackTrace();
							Log.e("EGW.DownloadManager",
									"Unable to save information to database: "
											+ e.getMessage());
						}
					}
				}
			};

			switch (fileInfo.mStatus) {
			// Canceled: reported to clients, not recorded and not retried.
			case 5:
				sendMsgOnDownloadStopped(fileInfo);
				break;
			// Hash mismatch: reported and recorded, not retried.
			case 12:
				sendMsgOnDownloadStopped(fileInfo);
				databaseOnDownloadFailed.start();
				break;
			case 2:
				break;
			case 8:
				// Read error: requeued at once while online and fewer than 13 attempts in a row
				// have failed. Otherwise it is parked like other failures.
				if (Utilities
						.isInternetAvailable(ServiceDownloadManager.this)
						&& fileInfo.mNumFailed < 13) {
					mDownloadQueue.add(fileInfo); // try this download again.
				} else {
					mDownloadStoppedQueue.add(fileInfo);
					fileInfo.mNumFailed = 0;
					sendMsgOnDownloadStopped(fileInfo);
					databaseOnDownloadFailed.start();
					delayedCheckToNotifyStoppedQueue();
				}
				break;
			default:
				// Other failures are parked in the stopped queue. notifyStoppedQueue() retries
				// them after 10 seconds or on a connection change.
				fileInfo.mNumFailed = 0;
				mDownloadStoppedQueue.add(fileInfo);
				sendMsgOnDownloadStopped(fileInfo);
				databaseOnDownloadFailed.start();
				delayedCheckToNotifyStoppedQueue();
			}
		}

		/**
		 * Sends the request and writes the response to the destination file.
		 */
		protected void executeDownload(HttpGet request) throws StopRequest {
			// setupDestinationFile() must run before transferData() so that mFile and mOutStream
			// exist.
			byte data[] = new byte[4096];
			setupDestinationFile();
			addRequestHeaders(request);
			HttpResponse response = sendRequest(request);
			processResponseHeaders(response);
			InputStream entityStream = openResponseEntity(response);
			try {
				Header h = response.getFirstHeader("Content-Encoding");
				// Accept-Encoding gzip is always sent, so the body is decoded here when the server
				// compresses it.
				if (h != null && h.getValue().equalsIgnoreCase("gzip")) {
					GZIPInputStream gStream = new GZIPInputStream(entityStream);
					transferData(data, gStream);
				} else {
					transferData(data, entityStream);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new StopRequest(9, e.getMessage());
			}
		}

		/**
		 * Prepare target file to receive data. Must be called before
		 * transferData().
		 */
		protected void setupDestinationFile() throws StopRequest {
			// SHA-1 digest for the integrity check.
			if (mInfo.mSha1 == null) {
				// The digest lives on mInfo, so it survives between attempts of the same download.
				// It is reset only when the file starts from zero.
				try {
					mInfo.mSha1 = MessageDigest.getInstance("SHA-1");
					mInfo.mSha1.reset();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}

			File tempBaseDir = FileManager.getDirBasedOnInt(
					ServiceDownloadManager.this, mInfo.mDestination);
			if (!tempBaseDir.exists()) {
				tempBaseDir.mkdirs();
			}
			mFile = new File(tempBaseDir, mInfo.mFileName);
			// A download resumes only when the flag is set and the partial file exists. An
			// existing empty file is restarted from scratch.
			if (mFile.exists() && mInfo.mInnerState.mContinuingDownload) {
				if (mFile.length() == 0) {
					mFile.delete();
					mOutStream = getOutputStream(mFile);
					mInfo.mSha1.reset();
				} else {
					// continuing download
					try {
						// Append mode keeps the bytes already written. The digest is not reset
						// here, so it continues over the whole file.
						mOutStream = new FileOutputStream(
								mFile.getAbsolutePath(), true);
					} catch (FileNotFoundException exc) {
						throw new StopRequest(
								6,
								"while opening destination for resuming: "
										+ exc.toString(), exc);
					}
				}
			} else {
				// new download
				mOutStream = getOutputStream(mFile);
				mInfo.mSha1.reset();
			}
		}

		protected FileOutputStream getOutputStream(File destination)
				throws StopRequest {
			try {
				return new FileOutputStream(destination.getAbsolutePath());
			} catch (FileNotFoundException exc) {
				throw new StopRequest(6,
						"Coludn't find file", exc);
			}
		}

		/**
		 * Add custom headers for this download to the HTTP request.
		 */
		protected void addRequestHeaders(HttpGet request) {
			request.addHeader("Accept-Encoding", "gzip");

			if (mInfo.mInnerState.mContinuingDownload) {
				if (mInfo.mInnerState.mHeaderETag != null) {
					request.addHeader("If-Match",
							mInfo.mInnerState.mHeaderETag);
				}
				// Asks for the rest of the file; for example, 40960 bytes so far gives
				// "bytes=40960-". If-Match makes the server refuse the range if the ETag has
				// changed.
				request.addHeader("Range", "bytes="
						+ mInfo.mInnerState.mBytesSoFar + "-");
			}
		}

		private HttpResponse sendRequest(HttpGet request) throws StopRequest {
			try {
				return mClient.execute(request);
			} catch (IllegalArgumentException ex) {
				throw new StopRequest(9,
						"while trying to execute request: " + ex.toString(), ex);
			} catch (IOException ex) {
				throw new StopRequest(getFinalStatusForHttpError(),
						"while trying to execute request: " + ex.toString(), ex);
			}
		}

		private void processResponseHeaders(HttpResponse response)
				throws StopRequest {
			// On a resumed request the headers are not read, and mTotalBytes keeps the value from
			// the earlier response. Only the rest of the file (206) may be appended to it; any
			// other answer stops the pass as an error status does, and the partial file waits.
			if (mInfo.mInnerState.mContinuingDownload) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 206) {
					throw new StopRequest(14, "Resumed download was not answered with its rest. code: " + statusCode);
				}
				return;
			}
			readResponseHeaders(response);
		}

		/**
		 * Reads responses from the HTTP server.
		 */
		private void readResponseHeaders(HttpResponse response)
				throws StopRequest {
			int statusCode = response.getStatusLine().getStatusCode();
			// Codes 200 to 400 inclusive pass. For example, a 404 stops with status 14, which
			// doInBackground retries.
			if (statusCode < 200 || 400 < statusCode) {
				throw new StopRequest(
						14,
						"Status code was not ok. code: " + statusCode);
			}

			Header header = response.getFirstHeader("Content-Disposition");
			if (header != null) {
				mInfo.mInnerState.mHeaderContentDisposition = header.getValue();
			}
			header = response.getFirstHeader("Content-Location");
			if (header != null) {
				mInfo.mInnerState.mHeaderContentLocation = header.getValue();
			}
			if (mInfo.mMimeType == null) {
				header = response.getFirstHeader("Content-Type");
				if (header != null) {
					mInfo.mMimeType = sanitizeMimeType(header.getValue());
				}
			}
			header = response.getFirstHeader("ETag");
			if (header != null) {
				mInfo.mInnerState.mHeaderETag = header.getValue();
			}

			String headerTransferEncoding = null;
			header = response.getFirstHeader("Transfer-Encoding");
			if (header != null) {
				headerTransferEncoding = header.getValue();
			}
			// Content-Length is only used when there is no Transfer-Encoding header.
			if (headerTransferEncoding == null) {
				header = response.getFirstHeader("Content-Length");
				if (header != null) {
					mInfo.mInnerState.mHeaderContentLength = header.getValue();
					mInfo.mTotalBytes = Long
							.parseLong(mInfo.mInnerState.mHeaderContentLength);
					// Free space is checked for the whole file before any byte is written; a
					// shortfall stops with status 7.
					if (!mFileManager.hasSufficientSpace(mInfo.mTotalBytes,
							mBasePath)) {
						throw new StopRequest(
								7,
								"Not Enough Space");
					}
				}
			} else {
				// Ignore content-length with transfer-encoding
			}

			// Without Content-Length and without chunked encoding the size is unknown. Unless
			// mNoIntegrity is set, the download then stops with status 9.
			boolean noSizeInfo = mInfo.mInnerState.mHeaderContentLength == null
					&& (headerTransferEncoding == null || !headerTransferEncoding
							.equalsIgnoreCase("chunked"));
			if (!mInfo.mNoIntegrity && noSizeInfo) {
				throw new StopRequest(9,
						"can't know size of download, giving up");
			}
		}

		/**
		 * Opens the stream of the HTTP response entity.
		 */
		private InputStream openResponseEntity(HttpResponse response)
				throws StopRequest {
			try {
				return response.getEntity().getContent();
			} catch (IOException ex) {
				throw new StopRequest(getFinalStatusForHttpError(),
						"while getting entity: " + ex.toString(), ex);
			}
		}

		private int getFinalStatusForHttpError() {
			// Maps a network error to a status: 11 with no connection, 10 while mNumFailed is
			// below 3, otherwise 9.
			int status = 9;
			if (!Utilities.isInternetAvailable(ServiceDownloadManager.this)) {
				status = 11;
			} else if (mInfo.mNumFailed < 3) {
				status = 10;
				// retry
			} else {
				Log.w("EGW.DownloadManager", "reached max retries for "
						+ mInfo.mId);
				status = 9;
			}
			return status;
		}

		/**
		 * Transfer as much data as possible from the HTTP response to the
		 * destination file.
		 * 
		 * @param data
		 *            buffer to use to read data
		 * @param entityStream
		 *            stream for reading the HTTP response entity
		 * @throws StopRequest
		 */
		private void transferData(byte[] data, InputStream entityStream)
				throws StopRequest {
			while (true) {
				int bytesRead = readFromResponse(data, entityStream);
				if (bytesRead == -1) {
					handleEndOfStream();
					return;
				}

				writeDataToDestination(data, bytesRead);
				mInfo.mInnerState.mBytesSoFar += bytesRead;

				// Bytes are digested as written, after gzip decoding, so the hash is that of the
				// file on disk.
				if (mInfo.mEnclosure.getHash() != null && mInfo.mSha1 != null) {
					mInfo.mSha1.update(data, 0, bytesRead);
				}

				// Each chunk written resets the failure count, so mNumFailed counts attempts in a
				// row that made no progress.
				mInfo.mNumFailed = 0;
				// Checked after every chunk, so a pause or cancel takes effect within one read of
				// at most 4096 bytes.
				checkPausedOrCanceled();
			}
		}

		/**
		 * Read some data from the HTTP response stream, handling I/O errors.
		 * 
		 * @param data
		 *            buffer to use to read data
		 * @param entityStream
		 *            stream for reading the HTTP response entity
		 * @return the number of bytes actually read or -1 if the end of the
		 *         stream has been reached
		 * @throws StopRequest
		 */
		private int readFromResponse(byte[] data, InputStream entityStream)
				throws StopRequest {
			try {
				return entityStream.read(data);
			} catch (IOException ex) {
				String message = "while reading response: " + ex.toString()
						+ ", can't resume interrupted download with no ETag";
				throw new StopRequest(8,
						message, ex);
			}
		}

		/**
		 * Write a data buffer to the destination file.
		 * 
		 * @param data
		 *            buffer containing the data to write
		 * @param bytesRead
		 *            how many bytes to write from the buffer
		 * @throws StopRequest
		 */
		private void writeDataToDestination(byte[] data, int bytesRead)
				throws StopRequest {
			try {
				if (mOutStream != null) {
					mOutStream.write(data, 0, bytesRead);
				} else {
					throw new StopRequest(
							6,
							"mOutStream is null when it should not be in writeDataToDestination()");
				}
			} catch (IOException ex) {
				// Tells a full disk (status 7) apart from other write errors (status 6).
				if (!mFileManager.hasSufficientSpace(bytesRead, mBasePath)) {
					throw new StopRequest(
							7,
							"insufficient space while writing destination file",
							ex);
				} else {
					throw new StopRequest(6,
							"while writing destination file: " + ex.toString(),
							ex);
				}
			}
		}

		/**
		 * Called at the end of the stream to check the hash of the downloaded
		 * file.
		 * 
		 * @throws StopRequest
		 */
		private void handleEndOfStream() throws StopRequest {
			// Image hashes are not checked on a non-WiFi connection through a domain without SSL.
			// Every other case that has both a hash and a digest is checked.
			if (mInfo.mEnclosure.getMimeType().contains("image")) {
				if (!Utilities
						.isConnectedToWiFi(ServiceDownloadManager.this)
						&& !chosenDomain.supportsSSL()) {
				} else if (mInfo.mEnclosure.getHash() == null
						|| mInfo.mSha1 == null) {

				} else {
					// digest() also resets mSha1.
					String hash = FileManager.hashBytesToString(mInfo.mSha1
							.digest());
					if (mInfo.mEnclosure.getHash().equals(hash)) {
						// Hashes match, file matches
					} else {
						// Hashes don't match, delete file
						mFile.delete();
						// The file was deleted just above, so nothing is left to resume.
						// onDownloadFailed does not requeue status 12.
						throw new StopRequest(
								12,
								"Item name: " + mInfo.mEnclosure.getName()
										+ " The hash did not match. Hash computed: "
										+ hash
										+ " Hash received: "
										+ mInfo.mEnclosure.getHash());
					}
				}
			} else if (mInfo.mEnclosure.getHash() == null
					|| mInfo.mSha1 == null) {

			} else {
				String hash = FileManager.hashBytesToString(mInfo.mSha1
						.digest());
				if (mInfo.mEnclosure.getHash().equals(hash)) {
					// Hashes match, file matches
				} else {
					// Hashes don't match, delete file
					mFile.delete();
					throw new StopRequest(
							12,
							"Item name: " + mInfo.mEnclosure.getName()
									+ " The hash did not match. Hash computed: "
									+ hash + " Hash received: "
									+ mInfo.mEnclosure.getHash());
				}
			}

		}

		/**
		 * Check if current connection should be paused or canceled.
		 * 
		 * @throws StopRequest
		 *             if a pause or a cancel request is detected
		 */
		private void checkPausedOrCanceled() throws StopRequest {
			// mControl is read under the lock on mInfo. The paused control value 3 becomes status
			// 4.
			synchronized (mInfo) {
				if (mInfo.mControl == 3) {
					mInfo.mStatus = 4;
					throw new StopRequest(4,
							"download paused by owner");
				}
			}
			// Status 5 is set on the main thread by MSG_CANCEL_DOWNLOAD and MSG_CANCEL_DOWNLOADS.
			if (mInfo.mStatus == 5) {
				throw new StopRequest(5,
						"download canceled");
			}
		}
	}

	/**
	 * Thrown to indicate that the download should be stopped.
	 */
	private class StopRequest extends Throwable {
		/**
		 * StopRequest extends Throwable, not Exception, so the catch (Exception) in doInBackground
		 * does not catch it. The later catch (StopRequest) sees it and reads its mFinalStatus.
		 */
		public int mFinalStatus;

		public StopRequest(int finalStatus, String message) {
			super(message);
			mFinalStatus = finalStatus;
		}

		public StopRequest(int finalStatus, String message, Throwable throwable) {
			super(message, throwable);
			mFinalStatus = finalStatus;
		}
	}

	/**
	 * @param mimeType
	 *            Assumes valid mimeType is passed.
	 * @return sanitized mimeType
	 */
	private static String sanitizeMimeType(String mimeType) {
		try {
			// Locale.ENGLISH keeps lowercasing independent of the device language. Parameters
			// after ';' are dropped, so "Text/HTML; charset=UTF-8" gives "text/html", and a null
			// input returns null.
			mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);

			final int semicolonIndex = mimeType.indexOf(';');
			if (semicolonIndex != -1) {
				mimeType = mimeType.substring(0, semicolonIndex);
			}
			return mimeType;
		} catch (NullPointerException npe) {
			return null;
		}
	}

	public static class InnerState implements Parcelable {
		public long mBytesSoFar = 0;
		public boolean mContinuingDownload = false;
		public int mBytesNotified = 0;
		public long mTimeLastNotification = 0;
		public String mHeaderETag;
		public String mHeaderContentLength;
		public String mHeaderContentDisposition;
		public String mHeaderContentLocation;

		public InnerState() {
		}

		/**
		 * Fields must be read in exactly the order writeToParcel writes them.
		 */
		private InnerState(Parcel in) {
			mBytesSoFar = in.readLong();
			mTimeLastNotification = in.readLong();
			mHeaderETag = in.readString();
			mHeaderContentLength = in.readString();
			mHeaderContentDisposition = in.readString();
			mHeaderContentLocation = in.readString();
			mBytesNotified = in.readInt();
			boolean[] tempBool = new boolean[1];
			in.readBooleanArray(tempBool);
			mContinuingDownload = tempBool[0];
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mBytesSoFar);
			dest.writeLong(mTimeLastNotification);
			dest.writeString(mHeaderETag);
			dest.writeString(mHeaderContentLength);
			dest.writeString(mHeaderContentDisposition);
			dest.writeString(mHeaderContentLocation);
			dest.writeInt(mBytesNotified);
			// The boolean is written as a one-element array and read back the same way.
			dest.writeBooleanArray(new boolean[] { mContinuingDownload });
		}

		public static final Parcelable.Creator<InnerState> CREATOR = new Parcelable.Creator<ServiceDownloadManager.InnerState>() {
			@Override
			public InnerState createFromParcel(Parcel in) {
				return new InnerState(in);
			}

			@Override
			public InnerState[] newArray(int size) {
				return new InnerState[size];
			}
		};
	}

	/*
	 * Notifications
	 */

	/**
	 * Retries the stopped downloads when the connection changes.
	 * 
	 */
	public class ConnectionChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// Any connection that comes up retries the stopped downloads. Losing the connection
			// (no active network) does nothing.
			if (activeNetInfo != null) {
				int type = activeNetInfo.getType();
				switch (type) {
				default:
					notifyStoppedQueue();
				}
			}
		}

	}

	/**
	 * Moves the stopped downloads back to the queue and tries to start them.
	 * Called when the connection changes and some time after a download
	 * stopped.
	 */
	public void notifyStoppedQueue() {
		// Offline they stay stopped: a start now would only park them again.
		if (!Utilities.isInternetAvailable(this)) {
			return;
		}
		Iterator<FileInfo> iter = mDownloadStoppedQueue.iterator();
		while (iter.hasNext()) {
			FileInfo info = iter.next();
			// Removed through the iterator before requeueing. Calling notifyQueue() for each item
			// starts them up to the limit of 3.
			iter.remove();
			// Retries start from a fresh failure count.
			info.mNumFailed = 0;
			Log.v("TEST", "addin stopped item back to queue");
			mDownloadQueue.add(info);
			notifyQueue();
		}
	}

	/**
	 * Updates the download progress notification with the names and the
	 * progress of the current downloads.
	 * 
	 * @param notif
	 *            {@link Notification}
	 */
	public void updateNotificationDownload(Notification notif) {
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.custom_notification_layout);
		contentView.setImageViewResource(R.id.notification_icon,
				android.R.drawable.stat_sys_download);
		contentView.setTextViewText(R.id.notification_text, mFileNames);
		// Bytes so far over the known totals; for example, 2500000 of 10000000 shows 25%.
		contentView.setTextViewText(R.id.notification_percent,
				((int) (mProgress / mTotal * 100)) + "%");
		// Bytes are divided by 1000 to fit the int progress bar; for example, 10000000 bytes gives
		// a max of 10000.
		contentView.setProgressBar(R.id.mProgress, (int) (mTotal / 1000),
				(int) (mProgress / 1000), false);

		notif.contentView = contentView;

		Intent notificationIntent = new Intent(this, Downloads.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notif.contentIntent = contentIntent;
		// Repeated updates of the same notification don't alert again.
		notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		mNM.notify(mNotiDownloadId, notif);

	}

	/**
	 * Creates the ongoing download progress notification.
	 * 
	 * @param fileName
	 * @return Download progress {@link Notification}
	 */
	public Notification createNotificationDownload(String fileName) {
		Notification notif = new Notification(
				android.R.drawable.stat_sys_download, "0%",
				System.currentTimeMillis());
		// Ongoing: the user can't dismiss it while downloads run.
		notif.flags = Notification.FLAG_ONGOING_EVENT;
		return notif;
	}

	/**
	 * Shows a notification that opens the downloaded item.
	 * 
	 */
	public void createNotificationDownloadComplete(String text,
			ModelExtDownloadItem item) {
		if (item != null) {
			Notification notif = new Notification(
					android.R.drawable.stat_sys_download_done, text,
					System.currentTimeMillis());
			Intent intent = Utilities.getDownloadItemIntent(this, item);
			// The item's id in the action makes this intent differ from the PendingIntents of other
			// items, since PendingIntent matching compares the action and not the extras.
			intent.setAction("foo:bar" + item.getId());
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, 0);
			notif.setLatestEventInfo(this,
					ServiceDownloadManager.this
							.getString(R.string.download_complete), text,
					pendingIntent);

			// Removed when tapped.
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			mNM.notify(mNotiCompleteId, notif);
		}
	}

	/**
	 * Sends a message indicating that a FileInfo was completely downloaded.
	 * 
	 * @param f
	 */
	private void sendMsgOnDownloadComplete(FileInfo f) {
		Message msg = Message.obtain(null, MSG_DOWNLOAD_COMPLETE, 0, 0, f);
		sendMsg(msg);
	}

	/**
	 * Sends a message indicating that a FileInfo stopped downloading for some
	 * reason.
	 * 
	 * @param f
	 */
	private void sendMsgOnDownloadStopped(FileInfo f) {
		Message msg = Message.obtain(null, MSG_DOWNLOAD_STOPPED, 0, 0, f);
		sendMsg(msg);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients talk to the service only through this Messenger.
		return mMessenger.getBinder();
	}

}
