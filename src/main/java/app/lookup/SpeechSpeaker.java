/*
 * Wraps one text-to-speech engine, which is created on first use and reused afterwards. Each call
 * replaces whatever is still being spoken. An optional completion is kept under its utterance id
 * until the engine reports that utterance done or failed, or refuses it outright. Completions are
 * always posted to the main looper, whichever thread reports them.
 */
package app.lookup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speaks texts through the system's text-to-speech engine on a chosen audio stream.
 */
public class SpeechSpeaker {

    private static final Logger LOG = LoggerFactory.getLogger(SpeechSpeaker.class);

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because the engine's progress callbacks may run on a different thread from the
     * callers of speakThen. It holds one pending completion per utterance id, and a repeated id
     * replaces the older one.
     */
    private final Map<String, Runnable> completions = new ConcurrentHashMap<>();
    private TextToSpeech tts;
    private boolean ready;
    private int streamType = 3;

    public SpeechSpeaker(Context context) {
        this.context = context;
    }

    public void initialize() {
        if (tts != null) {
            return;
        }
        // The engine starts asynchronously; ready becomes true only when its init callback reports
        // SUCCESS.
        tts = new TextToSpeech(context, status -> {
            ready = status == TextToSpeech.SUCCESS;
            LOG.info("text to speech ready: {}", ready);
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                runCompletion(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                runCompletion(utteranceId);
            }
        });
    }

    /** The AudioManager stream the next texts are spoken on. */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void speak(String text, String utteranceId) {
        speakThen(text, utteranceId, null);
    }

    /** Speaks the text, then runs onDone on the main thread (also when speaking fails). */
    public void speakThen(String text, String utteranceId, Runnable onDone) {
        if (tts == null) {
            initialize();
        }
        // With a null onDone nothing is stored, so any completion already held under the same id
        // stays in place.
        if (onDone != null) {
            completions.put(utteranceId, onDone);
        }
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
        // QUEUE_FLUSH drops anything still queued. A refused call runs the completion at once, so
        // a caller waiting on it still gets it.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId) != TextToSpeech.SUCCESS) {
            LOG.warn("text to speech refused: {}", text);
            runCompletion(utteranceId);
        }
    }

    public boolean isSpeaking() {
        return tts != null && tts.isSpeaking();
    }

    public void stop() {
        if (tts != null) {
            tts.stop();
        }
    }

    private void runCompletion(String utteranceId) {
        // Removing the entry makes each completion run at most once, even when both done and error
        // are reported.
        Runnable r = completions.remove(utteranceId);
        if (r != null) {
            mainHandler.post(r);
        }
    }
}
