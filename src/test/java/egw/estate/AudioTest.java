/*
 * Drives the player service, its screen, the reader's audio button and the speech path, using
 * Robolectric against the test content server. Before any playback, the shadow media player is
 * given a length for each URL or file, so it can prepare them. Tests then wait on the service's
 * static player, on notifications and on views. Phone call states are set through the telephony
 * shadow to check that playback pauses and resumes.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.su.MediaPlayer.SUMediaPlayerActivity;
import com.su.MediaPlayer.SUMediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest extends AppHost {

    /** The device's media player knows the stand-in's chapter audio: one second each. */
    private void audioOnTheServer() {
        // Chapters 1 to 3 each get 1000 ms of length and no preparation delay.
        for (int chapter = 1; chapter <= 3; chapter++) {
            // The host and port come from the same property that AppHost's server uses, so these
            // URLs match what the app requests.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + System.getProperty("egw.estate.server")
                    + "/android/published/en-us/SB-" + chapter + ".wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** A start of the player with these chapters of the stand-in's audio, playing the one at selection. */
    private static Intent tracks(int selection, int... chapters) {
        java.util.ArrayList<com.su.MediaPlayer.TrackDataModel> list = new java.util.ArrayList<>();
        for (int chapter : chapters) {
            com.su.MediaPlayer.TrackDataModel track = new com.su.MediaPlayer.TrackDataModel("http://"
                    + System.getProperty("egw.estate.server") + "/android/published/en-us/SB-" + chapter + ".wav");
            track.trackName = "Chapter " + chapter;
            list.add(track);
        }
        // selection is an index into the track list, so tracks(1, 3, 2) selects chapter 2.
        return new Intent().putExtra(SUMediaPlayerService.EXTRA_SELECTION_ID, selection)
                .putParcelableArrayListExtra(SUMediaPlayerService.EXTRA_TRACKS, list);
    }

    @Test
    public void playerServiceMadeAgainPlaysAndAloneAnswersCalls() throws Exception {
        // launch creates the player service and binds it before the first start command.
        launch();
        audioOnTheServer();
        SUMediaPlayerService first = service(SUMediaPlayerService.class);
        first.onStartCommand(tracks(0, 1), 0, 1);
        waitFor("playback", 10000, () -> SUMediaPlayerService.mediaPlayerExists() && SUMediaPlayerService.getMediaPlayer().isPlaying());
        // The first service is destroyed by hand, and a second one is built apart from AppHost's
        // map. This checks that a new service instance plays again through the static player.
        first.onDestroy();
        SUMediaPlayerService second = Robolectric.buildService(SUMediaPlayerService.class).create().get();
        second.onStartCommand(tracks(0, 2, 3), 0, 1);
        waitFor("playback by the new service", 10000, () -> SUMediaPlayerService.mediaPlayerExists()
                && SUMediaPlayerService.getMediaPlayer().isPlaying());

        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // Ringing must pause playback, and going back to idle must resume it.
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        waitFor("the pause for the call", 5000, () -> !SUMediaPlayerService.getMediaPlayer().isPlaying());
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        waitFor("playback after the call", 5000, () -> SUMediaPlayerService.getMediaPlayer().isPlaying());
        android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification 10 carries the playing track's name. It is chapter 2, because tracks(0, 2,
        // 3) selected index 0.
        assertEquals("Chapter 2", shadowOf(shadowOf(nm).getNotification(10)).getContentTitle().toString());

        // Started again with a list that holds the playing track at another place.
        second.onStartCommand(tracks(1, 3, 2), 0, 2);
        // The selection points at chapter 2, the track already playing, so it stays the current
        // track.
        assertEquals("Chapter 2", second.getCurrentTrackData().trackName);
    }

    @Test
    public void chapterAudioStreamsAfterTheQuestionAndTheIconFollows() throws Exception {
        launch();
        // The first-run dialogs are answered so they do not cover the reader's own question.
        answerFirstRun();
        audioOnTheServer();
        // The first chapter runs past an hour.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + System.getProperty("egw.estate.server")
                + "/android/published/en-us/SB-1.wav"), new ShadowMediaPlayer.MediaInfo(75 * 60000, 0));
        // pages() makes the reader's WebViews report finished loads while waitFor runs.
        Reading reading = pages(Robolectric.buildActivity(Reading.class, ReadingTest.reading("SB", 3)).setup().get());
        waitFor("the pages", 10000, () -> ReadingTest.ready(reading));
        // The audio button first asks whether to stream over the network; the positive answer lets
        // playback start.
        reading.findViewById(R.id.button_audio).performClick();
        answer(app().getString(R.string.notify_streaming_over_network), DialogInterface.BUTTON_POSITIVE);
        // The started player screen's intent is kept, so the same screen can be built from it
        // below.
        Intent player = shadowOf(reading).getNextStartedActivity();
        assertEquals(SUMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        waitFor("playback", 10000, () -> SUMediaPlayerService.mediaPlayerExists() && SUMediaPlayerService.getMediaPlayer().isPlaying());
        // The reader's icon changes to the pause drawable once playback runs.
        waitFor("the pause icon", 5000, () -> shadowOf(((android.widget.ImageView) reading.findViewById(R.id.icon_audio)).getDrawable())
                .getCreatedFromResId() == R.drawable.pause_white);

        android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Waits for a notification whose content intent opens the player screen.
        waitFor("the player notification", 5000, () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> n.contentIntent != null
                && shadowOf(n.contentIntent).getSavedIntent().getComponent() != null
                && shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().equals(SUMediaPlayerActivity.class.getName())));
        SUMediaPlayerActivity screen = Robolectric.buildActivity(SUMediaPlayerActivity.class, player).setup().get();
        waitFor("the track name", 5000, () -> ((TextView) screen.findViewById(com.su.MediaPlayer.R.id.trackName)).getText().length() > 0);
        assertEquals("Chapter 1", ((TextView) screen.findViewById(com.su.MediaPlayer.R.id.trackName)).getText().toString());
        // The 75-minute length set for chapter 1 is what makes the remaining time begin with -7
        // here.
        waitFor("the time left", 5000, () -> ((TextView) screen.findViewById(com.su.MediaPlayer.R.id.timeRemaining)).getText().toString().startsWith("-7"));
        // The first track of the list has no previous track, so the button is disabled.
        assertTrue(!screen.findViewById(com.su.MediaPlayer.R.id.previousButton).isEnabled());
        // Pausing stops the position from moving between the seek and the check below.
        SUMediaPlayerService.getMediaPlayer().pause();
        android.widget.SeekBar seek = screen.findViewById(com.su.MediaPlayer.R.id.mediaSeekBar);
        // Stopping the drag at progress 600 of 1000 must leave the player at position 600.
        seek.setMax(1000);
        screen.onStartTrackingTouch(seek);
        seek.setProgress(600);
        screen.onStopTrackingTouch(seek);
        // Running the main looper lets any seek the screen posted take effect before the position
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(600, SUMediaPlayerService.getMediaPlayer().getCurrentPosition());
        SUMediaPlayerService.getMediaPlayer().start();

        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        waitFor("the pause for the call", 5000, () -> !SUMediaPlayerService.getMediaPlayer().isPlaying());
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        waitFor("playback after the call", 5000, () -> SUMediaPlayerService.getMediaPlayer().isPlaying());

        // A second press of the audio button pauses playback.
        reading.findViewById(R.id.button_audio).performClick();
        waitFor("the pause", 5000, () -> !SUMediaPlayerService.getMediaPlayer().isPlaying());
    }

    @Test
    public void sampleButtonStartsTheServiceWithItsList() throws Exception {
        launch();
        com.su.MediaPlayer.Sample sample = Robolectric.buildActivity(com.su.MediaPlayer.Sample.class).setup().get();
        sample.findViewById(com.su.MediaPlayer.R.id.startStream).performClick();
        Intent started;
        // Started-service intents without extras are skipped, because AppHost notes that
        // Robolectric also lists bind intents there.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (started.getExtras() == null);
        assertEquals(SUMediaPlayerService.class.getName(), started.getComponent().getClassName());
        // The sample button both starts the service with a non-empty track list and opens the
        // player screen.
        assertTrue(started.getParcelableArrayListExtra(SUMediaPlayerService.EXTRA_TRACKS).size() > 0);
        assertEquals(SUMediaPlayerActivity.class.getName(), shadowOf(sample).getNextStartedActivity().getComponent().getClassName());
    }

    /** After the first run, with a speech engine that speaks English. */
    private void englishSpeech() throws Exception {
        launch();
        answerFirstRun();
        // The speech shadow reports both the US and the plain English locale as available, so the
        // speech engine can be set to English.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ENGLISH);
    }

    @Test
    public void chapterOfOneParagraphIsSpokenAndPlayed() throws Exception {
        englishSpeech();
        // A plain activity serves as the context, and the binding is built with null callbacks.
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ReadingTTSBrain brain = new ReadingTTSBrain(screen, ReadingTest.item("SB"),
                new com.su.MediaPlayer.SUMediaPlayerBinding(screen, null, null, null, null), null, null);
        // Success is reported to the init listener by hand, so the brain treats the engine as
        // ready.
        shadowOf(brain.getTts()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // One paragraph of chapter 1. The test expects one track in the intent that starts the
        // player service.
        brain.saveParagraphsToSpeechFile(new java.util.ArrayList<>(java.util.Arrays.asList("The only paragraph.")), 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent play = shadowOf(app()).getNextStartedService();
        assertEquals(SUMediaPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getParcelableArrayListExtra(SUMediaPlayerService.EXTRA_TRACKS).size());
    }

    @Test
    public void chapterWithoutAudioIsSpokenThenTheNextChapter() throws Exception {
        englishSpeech();
        // The book's database hash names its folder under the speech base directory.
        String hash = ReadingTest.item("SBV").getDbHash();
        // Chapters 1 and 2 each get 20 files of 100 ms, named with two digits; i = 7 gives
        // paragraph-07.wav. The player can then prepare each file the engine writes.
        for (int chapter = 1; chapter <= 2; chapter++) {
            for (int i = 1; i <= 20; i++) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new java.io.File(ReadingTTSBrain.getTtsBaseDirectory(app()),
                        hash + "/" + chapter + "/" + String.format("paragraph-%02d.wav", i)).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));
            }
        }
        Reading reading = pages(Robolectric.buildActivity(Reading.class, ReadingTest.reading("SBV", 1)).setup().get());
        waitFor("the pages", 10000, () -> ReadingTest.ready(reading));
        reading.findViewById(R.id.button_audio).performClick();
        // The audio button first asks the speech engine to check its data. Feeding back
        // CHECK_VOICE_DATA_PASS lets the reader go on to create the engine.
        org.robolectric.shadows.ShadowActivity.IntentForResult check = shadowOf(reading).getNextStartedActivityForResult();
        assertEquals(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(reading).receiveResult(check.intent, android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // Waits until the file for the 20th paragraph has been synthesized.
        waitFor("the last paragraph", 10000, () -> shadowOf(tts).getLastSynthesizeToFile() != null
                && shadowOf(tts).getLastSynthesizeToFile().getName().equals("paragraph-20.wav"));
        java.io.File dir = new java.io.File(ReadingTTSBrain.getTtsBaseDirectory(app()), ReadingTest.item("SBV").getDbHash() + "/1");
        // Chapter 1's files go into the folder named 1 under the book's hash.
        assertEquals(dir, shadowOf(tts).getLastSynthesizeToFile().getParentFile());
        waitFor("playback of the spoken paragraphs", 10000, () -> SUMediaPlayerService.mediaPlayerExists()
                && SUMediaPlayerService.getMediaPlayer().isPlaying());
        // Synthesis into the folder named 2 shows that speaking moved on to the next chapter; this
        // can take up to 60 s.
        waitFor("the next chapter spoken", 60000, () -> shadowOf(tts).getLastSynthesizeToFile().getParentFile().getName().equals("2"));
    }
}
