/*
 * Keeps an in-memory music catalogue grouped by genre and turns it into a browse tree of
 * MediaItems. updateGenre rebuilds one genre's metadata and fills three concurrent maps, one keyed
 * by genre and two keyed by media id. loadChildren answers a browse request for the root, the
 * genre list or one genre's tracks by reading those maps through getGenreIds and getGenreMetadata.
 * getTrack and getMetadata look single tracks up by their plain media id.
 */
package app.model;

import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.syterex.assistantTrigger.R;

import app.lookup.CategoryKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_GENRE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;

public class MusicLibrary {

    private static final Logger logger = LoggerFactory.getLogger(MusicLibrary.class);

    private static final String UI_ROOT = "__ROOT__";
    private static final String UI_BY_GENRE = "__BY_GENRE__";
    /**
     * Custom metadata key under which updateGenre stores each track's source label.
     */
    private static final String METADATA_KEY_SOURCE = "__SOURCE__";

    /**
     * Genre to ordered track metadata; updateGenre replaces each genre's list as a whole.
     */
    private final ConcurrentMap<String,List<MediaMetadataCompat>> songsByGenre = new ConcurrentHashMap<>();
    /**
     * Keyed by the plain track media id; updateGenre adds or overwrites entries and never removes
     * them, so a track dropped from a genre stays reachable here.
     */
    private final ConcurrentMap<String,MetadataEntry> metadataById = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Track> tracksById = new ConcurrentHashMap<>();

    /**
     * Returns an empty list, never null, for any id it does not recognise.
     */
    public List<MediaItem> loadChildren(String parentMediaId, Resources resources) {
        List<MediaItem> mediaItems = new ArrayList<>();

        // An id that CategoryKeys does not treat as a plain category yields an empty list without
        // a warning.
        if (CategoryKeys.isPlainCategory(parentMediaId)) {
            if (UI_ROOT.equals(parentMediaId)) {
                // The root has one child, the browsable entry for the genre list.
                mediaItems.add(createRootItem(resources));
            } else if (UI_BY_GENRE.equals(parentMediaId)) {
                for (String genre : getGenreIds()) {
                    mediaItems.add(createGenreItem(genre, resources));
                }
            } else if (parentMediaId.startsWith(UI_BY_GENRE)) {
                String[] categories = CategoryKeys.getCategories(parentMediaId);
                // Index 1 is read as the genre, matching the UI_BY_GENRE-then-genre order used
                // when createGenreItem builds the key.
                String genre = categories[1];
                for (MediaMetadataCompat metadata : getGenreMetadata(genre)) {
                    mediaItems.add(createTrackItem(metadata));
                }
            } else {
                logger.warn("Skipping unmatched mediaId: {}", parentMediaId);
            }
        }

        return mediaItems;
    }

    private MediaItem createRootItem(Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
            .setMediaId(UI_BY_GENRE)
            .setTitle(resources.getString(R.string.browse_genres))
            .setSubtitle(resources.getString(R.string.browse_subtitle))
            .setIconUri(Uri.parse("android.resource://media.example/drawable/music_circle"))
            .build();

        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    private MediaItem createGenreItem(String genre, Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
            .setMediaId(CategoryKeys.buildKey(null, UI_BY_GENRE, genre))
            .setTitle(genre)
            .setSubtitle(resources.getString(R.string.browse_genre_subtitle, genre))
            .build();

        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    private MediaItem createTrackItem(MediaMetadataCompat metadata) {
        // The genre comes from the stored metadata, which updateGenre fills with the genre it was
        // called with.
        String[] categories = { UI_BY_GENRE, metadata.getString(METADATA_KEY_GENRE) };
        // The item id combines the track's plain id with the by-genre path it was browsed under.
        String mediaId = CategoryKeys.buildKey(metadata.getDescription().getMediaId(), categories);

        // A copy takes the combined id, so the stored metadata keeps the plain id used as the key
        // in metadataById.
        MediaMetadataCompat copy = new MediaMetadataCompat.Builder(metadata)
            .putString(METADATA_KEY_MEDIA_ID, mediaId)
            .build();

        return new MediaItem(copy.getDescription(), MediaItem.FLAG_PLAYABLE);
    }

    public Iterable<String> getGenreIds() {
        return songsByGenre.keySet();
    }

    public Track getTrack(String mediaId) {
        // An unknown id gives null.
        return tracksById.containsKey(mediaId) ? tracksById.get(mediaId) : null;
    }

    public MediaMetadataCompat getMetadata(String mediaId) {
        // An unknown id gives null rather than throwing on the missing entry.
        return metadataById.containsKey(mediaId) ? metadataById.get(mediaId).metadata : null;
    }

    /**
     * An unknown genre gives an empty list rather than null. A known genre returns the stored list
     * itself, which later updates replace and never change.
     */
    public Iterable<MediaMetadataCompat> getGenreMetadata(String genre) {
        if (!songsByGenre.containsKey(genre)) {
            return Collections.emptyList();
        }
        return songsByGenre.get(genre);
    }

    /**
     * Synchronized so that two updates do not interleave their writes to the maps.
     */
    public synchronized void updateGenre(String genre, List<Track> tracks) {
        // A new list replaces the stored one once it is full, so a reader still iterating the old
        // list from getGenreMetadata is not disturbed.
        List<MediaMetadataCompat> orderedSongs = new ArrayList<>();

        for (Track track : tracks) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(METADATA_KEY_MEDIA_ID, track.getMediaId())
                .putString(METADATA_KEY_SOURCE, track.getSourceLabel())
                .putString(METADATA_KEY_ALBUM, genre)
                .putString(METADATA_KEY_ARTIST, track.getArtist())
                .putString(METADATA_KEY_GENRE, genre)
                .putString(METADATA_KEY_ALBUM_ART_URI, track.getAlbumArtUri())
                .putString(METADATA_KEY_TITLE, track.getTitle());

            // A zero or negative duration, such as a Track whose duration was never set, leaves
            // the key absent instead of storing 0.
            if (track.getDuration() > 0) {
                builder.putLong(METADATA_KEY_DURATION, track.getDuration());
            }

            MediaMetadataCompat metadata = builder.build();
            // All three maps use the plain media id as the track key, the same id that getTrack
            // and getMetadata expect.
            metadataById.put(track.getMediaId(), new MetadataEntry(track.getMediaId(), metadata));
            tracksById.put(track.getMediaId(), track);
            orderedSongs.add(metadata);
        }
        // Publishing after the loop means readers see either the old list or the complete new one.
        songsByGenre.put(genre, orderedSongs);
    }
}
