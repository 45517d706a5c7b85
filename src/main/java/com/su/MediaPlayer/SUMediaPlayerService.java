/*
 * Plays a list of tracks one at a time through a single static MediaPlayer, inside a service that
 * can be both started and bound. onStartCommand takes the track list and the selected index from
 * intent extras. playNewSong resolves redirects and prepares the player on a worker thread, and
 * OnMediaPreparedListener then starts playback and tells the listeners and the status bar. Bound
 * clients drive playback through togglePlay, playNext, playPrevious, seekTo and queueTracks. A
 * phone-state listener pauses audio that is playing when a call rings or is answered, and resumes
 * it when the line goes idle. mMediaPlayerIsPrepared gates most player calls: it turns false when
 * each new track starts loading and true only in onPrepared.
 */
package com.su.MediaPlayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SUMediaPlayerService extends Service {
	private static final String TAG = "SUMediaPlayerService";
	public static final String EXTRA_SELECTION_ID = "su.media.player.extra_selection_id";
	public static final String EXTRA_TRACKS = "su.media.player.extra_tracks";
	private static final int NOTIFICATION_ID = 10;

	public static final int MSG_DURATION = 0;
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_PLAYPAUSE = 3;
	public static final int MSG_MEDIAISPLAYING = 4;
	public static final int MSG_MEDIAISPAUSED = 5;
	public static final int MSG_PROGRESSUPDATE = 6;
	public static final int MSG_NEXTBTN = 7;
	public static final int MSG_PREVBTN = 8;
	public static final int MSG_ONMEDIACHANGE = 9;
	public static final int MSG_TRACK_DATA = 10;
	public static final int MSG_IS_PLAYING = 11;
	public static final int MSG_QUEUE_TRACKS = 12;

	/**
	 * Static, so the static accessors below and any later instance of the service see the same
	 * player.
	 */
	private static MediaPlayer mMediaPlayer;
	/**
	 * Stays false from the start of playNewSong until onPrepared, so calls made while a track is
	 * loading skip the player.
	 */
	private static boolean mMediaPlayerIsPrepared = false;
	/**
	 * Index into mTrackList of the track being loaded or played.
	 */
	private int mCurrentTrackId = 0;
	/**
	 * Set only by a user pause in togglePlay, and cleared on play or prepare; it stops queueTracks
	 * from restarting audio the user paused.
	 */
	private boolean mPauseRequested = false;
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private ArrayList<TrackDataModel> mTrackList = new ArrayList<TrackDataModel>();
	/**
	 * Lets the idle-state branch resume only audio that a call paused, and not audio the user
	 * paused.
	 */
	private boolean mAudioPausedBecauseOfCall = false;
	private NotificationManager mNotificationManager;

	private Bundle extras;
	/**
	 * Created with the service on the main thread; the worker thread in playNewSong posts the
	 * media-change callback through it.
	 */
	private Handler mHandler = new Handler();
	private PhoneStateListener mPhoneStateListener;

	private final IBinder mBinder = new SUMediaPlayerBinder();

//Listeners for UIService
	SUMediaPlayerBinding.OnDurationListener mOnInit;

	SUMediaPlayerBinding.OnGetTrackData mOnTrackData;
	public void setOnGetTrackDataListener(SUMediaPlayerBinding.OnGetTrackData listener){
		mOnTrackData = listener;
	}

	SUMediaPlayerBinding.OnMediaPlayListener mOnPlay;
	public void setOnMediaPlayListener(SUMediaPlayerBinding.OnMediaPlayListener listener){
		mOnPlay = listener;	
	}

	SUMediaPlayerBinding.OnMediaPauseListener mOnPause;
	public void setOnMediaPauseListener(SUMediaPlayerBinding.OnMediaPauseListener listener){
		mOnPause = listener;
	}

	SUMediaPlayerBinding.OnMediaChangeListener mOnMediaChange;
	public void setOnMediaChangeListener(SUMediaPlayerBinding.OnMediaChangeListener listener){
		mOnMediaChange = listener;
	}

//Service Calls
	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Pause playback during calls and resume it once the call is over
		mgr.listen(mPhoneStateListener = new PhoneStateListener(){
			public void onCallStateChanged(int state, String incomingNumber){
				switch(state){
				case TelephonyManager.CALL_STATE_IDLE:
					// Resumes only when a call caused the pause and the player is prepared and
					// stopped.
					if(mAudioPausedBecauseOfCall && mMediaPlayer != null && mMediaPlayerIsPrepared && !mMediaPlayer.isPlaying()){
						mMediaPlayer.start();
						sendMsgOnMediaPlay();
						createNotification();
					}
					// Cleared on every idle state, so a later call ending does not resume audio
					// that was paused some other way.
					mAudioPausedBecauseOfCall = false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				// Ringing and answering both pause, so audio stops as soon as a call comes in.
				case TelephonyManager.CALL_STATE_RINGING:
					if(mMediaPlayer != null && mMediaPlayerIsPrepared && mMediaPlayer.isPlaying()){
						mAudioPausedBecauseOfCall = true;
						mMediaPlayer.pause();
						sendMsgOnMediaPause();
						killNotification();
					}
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		},	PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if(mMediaPlayer != null){
			mMediaPlayer.release();
			// The player is static: a later instance of the service makes a new one.
			mMediaPlayer = null;
			mMediaPlayerIsPrepared = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String oldPlaying = "";
		Log.i(TAG, "on start command called!");
		// Reads the old list with the old index, before the extras replace both.
		if(mMediaPlayer != null)
			oldPlaying = mTrackList.get(mCurrentTrackId).mediaStreamUrl;
		// A null intent or one without extras returns at once and leaves the current playback
		// alone.
		if(intent == null) 
			return START_NOT_STICKY;
		extras = intent.getExtras();
		if(extras == null) 
			return START_NOT_STICKY;
		mTrackList = extras.getParcelableArrayList(EXTRA_TRACKS);
		int selection = extras.getInt(EXTRA_SELECTION_ID);
		// Tracks are compared by stream URL only. The new list has already replaced the old one
		// here, so the playing track takes its index in the new list.
		mCurrentTrackId = selection;
		// If selection 2 of the new list has the same stream URL as the track playing now,
		// playback goes on without a restart and START_STICKY is returned.
		if(mTrackList.get(selection).mediaStreamUrl.equals(oldPlaying)){
			Log.i(TAG, "Same media already playing.");
			return START_STICKY;
		}
		else {
			playNewSong(mTrackList.get(mCurrentTrackId).mediaStreamUrl);
		}
		return START_NOT_STICKY;
	}


	/**
	 * Follows redirects and returns the URL the connection ends at, throwing IOException unless
	 * the final response is 200.
	 */
	private URL catchRedirect(URL feedUrl) throws IOException
	{
		// This setting is static and applies to every HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(true);
		HttpURLConnection conn = (HttpURLConnection) feedUrl.openConnection();

		if(conn.getResponseCode() != 200){
			throw new IOException("Redirect url wasn't 200");
		}

		conn.getInputStream();
		return conn.getURL();
	}

	/**
	 * Does nothing while a track is loading or no player exists.
	 */
	public void togglePlay(){
		if(mMediaPlayerIsPrepared && mMediaPlayer != null){
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
				mPauseRequested = true;
				sendMsgOnMediaPause();
				killNotification();
			} else {
				mMediaPlayer.start();
				mPauseRequested = false;
				sendMsgOnMediaPlay();
				createNotification();
			}
		}
	}

	/**
	 * Stops at the first track; there is no wraparound.
	 */
	public void playPrevious(){
		if(mCurrentTrackId > 0){
			mCurrentTrackId--;
			playNewSong(mTrackList.get(mCurrentTrackId).mediaStreamUrl);
		}
	}

	/**
	 * With three tracks and index 2, nothing happens; there is no wraparound to the start.
	 */
	public void playNext(){
		if(mCurrentTrackId < (mTrackList.size() - 1)){
			mCurrentTrackId++;
			playNewSong(mTrackList.get(mCurrentTrackId).mediaStreamUrl);
		}
	}

	/**
	 * Position is in milliseconds, as MediaPlayer.seekTo takes it.
	 */
	public void seekTo(int seek){
		if(mMediaPlayerIsPrepared && mMediaPlayer != null){
			mMediaPlayer.seekTo(seek);
		}
	}

	/**
	 * With four tracks listed, the added ones start at index 4. That first new track plays only if
	 * the player is prepared, stopped and not paused by the user, which is the state left when the
	 * list has run out.
	 */
	public void queueTracks(List<TrackDataModel> tracks){
		int selection = mTrackList.size();
		mTrackList.addAll(tracks);
		if(mMediaPlayer != null && mMediaPlayerIsPrepared && !mMediaPlayer.isPlaying() && !mPauseRequested){
				mCurrentTrackId = selection;
				playNewSong(mTrackList.get(mCurrentTrackId).mediaStreamUrl);
		}
	}
	
	/**
	 * An IllegalStateException from the player is treated as not playing.
	 */
	public boolean isPlaying(){
		boolean playing = false;
		if(mMediaPlayer != null && mMediaPlayerIsPrepared){
			try{
				playing = mMediaPlayer.isPlaying();
			}
			catch(IllegalStateException e){}
		}
		return playing;
	}

	public void requestDuration(){
		if(mMediaPlayer != null && mMediaPlayerIsPrepared)
			sendMsgOnDuration(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition());
	}

	public void requestCurrentTrack(){
		if(mMediaPlayer != null && mMediaPlayerIsPrepared)
			sendMsgOnTrackData(mCurrentTrackId, mTrackList.size(), getCurrentTrackData());
	}


	private void playNewSong(final String path) {
		// Cleared first so togglePlay, seekTo and the request methods ignore the player until
		// onPrepared.
		mMediaPlayerIsPrepared = false;
		// The player and its listeners are made once and reused for every later track.
		if(mMediaPlayer == null){
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new OnMediaPreparedListener());
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				public void onCompletion(MediaPlayer mp){
					if(mp.isPlaying()){
						mp.pause();
					}
					// Moves on only if a next track exists and the finished track has playNext
					// set. Otherwise listeners get a pause and the notification is removed.
					if(mCurrentTrackId < (mTrackList.size() - 1) && mTrackList.get(mCurrentTrackId).playNext){
						mCurrentTrackId++;
						playNewSong(mTrackList.get(mCurrentTrackId).mediaStreamUrl);
					}
					else {
						sendMsgOnMediaPause();
						killNotification();
					}
				}
			});
		}
		// Resolve redirects and prepare the player off the main thread. One thread at a time
		// works the shared player, and one whose track is no longer the current one gives way.
		Thread playerEngine = new Thread(){
			public void run(){
				// Locks on the class so only one loader thread at a time resets and prepares the
				// shared player.
				synchronized(SUMediaPlayerService.class){
					// If the user presses next twice quickly, the first thread finds its path no
					// longer current and returns without touching the player.
					if(!path.equals(getCurrentTrackData().mediaStreamUrl))
						return;
					String url_string = "";
					mMediaPlayer.stop();
					// reset puts the player back in the idle state, which setDataSource needs.
					mMediaPlayer.reset();
					try {
						URL feedUrl;
						// On SDK 10 and below, https is rewritten to http before the redirect
						// lookup.
						if(Build.VERSION.SDK_INT <= 10){
							String nUrl = path.replace("https://", "http://");
							feedUrl = new URL(nUrl);
						}
						else {
							feedUrl = new URL(path);
						}
						url_string = catchRedirect(feedUrl).toString();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						url_string = path;
					} catch (IOException e) {
						e.printStackTrace();
						url_string = path;
					}
					try {
						mMediaPlayer.setDataSource(url_string);
						// prepareAsync returns at once; OnMediaPreparedListener starts playback
						// when loading finishes.
						mMediaPlayer.prepareAsync();
						// Posted to the main thread so the change listener runs there and not on
						// this worker thread.
						mHandler.post(new Runnable(){
							@Override
							public void run(){
								sendMsgOnMediaChange();
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		playerEngine.start();
	}

	public static boolean mediaPlayerExists(){
		return mMediaPlayer != null;
	}

	public static boolean mediaPlayerIsPrepared(){
		return mMediaPlayerIsPrepared;
	}

	public static MediaPlayer getMediaPlayer(){
		return mMediaPlayer;
	}

	/**
	 * Falls back to a placeholder record with the URL "nourl" when the list is empty or the index
	 * is out of range.
	 */
	public TrackDataModel getCurrentTrackData(){
		TrackDataModel current;
		if(mTrackList.isEmpty()){
			current = new TrackDataModel("nourl");
		}
		else {
			try{
				current = mTrackList.get(mCurrentTrackId);
			}
			catch(IndexOutOfBoundsException e){
				e.printStackTrace();
				current = new TrackDataModel("nourl");
			}
		}
		return current;
	}

	private void sendMsgOnDuration(int duration, int currentPosition){
		if(mOnInit != null)
			mOnInit.setDuration(duration, currentPosition);
	}

	/**
	 * Each sendMsg method does nothing while its listener is unset.
	 */
	private void sendMsgOnMediaPlay(){
		if(mOnPlay != null){
			mOnPlay.mediaPlay(getCurrentTrackData());
		}
	}

	private void sendMsgOnMediaPause(){
		if(mOnPause != null){
			mOnPause.mediaPause(getCurrentTrackData());
		}
	}

	/**
	 * Sends the current index, the list size and the current record, so a UI can show a position
	 * such as "3 of 5".
	 */
	private void sendMsgOnMediaChange(){
		if(mOnMediaChange != null){
			mOnMediaChange.informUI(mCurrentTrackId, mTrackList.size(), getCurrentTrackData());
		}
	}

	private void sendMsgOnTrackData(int currentTrackId, int numTracks, TrackDataModel currentTrack){
		if(mOnTrackData != null){
			mOnTrackData.getTrackData(currentTrackId, numTracks, currentTrack);
		}

	}


	/**
	 * Titles the notification with the track name, or with the stream URL when the name is null.
	 * Tapping it opens SUMediaPlayerActivity. Every call reuses NOTIFICATION_ID, so it replaces
	 * the earlier notification, and killNotification removes it.
	 */
	public void createNotification() {

		String notifText;
		if(mTrackList.get(mCurrentTrackId).trackName != null){
			notifText = mTrackList.get(mCurrentTrackId).trackName;
		}
		else {
			notifText = mTrackList.get(mCurrentTrackId).mediaStreamUrl;
		}

		Intent notificationIntent = new Intent(this, SUMediaPlayerActivity.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		NotificationCompat.Builder builder = 
				new NotificationCompat.Builder(this).
				setSmallIcon(android.R.drawable.ic_media_play).
				setContentTitle(notifText);

		builder.setAutoCancel(false);
		// Ongoing and not auto-cancelled, so the notification stays until killNotification runs.
		builder.setOngoing(true);
		builder.setContentIntent(intent);
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public void killNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}


	/**
	 * Starts playback when loading finishes, marks the player prepared and clears any user pause.
	 * It then sends duration, change and play callbacks and posts the notification.
	 */
	private class OnMediaPreparedListener implements MediaPlayer.OnPreparedListener{

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
			mMediaPlayerIsPrepared = true;
			mPauseRequested = false;
			sendMsgOnDuration(mp.getDuration(), mp.getCurrentPosition());
			sendMsgOnMediaChange();
			sendMsgOnMediaPlay();
			createNotification();
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * getService returns this service instance, so clients in the same process call its public
	 * methods directly.
	 */
	public class SUMediaPlayerBinder extends Binder {
		SUMediaPlayerService getService(){
			return SUMediaPlayerService.this;
		}
	}

}
