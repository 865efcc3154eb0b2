/*
 * Holds one track's identity and display data for data binding. MusicLibrary.updateGenre reads
 * these getters when it builds media metadata, so a change made here reaches the library only on
 * its next update. mediaId and title have no setter and keep their constructor values. albumArtUri
 * is never assigned and stays null, and duration starts at 0, which the library treats as having
 * no duration.
 */
package app.model;

import androidx.databinding.BaseObservable;

import app.lookup.SettingsHelper;

/**
 * Bindable track record. Each setter assigns and notifies only when the new value differs from the
 * current one.
 */
public class Track extends BaseObservable {

    private String mediaId;
    private String albumArtUri;
    private String source;
    private String artist;
    private String title;
    private int number;
    private boolean available;
    private int duration;

    public Track(String mediaId, String title, int number, boolean available) {
        this.mediaId = mediaId;
        this.title = title;
        this.number = number;
        this.available = available;
    }

    public int getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    /**
     * Returns the raw source unchanged; MusicLibrary stores it under its custom source key.
     */
    public String getSourceLabel() {
        return getSource();
    }

    public String getMediaId() { return mediaId; }

    public int getNumber() { return number; }

    public void setDuration(int duration) {
        if (this.duration != duration) {
            this.duration = duration;
            // notifyChange marks every bound property as changed, not just the duration.
            notifyChange();
        }
    }

    public String getArtist() { return artist; }

    public String getAlbumArtUri() { return albumArtUri; }

    public void setArtist(String newArtist) {
        if (!SettingsHelper.equalsNullable(artist, newArtist)) {
            artist = newArtist;
            notifyChange();
       }
    }

    public void setSource(String newSource) {
        if (!SettingsHelper.equalsNullable(source, newSource)) {
            source = newSource;
            notifyChange();
        }
    }

    public void setAvailable(boolean available) {
        if (this.available != available) {
            this.available = available;
            notifyChange();
        }
    }

    public void setNumber(int number) {
        if (this.number != number) {
            this.number = number;
            notifyChange();
        }
    }
}
