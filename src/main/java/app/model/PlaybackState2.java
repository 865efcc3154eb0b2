package app.model;

public class PlaybackState2 {

    public long updatedAt;
    /**
     * The chained assignment gives both timestamps the same value at construction; update
     * refreshes only updatedAt.
     */
    public long createdAt = updatedAt = System.currentTimeMillis();
    public int level;
    public boolean enabled;
    public int mode;

    public PlaybackState2(int level, boolean enabled, int mode) {
        this.level = level;
        this.enabled = enabled;
        this.mode = mode;
    }

    /**
     * Mode is set only in the constructor. Level, enabled and updatedAt change here.
     */
    public void update(int level, boolean enabled) {
        updatedAt = System.currentTimeMillis();
        this.level = level;
        this.enabled = enabled;
    }
}
