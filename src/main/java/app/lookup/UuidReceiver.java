/*
 * Filters UUID broadcasts down to one device by address, and hands that device's service UUIDs to
 * the listener, or null when the intent carries none.
 */
package app.lookup;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.ParcelUuid;

/**
 * Receives BluetoothDevice.ACTION_UUID for one device and hands its service UUIDs to the listener.
 */
public class UuidReceiver extends BroadcastReceiver {

    public interface UuidListener {
        void onUuids(BluetoothDevice device, ParcelUuid[] uuids);
    }

    private final UuidListener listener;
    private final BluetoothDevice device;

    public UuidReceiver(UuidListener listener, BluetoothDevice device) {
        this.listener = listener;
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice received = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Broadcasts for other devices, broadcasts without a device, and any broadcast arriving
        // when no device was given are ignored.
        if (received == null || device == null || !device.getAddress().equals(received.getAddress())) {
            return;
        }
        Parcelable[] extra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
        ParcelUuid[] uuids = null;
        if (extra != null) {
            // Copied one element at a time because the extra comes back as a Parcelable array,
            // which cannot be cast to ParcelUuid[] as a whole.
            uuids = new ParcelUuid[extra.length];
            for (int i = 0; i < extra.length; i++) {
                uuids[i] = (ParcelUuid) extra[i];
            }
        }
        listener.onUuids(received, uuids);
    }
}
