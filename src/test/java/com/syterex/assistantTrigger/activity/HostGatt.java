/*
 * Replaces Robolectric's BluetoothGatt shadow for tests that list it in Config, so the client
 * behaves asynchronously. refresh always succeeds, service discovery is handed to the main looper,
 * and reads answer through the app's callback later, so tests must idle the main looper before
 * discovery or read results arrive.
 */
package com.syterex.assistantTrigger.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The device's GATT client as Android has it: it clears its service cache on request, and reports
 * discovered services and read values later on the main thread (the handler the app connected
 * with), not inside the call; a read answers with the characteristic's value.
 */
@Implements(BluetoothGatt.class)
public class HostGatt extends ShadowBluetoothGatt {
    /**
     * The real BluetoothGatt behind this shadow, handed back to the callback as its gatt argument.
     */
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    protected boolean refresh() {
        return true;
    }

    @Override
    @Implementation
    protected boolean discoverServices() {
        // Posting super::discoverServices defers the parent shadow's discovery until the looper
        // runs; true reports the request as started.
        new Handler(Looper.getMainLooper()).post(super::discoverServices);
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A characteristic with no value reads as an empty array, so the callback never receives
        // null.
        byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
        new Handler(Looper.getMainLooper()).post(() ->
                getGattCallback().onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS));
        return true;
    }
}
