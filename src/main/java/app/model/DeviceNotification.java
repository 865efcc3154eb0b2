/*
 * Pairs a status-bar notification with a removed flag, both set by the constructor and left
 * publicly mutable.
 */
package app.model;

import android.service.notification.StatusBarNotification;

public class DeviceNotification {

    public boolean removed;
    public StatusBarNotification notification;

    public DeviceNotification(boolean removed, StatusBarNotification notification) {
        this.removed = removed;
        this.notification = notification;
    }
}
