/*
 * Tracks a Bluetooth headset connection for the voice command service and reads earbud battery,
 * charging, in-ear and lid state from BLE manufacturer advertisements. Connection broadcasts go
 * through verifyDevice, which matches the device's service UUIDs, fetching them over SDP when they
 * are not cached, and on a match starts a BLE scan. Each scan result is stored per address in the
 * devices map. pickNewDevice, used in the first seconds after the map empties, or
 * selectCurrentAddress afterwards, decides which address is the user's, and only that address's
 * payload updates the battery fields and posts a BatteryReportEvent. A main-looper Handler carries
 * the scan stop, retry, SCO and tracker timeouts, while a separate tracker scan and onTrackerData
 * feed the same state from another source. Connection broadcasts are only received after
 * setHeadsetListener has requested the headset profile proxy.
 */
package com.syterex.assistantTrigger.utility;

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
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import common.core.data.event.BatteryReportEvent;
import common.core.data.event.DeviceEntry;
import common.core.data.event.ConnectionEvent;
import common.core.data.event.EarbudsModeEvent;
import common.core.data.event.TrackerEvent;

import com.syterex.assistantTrigger.activity.EventBusHolder;
import com.syterex.assistantTrigger.activity.EventBus;
import com.syterex.assistantTrigger.service.TrackerHelper;
import com.syterex.assistantTrigger.service.VoiceCommandService;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothHelper {
    private static final Logger LOG = LoggerFactory.getLogger(BluetoothHelper.class);

    /**
     * Handler message codes; each what value selects one branch in handleMessage, and
     * removeMessages cancels them one by one.
     */
    private static final int MSG_STARTED_SCO_TIMEOUT = 1;
    private static final int MSG_STOP_SCO_TIMEOUT = 2;
    private static final int MSG_STOP_SCANNING_TIMEOUT = 3;
    private static final int MSG_RETRY_SCAN = 4;
    private static final int MSG_STOP_SCANNING_TRACKER = 5;
    private static final int MSG_START_SCANNING_TRACKER = 6;

    /**
     * Timeouts in milliseconds: a tracker scan stops after 20 s, an earbud scan stops after 60 s
     * unless the service always scans, and an unbatched first scan is retried with batching after
     * 5 s.
     */
    private static final long ASK_TRACKER_TIMEOUT = 20000L;
    private static final long BLE_SCAN_TIMEOUTS = 60000L;
    private static final long BLE_SCAN_RETRY_TIMEOUTS = 5000L;
    private static final long BLE_SCAN_REPORT_DELAY_DEFAULT = 500L;
    private static final long BLE_SCAN_REPORT_DELAY_MIN = 0L;
    /**
     * ADDRESS_TIMEOUTS is how long a chosen address stays valid without new advertisements;
     * entries unseen for DEVICE_DISAPPEARED_TIMEOUTS are pruned, and a remembered case level
     * survives CASE_POWER_TIMEOUTS of non-positive readings.
     */
    private static final long ADDRESS_TIMEOUTS = 20000L;
    private static final long RECENT_DEVICES_DELTA = 10000L;
    private static final long RECENT_DEVICES_NEW_DELTA = 10000L;
    private static final long DEVICE_DISAPPEARED_TIMEOUTS = 120000L;
    private static final long CASE_POWER_TIMEOUTS = 120000L;

    /**
     * The manufacturer id selects the payload in handleScanResult, and the length and prefix build
     * the scan filter in startLeScan.
     */
    private static final int BLE_MANUFACTURER_ID = 76;
    private static final int BLE_MANUFACTURER_DATA_LENGTH = 27;
    private static final byte BLE_MANUFACTURER_PREFIX = 7;
    /**
     * Value toBatteryLevel returns for a nibble above 10; if either pod has this value, the
     * advertisement is marked single-pod.
     */
    private static final int BATTERY_LEVEL_UNKNOWN = -1;

    /**
     * Case-insensitive substrings checked against the device name in matchUuids when no UUID
     * matches.
     */
    private static final String[] NAME_KEYWORDS = {};
    /**
     * True only after a supported service UUID matched; setBleScanning(true) and
     * produceBatteryReport both require it.
     */
    private boolean airPodsConnected;
    private BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private VoiceCommandService service;
    private TrackerHelper trackerHelper;
    private BluetoothDevice connectedDevice;
    /**
     * Set by a UUID match or by a name keyword match; a name match alone leaves airPodsConnected
     * false.
     */
    private boolean deviceMatched;
    private BluetoothLeScanner leScanner;
    /**
     * Keeps startScanning from starting a second scan; cleared by stopLeScan and when startScan
     * throws.
     */
    private volatile boolean bleScanning;
    /**
     * Address whose advertisement last filled the battery fields; null until one has been parsed.
     */
    private String batteryAddress;
    private int leftBattery;
    private int rightBattery;
    private int caseBattery;
    private boolean rightCharging;
    private boolean leftCharging;
    private boolean caseCharging;
    private HeadsetListener headsetListener;
    private DeviceConnectListener deviceConnectListener;
    private boolean rightInEar;
    private boolean leftInEar;
    private boolean caseLidOpen;
    /**
     * Negative means the model is not fixed, so candidates of every model are accepted and
     * updateEarbudsMode may detect one; zero or more restricts device selection to entries of that
     * model.
     */
    private int earbudsMode = -1;
    private AudioManager audioManager;
    private EventBus eventBus = EventBusHolder.getInstance();
    private ScoOnCallback scoOnCallback;
    private ScoOffCallback scoOffCallback;
    /**
     * True while an SDP UUID fetch started by fetchDeviceUuids is outstanding, so only the first
     * non-empty result is applied.
     */
    private volatile boolean awaitingUuids = false;

    /**
     * Once the headset proxy is available, it picks up any already connected device and only then
     * registers headsetStateReceiver, so connection and audio broadcasts are handled only from
     * this point on.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int paramAnonymousInt, BluetoothProfile paramAnonymousBluetoothProfile) {
            headset = (BluetoothHeadset) paramAnonymousBluetoothProfile;
            updateConnectedDevice();

            LOG.info("BT Profile connected");
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            localIntentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            service.registerReceiver(headsetStateReceiver, localIntentFilter);
            trackerHelper.onHeadsetProfileConnected();

            if (headsetListener != null) {
                headsetListener.onHeadsetConnected();
            }
        }

        public void onServiceDisconnected(int paramAnonymousInt) {
        }
    };

    /**
     * Bound to the main looper, so timeout work runs on the same thread as the broadcast
     * receivers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STARTED_SCO_TIMEOUT:
                    LOG.warn("Turning SCO on timed out");
                    // The callback is cleared after it fires, so a later audio-connected broadcast
                    // cannot call it a second time.
                    if (scoOnCallback != null) {
                        scoOnCallback.onScoOnTimeout(true);
                    }
                    scoOnCallback = null;
                    return;
                case MSG_STOP_SCO_TIMEOUT:
                    LOG.warn("Turning SCO off timed out");
                    if (scoOffCallback != null) {
                        scoOffCallback.onScoOffTimeout();
                    }
                    scoOffCallback = null;
                    break;
                case MSG_STOP_SCANNING_TIMEOUT:
                    stopLeScan();
                    return;
                case MSG_RETRY_SCAN:
                    // Runs only if no unbatched result arrived in the 5 s after startLeScan
                    // scheduled it. stopLeScan clears bleScanning and the device map, so the flag
                    // is set again before restarting with retry true, which keeps the default
                    // report delay when batching is supported.
                    if (retryScan) {
                        stopLeScan();
                        bleScanning = true;
                        startLeScan(true);
                    }
                    return;
                case MSG_STOP_SCANNING_TRACKER:
                    // The tracker scan timed out without a match; the true flag makes
                    // setTrackerScanning post a cancel TrackerEvent.
                    setTrackerScanning(false, true);
                    return;
                case MSG_START_SCANNING_TRACKER:
                    startTrackerScan();
                    return;
            }
        }
    };

    private volatile boolean scoOnPending = false;
    private volatile boolean scoOffPending = false;

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the change to STATE_OFF is acted on, and it is handled like a headset
            // disconnect, so connection and battery state reset.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    LOG.debug("BT turned off");
                    onDeviceDisconnected();
                }
            }
        }
    };

    /**
     * Finishes a pending SCO-off request when audio disconnects: turns SCO off if it is still on,
     * drops queued handler work, and notifies and clears the off callback.
     */
    private void cancelScoOff() {
        if (scoOffPending) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            LOG.debug("removing call back");
            handler.removeCallbacksAndMessages(null);
            scoOffPending = false;
            if (scoOffCallback != null) {
                scoOffCallback.onScoOffTimeout();
            }
            scoOffCallback = null;
        }
    }

    /**
     * Zeroes the battery, charging, in-ear and lid fields; levels become 0, not
     * BATTERY_LEVEL_UNKNOWN, and earbudsMode is left as it is.
     */
    private void resetState() {
        caseBattery = 0;
        rightBattery = 0;
        leftBattery = 0;
        rightInEar = false;
        leftInEar = false;
        caseLidOpen = false;
        caseCharging = false;
        rightCharging = false;
        leftCharging = false;
    }

    private final BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 0xFF is the no-match value that leads to the default branch; the switch on hashCode
            // picks a candidate, and equals confirms it, so a different action with the same hash
            // is not misrouted.
            char c = 0xFF;
            switch (action.hashCode()) {
                case -1435586571: {
                    if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
                        c = 1;
                }
                break;
                case 545516589: {
                    if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
                        c = 0;
                }
                break;
            }

            switch (c) {
                case 0:
                    switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
                        case BluetoothHeadset.STATE_CONNECTED:
                            // The connecting device is stored before verification because
                            // checkDeviceUuids reads connectedDevice.
                            connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            LOG.info(String.format("BT device (%s) %s connected", connectedDevice.getName(), connectedDevice.getAddress()));
                            // The callback runs at once when UUIDs are cached, or later from the
                            // SDP receiver; only a match persists the address, marks the
                            // connection and starts BLE scanning.
                            verifyDevice((success) -> {
                                if (success) {
                                    if (connectedDevice != null) {
                                        AirPodsPrefs.putString(service, "KEY_PREF_LAST_BLUETOOTH_ADDRESS", connectedDevice.getAddress());
                                    }
                                    AirPodsPrefs.markConnected(service);
                                    setBleScanning(true);
                                }
                            });
                            // Listeners hear of the connection right away, possibly before
                            // verification has finished.
                            if (deviceConnectListener != null) {
                                deviceConnectListener.onDeviceConnected();
                            }
                            return;
                        case BluetoothHeadset.STATE_DISCONNECTED: {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            LOG.info(String.format("BT device (%s) %s disconnected", device.getName(), device.getAddress()));
                            // Disconnects of other headsets are ignored; only the tracked device
                            // resets state.
                            if (connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress())) {
                                onDeviceDisconnected();
                            }
                        }
                        return;
                        default:
                            return;
                    }
                case 1:
                    switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED)) {
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            LOG.info("BT audio connected");
                            // Audio connected completes any pending SCO-on request; audio
                            // disconnected completes a pending SCO-off request.
                            onScoConnected();
                            break;
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            LOG.info("BT audio disconnected");
                            cancelScoOff();
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    LOG.warn("Unhandled intent: " + intent);
                    return;
            }
        }
    };
    /**
     * True while the first scan delivers results unbatched and a MSG_RETRY_SCAN is pending; the
     * first single result clears it and cancels the retry.
     */
    private boolean retryScan = false;

    /**
     * Advertising addresses seen in the current scan, each with RSSI, first and last seen times,
     * single-pod flag and model; emptied by stopLeScan, which re-arms the new-device window.
     */
    private ConcurrentHashMap<String, DeviceEntry> devices = new ConcurrentHashMap();
    /**
     * Address currently accepted as the user's earbuds; only its advertisements update battery
     * state.
     */
    private String currentAddress = null;
    /**
     * Both are set when the first entry enters an empty map: entries first seen from 10 s before
     * that moment count as new, and pickNewDevice is used until 10 s after it.
     */
    private long recentWindowStart = 0;
    private long newDeviceWindowEnd = 0;

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        public void onScanFailed(int errorCode) {
            LOG.error(String.format("Cannot scan %d", errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Any unbatched result shows that immediate delivery works, so the scheduled retry
            // with batching is cancelled.
            if (retryScan) {
                retryScan = false;
                handler.removeMessages(MSG_RETRY_SCAN);
            }
            handleScanResult(result);
        }
    };

    /**
     * Looks for the tracker's service UUID; the first match stops the tracker scan and publishes
     * the device.
     */
    private ScanCallback trackerScanCallback = new ScanCallback() {
        public void onScanFailed(int errorCode) {
            LOG.error(String.format("Cannot scan %d", errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            LOG.info(String.format("Got tracker %s (%d)", device.getAddress(), rssi));
            // Stopping with userCancelled false means no cancel event is posted next to the found
            // device.
            scanTracker(false);

            eventBus.post(new TrackerEvent(device));
        }
    };

    public boolean isAirPodsConnected() {
        return airPodsConnected;
    }

    /**
     * Gets the tracker helper and audio manager from the service; the scanner is set only if
     * Bluetooth is already on, otherwise later calls retry initAdapter.
     */
    public BluetoothHelper(VoiceCommandService service) {
        this.service = service;
        this.trackerHelper = service.getTrackerHelper();
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        initAdapter();
        eventBus.register(this);
    }

    public boolean isAdapterEnabled() {
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    public boolean isOffloadBatchingSupported() {
        if (adapter == null) {
            return false;
        }
        return adapter.isOffloadedScanBatchingSupported();
    }

    /**
     * Runs one second after setTrackerScanning(true) stopped the earbud scan; it scans with
     * immediate delivery and schedules its own stop after ASK_TRACKER_TIMEOUT.
     */
    private void startTrackerScan() {
        ParcelUuid TrackerUUID = new ParcelUuid(TrackerHelper.SERVICE_UUID);
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(TrackerUUID).build();
        List<ScanFilter> filters = new ArrayList();
        filters.add(scanFilter);
        LOG.info("Started scanning tracker");
        ScanSettings scanSettings = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).
                setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_STICKY).
                setReportDelay(0L).build();
        leScanner.startScan(filters, scanSettings, trackerScanCallback);
        handler.sendEmptyMessageDelayed(MSG_STOP_SCANNING_TRACKER, ASK_TRACKER_TIMEOUT);
    }

    /**
     * Registers the adapter-state receiver whenever an adapter exists, then requests the headset
     * proxy only if SCO is available off call; the result tells whether that request was made and
     * accepted.
     */
    private boolean registerHeadsetProfile() {
        if (adapter == null) {
            return false;
        }

        IntentFilter localIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        service.registerReceiver(adapterStateReceiver, localIntentFilter);

        return audioManager.isBluetoothScoAvailableOffCall()
                && adapter.getProfileProxy(service, this.profileListener, BluetoothProfile.HEADSET);
    }

    /**
     * The finally block resets the scanning flag and the device map even if stopScan throws, so
     * the next start opens a fresh new-device window.
     */
    private void stopLeScan() {
        if (leScanner != null) {
            try {
                leScanner.stopScan(leScanCallback);
            } catch (Exception e) {
                LOG.error(Log.getStackTraceString(e));
            } finally {
                bleScanning = false;
                clearDevices();
                LOG.info("BluetoothLeScanner stopped");
            }
        }
    }

    @Produce
    @Keep
    public BatteryReportEvent produceBatteryReport() {
        if (!isAirPodsConnected()) {
            return null;
        }
        return new BatteryReportEvent(batteryAddress, leftBattery, rightBattery,
                caseBattery, caseBattery,
                leftCharging, rightCharging, caseCharging,
                caseLidOpen,
                leftInEar, rightInEar);
    }

    /**
     * Also forgets the chosen address, so selection starts over with the next advertisement.
     */
    private void clearDevices() {
        currentAddress = null;
        devices.clear();
    }

    /**
     * Takes the first device the proxy reports as connected, or null, and verifies it without a
     * callback; verifyDevice still posts a ConnectionEvent.
     */
    private void updateConnectedDevice() {
        if (headset == null) {
            return;
        }
        List devices = headset.getConnectedDevices();
        if (devices.size() > 0) {
            connectedDevice = ((BluetoothDevice) devices.get(0));
            LOG.debug(String.format("found connected BT device (%s)", connectedDevice.getName()));
        } else {
            connectedDevice = null;
        }
        verifyDevice(null);
    }

    /**
     * Keeps currentAddress while it was seen in the last 20 s; otherwise it clears the address and
     * reselects among entries seen in the last 20 s that fit earbudsMode. The order of preference
     * is the strongest non-single-pod entry first seen after the window, then the strongest
     * single-pod one, then the strongest of any age, then the first entry that fits the mode.
     * Example: current A was last seen 25 s ago, so the window starts 10 s before that sighting;
     * B, first seen inside it, wins over an older and stronger C.
     */
    private String selectCurrentAddress() {
        long currentTime = System.currentTimeMillis();
        // Stays 0 when there was no current entry, so every entry's first-seen time passes the
        // new-device test.
        long newRecentWindow = 0L;
        boolean updatedWindow = false;
        if (currentAddress != null && devices.containsKey(currentAddress)) {
            DeviceEntry entry = devices.get(currentAddress);
            if (currentTime - entry.lastSeenTime < ADDRESS_TIMEOUTS) {
                updatedWindow = false;
            } else {
                // try to compare with devices in the last 10 seconds
                newRecentWindow = entry.lastSeenTime - RECENT_DEVICES_DELTA;
                updatedWindow = true;
            }
        } else {
            updatedWindow = true;
        }

        if (updatedWindow) {
            currentAddress = null;
        }

        String maxAddress = null;
        int max = Integer.MIN_VALUE;
        String maxNewAddress = null;
        int maxNew = Integer.MIN_VALUE;
        String maxOldAddress = null;
        int maxOld = Integer.MIN_VALUE;

        for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
            DeviceEntry deviceEntry = entry.getValue();
            String address = entry.getKey();
            if (currentTime - deviceEntry.lastSeenTime > DEVICE_DISAPPEARED_TIMEOUTS) {
                // Removing entries while iterating is allowed on ConcurrentHashMap, whose
                // iterators are weakly consistent.
                devices.remove(address);
                LOG.debug(String.format("Removed %s", address));
            } else if (updatedWindow) {
                if (deviceEntry.firstSeenTime >= newRecentWindow && !deviceEntry.singlePod) {
                    // device belongs to the group of new devices
                    if (earbudsMode < 0 || earbudsMode == deviceEntry.model) {
                        if (deviceEntry.rssi > maxNew && currentTime - deviceEntry.lastSeenTime < ADDRESS_TIMEOUTS) {
                            maxNew = deviceEntry.rssi;
                            maxNewAddress = address;
                        }
                    }
                }

                if (deviceEntry.firstSeenTime >= newRecentWindow && deviceEntry.singlePod) {
                    // device belongs to the group of new devices
                    if (earbudsMode < 0 || earbudsMode == deviceEntry.model) {
                        if (deviceEntry.rssi > max && currentTime - deviceEntry.lastSeenTime < ADDRESS_TIMEOUTS) {
                            max = deviceEntry.rssi;
                            maxAddress = address;
                        }
                    }
                }

                if (deviceEntry.rssi > maxOld && currentTime - deviceEntry.lastSeenTime < ADDRESS_TIMEOUTS) {
                    if (earbudsMode < 0 || earbudsMode == deviceEntry.model) {
                        maxOld = deviceEntry.rssi;
                        maxOldAddress = address;
                    }
                }
            }
        }

        // A still-valid address from the check above is kept unchanged.
        if (currentAddress != null) {
            // do nothing
        } else if (maxNewAddress != null) {
            currentAddress = maxNewAddress;
            LOG.debug(String.format("Switched to new address %s", maxNewAddress));
        } else if (maxAddress != null) {
            currentAddress = maxAddress;
            LOG.debug(String.format("Switched to single new address %s", maxAddress));
        } else if (maxOldAddress == null) {
            // Nothing fitting was seen within ADDRESS_TIMEOUTS, so the first mode-matching entry
            // in map iteration order is taken, and that order is unspecified.
            for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
                DeviceEntry deviceEntry = entry.getValue();
                if (earbudsMode < 0 || earbudsMode == deviceEntry.model) {
                    currentAddress = entry.getKey();
                    LOG.debug(String.format("Switched to 1st valid address %s", currentAddress));
                    break;
                }
            }
        } else {
            currentAddress = maxOldAddress;
            LOG.debug(String.format("Switched to old address %s", maxOldAddress));
        }

        return currentAddress;
    }

    /**
     * Leaves leScanner null when Bluetooth is off; isBluetoothOn and startScanning call this again
     * later.
     */
    private void initAdapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            LOG.error("Cannot get default adapter");
            return;
        }

        if (adapter.isEnabled()) {
            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner == null) {
                LOG.error("Cannot init BluetoothLeScanner");
            } else {
                LOG.info("Initialized BluetoothLeScanner successfully");
            }
        }
    }

    /**
     * A missing scanner or adapter triggers a re-init but still reports off, so the current call
     * is skipped and a later one may go ahead.
     */
    private boolean isBluetoothOn() {
        if (leScanner == null || adapter == null) {
            initAdapter();
            return false;
        }
        try {
            return adapter.getState() == BluetoothAdapter.STATE_ON;
        } catch (SecurityException e) {
            LOG.warn("SecurityException checking if bluetooth is on");
            return false;
        }
    }

    /**
     * With the tracker enabled the scanner keeps running; otherwise scanning stops and the map is
     * cleared. It stores the disconnect time, notifies the tracker and the bus, then zeroes the
     * earbud state.
     */
    private void onDeviceDisconnected() {
        if (!trackerHelper.isEnabled()) {
            stopLeScan();
        }
        connectedDevice = null;
        airPodsConnected = false;
        deviceMatched = false;
        AirPodsPrefs.putLong(service, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME", System.currentTimeMillis());

        trackerHelper.setHeadsetConnected(false);
        eventBus.post(new ConnectionEvent(false));

        resetState();
    }

    /**
     * Completes a pending SCO-on request by dropping queued handler work, which includes the
     * SCO-on timeout, then reports to scoOnCallback once and clears it.
     */
    private void onScoConnected() {
        if (scoOnPending) {
            handler.removeCallbacksAndMessages(null);
            scoOnPending = false;
            if (scoOnCallback != null) {
                scoOnCallback.onScoOnTimeout(true);
            }
            scoOnCallback = null;
        }
    }

    public void unregisterEventBus() {
        this.eventBus.unregister(this);
    }

    /**
     * Removes the pending automatic stop, so the current scan runs until it is stopped explicitly.
     */
    public void cancelScanTimeout() {
        handler.removeMessages(MSG_STOP_SCANNING_TIMEOUT);
    }

    /**
     * There are three early exits: no scanner (re-init, the caller must try again), tracker mode
     * (the tracker helper takes the headset instead), and a scan already running. Outside
     * always-scanning mode, a single 60 s stop is scheduled, replacing any earlier one.
     */
    public void startScanning() {
        if (leScanner == null) {
            LOG.info("BluetoothLeScanner isn't available");
            initAdapter();
            return;
        }

        if (trackerHelper.isEnabled()) {
            trackerHelper.setHeadsetConnected(true);
            return;
        }

        if (bleScanning) {
            LOG.info("Already started BLE scanning");
            return;
        }

        bleScanning = true;

        if (!service.isAlwaysScanning()) {
            handler.removeMessages(MSG_STOP_SCANNING_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_STOP_SCANNING_TIMEOUT, BLE_SCAN_TIMEOUTS);
        }

        startLeScan(false);
    }

    /**
     * Tears down in order: tracker connection, receivers, headset proxy, then connection state,
     * ending with a disconnected event; the bus registration is released separately through
     * unregisterEventBus.
     */
    public void destroy() {
        trackerHelper.getConnection().close();

        // Each unregister is wrapped because unregisterReceiver throws for a receiver that was
        // never registered, and headsetStateReceiver is registered only once the proxy connected.
        try {
            service.unregisterReceiver(adapterStateReceiver);
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
        }

        try {
            service.unregisterReceiver(headsetStateReceiver);
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
        }

        if (adapter != null && headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }

        headset = null;
        connectedDevice = null;
        airPodsConnected = false;
        deviceMatched = false;
        eventBus.post(new ConnectionEvent(false));
    }

    /**
     * Both match flags are cleared first, so a failed or pending check never leaves a previous
     * device marked as matched. Cached UUIDs are matched at once; without them the check continues
     * in fetchDeviceUuids, and the listener is called from there.
     */
    private void checkDeviceUuids(ConnectionCallback listener) {
        airPodsConnected = false;
        deviceMatched = false;

        if (connectedDevice == null) {
            if (listener != null) {
                listener.onResult(deviceMatched);
            }
            return;
        }

        ParcelUuid[] uuids = connectedDevice.getUuids();
        if (uuids == null) {
            fetchDeviceUuids(listener);
            return;
        }
        matchUuids(uuids);

        if (listener != null) {
            listener.onResult(deviceMatched);
        }
    }

    public boolean isDeviceMatched() {
        return deviceMatched;
    }

    /**
     * Every completed check posts a ConnectionEvent carrying deviceMatched before the caller's
     * listener runs; an SDP fetch that yields nothing never completes, so nothing is posted.
     */
    private void verifyDevice(ConnectionCallback listener) {
        checkDeviceUuids((success) -> {
            eventBus.post(new ConnectionEvent(deviceMatched));
            if (listener != null) {
                listener.onResult(success);
            }
        });
    }

    // model id from the device type byte of the advertisement, 0 if unknown
    private int detectEarbudsModel(byte[] data) {
        // Only data[3] is inspected, and payloads shorter than four bytes never match a model.
        int mode = 0;
        if (data.length >= 4 && data[3] == 2) {
            mode = 1;
        } else if (data.length >= 4 && data[3] == 15) {
            mode = 2;
        } else if (data.length >= 4 && data[3] == 11) {
            mode = 3;
        } else if (data.length >= 4 && data[3] == 14) {
            mode = 4;
        }
        return mode;
    }

    private interface ConnectionCallback {
        void onResult(boolean success);
    }

    /**
     * Last positive case level and the time it was read; postBatteryReport reports it for up to
     * CASE_POWER_TIMEOUTS while the case reads as absent.
     */
    private int lastCaseBattery;
    private long lastCaseBatteryTime;

    /**
     * Holds the case level across gaps. Example: case 85 at t=0, then -1 at t=30 s, posts 85 as
     * the held value and -1 as the raw one; at t=150 s, -1 is posted and stored with a fresh time.
     * Zero and BATTERY_LEVEL_UNKNOWN both count as missing.
     */
    private void postBatteryReport(String address) {
        long currentTime = System.currentTimeMillis();
        int lastCaseTmp = caseBattery;
        if (lastCaseTmp > 0) {
            lastCaseBattery = lastCaseTmp;
            lastCaseBatteryTime = currentTime;
        } else if (currentTime - lastCaseBatteryTime < CASE_POWER_TIMEOUTS) {
            lastCaseTmp = lastCaseBattery;
        } else {
            lastCaseBattery = lastCaseTmp;
            lastCaseBatteryTime = currentTime;
        }

        eventBus.post(new BatteryReportEvent(address,
                leftBattery, rightBattery,
                lastCaseTmp, caseBattery,
                leftCharging, rightCharging, caseCharging, caseLidOpen,
                leftInEar, rightInEar));

        LOG.info(String.format("%s: Left %d (%b) (%b) Right %d (%b) (%b) Case %d (%b - %b)",
                address,
                leftBattery, leftCharging, leftInEar,
                rightBattery, rightCharging, rightInEar,
                caseBattery, caseCharging, caseLidOpen));
    }

    /**
     * The filter's mask equals its data, so only the bits set in the first byte are compared and
     * every other byte is ignored. The report delay depends on offload batching support and the
     * stored model. An IllegalStateException from startScan clears bleScanning so a later start
     * can try again.
     */
    private void startLeScan(boolean retry) {
        byte[] data = new byte[BLE_MANUFACTURER_DATA_LENGTH];
        data[0] = BLE_MANUFACTURER_PREFIX;
        for (int i = 1; i < data.length; i++) {
            data[i] = 0;
        }
        ScanFilter scanFilter = new ScanFilter.Builder().
                setManufacturerData(BLE_MANUFACTURER_ID, data, data).build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);
        long reportDelayMillis = BLE_SCAN_REPORT_DELAY_DEFAULT;

        boolean supported = adapter.isOffloadedScanBatchingSupported();
        if (supported) {
            if (!retry) {
                // Model 1 gets immediate delivery, models 2 to 4 keep the 500 ms batch delay, and
                // any other stored value, such as 0, scans immediately with a retry scheduled in 5
                // s.
                int devId = AirPodsPrefs.getEarbudsModel(service);
                if (devId == 1) {
                    retryScan = false;
                    reportDelayMillis = BLE_SCAN_REPORT_DELAY_MIN;
                } else if (devId == 2 || devId == 3 || devId == 4) {
                    retryScan = false;
                } else {
                    retryScan = true;
                    handler.sendEmptyMessageDelayed(MSG_RETRY_SCAN, BLE_SCAN_RETRY_TIMEOUTS);
                    reportDelayMillis = BLE_SCAN_REPORT_DELAY_MIN;
                }
            }
        } else {
            LOG.info("isOffloadedScanBatchingSupported isn't supported");
            reportDelayMillis = BLE_SCAN_REPORT_DELAY_MIN;
        }

        LOG.info(String.format("Start BLE scanning %s",
                reportDelayMillis > 0 ? "airpods2 mode" : ""));
        ScanSettings scanSettings = new ScanSettings.Builder().
                setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).
                setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_STICKY).
                setReportDelay(reportDelayMillis).build();

        try {
            leScanner.startScan(filters, scanSettings, leScanCallback);
        } catch (IllegalStateException e) {
            bleScanning = false;
            LOG.error(Log.getStackTraceString(e));
        }
    }

    public void setDeviceConnectListener(DeviceConnectListener listener) {
        this.deviceConnectListener = listener;
    }

    /**
     * Storing the listener also triggers headset profile registration; it returns false without an
     * adapter, without off-call SCO, or when the proxy request fails.
     */
    public boolean setHeadsetListener(HeadsetListener headsetListener) {
        this.headsetListener = headsetListener;
        return registerHeadsetProfile();
    }

    /**
     * Only requests enabling; the state change arrives later as an adapter broadcast.
     */
    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
            LOG.info("Trying to enable Bluetooth");
        }
    }

    /**
     * A supported UUID sets both flags and fixes earbudsMode from preferences when the manual
     * model setting is on, otherwise to -1 so the model is detected from advertisements. Without a
     * UUID match, a case-insensitive name keyword match sets only deviceMatched.
     */
    private void matchUuids(ParcelUuid[] uuids) {
        boolean match = AirPodsPrefs.hasSupportedUuid(uuids);
        if (match) {
            airPodsConnected = true;
            deviceMatched = true;

            if (AirPodsPrefs.getBoolean(service, "setting_earbuds_model_manual", false)) {
                earbudsMode = AirPodsPrefs.getEarbudsModel(service);
            } else {
                earbudsMode = -1;
            }
            return;
        }

        if (connectedDevice == null) {
            return;
        }

        String deviceName = connectedDevice.getName();
        if (deviceName == null) {
            return;
        }

        for (String keyword : NAME_KEYWORDS) {
            if (deviceName.toLowerCase().contains(keyword.toLowerCase())) {
                deviceMatched = true;
                return;
            }
        }
    }

    /**
     * Maps a 4-bit level to a percentage: 7 gives 75, 10 gives min(105, 100) = 100, and 15 gives
     * -1.
     */
    private int toBatteryLevel(int batt) {
        if (batt <= 10) {
            return Math.min(batt * 10 + 5, 100);
        }
        return -1;
    }

    /**
     * Public entry for starting or stopping the tracker scan; stopping this way posts no cancel
     * event.
     */
    public void scanTracker(boolean enable) {
        setTrackerScanning(enable, false);
    }

    /**
     * Runs only while earbudsMode is negative; once it sets a value, later advertisements skip
     * detection until matchUuids resets the mode. A detected model is saved, and the bus told,
     * only when it differs from the stored one and the save succeeds. A detected 0 is kept too,
     * which then limits selection to model-0 entries.
     */
    private void updateEarbudsMode(byte[] data) {
        if (earbudsMode >= 0) {
            return;
        }

        int prevMode = AirPodsPrefs.getEarbudsModel(service);
        int mode = detectEarbudsModel(data);

        // keep a previously stored later model when gen 1 is detected
        if (prevMode >= 2 && mode == 1) {
            LOG.info(String.format("detected gen 1 airpods but keep mode as (%d)", prevMode));
            earbudsMode = prevMode;
        } else {
            if (prevMode != mode) {
                if (AirPodsPrefs.setEarbudsModel(service, mode)) {
                    eventBus.post(new EarbudsModeEvent(mode));
                }
            }
            earbudsMode = mode;
        }
    }

    /**
     * Sets awaitingUuids, registers an ACTION_UUID receiver and starts an SDP query; the first
     * non-empty UUID array is matched and reported, while null or empty ones are ignored. After 5
     * s the receiver is unregistered in every case, and if nothing arrived the listener is never
     * called. connectedDevice must be non-null, which checkDeviceUuids ensures.
     */
    private void fetchDeviceUuids(ConnectionCallback listener) {
        awaitingUuids = true;

        UuidReceiver receiver = new UuidReceiver((device, uuids) -> {
            if (!awaitingUuids) return;

            if (uuids != null && uuids.length > 0) {
                awaitingUuids = false;

                matchUuids(uuids);
                if (listener != null) {
                    listener.onResult(deviceMatched);
                }
            }
        }, connectedDevice);

        IntentFilter filter = new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_UUID);
        service.registerReceiver(receiver, filter);
        connectedDevice.fetchUuidsWithSdp();

        handler.postDelayed(() -> {
            service.unregisterReceiver(receiver);

            if (awaitingUuids) {
                awaitingUuids = false;
                LOG.error("Connection failed: no corresponding UUID found.");
            }
        }, 5000L);
    }

    /**
     * Starting needs Bluetooth on and a UUID-matched device; stopping also removes the pending
     * automatic stop. Failures are logged rather than thrown.
     */
    public void setBleScanning(boolean scanning) {
        if (!isBluetoothOn()) {
            return;
        }

        try {
            if (scanning) {
                if (!isAirPodsConnected()) {
                    return;
                }
                startScanning();
            } else {
                handler.removeMessages(MSG_STOP_SCANNING_TIMEOUT);
                stopLeScan();
            }
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Existing entries are updated in place with the new RSSI and single-pod flag, and their model
     * stays as first recorded; unknown addresses get a new entry with the detected model.
     */
    private void updateDevice(String address, int rssi, boolean singleWorn, int devId) {
        boolean found = false;
        for (Map.Entry<String, DeviceEntry> e : devices.entrySet()) {
            if (TextUtils.equals(e.getKey(), address)) {
                DeviceEntry device = e.getValue();
                device.update(rssi, singleWorn);
                found = true;
                break;
            }
        }
        if (!found) {
            devices.put(address, new DeviceEntry(rssi, singleWorn, devId));
        }
    }

    /**
     * Finds the strongest entry first seen after recentWindowStart that fits earbudsMode,
     * preferring non-single-pod ones. It switches currentAddress only when that winner is the
     * address that just advertised, and unlike selectCurrentAddress it ignores last-seen times.
     * Example: the first advertisement into an empty map, from a full pair, is the only candidate
     * and becomes current at once.
     */
    private String pickNewDevice(String oldAddress) {
        String maxNewAddress = null;
        int maxNew = Integer.MIN_VALUE;
        String maxAddress = null;
        int max = Integer.MIN_VALUE;

        for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
            DeviceEntry deviceEntry = entry.getValue();
            String address = entry.getKey();

            if (deviceEntry.firstSeenTime >= recentWindowStart && !deviceEntry.singlePod) {
                // device belongs to the group of new devices
                if (earbudsMode < 0 || earbudsMode == deviceEntry.model) {
                    if (deviceEntry.rssi > maxNew) {
                        maxNew = deviceEntry.rssi;
                        maxNewAddress = address;
                    }
                }
            }

            if (deviceEntry.firstSeenTime >= recentWindowStart && deviceEntry.singlePod) {
                // device belongs to the group of new devices
                if (earbudsMode < 0 || earbudsMode == deviceEntry.model) {
                    if (deviceEntry.rssi > max) {
                        max = deviceEntry.rssi;
                        maxAddress = address;
                    }
                }
            }
        }

        // swap old device with the new one
        if (maxNewAddress != null) {
            if (!TextUtils.equals(maxNewAddress, currentAddress)) {
                if (TextUtils.equals(oldAddress, maxNewAddress)) {
                    currentAddress = maxNewAddress;
                    LOG.debug(String.format("New device check: switched to new address %s", maxNewAddress));
                }
            }
        } else if (maxAddress != null) {
            if (!TextUtils.equals(maxAddress, currentAddress)) {
                if (TextUtils.equals(oldAddress, maxAddress)) {
                    currentAddress = maxAddress;
                    LOG.debug(String.format("New device check: switched to single new address %s", maxAddress));
                }
            }
        }

        return currentAddress;
    }

    /**
     * Logs the payload, ignores advertisements without manufacturer data or with 6 or fewer bytes,
     * and records the address, then lets pickNewDevice or selectCurrentAddress decide whether this
     * address drives the battery fields.
     */
    private void handleScanResult(ScanResult result) {
        BluetoothDevice btDevice = result.getDevice();
        ScanRecord record = result.getScanRecord();
        int rssi = result.getRssi();
        byte[] data = record.getManufacturerSpecificData(BluetoothHelper.BLE_MANUFACTURER_ID);

        StringBuilder sb = new StringBuilder();
        if (data != null) {
            boolean isSignalLow = false;
            for (byte b : data) {
                sb.append(String.format("%02X ", b));
            }
            LOG.info(String.format("%s (%d) %s", btDevice.getAddress(), rssi, sb.toString()));

            if (data.length <= 6) {
                return;
            }

            // The two nibbles of data[6] give the pod levels: 0x7A gives 75 and 100, while a
            // nibble of 11 to 15 gives -1 and marks the entry single-pod.
            int statusBit1 = (data[6] & 0xF0) >> 4;
            int statusBit2 = data[6] & 0xF;
            int batteryLeft = toBatteryLevel(statusBit1);
            int batteryRight = toBatteryLevel(statusBit2);

            if (batteryLeft == BluetoothHelper.BATTERY_LEVEL_UNKNOWN
                    || batteryRight == BluetoothHelper.BATTERY_LEVEL_UNKNOWN) {
                isSignalLow = true;
            }

            long currentTime = System.currentTimeMillis();
            int devId = detectEarbudsModel(data);
            // The first entry since the map was cleared opens both windows: new devices count from
            // 10 s before now, and pickNewDevice decides until 10 s after.
            if (devices.isEmpty()) {
                newDeviceWindowEnd = currentTime + RECENT_DEVICES_NEW_DELTA;
                recentWindowStart = currentTime - RECENT_DEVICES_DELTA;
            }
            updateDevice(btDevice.getAddress(), rssi, isSignalLow, devId);

            // Within the opening window only pickNewDevice is consulted, and model detection
            // through updateEarbudsMode is skipped.
            if (currentTime <= newDeviceWindowEnd) {
                String newAddress = pickNewDevice(btDevice.getAddress());
                if (TextUtils.equals(btDevice.getAddress(), newAddress)) {
                    updateBatteryFromData(btDevice.getAddress(), data);
                }
                return;
            }

            // After that, selectCurrentAddress decides, and only the selected address updates the
            // model and the battery state.
            String address = selectCurrentAddress();
            if (TextUtils.equals(btDevice.getAddress(), address)) {
                updateEarbudsMode(data);
                updateBatteryFromData(btDevice.getAddress(), data);
            }
        }
    }

    /**
     * A value of 0 or more stops automatic model detection and restricts device selection to that
     * model; -1 restores both.
     */
    public void setEarbudsMode(int earbudsMode) {
        this.earbudsMode = earbudsMode;
    }

    /**
     * Needs at least nine bytes. Bit 0x20 of data[5] tells which pod owns the high nibble of
     * data[6] and the primary flags, and clear means left. Example: data[5]=0x2A and data[6]=0x7A
     * give left 100 and right 75, with the primary in-ear bit 0x08 applied to the right pod.
     * data[7] holds the case level in its low nibble and the charge flags 0x10, 0x20 and 0x40; a
     * clear data[8] bit 0x08 means the lid is open.
     */
    private void updateBatteryFromData(String address, byte[] data) {
        if (data.length <= 8) {
            return;
        }

        boolean leftPrimary = (data[5] & 0x20) == 0;
        this.batteryAddress = address;

        int statusBit1 = (data[6] & 0xF0) >> 4;
        int statusBit2 = data[6] & 0xF;
        int batteryLeft = toBatteryLevel(statusBit1);
        int batteryRight = toBatteryLevel(statusBit2);
        caseBattery = toBatteryLevel(data[7] & 0xF);

        boolean primaryCharging = (data[7] & 0x20) != 0;
        boolean secondaryCharging = (data[7] & 0x10) != 0;
        caseCharging = (data[7] & 0x40) != 0;
        caseLidOpen = (data[8] & 0x08) == 0;

        boolean primaryInEar = (data[5] & 0x8) != 0;
        boolean secondaryInEar = (data[5] & 0x2) != 0;

        leftBattery = leftPrimary ? batteryLeft : batteryRight;
        rightBattery = leftPrimary ? batteryRight : batteryLeft;
        leftCharging = leftPrimary ? primaryCharging : secondaryCharging;
        rightCharging = leftPrimary ? secondaryCharging : primaryCharging;
        leftInEar = leftPrimary ? primaryInEar : secondaryInEar;
        rightInEar = leftPrimary ? secondaryInEar : primaryInEar;

        postBatteryReport(address);
    }

    /**
     * Reads four tracker bytes: left, right and case levels through toBatteryLevel (8 gives 85),
     * then data[3] bits 0 to 5 as left and right in-ear, left, right and case charging, and lid
     * open. Example: data[3]=0x21 marks the left pod in ear and the lid open. The report is posted
     * with a null address, and batteryAddress is left unchanged.
     */
    public void onTrackerData(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        leftBattery = toBatteryLevel(data[0]);
        rightBattery = toBatteryLevel(data[1]);
        caseBattery = toBatteryLevel(data[2]);

        leftInEar = (data[3] & (1 << 0)) != 0;
        rightInEar = (data[3] & (1 << 1)) != 0;
        leftCharging = (data[3] & (1 << 2)) != 0;
        rightCharging = (data[3] & (1 << 3)) != 0;
        caseCharging = (data[3] & (1 << 4)) != 0;
        caseLidOpen = (data[3] & (1 << 5)) != 0;

        postBatteryReport(null);
    }

    /**
     * Starting stops the earbud scan and starts the tracker scan a second later through the
     * handler. Stopping removes the pending tracker timeout and stops the tracker callback;
     * userCancelled true, as from the timeout, posts a cancel TrackerEvent.
     */
    private void setTrackerScanning(boolean scanning, boolean userCancelled) {
        if (!isBluetoothOn()) {
            return;
        }

        if (scanning) {
            stopLeScan();
            handler.sendEmptyMessageDelayed(MSG_START_SCANNING_TRACKER, 1000L);
        } else {
            handler.removeMessages(MSG_STOP_SCANNING_TRACKER);
            leScanner.stopScan(trackerScanCallback);
            LOG.info("Stopped scanning tracker");

            if (userCancelled) {
                eventBus.post(new TrackerEvent(true));
            }
        }
    }

    public interface DeviceConnectListener {
        void onDeviceConnected();
    }

    public interface HeadsetListener {
        void onHeadsetConnected();
    }

    /**
     * onScoOnTimeout is called with true both when a SCO-on attempt times out and when audio
     * connects while one is pending.
     */
    public interface ScoOnCallback {
        void onScoOnTimeout(boolean retry);
    }

    public interface ScoOffCallback {
        void onScoOffTimeout();
    }
}
