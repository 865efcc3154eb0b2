/*
 * Drives TrackerActivity and PurchaseTrackerActivity against the fake Bluetooth stack: a scan
 * result and confirm dialog, GATT setup with battery notifications, starting a firmware update
 * from a picked zip, and the buy page opening a browser. Every test starts with a fresh view-model
 * factory, connected earbuds and a bound VoiceCommandService, whose tracker manager the screens
 * use; After destroys it. HostGatt makes discovery and reads asynchronous, and because the BLE
 * library also works on timer threads, the connecting test mixes real sleeps with looper idling.
 */
package com.syterex.assistantTrigger.activity;

import static com.syterex.assistantTrigger.Host.idle;
import static com.syterex.assistantTrigger.Host.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syterex.assistantTrigger.Host;
import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.service.DfuService;
import com.syterex.assistantTrigger.service.VoiceCommandService;

import app.notify.TrackerBleManager;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

/** Finding, connecting and updating the tracker, and the buy page. */
/* The BLE library keeps timer threads after a connection, so the connecting test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGatt.class)
public class TrackerScreensTest {

    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns a characteristic's notifications on, which the
     * connecting test reads back.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Application app;
    private VoiceCommandService service;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // The factory is reset before anything builds a view model, so view models get this test's
        // application.
        Host.newProcess();
        Host.connectEarbuds();
        // The service instance is kept so a test can reach its tracker manager directly.
        service = Host.bindService().get();
    }

    @After
    public void destroy() {
        Host.destroyServices();
    }

    /** An installed app that handles an intent. */
    private static android.content.pm.ResolveInfo app(String pkg) {
        // A minimal entry holding package and activity names only; the activity name is the
        // package plus ".Main".
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        return info;
    }

    /** The BLE library times its steps on a timer thread and then goes on on the main thread. */
    private static void settle() {
        // Eight rounds of 150 ms real sleep and 200 ms looper time, about 1.2 s of wall time and
        // 1.6 s of fake time, so a timer-thread step and the main-thread work it posts can both
        // finish.
        for (int i = 0; i < 8; i++) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            idle(Duration.ofMillis(200));
        }
    }

    private BluetoothDevice findTracker() {
        BluetoothDevice tracker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // Only scans filtered by a service UUID receive the result; other active scans are
            // left alone.
            if (scan.scanFilters() != null && !scan.scanFilters().isEmpty() && scan.scanFilters().get(0).getServiceUuid() != null) {
                // The result has no scan record, an RSSI of -40 and a zero timestamp.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tracker, null, -40, 0L));
            }
        }
        // A short idle lets the main-thread handling of the result run, which is where the dialog
        // checked next comes from.
        idle(Duration.ofMillis(100));
        return tracker;
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            // Every characteristic can be read, written and notify, and carries a writable
            // configuration descriptor, so enabling notifications finds one.
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(ch);
        }
        return s;
    }

    @Test
    public void trackerFoundByTheScanIsAddedAndReportsItsBattery() {
        TrackerActivity activity = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        // Two seconds let the activity start its scan before findTracker looks for active scans.
        idle(Duration.ofSeconds(2));
        BluetoothDevice tracker = findTracker();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("AA:BB:CC:DD:EE:01"));
        // Confirming the dialog gives the device to the service's tracker manager, checked just
        // below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofSeconds(1));
        TrackerBleManager manager = service.getTracker();
        assertEquals(tracker, manager.getBluetoothDevice());

        // the tracker answers with its services; a manager that reconnects with auto-connect
        // opens a second GATT client, which the tracker answers the same way
        BluetoothGatt gatt = null;
        // Up to three rounds; each serves the newest GATT client the same three services and
        // reports a connection, stopping as soon as the manager reports itself connected.
        for (int i = 0; i < 3 && !manager.getConnectedState().get(); i++) {
            List<BluetoothGatt> gatts = shadowOf(tracker).getBluetoothGatts();
            // The last client in the list is the one most recently opened, which the retry comment
            // above relies on; gatt keeps it for the notification steps below.
            gatt = gatts.get(gatts.size() - 1);
            shadowOf(gatt).addDiscoverableService(service(UUID.fromString("00001f23-1212-efde-1523-785feabcd124"),
                    UUID.fromString("00001f24-1212-efde-1523-785feabcd124"), UUID.fromString("00001f25-1212-efde-1523-785feabcd124")));
            shadowOf(gatt).addDiscoverableService(service(TrackerBleManager.BATTERY_SERVICE_UUID, TrackerBleManager.BATTERY_LEVEL_UUID));
            BluetoothGattService info = service(TrackerBleManager.DEVICE_INFO_SERVICE_UUID, TrackerBleManager.FIRMWARE_REVISION_UUID);
            // Given a value so the read HostGatt answers returns "1.0.4" rather than an empty
            // array.
            info.getCharacteristic(TrackerBleManager.FIRMWARE_REVISION_UUID).setValue("1.0.4");
            shadowOf(gatt).addDiscoverableService(info);
            // Reporting the connection lets the manager discover services; settle gives discovery,
            // reads and descriptor writes time across both threads.
            shadowOf(tracker).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            settle();
        }
        assertTrue(manager.getConnectedState().get());
        // One more settle so steps queued after the connected flag turns true also finish.
        settle();

        BluetoothGattCharacteristic battery = gatt.getService(TrackerBleManager.BATTERY_SERVICE_UUID).getCharacteristic(TrackerBleManager.BATTERY_LEVEL_UUID);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery, new byte[] {80});
        idle(Duration.ofMillis(200));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("80%"));
        // A level of 120 leaves the screen at 80%; only the earlier valid value stays shown.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery, new byte[] {(byte) 120});
        settle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("80%"));
        // the tracker goes on notifying while the battery level's notifications stay on
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, battery.getDescriptor(CCCD).getValue());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery, new byte[] {60});
        idle(Duration.ofMillis(200));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("60%"));
    }

    @Test
    public void pickedFirmwareZipStartsTheUpdate() {
        // The default preferences file holds a tracker address, which the update intent must
        // carry.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("KEY_PREF_TRACKER_ADDRESS", "AA:BB:CC:DD:EE:02").commit();
        TrackerActivity activity = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        idle(Duration.ofSeconds(1));
        // the update button asks for a zip
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.GET_CONTENT").setType("application/zip")
                .addCategory("android.intent.category.OPENABLE"), app("org.example.files"));
        // The button is found by its visible text among the touchable views rather than by id;
        // every match is clicked.
        for (View v : activity.findViewById(android.R.id.content).getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(app.getString(R.string.firmware_update))) {
                v.performClick();
            }
        }
        idle(Duration.ofMillis(100));
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(forResult != null);
        Intent pick = forResult.intent;
        assertEquals("application/zip", pick.getType());

        Uri zip = Uri.parse("content://org.example.files/tracker-2.1.zip");
        // Returns the picked zip as the result for that same intent, as a file picker would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
        idle(Duration.ofMillis(100));
        Intent dfu = shadowOf(app).getNextStartedService();
        // Other services may have been started too; this skips to the first start aimed at
        // DfuService.
        while (dfu != null && !DfuService.class.getName().equals(dfu.getComponent().getClassName())) {
            dfu = shadowOf(app).getNextStartedService();
        }
        // The update carries the stored address and the picked file URI under the update library's
        // extra keys.
        assertEquals("AA:BB:CC:DD:EE:02", dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(zip, dfu.getParcelableExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI"));
    }

    @Test
    public void buyPageOpensTheBrowserAndCloses() {
        PurchaseTrackerActivity activity = Robolectric.buildActivity(PurchaseTrackerActivity.class).setup().get();
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/buytracker"));
        // A browser entry is registered so the VIEW intent for the buy address resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, app("org.example.browser"));
        for (View v : activity.findViewById(android.R.id.content).getTouchables()) {
            // Compared ignoring case, so a button showing the purchase string in capitals still
            // matches.
            if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(app.getString(R.string.purchase))) {
                v.performClick();
            }
        }
        idle(Duration.ofMillis(100));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://support.example/buytracker", started.getDataString());
        // After starting the browser the page closes itself.
        assertTrue(activity.isFinishing());
    }
}
