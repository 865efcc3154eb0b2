/*
 * Observable row model for one tracker: name, address and icon are fixed at construction,
 * connected notifies its property id only on change, and updateSummary builds the summary text.
 */
package app.ui;

import android.graphics.drawable.Drawable;

import androidx.databinding.BaseObservable;

public class TrackerItem extends BaseObservable {
    private String address;
    private boolean connected;
    private Drawable icon;
    private String name;
    private String summary;

    public TrackerItem(final String name, final String address, final Drawable icon) {
        this.name = name;
        this.address = address;
        this.icon = icon;
    }

    public String getAddress() {
        return this.address;
    }

    public boolean getConnected() {
        return this.connected;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.name;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setConnected(final boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            this.notifyPropertyChanged(24);
        }
    }

    public void updateSummary() {
        // Prefixes 0 when connected and 1 otherwise; for example, a connected tracker named "Tag"
        // gives "0Tag". No change is notified, so bound views see it only on the next rebind.
        this.summary = String.format("%d%s", (int)(this.connected ? 0 : 1), this.name);
    }
}
