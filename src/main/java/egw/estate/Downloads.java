/*
 * Shows the progress of running and queued downloads. The activity binds to the download service
 * in onResume and unbinds in onPause. The binding's listeners replace mCurrentlyDownloadingItems
 * and mQueuedForDownloadIds with whatever the service sends. mNotifyDataSet reads those two fields
 * to redraw up to three progress rows and the queued count. It also switches between the cancel
 * and complete buttons, and it reposts itself every second until the activity pauses.
 */
package egw.estate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Downloads extends Activity
{
	private ServiceDownloadBinding mDownloadBinding;
	private TextView mItemsQueuedNum;
	private List<LinearLayout> mItemsDownloadingList;
	private ProgressBar mProgressBar;
	private boolean mIsPaused = false;
	/**
	 * Redraws from the latest listener data, then reposts itself on mItemsQueuedNum's handler. It
	 * is only rescheduled while mIsPaused is false, so onPause ends the chain after at most one
	 * more run.
	 */
	private Runnable mNotifyDataSet = new Runnable()
	{
		public void run()
		{
			// Exactly one of the two buttons is visible: cancel while anything is downloading,
			// complete once the map is empty.
			btnCancel.setVisibility(mCurrentlyDownloadingItems.size() > 0 ? View.VISIBLE : View.GONE);
			btnComplete.setVisibility(mCurrentlyDownloadingItems.size() > 0 ? View.GONE : View.VISIBLE);
			// Hide all three rows first, so a row whose download has finished does not keep
			// showing stale text after the map shrinks.
			for (LinearLayout layout : mItemsDownloadingList)
			{
				layout.setVisibility(View.GONE);
			}
			Iterator<Map.Entry<Long, FileInfo>> iter = mCurrentlyDownloadingItems.entrySet().iterator();
			// Fills at most the three prepared rows, in HashMap iteration order, which is not
			// defined. The "1.", "2.", "3." numbering may therefore move between ticks.
			for (int pos = 0; iter.hasNext() && pos < 3; pos++)
			{
				long total = 0;
				long progress = 0;
				FileInfo file = iter.next().getValue();
				total += file.mTotalBytes;
				progress += file.mInnerState.mBytesSoFar;

				LinearLayout layout = mItemsDownloadingList.get(pos);
				layout.setVisibility(View.VISIBLE);
				String downloadName = (pos + 1) + ". " + file.mTitle;
				TextView name = (TextView) layout.findViewById(R.id.download_text);
				name.setText(downloadName);
				ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
				// Bytes are scaled down by 1000 to fit the int range. For example, a
				// 5,000,000-byte file with 1,250,000 bytes received gives max 5000 and progress
				// 1250.
				progressBar.setMax((int) (total / 1000));
				progressBar.setProgress((int) (progress / 1000));
			}
			mItemsQueuedNum.setText(" " + mQueuedForDownloadIds.size());

			// every second update items downloading and items queued
			if (!mIsPaused)
			{
				mItemsQueuedNum.postDelayed(mNotifyDataSet, 1000);
			}
		}
	};
	private View btnCancel;
	private View btnComplete;
	/**
	 * Unique ids of completed downloads whose MIME type contains "sqlite", filled by
	 * MyCompleteListener.
	 */
	private List<Integer> mAlreadyDownloadedItemUniqueIds = new ArrayList<Integer>();
	/**
	 * Keyed by a long id from the service. The whole map is replaced by MyReceivedListener rather
	 * than updated in place.
	 */
	private HashMap<Long, FileInfo> mCurrentlyDownloadingItems = new HashMap<Long, FileInfo>();
	private List<Integer> mQueuedForDownloadIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads);
		setupActionBar();

		btnComplete = findViewById(R.id.button_complete);
		btnCancel = findViewById(R.id.button_cancel_downloads);
		mItemsDownloadingList = new ArrayList<LinearLayout>();
		mItemsDownloadingList.add((LinearLayout) findViewById(R.id.item_downloading_1));
		mItemsDownloadingList.add((LinearLayout) findViewById(R.id.item_downloading_2));
		mItemsDownloadingList.add((LinearLayout) findViewById(R.id.item_downloading_3));
		mItemsQueuedNum = (TextView) findViewById(R.id.items_queued_num);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// The three listeners feed completion, stop and download-list events back into this
		// activity's fields.
		mDownloadBinding = new ServiceDownloadBinding(this, new MyCompleteListener(), new MyStoppedListener(), new MyReceivedListener());
		mDownloadBinding.setDownloadsQueuedReceivedListener(new MyDownloadsQueuedReceivedListener());
		mDownloadBinding.setIsBoundListener(new ServiceDownloadBinding.OnIsBoundListener()
		{
			@Override
			public void isBound()
			{
				// Once bound, ask for both lists. The answers arrive asynchronously through
				// MyReceivedListener and MyDownloadsQueuedReceivedListener, and the next redraw
				// picks them up.
				mDownloadBinding.requestCurrentDownloads();
				mDownloadBinding.requestQueuedDownloads();
			}
		});
		mDownloadBinding.sendMessage(Message.obtain(null, ServiceDownloadManager.MSG_GET_DOWNLOADS));
	}

	private void setupActionBar()
	{
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.setTitle(getString(R.string.downloads));
		// Home button returns to the dashboard.
		Intent homeIntent = new Intent(this, Dashboard.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mDownloadBinding!=null)
		{
			// Bind again on every resume, because onPause unbinds.
			mDownloadBinding.doBindService();
		}
		// Cleared before the first post so that the runnable keeps rescheduling itself.
		mIsPaused = false;
		delayedNotifyDataSet();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mDownloadBinding!=null)
		{
			mDownloadBinding.doUnbindService();
		}
		mIsPaused = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void onClickCancelDownloads(View view)
	{
		mDownloadBinding.cancelDownloads();
		// Disabled after one click so the cancel request is not sent repeatedly. Nothing in this
		// class enables it again.
		view.setEnabled(false);
	}

	public void onClickComplete(View view)
	{
		finish();
	}

	private class MyCompleteListener extends ServiceDownloadBinding.OnDownloadCompleteListener
	{
		@Override
		public void downloadComplete(FileInfo f)
		{
			// Only downloads whose MIME type contains "sqlite" are recorded. Other completions are
			// ignored.
			if (f.mEnclosure.getMimeType().contains("sqlite"))
			{
				mAlreadyDownloadedItemUniqueIds.add(f.mItemUniqueId);
			}
		}
	}

	private class MyStoppedListener extends ServiceDownloadBinding.OnDownloadStoppedListener
	{
		@Override
		public void downloadStopped(FileInfo f)
		{
		}
	}

	private class MyReceivedListener extends ServiceDownloadBinding.OnDownloadsReceivedListener
	{
		@Override
		public void downloadsReceived(HashMap<Long, FileInfo> downloadingFiles)
		{
			// Swaps in the service's map. The next run of mNotifyDataSet reads this reference.
			mCurrentlyDownloadingItems = downloadingFiles;
		}
	}

	private class MyDownloadsQueuedReceivedListener extends ServiceDownloadBinding.OnDownloadsQueuedReceivedListener
	{
		@Override
		public void downloadsQueuedReceived(List<Integer> queuedIds)
		{
			mQueuedForDownloadIds = queuedIds;
		}
	}

	private void delayedNotifyDataSet()
	{
		// The first redraw happens one second after resume, not immediately.
		mItemsQueuedNum.postDelayed(mNotifyDataSet, 1000);
	}
}
