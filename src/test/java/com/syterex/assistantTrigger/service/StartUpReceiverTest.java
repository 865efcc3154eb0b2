/*
 * Tests of StartUpReceiver.onReceive fed ACL intents for one remote device whose UUID list each
 * test sets. A connect must start VoiceCommandService, with the connected action, for only one of
 * the two UUIDs tried. A disconnect posts on the EventBus singleton either a DisconnectEvent or a
 * ToggleValue, depending on how long before now the stored PREF_KEY_BLUETOOTH_DISCONNECTED_TIME
 * lies.
 */
package com.syterex.assistantTrigger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;

import app.lookup.SettingsHelper;
import app.model.DisconnectEvent;
import app.model.EventBus;
import app.model.ToggleValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** Bluetooth connection events of the earbuds. */
@RunWith(RobolectricTestRunner.class)
public class StartUpReceiverTest {

    private Application app;

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    private Intent acl(String action, String uuid) {
        // Every call uses the same address, and setUuids sets the device's list to the one UUID
        // passed, so each intent's device reports only that UUID.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(uuid)});
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void connectStartsTheServiceOnlyForTheEarbuds() {
        new StartUpReceiver().onReceive(app, acl(BluetoothDevice.ACTION_ACL_CONNECTED, "0000110b-0000-1000-8000-00805f9b34fb"));
        // Null means the receiver started no service for this UUID.
        assertNull(shadowOf(app).getNextStartedService());

        new StartUpReceiver().onReceive(app, acl(BluetoothDevice.ACTION_ACL_CONNECTED, "74ec2172-0bad-4d01-8f77-997b2be0722a"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCommandService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.syterex.assistantTrigger.actions.acl.connected", started.getAction());
    }

    @Test
    public void disconnectSoonAfterTheLastOneIsReportedAsPossibleDuplicate() {
        List<Object> posted = new ArrayList<>();
        // Both event types go into one list in posting order, so the indices below tell which
        // event each disconnect produced; the subscriptions stay on the singleton after the test.
        EventBus.getInstance().subscribe(DisconnectEvent.class, posted::add);
        EventBus.getInstance().subscribe(ToggleValue.class, posted::add);
        String uuid = "2a72e02b-7b99-778f-014d-ad0b7221ec74";

        // The receiver reads the app's clock, which Robolectric drives.
        SettingsHelper.putLongPref(app, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME", ShadowSystem.currentTimeMillis() - 9000);
        new StartUpReceiver().onReceive(app, acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, uuid));
        // The assertions follow idleMainLooper so that work the receiver queued on the main looper
        // has run.
        ShadowLooper.idleMainLooper();
        assertTrue(posted.get(0) instanceof DisconnectEvent);
        assertEquals(0, SettingsHelper.getLongPref(app, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME"));

        // A stored time 20000 ms before now gives a ToggleValue instead; posted.get(1) assumes the
        // first disconnect posted exactly one event.
        SettingsHelper.putLongPref(app, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME", ShadowSystem.currentTimeMillis() - 20000);
        new StartUpReceiver().onReceive(app, acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, uuid));
        ShadowLooper.idleMainLooper();
        assertTrue(posted.get(1) instanceof ToggleValue);
    }
}
