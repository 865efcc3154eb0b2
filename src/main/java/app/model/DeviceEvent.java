/*
 * Carries either a connection flag or a Bluetooth device; each constructor sets only one field and
 * leaves the other at its default.
 */
package app.model;

import android.bluetooth.BluetoothDevice;

public class DeviceEvent {

    public BluetoothDevice device;
    public boolean connected;

    public DeviceEvent(boolean connected) {
        this.connected = connected;
    }

    public DeviceEvent(BluetoothDevice device) {
        this.device = device;
    }
}
