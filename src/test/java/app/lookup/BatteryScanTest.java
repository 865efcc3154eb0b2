/*
 * Feeds a hand-built BLE advertisement straight into the scan callback that the service
 * registered. It then checks the decoded levels on EventRelay, the notification with id 412, and
 * the left and right levels stored in preferences. Setup connects earbuds, enables battery
 * notification updates, subscribes a list to EventRelay, creates the service and sends it the
 * acl.connected action. The main looper is idled after setup and after each delivery so the
 * service's handlers have finished.
 */
package app.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.syterex.assistantTrigger.Host;
import com.syterex.assistantTrigger.service.VoiceCommandService;

import app.model.BatteryStateEvent;
import app.model.EventRelay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Earbud battery from BLE advertisements, through the service, its monitor and its notification. */
@RunWith(RobolectricTestRunner.class)
public class BatteryScanTest {

    @org.junit.After
    public void destroyServices() {
        Host.destroyServices();
    }

    private Application app;
    private ServiceController<VoiceCommandService> service;
    /**
     * Holds every battery event posted on the relay since setup; tests read either the last one or
     * the count.
     */
    private final List<BatteryStateEvent> events = new ArrayList<>();

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        Host.connectEarbuds();
        SettingsHelper.putBooleanPref(app, "setting_auto_update_battery_notificationbar", true);
        // The subscription is made before the service exists, so events posted while it starts are
        // captured as well.
        EventRelay.getInstance().subscribe(events::add);
        service = Host.createService(new Intent(app, VoiceCommandService.class));
        service.withIntent(new Intent("com.syterex.assistantTrigger.actions.acl.connected")).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** A manufacturer-data record of company 76 with the given payload. */
    private static ScanResult result(byte[] payload) throws Exception {
        // The record is one advertising structure: a length byte, type 0xFF, company 76 as two
        // little-endian bytes, then the payload. The length byte counts the type and company
        // bytes, so a 10-byte payload gives a 14-byte record whose first byte is 13.
        byte[] record = new byte[payload.length + 4];
        record[0] = (byte) (payload.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 76;
        record[3] = 0;
        System.arraycopy(payload, 0, record, 4, payload.length);
        // parseFromBytes is not part of the public SDK, so it is reached through reflection.
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        return new ScanResult(device, scanRecord, -50, 0L);
    }

    private void deliver(ScanResult result) {
        // Exactly one registered callback must exist, so the result reaches the service's scan and
        // no other.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        callbacks.get(0).onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordGivesLevelsNotificationAndWidgetLevels() throws Exception {
        // byte 6: left 7, right 5; byte 7: case 9; byte 8 bit 3 clear: lid open
        deliver(result(new byte[] {0x07, 0x19, 0x01, 0x0f, 0x20, 0x00, 0x75, 0x09, 0x00, 0x00}));
        BatteryStateEvent e = events.get(events.size() - 1);
        // Each nibble or byte level n appears as n*10+5: left 7 gives 75, right 5 gives 55, case 9
        // gives 95.
        assertEquals(75, e.leftLevel);
        assertEquals(55, e.rightLevel);
        assertEquals(95, e.caseLevel);
        assertTrue(e.caseOpen);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(412);
        // The notification title joins the three levels in the order left, right, case.
        assertEquals("Left 75 Right 55 Case 95", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The left and right levels are also stored as long preferences for the widget.
        assertEquals(75, SettingsHelper.getLongPref(app, "KEY_PREF_BATTERY_LEVEL_LEFT"));
        assertEquals(55, SettingsHelper.getLongPref(app, "KEY_PREF_BATTERY_LEVEL_RIGHT"));
    }

    @Test
    public void shortRecordIsIgnored() throws Exception {
        int before = events.size();
        // The same payload cut to 8 bytes, so bytes 8 and 9 are missing; no event may be posted.
        deliver(result(new byte[] {0x07, 0x19, 0x01, 0x0f, 0x20, 0x00, 0x75, 0x09}));
        assertEquals(before, events.size());
    }
}
