package com.su.MediaPlayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SUMediaPlayerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "SUMediaPlayer";
	
	private ImageButton playPauseButton;
	
	private ImageButton previousButton;
	private ImageButton nextButton;
	
	private Drawable mDrawablePause;
	private Drawable mDrawablePlay;

	private SUMediaPlayerBinding mBinding;

	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch. While it is true, periodic
	 * updates leave the seek bar progress alone.
	 */
	Boolean mIsTracking = false;

	TextView mViewTimeElapsed;
	TextView mViewTimeRemaining;
	
	ImageView albumArt;

	SeekBar mMediaSeekBar;
	Timer timer;

	@Override
	public void onCreate(Bundle icicle) {
		Log.i(TAG, "Created!");
		super.onCreate(icicle);
		setContentView(R.layout.mediaplayeractivity_layout);
		mDrawablePause = this.getResources().getDrawable(android.R.drawable.ic_media_pause);
		mDrawablePlay = this.getResources().getDrawable(android.R.drawable.ic_media_play);

		albumArt = (ImageView) findViewById(R.id.albumArt);

		playPauseButton = (ImageButton) findViewById (R.id.playPauseButton);
		playPauseButton.setOnClickListener(new OnButtonClickListener());
		// The button starts with the pause icon until a play or pause callback or the timer sets
		// it.
		playPauseButton.setImageDrawable(mDrawablePause);

		mMediaSeekBar = (SeekBar) findViewById(R.id.mediaSeekBar);
		mMediaSeekBar.setOnSeekBarChangeListener(this);
		
		previousButton = (ImageButton) findViewById(R.id.previousButton);
		previousButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBinding != null){
					mBinding.getService().playPrevious();	
				}
			}
		});
		
		nextButton = (ImageButton) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBinding != null){
					mBinding.getService().playNext();	
				}
			}
		});

		mViewTimeElapsed = (TextView) findViewById(R.id.timeElapsed);
		mViewTimeRemaining = (TextView) findViewById(R.id.timeRemaining);

		// The binding is created here so that it exists before onStart calls doBindService. The
		// listeners set below reach the service once it connects.
		mBinding = new SUMediaPlayerBinding(this, new MyOnDurationListener(), new MyMediaPlayListener(), 
				new MyMediaPausedListener(), new MyOnMediaChangeListener());
		mBinding.setOnServiceBound(new MyOnServiceBound());
		mBinding.setOnGetTrackDataListener(new MyOnGetTrackData());
	}
	
	/**
	 * This is called to synchronize the UI's components so as to reflect proper
	 * layout in all possible views.
	 * @param current -- the id of the track
	 * @param numTracks -- the total number of tracks in the queue
	 * @param trackData -- the TrackDataModel that has information to fill into the UI
	 */
	private void updatePlayerUI (int current, int numTracks, TrackDataModel trackData){
		TextView artistName = (TextView)findViewById(R.id.artistName);
        TextView trackName = (TextView) findViewById(R.id.trackName);
        TextView albumName = (TextView) findViewById(R.id.albumName);
        TextView trackDescription = (TextView) findViewById(R.id.trackDescription);

        // All four fields are hidden first, then only the non-null ones are shown again, so text
        // from a previous track never lingers.
        artistName.setVisibility(View.GONE);
        trackName.setVisibility(View.GONE);
        albumName.setVisibility(View.GONE);
        trackDescription.setVisibility(View.GONE);
        
        // current is a zero-based queue index. With 5 tracks, index 0 disables previous and index
        // 4 disables next. A single track disables both.
        if (current == 0){
        	previousButton.setEnabled(false);
        } else {
        	previousButton.setEnabled(true);
        }
        
        if (current == (numTracks - 1)){
        	nextButton.setEnabled(false);
        } else {
        	nextButton.setEnabled(true);
        }
        
        if (trackData.artistName != null) {
            artistName.setText(trackData.artistName);
            artistName.setVisibility(View.VISIBLE);
        }
        if (trackData.trackName != null) {
            trackName.setText(trackData.trackName);
            trackName.setVisibility(View.VISIBLE);
        }
        if (trackData.albumName != null) {
            albumName.setText(trackData.albumName);
            albumName.setVisibility(View.VISIBLE);
        }
        if (trackData.trackDescription != null) {
            trackDescription.setText(trackData.trackDescription);
            trackDescription.setVisibility(View.VISIBLE);
        }
        //Set albumArt, read off the UI thread as it may come from the network
        if (trackData.trackArt != null){
        	final String art = trackData.trackArt;
        	new Thread() {
        		public void run() {
        			final Drawable drawable = getAlbumArt(art);
        			runOnUiThread(new Runnable() {
        				public void run() {
        					albumArt.setImageDrawable(drawable);
        				}
        			});
        		}
        	}.start();
        }
	}
	
	
	/**
	 * Gets a drawable image from the given URL.
	 * @param imageUrl -- String
	 * @return the image, or one loaded from imageUrl as a local path if the URL cannot be read
	 */
	private Drawable getAlbumArt(String imageUrl){
		Drawable d = null;
		
		// The string is read as a URL first. On any exception, such as a malformed URL or a failed
		// read, it is loaded as a file path, and the result may be null.
		try {
			d = Drawable.createFromStream(((InputStream) (new URL(imageUrl)).getContent()), "src name");
		} catch (Exception e) {
			e.printStackTrace();
			d = Drawable.createFromPath(imageUrl);
		}
		
		
		return d;
	}

	/**
	 * Requests the duration and the current track once the service is bound.
	 */
	private class MyOnServiceBound extends SUMediaPlayerBinding.OnServiceBound {

		@Override
		public void onBound() {
			if (mBinding != null) {
				mBinding.getService().requestDuration();
				mBinding.getService().requestCurrentTrack();
			}
		}
	}

	/**
	 * <h1> Updates Song Information </h1>
	 * This method collects data from the current song being played and adjusts the user interface accordingly.
	 */
	private class MyOnGetTrackData extends SUMediaPlayerBinding.OnGetTrackData {
		
		@Override
		public void getTrackData(int current, int numTracks, TrackDataModel trackData){
			updatePlayerUI(current, numTracks, trackData);
		}
		
	}
	
	/**
	 * <h1> Updates Song Information </h1>
	 * This method's logic is near-identical to what we've defined in MyOnGetTrackData.
	 */
	private class MyOnMediaChangeListener extends SUMediaPlayerBinding.OnMediaChangeListener{

		@Override
		public void informUI(int current, int numTracks, TrackDataModel trackData) {
			updatePlayerUI(current, numTracks, trackData);
		}
		
	}

	/**
	 * <h1> Sets Duration </h1>
	 *  This method sets the current duration and displays it accordingly
	 */
	private class MyOnDurationListener extends SUMediaPlayerBinding.OnDurationListener {

		@Override
		public void setDuration(int duration, int timeElapsed) {
			Log.i(TAG, "" +  duration);
			// Max is set before progress so that the new position is not clamped to the previous
			// track's max.
			mMediaSeekBar.setMax(duration);
			if (!mIsTracking)
				mMediaSeekBar.setProgress(timeElapsed);
			changeClock(timeElapsed, duration);
		}

	}

	/*
	 * The onButtonClickListener listens on the pauseplay button and toggles
	 * between playing and pausing the current track.
	 */
	private class OnButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			mBinding.getService().togglePlay();
		}
	}

	private class MyMediaPlayListener extends SUMediaPlayerBinding.OnMediaPlayListener {

		/**
		 * Shows the pause icon on the play/pause button while playing, as the timer does.
		 */
		@Override
		public void mediaPlay(TrackDataModel trackData) {
			playPauseButton.setImageDrawable(mDrawablePause);
		}
	}

	private class MyMediaPausedListener extends SUMediaPlayerBinding.OnMediaPauseListener {

		/**
		 * Shows the play icon on the play/pause button while paused.
		 */
		@Override
		public void mediaPause(TrackDataModel trackData) {
			playPauseButton.setImageDrawable(mDrawablePlay);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mBinding.doBindService();
	}

	protected void onStop() {
		// Unbinds before super.onStop, mirroring the bind in onStart.
		if (mBinding != null){
			mBinding.doUnbindService();
		}
		super.onStop();
	}

	// ----------------
	// UPDATE TIME
	// ----------------

	class UpdateSeekBarTask extends TimerTask {
		/**
		 * This runs on the Timer's own thread, so the clock and button changes are posted with
		 * runOnUiThread.
		 */
		public void run() {
			final MediaPlayer mediaPlayer = SUMediaPlayerService.getMediaPlayer();
			if (mediaPlayer != null && SUMediaPlayerService.mediaPlayerIsPrepared()) {
				final int duration = mediaPlayer.getDuration();
				final int timeElapsed = mediaPlayer.getCurrentPosition();
				Log.i("TimeElapsed", "" + timeElapsed);
				Log.i("Duration", "" + duration);
				// Skipped while the user drags the thumb, so the thumb does not jump back to the
				// playing position.
				if (!mIsTracking)
					mMediaSeekBar.setProgress(timeElapsed);
				mMediaSeekBar.setMax(duration);
				if (mediaPlayer.isPlaying()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							changeClock(timeElapsed, duration);
							playPauseButton.setImageDrawable(mDrawablePause);
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							playPauseButton.setImageDrawable(mDrawablePlay);
						}
					});

				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		// Keeps getIntent() returning the most recent intent after the activity is reused.
		setIntent(newIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new Timer is made on each resume because onPause cancels the old one, and a cancelled
		// Timer cannot schedule again.
		timer = new Timer();
		// The first update runs 100 ms after resume, then one runs every 1000 ms until onPause
		// cancels it.
		timer.schedule(new UpdateSeekBarTask(), 100L, 1000L);
	}

	@Override
	public void onPause() {
		super.onPause();
		timer.cancel();
	}

	// ------------------------------------------------------------------------
	// SEEK BAR
	// ------------------------------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Only if the user initiated the change do we need to seek to that
		// position
		if (fromUser) {
			final MediaPlayer mediaPlayer = SUMediaPlayerService.getMediaPlayer();
			// Programmatic setProgress calls from the timer and duration listener reach here with
			// fromUser false, so they never cause a seek.
			if (mediaPlayer != null && mBinding != null) {
				mBinding.getService().seekTo(progress);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeClock(mediaPlayer.getCurrentPosition(),
								mediaPlayer.getDuration());
					}
				});

			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mIsTracking = true;

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Cleared before seeking so the next timer tick can move the thumb again. The release
		// position is sent once more as the final seek.
		mIsTracking = false;
		mBinding.getService().seekTo(seekBar.getProgress());
		final MediaPlayer mediaPlayer = SUMediaPlayerService.getMediaPlayer();
		if (mediaPlayer != null && SUMediaPlayerService.mediaPlayerIsPrepared()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeClock(mediaPlayer.getCurrentPosition(),
							mediaPlayer.getDuration());
				}
			});
		}
	}

	// ------------------------------------------------------------------------
	// UTILITY FUNCTIONS
	// -----------------------------------------------------------------------

	/**
	 * This function changes the text inside the time displays of our UI
	 * 
	 * @param timeElapsed -- the elapsed time in milliseconds
	 * @param duration -- the duration of the track in milliseconds
	 */
	private void changeClock(int timeElapsed, int duration) {
		mViewTimeElapsed.setText(formatMilisecondsToClock(timeElapsed));
		// Remaining time is shown with a leading minus: duration 200,000 and elapsed 75,000 give
		// "-02:05".
		mViewTimeRemaining.setText("-" + formatMilisecondsToClock(duration-timeElapsed));
	}

	private String formatMilisecondsToClock(int miliseconds) {
		// A span of time, not a time of day, so no time zone moves it; past an hour the minutes go
		// on counting, as in "75:03".
		return String.format(Locale.US, "%02d:%02d", miliseconds / 60000, miliseconds / 1000 % 60);
	}

}
