package egw.estate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.Toast;

import com.su.MediaPlayer.SUMediaPlayerBinding;
import com.su.MediaPlayer.SUMediaPlayerService;
import com.su.MediaPlayer.TrackDataModel;

import egw.estate.models.ModelExtDownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class is used to control TTS playback and files on the device.
 */
public class ReadingTTSBrain implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	/**
	 * Cached for the life of the process and shared by every instance, so the context passed on
	 * the first call decides the directory.
	 */
	private static File _baseTts;
	private Context mContext;
	private TextToSpeech mTts;
	private ModelExtDownloadItem mItem;
	private PowerManager.WakeLock mWakeLock;
	private SUMediaPlayerBinding mMediaBinding;
	private ProgressDialog mTtsProgress;
	private int mTtsChapter, mTtsParagraphNum, mProgress;
	private OnUtteranceCompletedListener mListenerUtterance;
	private OnInitListener mListenerInit;
	private boolean mTtsIsSynthesizing, mShouldQueueAll;
	private TrackDataModel mFirstTrack;

	public ReadingTTSBrain(Context context, ModelExtDownloadItem item, SUMediaPlayerBinding mediaBinding, OnUtteranceCompletedListener listenerUtt, OnInitListener listenerInit) {
		mContext = context;
		mItem = item;
		mMediaBinding = mediaBinding;
		mListenerUtterance = listenerUtt;
		mListenerInit = listenerInit;
		// Engine setup is asynchronous: the utterance listener is only registered later in onInit,
		// so no completion callbacks arrive before that.
		mTts = new TextToSpeech(context, this);
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while synthesis continues with the screen off.
		// It is acquired when a run starts and released on the "audio done" utterance, or at once
		// if the progress dialog cannot be shown.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EGW.DownloadManager");
	}

	public TextToSpeech getTts() {
		return mTts;
	}

	public static File getTtsBaseDirectory(Context context) {
		if (_baseTts == null) {
			_baseTts = FileManager.getDirBasedOnInt(context, 4);
		}
		return _baseTts;
	}

	/**
	 * This private function will get the individual chapter directory.
	 * @param context
	 * @param item
	 * @param chapter
	 * @return {@link File}
	 */
	private static File getTtsChapterDirectory(Context context, ModelExtDownloadItem item, int chapter) {
		// Layout is <base>/<dbHash>/<chapter>. mkdirs creates any missing parents of the base
		// directory; the two lower levels only need mkdir because their parents exist by then. The
		// return values are not checked.
		File dir = getTtsBaseDirectory(context);
		dir.mkdirs();
		dir = new File(dir, item.getDbHash());
		dir.mkdir();
		dir = new File(dir, chapter+"");
		dir.mkdir();
		return dir;
	}

	/**
	 * This function will return the paragraph name, so when TTS is generating a file
	 * it can be saved with the filename.
	 * @param paragraphNumber
	 * @param totalParagraphs
	 * @return
	 */
	private String getTtsFilename(int paragraphNumber, int totalParagraphs) {
		String num = String.valueOf(paragraphNumber);
		String total = String.valueOf(totalParagraphs);

		// if the total paragraphs is 99 and the for loop is on 12, we need to prepend
		// a 0; [ 99 -> 12 ]; else if total = 100 and for loop is on 12, we need to
		// prepend two 0's [ 100 -> 012 ]; but if for loop is on 105, we need to prepend
		// no 0's and just return 105 [ 100 -> 105 ]
		for (int l=num.length(); l<total.length(); l++) {
			num = "0"+num;
		}
		return "paragraph-"+num+".wav";
	}

	/**
	 * This function will get the tracks that are already saved on the SD card.
	 * @param context
	 * @param item
	 * @param chapter
	 * @return an ArrayList<TrackDataModel>
	 */
	public static ArrayList<TrackDataModel> getTtsTracks(Context context, ModelExtDownloadItem item, int chapter) {
		File dir = getTtsChapterDirectory(context, item, chapter);
		ArrayList<TrackDataModel> tracks;

		if (!dir.exists()) {
			tracks = new ArrayList<TrackDataModel>();
		} else if (!dir.isDirectory()) {
			throw new RuntimeException("TTS Directory is not a directory.");
		} else {
			String[] files = dir.list();
			// Relies on the zero-padded names from getTtsFilename. Track numbers come from the
			// sorted position, not from the file name, and every file in the directory becomes a
			// track.
			Arrays.sort(files);
			tracks = new ArrayList<TrackDataModel>();
			int i = 1;
			for (String file : files) {
				File destFile = new File(dir, file);
				TrackDataModel track = new TrackDataModel(destFile.getAbsolutePath());
				track.trackArt = item.getArtPath();
				track.trackName = "Chapter "+chapter+": Paragraph "+(i++);
				track.playNext = true;
				tracks.add(track);
			}
		}
		return tracks;
	}

	/**
	 * This function will return if the TTS manager is synthesizing audio or not.
	 * @return boolean
	 */
	public boolean isSynthesizing() {
		return mTtsIsSynthesizing;
	}

	/**
	 * If TTS is synthesizing audio and a user attempts to start synthesizing a
	 * different chapter, a Toast will be shown to the user.
	 */
	public void toastSynthesizing() {
		// mProgress counts completed syntheses; the maximum is the paragraph count of the current
		// run.
		Toast.makeText(mContext, "TTS is currently synthesizing a chapter. "+mProgress+"/"+mTtsProgress.getMax(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * This function will decide which paragraphs need to be synthesized; paragraphs
	 * whose audio files already exist are queued directly instead of being synthesized
	 * again. The last paragraph is always synthesized.
	 * @param paragraphs
	 * @param chapter
	 */
	public void saveParagraphsToSpeechFile(ArrayList<String> paragraphs, int chapter) {
		saveParagraphsToSpeechFile(paragraphs, chapter, false);
	}

	/**
	 * An empty list does nothing: no dialog and no wake lock.
	 */
	public void saveParagraphsToSpeechFile(ArrayList<String> paragraphs, int chapter, boolean shouldQueueAll) {
		mShouldQueueAll = shouldQueueAll;
		if (!paragraphs.isEmpty()) {
			if (mTtsIsSynthesizing) {
				toastSynthesizing();
			} else if (mContext != null) {
				// Acquired before the dialog is shown, so every early return below has to release
				// it.
				mWakeLock.acquire();
				mTtsProgress = new ProgressDialog(mContext);
				mTtsProgress.setMax(paragraphs.size());
				mTtsProgress.setCancelable(true);
				mTtsProgress.setTitle(mContext.getString(R.string.tts_title));
				mTtsProgress.setMessage(mContext.getString(R.string.tts_message));
				mTtsProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mTtsProgress.setProgress(0);
				try {
					mTtsProgress.show();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
					mWakeLock.release();
					return;
				}
				mProgress = 0;

				mTtsChapter = chapter;
				File dir = getTtsChapterDirectory(mContext, mItem, mTtsChapter);
				Iterator<String> iter = paragraphs.iterator();
				int i=1, size = paragraphs.size();
				mTtsParagraphNum = 1;
				// Drops utterances still pending in the engine before this chapter's requests are
				// queued.
				mTts.stop(); // just in case there is another TTS going on

				while (iter.hasNext()) {
					String paragraph = iter.next();
					File destFile = new File(dir, getTtsFilename(i++, size));

					// Files that already exist are queued immediately, but the last paragraph is
					// always synthesized. This guarantees the "audio done" utterance fires, which
					// ends the run by releasing the wake lock and dismissing the dialog.
					if (destFile.exists() && iter.hasNext()) {
						// you have a chapter directory and a few files, but not all of them
						mTtsProgress.setProgress(mTtsProgress.getProgress()+1);
						queueTtsFile(destFile.getAbsolutePath());
					} else {
						mTtsIsSynthesizing = true;
						HashMap<String, String> hashRender = new HashMap<String, String>();
						if (!iter.hasNext()) {
							// Only the final request gets the fixed id. Every other id is the
							// absolute target path, which lets onUtteranceCompleted queue the
							// finished file directly by that id.
							hashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "audio done");
						} else {
							hashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, destFile.getAbsolutePath());
						}

						mTts.synthesizeToFile(paragraph, hashRender, destFile.getAbsolutePath());
					}
				}
			}
		}
	}

	private void queueTtsFile(String path) {
		TrackDataModel track = new TrackDataModel(path);
		track.trackArt = mItem.getArtPath();
		// The number comes from the queueing counter, not the file name. Existing files are queued
		// during the loop and synthesized ones on completion, so names follow queue order.
		track.trackName = "Chapter "+mTtsChapter+": Paragraph "+mTtsParagraphNum;
		track.playNext = true;
		queueTrack(track);
	}

	/**
	 * When all tracks should be queued, each track is queued as it is ready.  Otherwise
	 * the first track is held back and started together with the second one, and all
	 * subsequent tracks are queued while the first one is playing.
	 * @param track
	 */
	private void queueTrack(TrackDataModel track) {
		ArrayList<TrackDataModel> tracks = new ArrayList<TrackDataModel>();
		tracks.add(track);

		if (mShouldQueueAll) {
			mMediaBinding.queueTracks(tracks);
		} else {
			// The first track is held back. When the second arrives, both start a fresh playlist;
			// every later track is appended to the running player.
			if (mTtsParagraphNum == 1) {
				mFirstTrack = track;
			} else if (mFirstTrack != null) {
				tracks.add(0, mFirstTrack);
				playTrack(tracks);
				mFirstTrack = null;
			} else {
				mMediaBinding.queueTracks(tracks);
			}
		}
		mTtsParagraphNum++;
	}

	private void playTrack(ArrayList<TrackDataModel> tracks) {
		Intent audioIntent = new Intent(mContext, SUMediaPlayerService.class);
		// Selection 0 is the first list entry, which is the held-back first track because it was
		// inserted at index 0.
		audioIntent.putExtra(SUMediaPlayerService.EXTRA_SELECTION_ID, 0);
		audioIntent.putParcelableArrayListExtra(SUMediaPlayerService.EXTRA_TRACKS, tracks);
		mContext.startService(audioIntent);
	}

	/**
	 * This function will check to see if the language is available for TTS; if it
	 * is available, the listener passed to the class will be notified, but if it
	 * isn't, the user is alerted that TTS isn't available.
	 */
	@Override
	public void onInit(int status) {
		// The status argument is ignored. If the language is missing or unsupported, neither
		// listener is registered, so no synthesis callbacks follow.
		Locale locale = Utilities.getLocaleFromLangCode(mItem.getLangCode());
		switch (mTts.isLanguageAvailable(locale)) {
			case TextToSpeech.LANG_MISSING_DATA:
			case TextToSpeech.LANG_NOT_SUPPORTED:
				Toast.makeText(mContext, "This book's language is not avaiable for audio playback.", Toast.LENGTH_SHORT).show();
				break;
			default:
				mTts.setLanguage(locale);
				mTts.setOnUtteranceCompletedListener(this);
				if (mListenerInit != null) {
					mListenerInit.onInit(status);
				}
		}
	}

	/**
	 * Once TTS is finished creating an audio file, this function will be called.  Here
	 * we will queue the file and check whether this is the last file.  If it is the
	 * last file, release the wake lock, dismiss the progress dialog if it is still
	 * showing and queue the latest track of the chapter.  The listener is notified
	 * after every completed utterance.
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		try {
			// Every id except the final one is a file path.
			if (!utteranceId.equals("audio done")) {
				mProgress++;
				mTtsProgress.setProgress(mProgress);
				queueTtsFile(utteranceId);
			} else {
				mWakeLock.release();
				mTtsIsSynthesizing = false;
				if (mTtsProgress.isShowing()) {
					mTtsProgress.dismiss();
				}
				// The last file is not queued through queueTtsFile. Instead the chapter is re-read
				// from disk, and its last file in sorted order is queued.
				ArrayList<TrackDataModel> tracks = getTtsTracks(mContext, mItem, mTtsChapter);
				if (tracks.size() > 1) {
					queueTrack(tracks.get(tracks.size()-1));
				} else if (tracks.size() == 1) {
					// A chapter of one paragraph has no second track to start a held-back first
					// one with, so its only track is queued or played at once.
					if (mShouldQueueAll) {
						mMediaBinding.queueTracks(tracks);
					} else {
						playTrack(tracks);
					}
				}
			}
		} finally {
			// Runs even if queueing throws, so the caller hears about every completed utterance.
			if (mListenerUtterance != null) {
				mListenerUtterance.onUtteranceCompleted(utteranceId, mTtsChapter);
			}
		}
	}

	/**
	 * This interface will make it easy for the calling activity to know when TTS has finished
	 * generating the audio.
	 *
	 */
	public interface OnUtteranceCompletedListener {
		void onUtteranceCompleted(String utteranceId, int chapter);
	}

	/**
	 * This interface will make it easy for the calling activity to know when TTS has finished
	 * initializing.
	 *
	 */
	public interface OnInitListener {
		void onInit(int status);
	}
}
