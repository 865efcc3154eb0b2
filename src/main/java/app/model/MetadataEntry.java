/*
 * Pairs a track's media id with its metadata; both fields are final and set only by the
 * constructor.
 */
package app.model;

import android.support.v4.media.MediaMetadataCompat;

/**
 * A track's metadata as MusicLibrary stores it, keyed by the track's plain media id.
 */
public class MetadataEntry {
    public final String mediaId;
    public final MediaMetadataCompat metadata;

    public MetadataEntry(String mediaId, MediaMetadataCompat metadata) {
        this.mediaId = mediaId;
        this.metadata = metadata;
    }
}
