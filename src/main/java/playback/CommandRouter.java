/*
 * Plays library tracks one at a time through a single media player. A play request resolves the
 * browse media id to a track, reports the genre's queue and the track's metadata, releases any
 * earlier player and prepares a new one on the caller's thread. The end of the track is reported
 * as a completed play command. Any failure goes to onError, and release frees the player.
 */
package playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import app.lookup.CategoryKeys;
import app.model.MusicLibrary;
import app.model.Track;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries out play and stop commands on tracks of the library: resolves a browse media id to its
 * track, reports the genre's queue and the track's metadata, and plays the track's source.
 */
public class CommandRouter {

    private static final Logger LOG = LoggerFactory.getLogger(CommandRouter.class);

    public static final int COMMAND_PLAY = 1;

    public interface CommandRouterListener {
        void onError();

        void onCommandCompleted(int command);

        void onQueueUpdated(String genre, List tracks);

        void onMetadataChanged(MediaMetadataCompat metadata);
    }

    private final MusicLibrary library;
    private final Context context;
    private final CommandRouterListener listener;
    private MediaPlayer player;

    public CommandRouter(MusicLibrary library, Context context, CommandRouterListener listener) {
        this.library = library;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Plays the track a browse media id ("genre path|track id") names. Returns false when the id
     * names no track.
     */
    public boolean play(String mediaId) {
        String trackId = CategoryKeys.getValue(mediaId);
        // A null track id skips the library lookup; both a null id and an unknown id end in
        // onError and a return of false.
        Track track = trackId == null ? null : library.getTrack(trackId);
        if (track == null) {
            LOG.warn("No track for {}", mediaId);
            listener.onError();
            return false;
        }
        String genre = CategoryKeys.getSubcategory(mediaId);
        // The queue is reported only when the media id names a genre part.
        if (genre != null) {
            listener.onQueueUpdated(genre, buildQueue(genre));
        }
        listener.onMetadataChanged(library.getMetadata(trackId));
        // Releasing first keeps at most one player alive, so a new play cuts off the current
        // track.
        release();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setDataSource(context, Uri.parse(track.getSource()));
            player.setOnCompletionListener(mp -> listener.onCommandCompleted(COMMAND_PLAY));
            // prepare is synchronous, so play blocks until the source is ready or fails.
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            LOG.error("Cannot play {}", mediaId, e);
            // A player that failed part-way through setup is released, so no half-set-up player is
            // kept.
            release();
            listener.onError();
            return false;
        }
    }

    public void stop() {
        // Stopping keeps the player object; only release frees it, and a later play builds a new
        // player anyway.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private List<MediaSessionCompat.QueueItem> buildQueue(String genre) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        // Queue ids count up from 0 in library order, so a genre of three tracks gives ids 0, 1
        // and 2.
        long id = 0;
        for (MediaMetadataCompat metadata : library.getGenreMetadata(genre)) {
            queue.add(new MediaSessionCompat.QueueItem(metadata.getDescription(), id++));
        }
        return queue;
    }
}
