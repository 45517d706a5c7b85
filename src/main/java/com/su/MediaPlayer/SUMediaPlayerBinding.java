package com.su.MediaPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Binds to the SUMediaPlayerService and hands the listeners set here
 * on to the service, so that the service can talk to the activity.
 * 
 * doBindService() << Prepares/binds itself to the SUMediaPlayerService
 */
public class SUMediaPlayerBinding {

	boolean mIsBound;
	private Context mContext;
	SUMediaPlayerService mService = null;

	OnDurationListener mOnInit;
	OnMediaPlayListener mOnPlay;
	OnMediaPauseListener mOnPause;
	OnServiceBound mOnBound;
	OnGetTrackData mOnTrackData;
	OnMediaChangeListener mOnMediaChange;


	/**
	 * Creates a binding without listeners.
	 * @param context
	 */
	public SUMediaPlayerBinding(Context context) {
		// All listeners stay null until their setters are called.
		mContext = context;
	}
	
	
	/**
	 * Creates a binding with the given listeners.
	 * @param context
	 * @param onInit
	 * @param onPlay
	 * @param onPause
	 * @param onMediaChange
	 */
	public SUMediaPlayerBinding(Context context, OnDurationListener onInit, OnMediaPlayListener onPlay,
			OnMediaPauseListener onPause, OnMediaChangeListener onMediaChange) {
		mContext = context;
		mOnInit = onInit;
		mOnPlay = onPlay;
		mOnPause = onPause;
		mOnMediaChange = onMediaChange;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SUMediaPlayerService.SUMediaPlayerBinder binder = (SUMediaPlayerService.SUMediaPlayerBinder) service;
			mService = binder.getService();
			// Listeners stored before the connection are pushed to the service here, so they may
			// be set in any order relative to binding.
			mService.setOnGetTrackDataListener(mOnTrackData);
			mService.setOnMediaChangeListener(mOnMediaChange);
			mService.setOnMediaPauseListener(mOnPause);
			mService.setOnMediaPlayListener(mOnPlay);
			mService.mOnInit = mOnInit;
			mIsBound = true;
			// Called last, after the listeners are installed, so requests made in onBound are
			// answered through them.
			if (mOnBound != null)
				mOnBound.onBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This should only happen when a MediaPlayerService service
			// crashes
			mService = null;
			mIsBound = false;
		}
	};

	public void setOnGetTrackDataListener (OnGetTrackData onTrackData){
		mOnTrackData = onTrackData;
		// If the service is already connected, the new listener takes effect at once; otherwise it
		// is applied when the service connects.
		if (mService != null)
			mService.setOnGetTrackDataListener(mOnTrackData);
	}
	
	/**
	 * Not forwarded to the service; it only takes effect on the next onServiceConnected.
	 */
	public void setOnServiceBound (OnServiceBound onBound){
		mOnBound = onBound;
	}
	
	public void setOnMediaPlayListener(OnMediaPlayListener onPlay){
		mOnPlay = onPlay;
		if (mService != null)
			mService.setOnMediaPlayListener(mOnPlay);
	}
	
	public void setOnMediaPauseListener(OnMediaPauseListener onPause){
		mOnPause = onPause;
		if (mService != null)
			mService.setOnMediaPauseListener(mOnPause);
	}
	
	public void setOnMediaChangeListener(OnMediaChangeListener onMediaChange){
		mOnMediaChange = onMediaChange;
		if (mService != null)
			mService.setOnMediaChangeListener(mOnMediaChange);
	}
	
	public SUMediaPlayerService getService() {

		return mService;
	}

	public boolean isBound() {
		return mIsBound;
	}

	// -----------------------------------------------------------------------
	// Binds the SUMediaPlayerService to the context
	// ---------------------------------------------------------------------
	public void doBindService() {

		if (!mIsBound) {
			mContext.bindService(new Intent(mContext, SUMediaPlayerService.class),
					mConnection, Context.BIND_AUTO_CREATE);
			// Set before the connection arrives, so repeated calls bind only once. getService()
			// stays null until onServiceConnected runs.
			mIsBound = true;
		}
	}

	public void doUnbindService() {
		// Guarded because unbindService throws IllegalArgumentException for a connection that is
		// not bound.
		if (mIsBound) {

			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	public void requestIsPlaying (){
		// Reports the current state through the play or pause listener. Nothing is reported while
		// the service is not connected or the matching listener is null.
		if (mService != null) {
			boolean isPlaying = mService.isPlaying();
			if ((isPlaying == true) && (mOnPlay != null))
				mOnPlay.mediaPlay(mService.getCurrentTrackData());
			else if ((isPlaying == false) && (mOnPause != null)) 
				mOnPause.mediaPause(mService.getCurrentTrackData());
		}
	}
	
	/**
	 * This queues the array parameter into the mService object.
	 * @param tracks
	 */
	public void queueTracks(ArrayList<TrackDataModel> tracks){
		// Tracks are dropped if the service is not connected yet.
		if (mService != null) {
			mService.queueTracks(tracks);
		}
	}
	
	
	// -------------------------------------------------
	// Listeners to the service.
	// -------------------------------------------------
	/**
	 * This listener handles the messages coming from the service about the
	 * currently playing media file.
	 */
	public static abstract class OnDurationListener {
		/**
		 * Sets the duration of the entire song in the UI.
		 * This method also used as an initializing method to show that the song
		 * is being prepared.
		 * 
		 * @param duration
		 * @param timeElapsed
		 */
		public abstract void setDuration(int duration, int timeElapsed);
	}
	
	/**
	 * This listener is used a side notification when the active track is changed
	 *
	 * See also OnGetTrackData, which is called upon requesting content.
	 */
	public static abstract class OnMediaChangeListener {
		/**
		 * Sends this activity information to present. This method also used as 
		 * an initializing method to show that the song information is being prepared.
		 * 
		 * @param trackid - the track id which is currently playing.
		 * @param queLength - the number of items in the queue.
		 * @param trackData - the metadata of the track currently playing.
		 */
		public abstract void informUI(int trackid, int queLength, TrackDataModel trackData);
	}
	
	/**
	 * This listener is called upon requesting content.
	 * 
	 * See also OnMediaChangeListener, which is a event-based listener.
	 */
	public static abstract class OnGetTrackData {
		/**
		 * Sends this activity information to present. This method also used as 
		 * an initializing method to show that the song information is being prepared.
		 * 
		 * @param trackid - the track id which is currently playing.
		 * @param queLength - the number of items in the queue.
		 * @param trackData - the metadata of the track currently playing.
		 */
		public abstract void getTrackData(int trackid, int queLength, TrackDataModel trackData);
	}

	/**
	 * This listener handles changing the UI to show that a media file is
	 * playing.
	 */
	public static abstract class OnMediaPlayListener {
		/**
		 * Triggers the UI to show the current status of the player.
		 */
		public abstract void mediaPlay(TrackDataModel data);
	}

	/**
	 * This listener handles changing the UI to show that a media file is
	 * Paused.
	 */
	public static abstract class OnMediaPauseListener {
		/**
		 * Triggers the UI to show the current status of the player.
		 */
		public abstract void mediaPause(TrackDataModel data);
	}
	/**
	 * This listener handles the message to the activity that the binding with
	 * service is complete.
	 */

	public static abstract class OnServiceBound {
		/**
		 * Sends a notification to the activity that the binding with service is
		 * complete
		 */
		public abstract void onBound();
	}

}
