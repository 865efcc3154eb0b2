/*
 * Turns an integer playback state and an optional error text into the PlaybackStateCompat that a
 * media session publishes. buildState asks getAvailableActions for the action mask that fits the
 * state. If an error is given, it then records the error and swaps the state for STATE_ERROR. The
 * position is always reported as unknown at speed 1.0, stamped with elapsed realtime.
 */
package playback;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

import app.model.MusicLibrary;

/**
 * Builds the playback states that the service's media session publishes.
 */
public class MediaSessionHelper {

    /**
     * The states depend on nothing but the playback state, so the context and library that the
     * service hands over are not kept.
     */
    public MediaSessionHelper(Context context, MusicLibrary library) {
    }

    /**
     * Play-from-media-id and play/pause are always offered. STATE_PLAYING adds pause and stop, and
     * every other state adds play.
     */
    public long getAvailableActions(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            actions |= PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        return actions;
    }

    /** A state with an error message becomes STATE_ERROR. */
    public PlaybackStateCompat buildState(int state, String error) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions(state));
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
            // The actions were already taken from the incoming state, so an error raised while
            // playing still offers pause and stop.
            state = PlaybackStateCompat.STATE_ERROR;
        }
        builder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
        return builder.build();
    }
}
