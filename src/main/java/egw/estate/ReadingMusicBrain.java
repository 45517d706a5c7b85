package egw.estate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.su.MediaPlayer.SUMediaPlayerActivity;
import com.su.MediaPlayer.SUMediaPlayerBinding;
import com.su.MediaPlayer.SUMediaPlayerService;
import com.su.MediaPlayer.TrackDataModel;

import egw.estate.models.ModelDomain;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelExtDownloadItemAudio;
import egw.estate.models.PreferenceSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the audio and TTS playback state for the Reading screen. That state covers the track list
 * handed to the media player service, the selected index, and the play/pause icon.
 */
public class ReadingMusicBrain {

    /** Set to true if we're streaming over network. */
    public boolean isStreaming;
    private Reading mActivity;
    private ImageView mIconAudio;
    private ModelExtDownloadItem mDownloadItem;
    private boolean mIsMediaPlaying;
    private View mButtonAudio;
    private SUMediaPlayerBinding mMediaBinding;
    private WebViewFlipper mWebViewFlipper;
    /**
     * Static, so it is shared by all instances. Set when audio starts or TTS is queued;
     * saveTextToSpeechFile keeps this chapter's TTS folder.
     */
    public static int currentChapterNum;
    private TrackDataModel mCurrentTrack;
    /**
     * Indices into mAudioTracksCurrent that belong to the chapter being read.
     */
    private ArrayList<Integer> mAudioTrackPositionsForChapter = new ArrayList<Integer>();
    private ArrayList<TrackDataModel> mAudioTracksCurrent = new ArrayList<TrackDataModel>();
    private ArrayList<TrackDataModel> mTTSTracks = new ArrayList<TrackDataModel>();
    /**
     * Index into mAudioTracksCurrent sent to the service. startAudio resets it to 0 when out of
     * range, e.g. 3 with two tracks.
     */
    private int mAudioSelectionId = 0;
    private boolean mShouldShowNotifyLargeDownload = true;
    public boolean useTts = false;
    /**
     * Bound to the looper of the thread that builds this object, so view updates can be posted
     * from other threads.
     */
    private Handler mHandler = new Handler();

    ReadingMusicBrain(Reading _readingActivity, ModelExtDownloadItem _downloadItem,
                      SUMediaPlayerBinding _mediaBinding, WebViewFlipper _webViewFlipper) {
        mActivity = _readingActivity;
        mDownloadItem = _downloadItem;
        mMediaBinding = _mediaBinding;
        mWebViewFlipper = _webViewFlipper;

        mButtonAudio = mActivity.findViewById(R.id.button_audio);
        mIconAudio = (ImageView) mActivity.findViewById(R.id.icon_audio);
    }

    public void setCurrentTrack(TrackDataModel track) {
        mCurrentTrack = track;
    }

    /** The kinds of TTS request. */
    public static final int TTS_SYNTHESIZE_CHAPTER = 1;
    public static final int TTS_TEXT_SELECTION = 2;
    private int mTTSType = TTS_SYNTHESIZE_CHAPTER;

    /**
     * Toggle the audio button.
     *
     * @param track the track to check
     * @param checkPlayTrack whether playback was detected
     */
    public void toggleButtonAudio(TrackDataModel track, boolean checkPlayTrack) {
        boolean doPlay = (checkPlayTrack && isTrackCurrentlyPlaying(track));
        toggleButtonAudio(true, doPlay);
    }

