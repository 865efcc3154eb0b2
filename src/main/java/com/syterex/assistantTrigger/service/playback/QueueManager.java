/*
 * Holds the playback queue built from a MusicProvider, tracks the current item, and reports
 * changes through QueueCallback. Selection by queue id, media id, offset or position goes through
 * setCurrentIndex, which also stores the selected item's id string. getCurrentItem compares that
 * stored string with the item at currentIndex and falls back to the first item if they differ.
 * setQueueFromMusic reuses the queue when the requested media belongs to it and is present,
 * otherwise rebuilds it, then publishes metadata. A genre update event rebuilds the queue when the
 * current item's genre matches.
 */
package com.syterex.assistantTrigger.service.playback;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Keep;

import com.common.app.events.GenreUpdatedEvent;
import com.common.app.events.MusicProvider;
import c.e.a.h;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.utility.MediaIdUtils;
import com.syterex.assistantTrigger.utility.QueueUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueManager {
    private static final Logger logger = LoggerFactory.getLogger(QueueManager.class);

    private MusicProvider musicProvider;
    private List<MediaSessionCompat.QueueItem> queue;
    private int currentIndex;
    private String currentFullMediaId;

    private Context context;

    private QueueCallback callback;

    public QueueManager(MusicProvider musicProvider, Context context, QueueCallback callback) {
        this.musicProvider = musicProvider;
        this.callback = callback;
        this.context = context;

        queue = Collections.synchronizedList(new ArrayList<MediaSessionCompat.QueueItem>());
        currentIndex = 0;
    }

    /**
     * The index must be valid, since queue.get throws otherwise; the stored string is what
     * getCurrentItem checks later.
     */
    private void setCurrentIndex(int index) {
        currentIndex = index;
        currentFullMediaId = queue.get(currentIndex).d().e();
    }

    /**
     * Compares the MediaIdUtils hierarchy arrays of the given id and the current item; false when
     * there is no current item.
     */
    private boolean isCurrentMediaId(String mediaNewMediaId) {
        String[] cur = MediaIdUtils.getHierarchy(mediaNewMediaId);

        MediaSessionCompat.QueueItem curQueueItem = getCurrentItem();
        if (curQueueItem == null) {
            return false;
        }

        return Arrays.equals(cur, MediaIdUtils.getHierarchy(curQueueItem.d().e()));
    }

    public boolean selectItemById(long queueId) {
        int index = QueueUtils.indexOfQueueId(queue, queueId);
        // selectIndex ignores a negative index, so a missing id leaves the selection unchanged and
        // returns false.
        selectIndex(index);
        return index >= 0;
    }

    @h
    @Keep
    public void onGenreUpdatedEvent(GenreUpdatedEvent updatedEvent) {
        MediaSessionCompat.QueueItem curQueueItem = getCurrentItem();
        if (curQueueItem != null) {
            String mediaId = curQueueItem.d().e();
            String genre = MediaIdUtils.extractGenre(mediaId);
            // updatedEvent.genre must be non-null; a null genre from the current item only yields
            // false.
            if (updatedEvent.genre.equalsIgnoreCase(genre)) {
                setQueue(
                        context.getString(R.string.browse_musics_by_genre_subtitle, MediaIdUtils.extractGenre(mediaId)),
                        QueueUtils.buildQueue(mediaId, musicProvider), mediaId);
            }
        }
    }

    public boolean selectItemByMediaId(String mediaId) {
        int index = QueueUtils.indexOfMediaId(queue, mediaId);
        selectIndex(index);
        return index >= 0;
    }

    public void setQueueFromMusic(String mediaId) {
        logger.debug("setQueueFromMusic", mediaId);
        // Reuse the current queue only when the track belongs to it and can be selected there.
        boolean canReuseQueue = false;
        if (isCurrentMediaId(mediaId)) {
            // A matching hierarchy is not enough: the exact id must also be found in the queue, or
            // it is rebuilt.
            canReuseQueue = selectItemByMediaId(mediaId);
        }
        if (!canReuseQueue) {
            setQueue(context.getString(R.string.browse_musics_by_genre_subtitle, MediaIdUtils.extractGenre(mediaId)),
                    QueueUtils.buildQueue(mediaId, musicProvider), mediaId);
        }

        // Throws IllegalArgumentException if the provider has no metadata for the current item.
        publishCurrentMetadata();
    }

    private void selectIndex(int index) {
        // Out-of-range indexes are ignored, and onIndexChanged fires only on a real selection.
        if (index >= 0 && index < queue.size()) {
            setCurrentIndex(index);
            callback.onIndexChanged(currentIndex);
        }
    }

    /**
     * With next false, index 0 is chosen; with next true, the lowest index other than the current
     * one, so current 2 selects 0 and current 0 selects 1. Neither path calls onIndexChanged.
     */
    public boolean selectFirstOrNext(boolean next) {
        if (next == false) {
            if (queue.size() > 0) {
                setCurrentIndex(0);
                return true;
            }
            return false;
        }

        for (int i = 0; i < queue.size(); i++) {
            if (i != currentIndex) {
                setCurrentIndex(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Examples: current 0 and amount -1 clamps to 0 and reselects it; current 4 in a queue of 5
     * with amount 1 returns false.
     */
    public boolean skipBy(int amount) {
        int newIndex = currentIndex + amount;

        if (newIndex < 0) {
            // skip backwards before the first song will keep you on the first song
            newIndex = 0;
        }

        if (newIndex >= queue.size()) {
            return false;
        }

        if (!QueueUtils.isIndexPlayable(newIndex, queue)) {
            logger.error("Cannot increment queue index by {}. Current={} queue length={}",
                    amount, currentIndex, queue.size());
            return false;
        }

        selectIndex(newIndex);
        return true;
    }

    public void publishCurrentMetadata()
    {
        MediaSessionCompat.QueueItem curQueueItem = getCurrentItem();
        if (curQueueItem == null)
        {
            // There is no current queue item
            callback.onQueueCleared();
        } else
        {
            String musicId = MediaIdUtils.extractMusicId(curQueueItem.d().e());
            MediaMetadataCompat metadata = musicProvider.getMusic(musicId);

            if (metadata == null)
            {
                throw new IllegalArgumentException("Invalid musicId " + musicId);
            }

            callback.onMetadataChanged(metadata);
        }
    }

    public MediaSessionCompat.QueueItem getCurrentItem()
    {
        if (!QueueUtils.isIndexPlayable(currentIndex, queue)) {
            logger.debug("cannot get current music", currentIndex, queue.size());
            return null;
        }

        MediaSessionCompat.QueueItem currentItem = queue.get(currentIndex);

        String musicId = currentItem.d().e();
        // A mismatch means the queue changed under the index; the first item is selected again and
        // returned instead.
        if (Objects.equals(currentFullMediaId, musicId)) {
            return currentItem;
        }
        else {
            logger.warn("currentIndex doesn't match currentFullMediaId", currentIndex, musicId, currentFullMediaId);
            if(queue.size() == 0)
            {
                return null;
            }
            else {
                selectIndex(0);
                return queue.get(currentIndex);
            }
        }
    }

    /**
     * A null fullName or one not found selects index 0. An empty list still replaces the queue,
     * but the index, stored id and callback are left untouched.
     */
    protected void setQueue(String title, List<MediaSessionCompat.QueueItem> list, String fullName)
    {
        queue = list;

        int fullNameIndex = 0;

        if (fullName != null) {
            fullNameIndex = QueueUtils.indexOfMediaId(queue, fullName);
        }

        if (queue.size() == 0) {
            return;
        }

        if (fullNameIndex < 0) {
            // fullNameIndex id must be bad...use 0
            fullNameIndex = 0;
        }

        setCurrentIndex(Math.max(fullNameIndex, 0));
        callback.onQueueChanged(title, list);
    }

    public interface QueueCallback {
        void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queues);
        void onIndexChanged(int index);
        void onQueueCleared();
        void onMetadataChanged(MediaMetadataCompat metadata);
    }
}
