package egw.estate;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The device's speech engine, where Robolectric's leaves it out: a text synthesized to a file is
 * written there as a short silent WAV, and the utterance's end is then reported, as the engine does.
 */
@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {
    private static final byte[] SILENCE = {'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
            1, 0, 1, 0, 0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0};

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        int result = super.synthesizeToFile(text, params, file, utteranceId);
        Files.write(file.toPath(), SILENCE);
        final UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onDone(utteranceId));
        }
        return result;
    }
}
