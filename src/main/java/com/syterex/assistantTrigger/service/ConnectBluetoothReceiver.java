/*
 * Reconnects the headset profile to the last Bluetooth device whose address is saved in settings.
 * onReceive resolves the device and requests a HEADSET profile proxy; the listener, called back
 * asynchronously, invokes the hidden connect method by reflection and then closes the proxy. The
 * device field carries the target from onReceive to that callback, so the listener needs onReceive
 * to have run first.
 */
package com.syterex.assistantTrigger.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.lookup.SettingsHelper;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectBluetoothReceiver extends BroadcastReceiver {

    private final static Logger logger = LoggerFactory.getLogger(ConnectBluetoothReceiver.class);
    /**
     * Set in onReceive before the proxy is requested and read later in onServiceConnected.
     */
    private BluetoothDevice device;
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            BluetoothHeadset headset = (BluetoothHeadset) proxy;
            try {
                // BluetoothHeadset.connect is hidden, so it is called via reflection
                Class<?>[] paramTypes = new Class<?>[]{
                        BluetoothDevice.class
                };
                Method method = BluetoothHeadset.class.getDeclaredMethod("connect", paramTypes);
                method.setAccessible(true);
                method.invoke(headset, device);
            } catch (Exception e) {
                logger.error(Log.getStackTraceString(e));
            }
            // Closed whether or not the reflective call succeeded, so each proxy serves a single
            // connect attempt.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String lastDeviceAddress = SettingsHelper.getStringPref(context, "KEY_PREF_LAST_BLUETOOTH_ADDRESS", null);
        // A null or empty saved address means there is nothing to reconnect.
        if (TextUtils.isEmpty(lastDeviceAddress)) {
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        device = bluetoothAdapter.getRemoteDevice(lastDeviceAddress);
        bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
    }
}
