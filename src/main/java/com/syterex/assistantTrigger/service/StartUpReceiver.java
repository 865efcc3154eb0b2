/*
 * Handles Bluetooth ACL connect and disconnect broadcasts for devices whose UUIDs pass the
 * settings check. A connect starts VoiceCommandService with the acl.connected action; a disconnect
 * posts either a DisconnectEvent or a ToggleValue(false) on the EventBus, depending on how
 * recently a disconnect time was saved.
 */
package com.syterex.assistantTrigger.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import app.model.DisconnectEvent;
import app.model.EventBus;
import app.model.ToggleValue;

import app.lookup.SettingsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartUpReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(StartUpReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }

        ParcelUuid[] uuids = device.getUuids();
        if (!SettingsHelper.hasMatchingUuid(uuids)) {
            return;
        }

        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_ACL_CONNECTED: {
                logger.info(String.format("ACTION_ACL_CONNECTED (%s) %s", device.getName(), device.getAddress()));

                Intent serviceIntent = new Intent(context, VoiceCommandService.class);
                serviceIntent.setAction("com.syterex.assistantTrigger.actions.acl.connected");
                SettingsHelper.startServiceCompat(context, serviceIntent);

                break;
            }

            case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                long disconnectedTime = SettingsHelper.getLongPref(context, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME");
                // A saved time within the last 15 s marks the event as a repeat: saved at
                // 1,000,000 ms with now at 1,010,000 ms gives 10,000 < 15,000, so the repeat
                // branch runs.
                if (System.currentTimeMillis() - disconnectedTime < 15 * 1000) {
                    logger.info("Possible duplicated ACTION_ACL_DISCONNECTED event");
                    // This is a duplicated broadcast event
                    EventBus eventBus = EventBus.getInstance();
                    eventBus.post(new DisconnectEvent());
                    // Resetting to 0 makes the next disconnect compare against epoch zero and take
                    // the ToggleValue branch, so each saved time is treated as a repeat only once.
                    SettingsHelper.putLongPref(context, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME", 0L);
                } else {
                    logger.info("ACTION_ACL_DISCONNECTED");
                    EventBus eventBus = EventBus.getInstance();
                    eventBus.post(new ToggleValue(false));
                }

                break;
            }
        }
    }
}
