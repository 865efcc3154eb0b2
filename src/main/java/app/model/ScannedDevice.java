/*
 * Tracks one device seen in scans: its signal strength, whether its last record was partial, its
 * model, and when it was first and last seen.
 */
package app.model;

public class ScannedDevice {

    public long updatedAt;
    /**
     * The chained assignment gives both timestamps the same value at construction; update
     * refreshes only updatedAt.
     */
    public long createdAt = updatedAt = System.currentTimeMillis();
    public int rssi;
    public boolean partial;
    public int model;

    public ScannedDevice(int rssi, boolean partial, int model) {
        this.rssi = rssi;
        this.partial = partial;
        this.model = model;
    }

    /**
     * Model is set only in the constructor. Rssi, partial and updatedAt change here.
     */
    public void update(int rssi, boolean partial) {
        // The timestamps are wall-clock milliseconds, so updatedAt minus createdAt gives how long
        // the device has been seen.
        updatedAt = System.currentTimeMillis();
        this.rssi = rssi;
        this.partial = partial;
    }
}
