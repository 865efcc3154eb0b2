/*
 * Tracks a connected Bluetooth headset and turns manufacturer-specific BLE advertisements into
 * left, right and case battery events. A headset profile proxy and its broadcast receivers report
 * connects and disconnects. A UUID check, using cached UUIDs or an SDP fetch, then decides whether
 * the device counts as earbuds and whether scanning may start. While scanning, each advertisement
 * is recorded per address, one address is chosen by freshness, signal strength and model, and only
 * that address's payload is decoded and published through EventRelay. A main-looper Handler drives
 * the timed steps; setProfileListener must run before connection events can arrive, and release
 * undoes every registration.
 */
package app.lookup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syterex.assistantTrigger.service.VoiceCommandService;

import app.model.EventBus;
import app.model.BatteryStateEvent;
import app.model.CountValue;
import app.model.DeviceEvent;
import app.model.EventRelay;
import app.model.ScannedDevice;
import app.model.ToggleValue;
import app.notify.TrackerBleManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirPodsBatteryMonitor {
    private static final String[] NAME_HINTS = new String[]{
    };

    private static final Logger LOG = LoggerFactory.getLogger(AirPodsBatteryMonitor.class);

    private BluetoothLeScanner leScanner;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * When set, the next audio-connected broadcast clears it and drops every pending handler
     * message.
     */
    private volatile boolean scoStarting = false;
    private volatile boolean scoActive = false;

    private DeviceListener deviceListener;
    private ProfileListener profileListener;
    private BluetoothHeadset headset;
    private BluetoothDevice device;
    /**
     * True when the device's UUIDs match or its name contains a hint; wider than airPodsUuidFound,
     * which only a UUID match sets and which setScanning(true) requires.
     */
    private boolean earbudsDetected;
    private boolean airPodsUuidFound;
    /**
     * Raised when startBleScan arms the five-second HANDLE_START_SCAN retry; the first unbatched
     * scan result clears it and cancels that retry.
     */
    private boolean awaitingFirstResult = false;
    /**
     * -1 means auto-detect: updateModel fills it from the first selected advertisement, and
     * selectAddress and checkNewDevice accept any scanned model while it is negative.
     */
    private int model = -1;
    /**
     * Raised while an SDP UUID fetch is outstanding; whichever runs first, the fetched result or
     * the five-second timeout, lowers it, so the other one does nothing.
     */
    private volatile boolean awaitingUuids = false;
    private volatile boolean scanning;
    /**
     * Count of battery publications since startScanning last reset it; maybeStopScan only extends
     * scanning when this is non-zero.
     */
    private int updateCount;
    /**
     * Set when a publication first shows one earbud after both were present. It starts at zero,
     * which makes maybeStopScan treat the change as long past.
     */
    private long lastChangeTime;
    private boolean bothPresent;

    // State variables
    private int leftBattery, rightBattery, caseBattery;
    private boolean leftCharging, rightCharging, caseCharging, caseLidOpen;
    private boolean leftInEar, rightInEar;

    /**
     * Last positive case level and when it was seen; publishBattery keeps showing it for
     * getCaseBatteryTimeout milliseconds while the case reports zero or unknown.
     */
    private int holdCaseBattery = 0;
    private long holdStartTime = 0;
    private final TrackerBleManager tracker;
    private final VoiceCommandService service;
    private AudioManager audioManager;

    private BluetoothProfile.ServiceListener headsetServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // headsetReceiver is registered only after the proxy is stored and the current device
            // looked up, so connection broadcasts cannot reach it before this state exists.
            headset = (BluetoothHeadset) proxy;
            refreshConnectedDevice();
            LOG.info("BT Profile connected");
            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            headsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            ContextCompat.registerReceiver(service, headsetReceiver, headsetFilter, ContextCompat.RECEIVER_EXPORTED);
            tracker.connectSaved();
            if (profileListener != null) {
                profileListener.onProfileReady();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };

    /**
     * Raw levels 0..10 map to 5..100 percent (for example 5 gives 55, and 10 gives 105 capped to
     * 100); anything above 10 means unknown and gives -1.
     */
    private int levelToPercent(int level) {
        if (level <= 10) return Math.min(level * 10 + 5, 100);
        return -1;
    }

    /**
     * initScanner runs here, so if Bluetooth is off at construction the LE scanner stays null
     * until isBluetoothOn or startScanning tries again.
     */
    public AirPodsBatteryMonitor(VoiceCommandService service) {
        this.service = service;
        tracker = service.getTracker();
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        initScanner();
    }

    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
            LOG.info("Trying to enable Bluetooth");
        }
    }

    public boolean isEarbudsDetected() {
        return this.earbudsDetected;
    }

    public boolean isAirPodsUuidFound() {
        return this.airPodsUuidFound;
    }

    public boolean isOffloadedBatchingSupported() {
        return bluetoothAdapter == null ? false : bluetoothAdapter.isOffloadedScanBatchingSupported();
    }

    public boolean isAdapterEnabled() {
        return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
    }

    /**
     * Does nothing while the adapter is not on. Starting also needs a UUID match; stopping also
     * cancels the pending scan-stop timer. Exceptions from the Bluetooth calls are logged and
     * swallowed.
     */
    public void setScanning(boolean start) {
        if (!isBluetoothOn()) return;

        try {
            if (start) {
                if (!isAirPodsUuidFound()) return;
                startScanning();
            } else {
                handler.removeMessages(HANDLE_STOP_SCAN_CALLBACK);
                stopBleScan();
            }
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
        }
    }

    public void startScanning() {
        // The scanner is rebuilt, but this call still returns without scanning, so the caller has
        // to ask again.
        if (leScanner == null) {
            LOG.info("BluetoothLeScanner isn't available");
            initScanner();
            return;
        }

        // With a saved tracker address, battery data comes from the tracker's notifications
        // instead of a BLE scan, so no scan or timer is started.
        if (tracker.hasSavedAddress()) {
            tracker.setDataNotificationEnabled(true);
            return;
        }

        if (scanning) {
            LOG.info("Already started BLE scanning");
            return;
        }
        scanning = true;

        // During a call no stop timer is scheduled, so the scan runs until stopped explicitly.
        // Otherwise the counters reset and maybeStopScan runs after 180000 ms.
        boolean call = service.isInCall();
        if (!call) {
            updateCount = 0;
            bothPresent = false;
            handler.removeMessages(HANDLE_STOP_SCAN_CALLBACK);
            handler.sendEmptyMessageDelayed(
                    HANDLE_STOP_SCAN_CALLBACK, 180000); // send stop callback 3 minutes later
        }
        startBleScan(false);
    }

    /**
     * The argument is passed as setTrackerScanning's start flag. True stops the battery scan and
     * starts a tracker scan one second later; false stops the tracker scan without posting
     * DeviceEvent(true).
     */
    public void stopTrackerScan(boolean delay) {
        setTrackerScanning(delay, false);
    }

    public interface PendingScan {
    }

    public interface PendingUuids {
    }

    /**
     * Needs at least four bytes. Each level goes through levelToPercent, and the result is
     * published with a null address, which appears as "null" in the log.
     */
    public void parseCaseData(byte[] data) {
        // The provided data array [data] has the following structure:
        // data[0]: Left Battery level
        // data[1]: Right Battery level
        // data[2]: Case Battery level
        // data[3]: Status bitmask (1: Left InEar, 2: Right InEar, 4: Left Charge, 8: Right Charge, 16: Case Charge, 32: Lid Open)
        leftBattery = levelToPercent(data[0]);
        rightBattery = levelToPercent(data[1]);
        caseBattery = levelToPercent(data[2]);

        byte status = data[3];
        leftInEar = (status & 0x01) != 0;
        rightInEar = (status & 0x02) != 0;
        leftCharging = (status & 0x04) != 0;
        rightCharging = (status & 0x08) != 0;
        caseCharging = (status & 0x10) != 0;
        caseLidOpen = (status & 0x20) != 0;

        publishBattery(null);
    }

    /**
     * True while a headset device is connected, whether or not it is recognised as earbuds.
     */
    public boolean isConnected() {
        return device != null;
    }

    /**
     * The model picker stays locked unless premium is held.
     */
    public boolean isUnlocked() {
        return SettingsHelper.alwaysEnabled(service, "PREF_KEY_PREMIUM", false);
    }

    /**
     * An ACL connection was reported: look up the connected headset again and check its UUIDs.
     */
    public void onAclConnected() {
        refreshConnectedDevice();
    }

    public void setModel(int model) {
        this.model = model;
    }

    public void setDeviceListener(DeviceListener listener) {
        this.deviceListener = listener;
    }

    public interface DeviceListener {
        void onDeviceChanged();
    }

    /**
     * The listener is stored before registering because onServiceConnected may call
     * onProfileReady. The result is false when there is no adapter, when off-call SCO is
     * unavailable, or when the proxy request fails.
     */
    public boolean setProfileListener(ProfileListener listener) {
        this.profileListener = listener;
        return registerHeadsetProfile();
    }

    public interface ProfileListener {
        void onProfileReady();
    }

    public void release() {
        stopBleScan();
        if (leScanner != null) setTrackerScanning(false, false);
        // Drops every pending timer, including the scan stop, the batched-scan retry and the UUID
        // timeouts.
        handler.removeCallbacksAndMessages(null);
        tracker.close();
        // Unregistering a receiver that was never registered throws, so each receiver is tried
        // separately and any error is only logged.
        try {
            service.unregisterReceiver(adapterStateReceiver);
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
        }

        try {
            service.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
        }

        if (bluetoothAdapter != null && headset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;

        device = null;
        airPodsUuidFound = false;
        earbudsDetected = false;
        EventBus.getInstance().post(new ToggleValue(false));
    }

    /**
     * Also forgets the chosen address, so selection starts from scratch with the next scan.
     */
    private void clearDevices() {
        currentAddress = null;
        devices.clear();
    }

    /**
     * Takes only the first connected headset. With none, device becomes null and the UUID check
     * below reports false.
     */
    private void refreshConnectedDevice() {
        if (headset == null) return;
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if (devices.size() > 0) {
            device = devices.get(0);
            LOG.debug(String.format("found connected BT device (%s)", device.getName()));
        } else {
            device = null;
        }
        requestUuidCheck(null);
    }

    /**
     * Called only when device is non-null and has no cached UUIDs. The result arrives through
     * UuidReceiver, which only the timeout posted five seconds later unregisters, even after a
     * successful result.
     */
    private void fetchDeviceUuids(BooleanCallback callback) {
        awaitingUuids = true;
        UuidReceiver uuidReceiver = new UuidReceiver((device, uuids) -> onUuidsFetched(callback, device, uuids), device);
        IntentFilter uuidFilter = new IntentFilter(BluetoothDevice.ACTION_UUID);
        ContextCompat.registerReceiver(service, uuidReceiver, uuidFilter, ContextCompat.RECEIVER_EXPORTED);
        device.fetchUuidsWithSdp();
        handler.postDelayed(() -> onUuidTimeout(uuidReceiver), 5000);
    }

    /**
     * True when exactly one side is above zero; -1 (unknown) and 0 both count as absent.
     */
    private boolean hasSingleEarbud() {
        return (leftBattery > 0 && rightBattery <= 0) || (leftBattery <= 0 && rightBattery > 0);
    }

    /**
     * Null or empty arrays are ignored and leave the timeout to end the wait. Once awaitingUuids
     * is false, because the timeout ran or a result was already taken, later broadcasts are
     * dropped.
     */
    private void onUuidsFetched(BooleanCallback callback, BluetoothDevice device, ParcelUuid[] uuids) {
        if (awaitingUuids && uuids != null && uuids.length > 0) {
            awaitingUuids = false;
            matchUuids(uuids);
            if (callback != null) {
                callback.onResult(earbudsDetected);
            }
        }
    }

    /**
     * If SDP never returns usable UUIDs, no callback runs, so requestUuidCheck posts no
     * ToggleValue for this attempt.
     */
    private void onUuidTimeout(UuidReceiver receiver) {
        service.unregisterReceiver(receiver);
        if (awaitingUuids) {
            awaitingUuids = false;
            LOG.error("Connection failed: no corresponding UUID found.");
        }
    }

    /**
     * Posts the detection state first, then hands the result to the caller's callback.
     */
    private void notifyConnection(BooleanCallback callback, boolean value) {
        EventBus.getInstance().post(new ToggleValue(earbudsDetected));
        if (callback != null) {
            callback.onResult(value);
        }
    }

    private void onDeviceDisconnected() {
        // With a saved tracker address, startScanning never started a BLE scan, so only the other
        // mode needs a scan stopped.
        if (!tracker.hasSavedAddress()) {
            stopBleScan();
        }
        device = null;
        airPodsUuidFound = false;
        earbudsDetected = false;

        SettingsHelper.putLongPref(service, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME", System.currentTimeMillis());
        tracker.setDataNotificationEnabled(false);
        EventBus.getInstance().post(new ToggleValue(false));
        resetBattery();
    }

    private interface BooleanCallback {
        void onResult(boolean value);
    }

    private void requestUuidCheck(BooleanCallback callback) {
        checkConnectedDevice(result -> notifyConnection(callback, result));
    }

    /**
     * Both flags are cleared first, so until an asynchronous fetch finishes the device reads as
     * not recognised.
     */
    private void checkConnectedDevice(BooleanCallback callback) {
        airPodsUuidFound = false;
        earbudsDetected = false;

        if (device == null) {
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            // Cached UUIDs are used when present; otherwise an SDP fetch answers asynchronously.
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) {
                fetchDeviceUuids(callback);
            } else {
                matchUuids(uuids);
                if (callback != null) {
                    callback.onResult(earbudsDetected);
                }
            }
        }
    }

    private void matchUuids(ParcelUuid[] uuids) {
        boolean isAirPods = SettingsHelper.hasMatchingUuid(uuids);

        // A UUID match sets both flags. The model then becomes the stored setting when manual
        // selection is on, or -1 to re-enable auto-detection in updateModel.
        if (isAirPods) {
            airPodsUuidFound = true;
            earbudsDetected = true;
            if (SettingsHelper.getBooleanPref(service, "setting_earbuds_model_manual", false)) {
                model = SettingsHelper.getAirpodsGen(service);
            } else {
                model = -1;
            }
            return;
        }

        // Without a UUID match only the name hints can mark the device, and they set
        // earbudsDetected alone, so setScanning(true) still refuses to scan.
        if (device == null) return;

        String name = device.getName();
        if (name == null) return;

        if (NAME_HINTS != null) {
            for (String hint : NAME_HINTS) {
                if (name.toLowerCase().contains(hint.toLowerCase())) {
                    earbudsDetected = true;
                    return;
                }
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending handler message, scan timers included,
     * not only SCO-related ones.
     */
    private void onAudioConnected() {
        if (scoStarting) {
            handler.removeCallbacksAndMessages(null);
            scoStarting = false;
        }
    }

    /**
     * Turns the SCO route off if it is still on, then clears every pending handler message the
     * same way onAudioConnected does.
     */
    private void onAudioDisconnected() {
        if (scoActive) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            LOG.debug("removing call back");
            handler.removeCallbacksAndMessages(null);
            scoActive = false;
        }
    }

    /**
     * Registered in registerHeadsetProfile. Turning the adapter off is handled as a disconnect of
     * the current device.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        Integer.MIN_VALUE);
                if (state == BluetoothAdapter.STATE_OFF) {
                    LOG.debug("BT turned off");
                    onDeviceDisconnected();
                }
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        // Runs after the UUID check. A recognised device has its address stored, the battery
        // dialog may be shown, and scanning is asked to start, which still needs airPodsUuidFound.
        private void onConnectionChecked(boolean results) {
            if (results) {
                if (device != null) {
                    SettingsHelper.putStringPref(service, "KEY_PREF_LAST_BLUETOOTH_ADDRESS", device.getAddress());
                }

                SettingsHelper.maybeShowBatteryDialog(service);
                setScanning(true);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        // The new device replaces any earlier one before the check. The device
                        // listener is told at once, without waiting for a possibly asynchronous
                        // UUID result.
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        LOG.info(String.format("BT device (%s) %s connected", device.getName(), device.getAddress()));
                        requestUuidCheck(this::onConnectionChecked);
                        if (deviceListener != null) {
                            deviceListener.onDeviceChanged();
                        }
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            LOG.info(String.format("BT device (%s) %s disconnected", device.getName(), device.getAddress()));
                            // Disconnects of other headsets are ignored; only the tracked device's
                            // address triggers cleanup.
                            if (AirPodsBatteryMonitor.this.device != null
                                    && AirPodsBatteryMonitor.this.device.getAddress().equals(device.getAddress())) {
                                onDeviceDisconnected();
                            }
                        }
                    }
                    break;
                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                    int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                            BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                    if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        LOG.info("BT audio connected");
                        onAudioConnected();
                    } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        LOG.info("BT audio disconnected");
                        onAudioDisconnected();
                    }
                    break;
                default:
                    LOG.warn("Unhandled intent: " + intent);
                    break;
            }
        }
    };

    private final static int HANDLE_START_SCAN = 4;
    private final static int HANDLE_SCAN_CALLBACK = 6;
    private final static int HANDLE_STOP_SCAN_CALLBACK = 3;
    private final static int HANDLE_TURN_OFF_SCO = 2;
    private final static int HANDLE_STOP_SCAN = 5;
    private final static int HANDLE_TURN_ON_SCO = 1;
    /**
     * Bound to the main looper, so every timed step below runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_TURN_ON_SCO:
                    LOG.warn("Turning SCO on timed out");
                    break;
                case HANDLE_TURN_OFF_SCO:
                    LOG.warn("Turning SCO off timed out");
                    break;
                case HANDLE_STOP_SCAN_CALLBACK:
                    maybeStopScan();
                    break;
                // The five-second retry: if no unbatched result came, the scan restarts with
                // airpodsGen2 true, which keeps the 500 ms batching delay where supported.
                // scanning is raised again because stopBleScan cleared it.
                case HANDLE_START_SCAN:
                    if (awaitingFirstResult) {
                        stopBleScan();
                        scanning = true;
                        startBleScan(true);
                    }
                    break;
                // End of the 20-second tracker window: the tracker scan stops and
                // DeviceEvent(true) is posted.
                case HANDLE_STOP_SCAN:
                    setTrackerScanning(false, true);
                    break;
                case HANDLE_SCAN_CALLBACK:
                    startTrackerScan();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Order matters: updateModel tests cur_model >= MODEL_AIRPODS_2, and startBleScan compares the
     * stored generation against these values.
     */
    private final static int MODEL_UNKNOWN = 0;
    private final static int MODEL_AIRPODS_1 = 1;
    private final static int MODEL_AIRPODS_2 = 2;
    private final static int MODEL_AIRPODS_4 = 3;
    private final static int MODEL_AIRPODS_4n = 4;
    private final static int MODEL_AIRPODS_PRO_2 = 5;
    private final static int MODEL_AIRPODS_PRO_2u = 6;
    private final static int MODEL_AIRPODS_PRO_3 = 7;
    private final static int MODEL_AIRPODS_MAX = 8;

    /**
     * Address whose advertisements are decoded and published. checkNewDevice chooses it during the
     * ten-second window and selectAddress after it.
     */
    private String currentAddress = null;
    /**
     * Lower bound on an entry's createdAt for checkNewDevice; set to ten seconds before the first
     * advertisement that reaches an empty map.
     */
    private long minTimestamp = 0;

    private long scanWindowEnd = 0;
    private static final long SCAN_WINDOW_MS = 10000; // 10 seconds
    /**
     * Keyed by device address. A ConcurrentHashMap lets selectAddress remove stale entries while
     * iterating its entry set without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, ScannedDevice> devices = new ConcurrentHashMap<>();
    // Scan callback
    private ScanCallback batchCallback = new ScanCallback() {
        // Only this unbatched path clears awaitingFirstResult, and the retry that flag guards is
        // only armed when the report delay is 0, which delivers results here.
        public void onScanResult(int callbackType, ScanResult result) {
            if (awaitingFirstResult) {
                awaitingFirstResult = false;
                handler.removeMessages(HANDLE_START_SCAN);
            }
            parseScanResult(result);
        }

        @Override
        public void onBatchScanResults(List results) {
            // Batched results are processed in delivery order, each through the same parsing as a
            // single result.
            for (ScanResult rs : (List<ScanResult>) results) {
                parseScanResult(rs);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LOG.error(String.format("Cannot scan %d", errorCode));
        }
    };

    private boolean isBluetoothOn() {
        try {
            if (leScanner != null && bluetoothAdapter != null) {
                return bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
            }
        } catch (SecurityException e) {
            LOG.warn("SecurityException checking if bluetooth is on");
            return false;
        }

        // A missing scanner or adapter triggers a rebuild, but this call still answers false.
        initScanner();
        return false;
    }

    private ScanCallback trackerCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The first match ends the tracker scan without posting DeviceEvent(true) and passes
            // the found device on.
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            LOG.info(String.format("Got tracker %s (%d)", device.getAddress(), rssi));
            stopTrackerScan(false);
            EventBus.getInstance().post(new DeviceEvent(device));
        }

        @Override
        public void onScanFailed(int errorCode) {
            LOG.error(String.format("Cannot scan %d", errorCode));
        }
    };

    private String selectAddress() {
        long now = System.currentTimeMillis();
        long overwrite = 20000;
        long was_in_last = 120000;
        long min_old = 0;
        long new_old_level = Integer.MIN_VALUE;
        long new_level = Integer.MIN_VALUE;
        long new_single_level = Integer.MIN_VALUE;
        String new_address = null;
        String new_single_address = null;
        String old_address = null;

        boolean must_be_new = true;

        // The current address is kept if it was seen within the last 20 s. Otherwise min_old is
        // set ten seconds before its last update, so only devices first seen after that compete;
        // if the address has left the map, min_old stays 0 and all devices compete. Example: last
        // update at 100000, now 125000 gives 25 s, so min_old is 90000.
        if (currentAddress != null && devices.containsKey(currentAddress)) {
            long currentAddress_updated_at = devices.get(currentAddress).updatedAt;
            if (now - currentAddress_updated_at < overwrite) {
                must_be_new = false; // most recently used address is still fine
            } else {
                min_old = currentAddress_updated_at - 10000;
            }
        }

        if (must_be_new) {
            currentAddress = null;
        }

        Set<Map.Entry<String, ScannedDevice>> entrySet = devices.entrySet();
        for (Map.Entry<String, ScannedDevice> ent : entrySet) {
            ScannedDevice st = ent.getValue();
            String address = ent.getKey();
            long st_updated_at = st.updatedAt;
            // Entries silent for more than two minutes are evicted, even when the current address
            // is kept.
            if (now - st_updated_at > was_in_last) {
                devices.remove(address);
                LOG.debug(String.format("Removed %s", address));
                continue;
            }
            // Three ranked candidates, all updated within 20 s and matching model when it is set:
            // complete entries by highest RSSI, then partial ones, then any remaining entry
            // regardless of createdAt.
            if (must_be_new) {
                if (st.createdAt >= min_old && !st.partial && (model < 0 || model == st.model)
                        && st.rssi > new_level && now - st_updated_at < overwrite) {
                    new_level = st.rssi;
                    new_address = address;
                    continue;
                }
                if (st.createdAt >= min_old && st.partial && (model < 0 || model == st.model)
                        && st.rssi > new_single_level && now - st_updated_at < overwrite) {
                    new_single_level = st.rssi;
                    new_single_address = address;
                    continue;
                }
                if (st.rssi > new_old_level && now - st_updated_at < overwrite && (model < 0 || model == st.model)) {
                    new_old_level = st.rssi;
                    old_address = address;
                }
            }
        }
        // The empty branch keeps the still-fresh current address. Otherwise the order is complete,
        // partial, then old. If none was fresh, the first entry of the right model is taken in the
        // map's unspecified iteration order, or null is returned when none matches.
        if (currentAddress != null) {
        } else if (new_address != null) {
            currentAddress = new_address;
            LOG.debug(String.format("Switched to new address %s", currentAddress));
        } else if (new_single_address != null) {
            currentAddress = new_single_address;
            LOG.debug(String.format("Switched to single new address %s", currentAddress));
        } else if (old_address == null) {
            entrySet = devices.entrySet();
            Iterator<Map.Entry<String, ScannedDevice>> it = entrySet.iterator();
            while (it.hasNext()) {
                Map.Entry<String, ScannedDevice> ent = it.next();
                ScannedDevice st = ent.getValue();
                if (model < 0 || model == st.model) {
                    currentAddress = ent.getKey();
                    LOG.debug(String.format("Switched to 1st valid address %s", currentAddress));
                    break;
                }
            }
        } else {
            currentAddress = old_address;
            LOG.debug(String.format("Switched to old address %s", currentAddress));
        }
        return currentAddress;
    }

    /**
     * Reads byte 3 of the payload and maps a fixed set of values to the MODEL_ constants. Arrays
     * shorter than four bytes and any other value give MODEL_UNKNOWN.
     */
    private int detectModel(byte[] index) {
        int modelInfo = MODEL_UNKNOWN;
        if (index.length >= 4 && index[3] == 2) {
            modelInfo = MODEL_AIRPODS_1;
        } else if (index.length >= 4 && index[3] == 15) {
            modelInfo = MODEL_AIRPODS_2;
        } else if (index.length >= 4 && index[3] == 11) {
            modelInfo = MODEL_AIRPODS_4;
        } else if (index.length >= 4 && index[3] == 14) {
            modelInfo = MODEL_AIRPODS_4n;
        } else if (index.length >= 4 && index[3] == 10) {
            modelInfo = MODEL_AIRPODS_PRO_2;
        } else if (index.length >= 4 && index[3] == 19) {
            modelInfo = MODEL_AIRPODS_PRO_2u;
        } else if (index.length >= 4 && (index[3] == 20 || index[3] == 36)) {
            modelInfo = MODEL_AIRPODS_PRO_3;
        } else if (index.length >= 4 && index[3] == 27) {
            modelInfo = MODEL_AIRPODS_MAX;
        }
        return modelInfo;
    }

    /**
     * Stored as a string in minutes. The default "2" gives 120000 ms; "0" gives Integer.MAX_VALUE,
     * so the held level never expires in practice; text that is not a number falls back to 120000.
     */
    private int getCaseBatteryTimeout() {
        String timeoutMinutes = PreferenceManager.getDefaultSharedPreferences(service)
                .getString("setting_case_battery_timeout", "2");
        
        try {
            int minutes = Integer.parseInt(timeoutMinutes);
            if (minutes == 0) {
                return Integer.MAX_VALUE; // never reset
            }
            return minutes * 60 * 1000; // Convert minutes to milliseconds
        } catch (NumberFormatException e) {
            return 2 * 60 * 1000;
        }
    }

    /**
     * Used only inside the ten-second window. Among entries created at or after minTimestamp with
     * a matching model, the strongest complete entry wins, or the strongest partial one when no
     * complete entry exists. The switch happens only when that winner is the address just scanned;
     * otherwise the existing currentAddress is returned unchanged.
     */
    private String checkNewDevice(String scannedAddress) {
        long new_level = Integer.MIN_VALUE;
        long new_single_level = Integer.MIN_VALUE;
        String new_address = null;
        String new_single_address = null;

        Set<Map.Entry<String, ScannedDevice>> entrySet = devices.entrySet();
        for (Map.Entry<String, ScannedDevice> ent : entrySet) {
            ScannedDevice st = ent.getValue();
            String address = ent.getKey();
            if (st.createdAt >= minTimestamp && !st.partial && (model < 0 || model == st.model)) {
                if (st.rssi > new_level) {
                    new_level = st.rssi;
                    new_address = address;
                }
            } else if (st.createdAt >= minTimestamp && st.partial && (model < 0 || model == st.model)) {
                if (st.rssi > new_single_level) {
                    new_single_level = st.rssi;
                    new_single_address = address;
                }
            }
        }

        if (new_address != null) {
            if (!TextUtils.equals(new_address, currentAddress) && TextUtils.equals(scannedAddress, new_address)) {
                currentAddress = new_address;
                LOG.debug(String.format("New device check: switched to new address %s", new_address));
            }
        } else if (new_single_address != null) {
            if (!TextUtils.equals(new_single_address, currentAddress) && TextUtils.equals(scannedAddress, new_single_address)) {
                currentAddress = new_single_address;
                LOG.debug(String.format("New device check: switched to single new address %s", new_single_address));
            }
        }
        return currentAddress;
    }

    private void parseScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();
        int rssi = result.getRssi();
        // Reads the manufacturer data for company id 76, the same id the scan filter uses; results
        // without it are ignored.
        byte[] index = scanRecord.getManufacturerSpecificData(76);

        StringBuilder sb = new StringBuilder();
        if (index != null) {
            for (byte b : index) {
                sb.append(String.format("%02X ", b));
            }
            LOG.info(String.format("%s (%d) %s", device.getAddress(), rssi, sb.toString()));
            // Payloads of nine bytes or fewer lack bytes 5 to 8, which the decoding below reads.
            if (index.length <= 8) {
                LOG.debug("ignore bad battery data");
                return;
            }

            // A nibble above 10 makes levelToPercent return -1, which marks the entry bad.
            // Example: byte 6 of 0x5F gives left 55 and right -1.
            int left = levelToPercent((index[6] & 0b11110000) >> 4);
            int right = levelToPercent(index[6] & 0b00001111);
            boolean bad = false;
            if (left == -1 || right == -1) bad = true;
            long now = System.currentTimeMillis();
            int modelInfo = detectModel(index);
            // An empty map means a fresh or just-cleared scan, or that every entry was evicted.
            // The window then opens: for the next ten seconds checkNewDevice decides, counting
            // devices created from ten seconds before now.
            if (devices.isEmpty()) {
                scanWindowEnd = now + SCAN_WINDOW_MS;
                minTimestamp = now - SCAN_WINDOW_MS;
            }
            updateDevice(device.getAddress(), rssi, bad, modelInfo);

            // 10-second new address collection window
            if (now <= scanWindowEnd) {
                String addr = checkNewDevice(device.getAddress());

                if (TextUtils.equals(device.getAddress(), addr)) {
                    parseBatteryData(device.getAddress(), index);
                }
                return;
            }

            // After the window the longer-lived selectAddress rules apply, and the model is
            // auto-detected before decoding.
            String addr = selectAddress();

            if (TextUtils.equals(device.getAddress(), addr)) {
                updateModel(index);
                parseBatteryData(device.getAddress(), index);
            }
        }
    }

    /**
     * Zeroes every level and flag and posts BatteryStateEvent.EMPTY directly; the case hold values
     * are left unchanged.
     */
    private void resetBattery() {
        caseBattery = 0;
        leftBattery = rightBattery = 0;
        leftInEar = rightInEar = false;
        caseLidOpen = caseCharging = leftCharging = rightCharging = false;
        EventRelay.getInstance().post(BatteryStateEvent.EMPTY);
    }

    private void startBleScan(boolean airpodsGen2) {
        // Filter for Apple devices
        byte[] manufacturerData = new byte[27];
        // The mask passed below is this same array, so the filter compares only the bits set in
        // byte 0 and ignores the rest of the payload.
        manufacturerData[0] = 0x07;
        for (int i = 1; i < 27; i++) manufacturerData[i] = 0x00;
        ScanFilter filters = new ScanFilter.Builder()
                .setManufacturerData(
                        76,
                        manufacturerData,
                        manufacturerData
                )
                .build();

        List<ScanFilter> filterList = new ArrayList<>();
        filterList.add(filters);
        // Scan settings
        long reportDelay = 0;

        // With offloaded batching the delay is 500 ms by default and on the retry. When
        // airpodsGen2 is false, a stored MODEL_AIRPODS_1 uses 0 ms; MODEL_AIRPODS_2, _4, _4n and
        // _PRO_2 keep 500 ms; any other stored value uses 0 ms and arms the five-second retry.
        // Without batching support the delay stays 0 and no retry is armed.
        if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
            reportDelay = 500;
            if (!airpodsGen2) {
                int gen = SettingsHelper.getAirpodsGen(service);
                if (gen == MODEL_AIRPODS_1) {
                    awaitingFirstResult = false;
                    reportDelay = 0;
                } else if (gen == MODEL_AIRPODS_2 || gen == MODEL_AIRPODS_4 || gen == MODEL_AIRPODS_4n || gen == MODEL_AIRPODS_PRO_2) {
                    awaitingFirstResult = false;
                } else {
                    awaitingFirstResult = true;
                    handler.sendEmptyMessageDelayed(HANDLE_START_SCAN, 5000);
                    reportDelay = 0;
                }
            }
        } else {
            LOG.info("isOffloadedScanBatchingSupported isn't supported");
        }
        LOG.info(String.format("Start BLE scanning %s", reportDelay > 0 ? "airpods2 mode" : ""));
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .setReportDelay(reportDelay)
                .build();

        // If the scan cannot start, scanning is reset so a later startScanning can try again.
        // Other exceptions propagate to the caller.
        try {
            leScanner.startScan(filterList, scanSettings, batchCallback);
        } catch (IllegalStateException e) {
            scanning = false;
            LOG.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Starting stops the battery scan first and runs startTrackerScan one second later. Stopping
     * cancels the 20-second stop timer and, when stoptObserver is set, posts DeviceEvent(true).
     */
    private void setTrackerScanning(boolean start, boolean stoptObserver) {
        if (isBluetoothOn() == false) {
            return;
        }
        if (start) {
            stopBleScan();
            handler.sendEmptyMessageDelayed(HANDLE_SCAN_CALLBACK, 1000);
        } else {
            handler.removeMessages(HANDLE_STOP_SCAN);
            leScanner.stopScan(trackerCallback);
            LOG.info("Stopped scanning tracker");
            if (stoptObserver) {
                EventBus.getInstance().post(new DeviceEvent(true));
            }
        }
    }

    /**
     * Filters by the tracker service UUID, reports every match immediately and schedules
     * HANDLE_STOP_SCAN 20 s later.
     */
    private void startTrackerScan() {
        ScanFilter filters = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(TrackerBleManager.TRACKER_SERVICE_UUID))
                .build();
        List<ScanFilter> filterList = new ArrayList<>();
        filterList.add(filters);
        LOG.info("Started scanning tracker");

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .setReportDelay(0)
                .build();

        leScanner.startScan(filterList, scanSettings, trackerCallback);
        handler.sendEmptyMessageDelayed(HANDLE_STOP_SCAN, 20000); // stop scan after 20 seconds
    }

    private void publishBattery(String mac) {
        // normalizeBattery may rewrite the fields before anything is published or logged.
        normalizeBattery();

        long now = System.currentTimeMillis();
        int shownCaseBattery = caseBattery;
        // Example with the default two-minute timeout: case 55 at t, then -1 at t+30 s shows 55
        // while the raw caseBattery sent alongside stays -1. At t+150 s the hold becomes -1 and
        // the timer restarts.
        if (caseBattery > 0) {
            holdCaseBattery = caseBattery;
            holdStartTime = now;
        } else if (now - holdStartTime < getCaseBatteryTimeout()) {
            shownCaseBattery = holdCaseBattery;
        } else {
            // Reset hold battery info
            holdCaseBattery = caseBattery;
            holdStartTime = now;
        }
        EventRelay.getInstance().post(
                new BatteryStateEvent(leftBattery, rightBattery, shownCaseBattery, caseBattery, leftCharging, rightCharging, caseCharging, caseLidOpen, leftInEar, rightInEar)
        );

        LOG.info(String.format(
                "%s: Left %d (%b) (%b) Right %d (%b) (%b) Case %d (%b - %b)",
                mac,
                leftBattery,
                leftCharging,
                leftInEar,
                rightBattery,
                rightCharging,
                rightInEar,
                caseBattery,
                caseCharging,
                caseLidOpen
        ));

        // A drop from both earbuds present to exactly one stamps lastChangeTime, which lets
        // maybeStopScan extend scanning by a minute.
        if (bothPresent && hasSingleEarbud()) {
            lastChangeTime = System.currentTimeMillis();
        }
        bothPresent = leftBattery > 0 && rightBattery > 0;
        updateCount++;
    }

    private void parseBatteryData(String mac, byte[] data) {
        // The same nine-byte minimum as parseScanResult, so index 8 is readable.
        if (data.length <= 8) {
            return;
        }

        // Left and right are swapped when exactly one of bits 6 and 5 of byte 5 is set
        boolean flip = (data[5] & 0b01000000) != 0;
        // Example: a byte 5 of 0x40 or 0x20 flips the sides; 0x60 or 0x00 does not.
        flip ^= (data[5] & 0b00100000) != 0;

        int leftLevel = levelToPercent((data[6] & 0b11110000) >> 4);
        int rightLevel = levelToPercent(data[6] & 0b00001111);
        // The case level is the low nibble of byte 7; the higher bits of that byte carry the
        // charging flags read below.
        caseBattery = levelToPercent(data[7] & 0b00001111);

        // Charging flags for left, right and case are bits 5, 4 and 6 of byte 7
        byte caseStatus = data[7];
        boolean isLeftCharging = (caseStatus & 0b00100000) != 0;
        boolean isRightCharging = (caseStatus & 0b00010000) != 0;
        caseCharging = (caseStatus & 0b01000000) != 0;

        // "lid open" flag is bit 3 of byte 8 (inverted logic)
        caseLidOpen = (data[8] & 0b00001000) == 0;

        // The in-ear flags come from bits 3 and 1 of byte 5, the same byte that supplies the flip
        // bits.
        byte flipByte = data[5];
        boolean isLeftInEar = (flipByte & 0b00001000) != 0;
        boolean isRightInEar = (flipByte & 0b00000010) != 0;

        // Swapping keeps each level, charging flag and in-ear flag with the same side; case values
        // are never swapped.
        if (flip) {
            int temp = leftLevel;
            leftLevel = rightLevel;
            rightLevel = temp;

            // Swap charging status as well
            boolean tempCharging = isLeftCharging;
            isLeftCharging = isRightCharging;
            isRightCharging = tempCharging;

            boolean tempInEar = isLeftInEar;
            isLeftInEar = isRightInEar;
            isRightInEar = tempInEar;
        }

        // Update state
        leftBattery = leftLevel;
        rightBattery = rightLevel;
        leftCharging = isLeftCharging;
        rightCharging = isRightCharging;
        leftInEar = isLeftInEar;
        rightInEar = isRightInEar;
        publishBattery(mac);
    }

    /**
     * Searches the entries by address. An existing entry gets the new RSSI and bad flag but keeps
     * the model it was created with; a new address is inserted with this advertisement's model.
     */
    private void updateDevice(String address, int rssi, boolean bad, int mode) {
        Set<Map.Entry<String, ScannedDevice>> entrySet = devices.entrySet();
        for (Map.Entry<String, ScannedDevice> ent : entrySet) {
            if (TextUtils.equals(ent.getKey(), address)) {
                ScannedDevice st = ent.getValue();
                st.update(rssi, bad);
                return;
            }
        }
        ScannedDevice st = new ScannedDevice(rssi, bad, mode);
        devices.put(address, st);
    }

    /**
     * Applies only when model is MODEL_AIRPODS_PRO_2, and sets both buds and the case to one
     * level. Example: left 55 and right 85 give 85 for left, right and case with both out of ear;
     * left 85 and right 55 give 85 everywhere with both in ear.
     */
    private void normalizeBattery() {
        if (model != MODEL_AIRPODS_PRO_2) {
            return;
        }
        LOG.info(String.format(
                "Left %d (%b) (%b) Right %d (%b) (%b) Case %d (%b - %b)",
                leftBattery,
                leftCharging,
                leftInEar,
                rightBattery,
                rightCharging,
                rightInEar,
                caseBattery,
                caseCharging,
                caseLidOpen
        ));

        if (rightBattery > leftBattery) {
            caseBattery =
            leftBattery = rightBattery;
            leftInEar = rightInEar = false;
            // A charging right side marks the left side and the case as charging too; nothing here
            // clears those flags.
            if (rightCharging) {
                caseCharging = leftCharging = true;
            }
        } else {
            caseBattery =
            rightBattery = leftBattery;
            leftInEar = rightInEar = true;
        }
    }

    /**
     * Runs only while model is negative, so detection happens once until matchUuids or setModel
     * resets it. A stored model of MODEL_AIRPODS_2 or higher is kept when the payload reads as
     * MODEL_AIRPODS_1. Otherwise the detected model is used, and CountValue is posted only when it
     * differs from the stored one and setAirpodsGenIfChanged returns true.
     */
    private void updateModel(byte[] index) {
        if (model >= 0) return;
        int cur_model = SettingsHelper.getAirpodsGen(service);
        int auto_model = detectModel(index);
        if (cur_model >= MODEL_AIRPODS_2 && auto_model == MODEL_AIRPODS_1) {
            LOG.info(String.format("detected gen 1 airpods but keep mode as (%d)", cur_model));
            model = cur_model;
            return;
        }
        if (cur_model == auto_model || !SettingsHelper.setAirpodsGenIfChanged(service, auto_model)) {
        } else {
            EventBus.getInstance().post(new CountValue(auto_model));
        }
        model = auto_model;
    }

    private boolean registerHeadsetProfile() {
        if (bluetoothAdapter == null)
            return false;

        // adapterStateReceiver is registered even when the proxy request below is skipped, because
        // the && skips getProfileProxy whenever off-call SCO is unavailable.
        IntentFilter adapterFilter = new IntentFilter();
        adapterFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextCompat.registerReceiver(service, adapterStateReceiver, adapterFilter, ContextCompat.RECEIVER_EXPORTED);

        return audioManager.isBluetoothScoAvailableOffCall()
                && bluetoothAdapter.getProfileProxy(service, headsetServiceListener, BluetoothProfile.HEADSET);
    }

    /**
     * The LE scanner is only obtained while the adapter is enabled; otherwise leScanner keeps its
     * previous value.
     */
    private void initScanner() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LOG.error("Cannot get default adapter");
            return;
        }
        if (bluetoothAdapter.isEnabled()) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                LOG.error("Cannot init BluetoothLeScanner");
            } else {
                LOG.info("Initialized BluetoothLeScanner successfully");
            }
        }
    }

    /**
     * The finally block resets scanning and the device map even when stopScan throws. With no
     * scanner, nothing is cleared.
     */
    private void stopBleScan() {
        if (leScanner != null) {
            try {
                leScanner.stopScan(batchCallback);
            } catch (Exception e) {
                LOG.error(Log.getStackTraceString(e));
            } finally {
                scanning = false;
                clearDevices();
                LOG.info("BluetoothLeScanner stopped");
            }
        }
    }

    /**
     * Called by the stop timer. During a call it returns without rescheduling, so the scan
     * continues until stopped elsewhere. Example: one bud seen 30 s after both were present gives
     * 30 s, within 60 s, so another check runs in a minute; with no publications, or with both
     * buds present, the scan stops.
     */
    private void maybeStopScan() {
        if (service.isInCall()) {
            return;
        }
        long timeSinceLastChange = System.currentTimeMillis() - lastChangeTime;
        if (updateCount != 0 && bothPresent == false && timeSinceLastChange <= 60000) {
            LOG.debug("One airpods reported {} seconds ago. Continue scanning for 60 seconds.", timeSinceLastChange / 1000);
            handler.sendEmptyMessageDelayed(HANDLE_STOP_SCAN_CALLBACK, 60000); // 1 minute
        } else {
            stopBleScan();
        }
    }
}
