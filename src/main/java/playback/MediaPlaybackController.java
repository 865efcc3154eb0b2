/*
 * Turns media session callbacks into playback through the command router and keeps the playback
 * state it publishes. A successful play moves the state to playing, tells the listener playback
 * started and asks for a notification, then publishes the state. Pause and stop both stop the
 * router and publish a stopped state. The listener may be null or swapped later, so every call to
 * it is checked.
 */
package playback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Receives the commands of the service's own media session: plays a media id through the
 * command router, hands media buttons to the button listener first, and reports each playback
 * state to the controller listener.
 */
public class MediaPlaybackController {

    public interface MediaControllerListener {
        void onNotificationRequired();

        void onPlaybackStop();

        void onPlaybackStateUpdated(PlaybackStateCompat state);

        void onPlaybackStart();
    }

    public interface MediaButtonListener {
        /** Returns true when the button was handled. */
        boolean onMediaButton(Intent intent);
    }

    private final CommandRouter commandRouter;
    private final MediaSessionHelper sessionHelper;
    private final MediaButtonListener buttonListener;
    private MediaControllerListener listener;
    /**
     * Only STATE_NONE, STATE_PLAYING and STATE_STOPPED are ever set in this class; a failed play
     * leaves the previous state.
     */
    private int state = PlaybackStateCompat.STATE_NONE;

    private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (commandRouter.play(mediaId)) {
                state = PlaybackStateCompat.STATE_PLAYING;
                if (listener != null) {
                    listener.onPlaybackStart();
                    listener.onNotificationRequired();
                }
                // Published last, after the listener has been told that playback started.
                updatePlaybackState(null);
            }
        }

        @Override
        public void onPause() {
            // Pause is treated as stop: the track is stopped, not held at its position.
            stopPlayback();
        }

        @Override
        public void onStop() {
            stopPlayback();
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // The button listener gets the first chance; a button it does not handle falls through
            // to the session callback's default handling.
            if (buttonListener != null && buttonListener.onMediaButton(mediaButtonEvent)) {
                return true;
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    public MediaPlaybackController(MediaControllerListener listener, CommandRouter commandRouter,
                                   MediaSessionHelper sessionHelper, MediaButtonListener buttonListener) {
        this.listener = listener;
        this.commandRouter = commandRouter;
        this.sessionHelper = sessionHelper;
        this.buttonListener = buttonListener;
    }

    public MediaSessionCompat.Callback getCallback() {
        return callback;
    }

    public void setListener(MediaControllerListener listener) {
        this.listener = listener;
    }

    /** Publishes the current state, or an error state when error is not null. */
    public void updatePlaybackState(String error) {
        if (listener != null) {
            listener.onPlaybackStateUpdated(sessionHelper.buildState(state, error));
        }
    }

    public void stopPlayback() {
        commandRouter.stop();
        state = PlaybackStateCompat.STATE_STOPPED;
        // The stopped state is published before onPlaybackStop, so listeners already see it when
        // they react.
        updatePlaybackState(null);
        if (listener != null) {
            listener.onPlaybackStop();
        }
    }
}