    /**
     * Matches by substring: the given URL must contain a listed URL. URLs containing "/TTS/" are
     * checked against the TTS list, others also require a position of the current chapter. A match
     * stores its index in mAudioSelectionId.
     */
    public boolean isTrackCurrentlyPlaying(TrackDataModel track) {
        int i = 0;
        if (track.mediaStreamUrl.contains("/TTS/")) {
            // Using TTS currently.
            for (TrackDataModel listed : mTTSTracks) {
                if (track.mediaStreamUrl.contains(listed.mediaStreamUrl)) {
                    mAudioSelectionId = i;
                    return true;
                }
                i++;
            }
        }
        else {
            int j;
            for (TrackDataModel listed : mAudioTracksCurrent) {
                // j is the index of listed; i has already moved on.
                j = i++;
                if (track.mediaStreamUrl.contains(listed.mediaStreamUrl) && mAudioTrackPositionsForChapter.contains(j)) {
                    mAudioSelectionId = j;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Toggle the audio button.
     *
     * @param enabled whether the button is enabled
     * @param playing whether media is playing
     */
    private void toggleButtonAudio(final boolean enabled, final boolean playing) {
        // Posted so the view changes run on the handler's thread whatever thread calls this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mButtonAudio.setEnabled(enabled);

                // Reset the audio icon.
                mIsMediaPlaying = playing;
                mIconAudio.setEnabled(enabled);
                int iconId = playing ? R.drawable.pause_white : R.drawable.icon_play;
                mIconAudio.setImageResource(iconId);
            }
        });
    }

    public void startAudio() {
        currentChapterNum = mWebViewFlipper.getCurrentChapterNum();
        Intent serviceIntent = new Intent(mActivity, SUMediaPlayerService.class);
        if (mAudioSelectionId >= mAudioTracksCurrent.size()) {
            mAudioSelectionId = 0;
        }
        serviceIntent.putExtra(SUMediaPlayerService.EXTRA_SELECTION_ID, mAudioSelectionId);
        serviceIntent.putParcelableArrayListExtra(SUMediaPlayerService.EXTRA_TRACKS, mAudioTracksCurrent);
        mActivity.startService(serviceIntent);
        // launch the Music Player
        Intent playerIntent = new Intent(mActivity, SUMediaPlayerActivity.class);
        mActivity.startActivity(playerIntent);
    }

    /**
     * Shortcut for toggleAudioButton, not playing.
     * @param enabled whether the button is enabled
     */
    public void toggleButtonAudio(boolean enabled) { toggleButtonAudio(enabled, false); }

    /**
     * What happens when the audio button is clicked.
     *
     * @param view unused
     */
    public void onClickAudio(View view) {
        // An empty list makes a click synthesize TTS. A matching playing track makes it toggle
        // pause. Otherwise the current list plays.
        if (mAudioTracksCurrent.isEmpty()) {
            // No audio, make TTS tracks
            saveTextToSpeechFile();
        }
        else if (mIsMediaPlaying && mCurrentTrack != null && isTrackCurrentlyPlaying(mCurrentTrack)) {
            // If playing and is this chapter, then we pause.
            mMediaBinding.getService().togglePlay();
        }
        else {
            // Not playing a track from this list, so play from the current list.
            isStreaming = false;
            for (TrackDataModel track : mAudioTracksCurrent) {
                track.playNext = true;
                // Any URL containing "http" counts as streaming; one remote track is enough to
                // prompt.
                if (track.mediaStreamUrl.contains("http")) {
                    isStreaming = true;
                }
            }
            final PreferenceSystem system = PreferenceSystem.getSystem(mActivity);
            // The prompt appears only when streaming, not yet accepted this session, and not
            // turned off in preferences.
            if (!isStreaming || !mShouldShowNotifyLargeDownload || !system.shouldNotifyLargeDownload()) {
                startAudio();
            }
            else {
                // Streaming, ask if they want to.
                new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.play_audio))
                .setMessage(mActivity.getString(R.string.notify_streaming_over_network))
                .setCancelable(true)
                .setPositiveButton(mActivity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mShouldShowNotifyLargeDownload = false;
                        useTts = false;
                        startAudio();
                    }
                })
                .setNeutralButton(mActivity.getString(R.string.button_stop_showing_this), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Persists the opt-out; mShouldShowNotifyLargeDownload below only covers
                        // this instance.
                        system.setNotifyLargeDownload(false);
                        system.save();
                        mShouldShowNotifyLargeDownload = false;
                        useTts = false;
                        startAudio();
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.tts), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        useTts = true;
                        saveTextToSpeechFile();
                    }
                })
                .show();
            }
        }
    }

    /**
     * Check to see whether there is audio for the current chapter,
     * and if not then use TTS.
     */
    public void checkForAudio() {
        int chapterNum = mWebViewFlipper.getCurrentChapterNum();

        // Add audio from TTS folder always.
        mTTSTracks = ReadingTTSBrain.getTtsTracks(mActivity, mDownloadItem, chapterNum);
        // useTts persists across chapters, so once set, later chapters go straight to TTS until
        // the dialog clears it.
        if (useTts) {
            // Using locally synthesized speech, set current audio to TTS
            mAudioTracksCurrent = mTTSTracks;
            setAudioTracks(mTTSTracks, chapterNum);
        }
        else {
            mAudioTracksCurrent = getAudioTracks(chapterNum);
            // getAudioTracks returns an empty list when offline, so offline reading always falls
            // back to TTS.
            if (mAudioTracksCurrent.isEmpty()) {
                // No audio file found, fall back to TTS.
                useTts = true;
                setAudioTracks(mTTSTracks, chapterNum);
            }
        }

        // Ask the media player whether it is playing, to update the icons.
        mMediaBinding.requestIsPlaying();
    }

    /**
     * Set the audio tracks.
     * @param tracks the tracks to use
     */
    public void setAudioTracks(ArrayList<TrackDataModel> tracks) {
        setAudioTracks(tracks, -1);
    }

    /**
     * Set the audio tracks.
     * @param tracks the tracks to use
     * @param tracksChapterNum the chapter the tracks belong to
     */
    public void setAudioTracks(ArrayList<TrackDataModel> tracks, int tracksChapterNum) {
        if (tracks != null && !tracks.isEmpty()) {
            // Both fields then refer to the same list. A null or empty list leaves the current
            // tracks untouched.
            mAudioTracksCurrent = tracks;
            mTTSTracks = tracks;

            // The one-argument overload passes -1, which also enters here. Every index is appended
            // only when the given chapter is the one shown.
            if (tracksChapterNum >= -10) {
                // The positions of an earlier chapter's list go first.
                mAudioTrackPositionsForChapter.clear();
                int i = 0;
                for (TrackDataModel track : mAudioTracksCurrent) {
                    if (tracksChapterNum == mWebViewFlipper.getCurrentChapterNum()) {
                        mAudioTrackPositionsForChapter.add(i);
                    }
                    ++i;
                }
            }
        }
    }

    /**
     * Get the audio tracks for the current chapter.
     */
    private ArrayList<TrackDataModel> getAudioTracks(int curChapterNum) {
        ArrayList<TrackDataModel> trackList = null;
        if (!Utilities.isInternetAvailable(mActivity)) {
            trackList = new ArrayList<TrackDataModel>();
        }
        else {
            ModelExtDownloadItem item = mWebViewFlipper.getDownloadItem();
            List<ModelExtDownloadItemAudio> audioList = ModelExtDownloadItemAudio
                    .getAllWhereItemId(EGWApplication.getInstance().mDbHelperExt, item.getId());
            // Positions are rebuilt only when online; offline the previous list is kept.
            mAudioTrackPositionsForChapter = new ArrayList<Integer>();

            // Get all the audio files for this download item.
            trackList = new ArrayList<TrackDataModel>();
            int pos = 0; // Position of track in the list.
            for (ModelExtDownloadItemAudio audio : audioList) {
                // Audio paths are relative to the active domain.
                String mediaStreamUrl = ModelDomain.getActiveOne().getUrl() + audio.getUrl();
                if (mediaStreamUrl == null) {
                    continue;
                }
                else if (curChapterNum == audio.getChapter()) {
                    // pos counts only tracks actually added, so these positions index into
                    // trackList.
                    mAudioTrackPositionsForChapter.add(pos);
                }

                TrackDataModel track = new TrackDataModel(mediaStreamUrl);
                track.trackName = "Chapter " + audio.getChapter();
                track.trackArt = mDownloadItem.getArtPath();
                trackList.add(track);
                pos++;
            }

            // Set current audio selection to the first track of this chapter
            mAudioSelectionId = (mAudioTrackPositionsForChapter.size() == 0) ? 0
                    : mAudioTrackPositionsForChapter.get(0);
        }
        return trackList;
    }


    /** The brain performing a TTS task */
    ReadingTTSBrain mTtsBrain;

    public void setTtsBrain(ReadingTTSBrain ttsBrain) {
        mTtsBrain = ttsBrain;
    }

    /**
     * Save the text paragraphs of the current chapter to a speech file
     */
    public void saveTextToSpeechFile() {
        saveTextToSpeechFile(false);
    }

    /**
     * Save the text paragraphs of the current chapter to a speech file
     *
     * @param saveAll whether or not to queue all of it
     */
    public void saveTextToSpeechFile(boolean saveAll) {
        // If there is no mTtsBrain or it is not currently synthesizing.
        if (mTtsBrain == null || !mTtsBrain.isSynthesizing()) {
            setTTSType(ReadingMusicBrain.TTS_SYNTHESIZE_CHAPTER);
        }
        else {
            mTtsBrain.toastSynthesizing();
            return;
        }

        // Without a brain this call only starts TTS setup; nothing is synthesized on this call.
        if (mTtsBrain == null) {
            // First we must setup a Text to Speech service.
            mActivity.setupTts();
            return;
        }

        // Check for enough space on device.
        FileManager fileManager = new FileManager(mActivity);
        // 262144000 bytes = 250 × 1024 × 1024, the "250mb" in the message.
        long freeSpaceRequired = 262144000;
        File parentTtsFolder = ReadingTTSBrain.getTtsBaseDirectory(mActivity);
        if (!fileManager.hasSufficientSpace(freeSpaceRequired, parentTtsFolder.getAbsolutePath())) {
            String errMessage = "You don't have enough space to compile TTS audio. " +
                    "You need 250mb. Please remove some files and try again.";
            Toast.makeText(mActivity, errMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        // Delete existing TTS files, keeping only the chapter shown now of this book.
        parentTtsFolder.mkdirs();
        if (parentTtsFolder.isDirectory()) {
            String[] parentChildren = parentTtsFolder.list();
            for (String parentChild : parentChildren) {
                try {
                    if (parentChild.equals(mDownloadItem.getDbHash())) {
                        File grandChildFolder = new File(parentTtsFolder, parentChild);
                        String[] grandChildren = grandChildFolder.list();
                        for (String grandChild : grandChildren) {
                            if (!grandChild.equals(String.valueOf(mWebViewFlipper.getCurrentChapterNum()))) {
                                FileManager.deleteRecursive(new File(grandChildFolder, grandChild));
                            }
                        }
                    }
                    else {
                        FileManager.deleteRecursive(new File(parentTtsFolder, parentChild));
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Ask the page for the top paragraph number for TTS.
        mWebViewFlipper.getCurrentWebView().loadUrl("javascript:getTopParagraphNumForTTS()");

        // Save the text paragraphs of the current chapter to TTS.
        ArrayList<String> paragraphs = mWebViewFlipper.getTtsTextForCurrentChapter();
        // An empty chapter queues nothing and leaves currentChapterNum unchanged.
        if (!paragraphs.isEmpty()) {
            currentChapterNum = mWebViewFlipper.getCurrentChapterNum();
            mTtsBrain.saveParagraphsToSpeechFile(paragraphs, mWebViewFlipper.getCurrentChapterNum(), saveAll);
        }
    }

    public int getTTSType() {
        return mTTSType;
    }

    public void setTTSType(int ttsType) {
        this.mTTSType = ttsType;
    }
}
