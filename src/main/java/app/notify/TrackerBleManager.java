/*
 * Keeps a Bluetooth LE link to a tracker device on top of the Nordic BleManager library and routes
 * what the device sends to the rest of the app. Service discovery in the nested GATT callback
 * fills the characteristic fields, and initialize then marks the link connected and applies the
 * voice service's control flag and headset state. Data notifications go to the headset monitor's
 * parser, battery notifications to a BatteryListener, and a one-shot firmware string read to an
 * AddressListener. The first device to become ready is saved in settings. Every disconnect
 * schedules connectSaved five seconds later, so the link comes back until forgetDevice clears the
 * saved address.
 */
package app.notify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableBoolean;

import app.lookup.SettingsHelper;
import app.model.ActiveValue;
import app.model.EventBus;

import com.syterex.assistantTrigger.service.VoiceCommandService;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerBleManager extends BleManager {
    /**
     * The tracker service and its data and control characteristics. isRequiredServiceSupported
     * looks these up and requires the control characteristic to support plain writes.
     */
    public static final UUID TRACKER_SERVICE_UUID = UUID.fromString("00001f23-1212-efde-1523-785feabcd124");
    static final UUID TRACKER_DATA_UUID = UUID.fromString("00001f24-1212-efde-1523-785feabcd124");
    static final UUID TRACKER_CONTROL_UUID = UUID.fromString("00001f25-1212-efde-1523-785feabcd124");

    /**
     * Standard Bluetooth SIG Battery Service with Battery Level, and Device Information with
     * Firmware Revision String, written as full 128-bit UUIDs on the Bluetooth base UUID.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    final static Logger LOG = LoggerFactory.getLogger(TrackerBleManager.class);

    /**
     * Set by TrackerGattCallback.isRequiredServiceSupported after service discovery; shouldClearCacheWhenDisconnected returns its negation.
     */
    boolean supported;
    /**
     * Set true in initialize and false in onServicesInvalidated; startBatteryMonitoring refuses to
     * run while it is false.
     */
    ObservableBoolean connectionState;
    /**
     * Supplies the control flag and headset state used during initialize, and the headset monitor
     * that parses tracker data bytes.
     */
    VoiceCommandService voiceService;

    /**
     * Null until discovery finds them. setControlFlag, setControlMode and
     * setDataNotificationEnabled do nothing while their characteristic is null, and
     * onServicesInvalidated resets data and control to null.
     */
    BluetoothGattCharacteristic dataCharacteristic;
    BluetoothGattCharacteristic controlCharacteristic;
    BluetoothGattCharacteristic batteryCharacteristic;
    BluetoothGattCharacteristic firmwareCharacteristic;

    /**
     * Set by startAddressMonitoring and startBatteryMonitoring. Nothing in this class clears them
     * afterwards.
     */
    private AddressListener addressListener;
    private BatteryListener batteryListener;

    /**
     * Runs on the main looper and ignores every message code except 1. onDeviceDisconnected posts
     * that code, and each disconnect posts its own delayed message.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                connectSaved();
        }
    };

    /**
     * Handles the result of the firmware revision read started by startAddressMonitoring. It
     * decodes the value as a string from offset 0 and passes only a non-empty result to the
     * listener.
     */
    private final DataReceivedCallback addressCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            String s = data.getStringValue(0);
            if (!TextUtils.isEmpty(s)) {
                addressListener.onAddress(s);
            } else {
                logInvalidData(device, data);
            }
        }

        public void logInvalidData(@NonNull final BluetoothDevice device, @Nullable final Data data) {
            LOG.error("Invalid data received: " + data);
        }
    };
    private final DataReceivedCallback batteryCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            // Accepted only when size() is exactly 1. Readings outside 0 to 100, or arriving before
            // a listener is set, are dropped without logging.
            if (data.size() == 1) {
                // UINT8 gives values from 0 to 255, so only the upper bound can actually reject a
                // reading. For example, a byte 0xFF reads as 255 and is dropped.
                int i = data.getIntValue(Data.FORMAT_UINT8, 0);
                if (i >= 0 && i <= 100 && batteryListener != null) {
                    batteryListener.onBatteryLevel(i);
                }
            } else
                logInvalidData(device, data);
            // Notifications stay on while a listener takes the readings.
            if (batteryListener == null)
                disableNotifications(batteryCharacteristic).enqueue();
        }

        public void logInvalidData(@NonNull final BluetoothDevice device, @Nullable final Data data) {
            LOG.error("Invalid data received: " + data);
        }
    };
    /**
     * Delivers tracker data notifications once setDataNotificationEnabled(true) has registered
     * this callback.
     */
    private final DataReceivedCallback dataCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            // Payloads with size() below 4 are logged and never reach the tracker data processor.
            if (data.size() >= 4) {
                // Builds a hex dump for the log, with each byte as two uppercase digits and a
                // trailing space. For example, bytes 0x0A and 0xFF log as "0A FF ". A negative
                // Java byte still prints as two digits because the formatter adds 256 to it.
                StringBuilder builder = new StringBuilder();
                byte[] bytes = data.getValue();
                for (byte value : bytes) {
                    builder.append(String.format("%02X ", value));
                }
                LOG.info(String.format("Received bytes: %s", builder.toString()));
                // The whole raw array is passed on, not just the first four bytes.
                voiceService.getHeadsetMonitor().parseCaseData(bytes);
            } else
                logInvalidData(device, data);
        }

        public void logInvalidData(@NonNull final BluetoothDevice device, @Nullable final Data data) {
            LOG.error("Invalid data received: " + data);
        }
    };
    /**
     * Made on first use: BleManager asks for it while its own constructor runs.
     */
    private BleManagerGattCallback gattCallback;
    /**
     * Registered in the constructor through setGattCallbacks. Apart from logging, only disconnect
     * and ready states trigger any action.
     */
    private final BleManagerCallbacks connectionObserver = new BleManagerCallbacks() {
        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            LOG.info("connected");
        }

        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            LOG.info("connecting");
        }

        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
            LOG.info("disconnected");
            // connectSaved runs 5000 ms later on the main thread and does nothing if no address is
            // saved.
            reconnectHandler.sendEmptyMessageDelayed(1, 5000);
        }

        @Override
        public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
            LOG.info("linkloss");
        }

        @Override
        public void onBondingRequired(@NonNull BluetoothDevice device) {
            LOG.info(String.format("bond required for device %s", device.getAddress()));
        }

        @Override
        public void onBonded(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device %s bonded", device.getAddress()));
        }

        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {

        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device ready %s", device.getAddress()));

            // Once an address is saved, later ready devices return here. They skip persisting, the
            // event post and bonding.
            if (!TextUtils.isEmpty(SettingsHelper.getStringPref(getContext(),
                    "KEY_PREF_TRACKER_ADDRESS", null))) {
                return;
            }

            // Saves address and name before posting ActiveValue(true), so event receivers already
            // find the device in settings.
            SettingsHelper.putStringPref(TrackerBleManager.this.getContext(), "KEY_PREF_TRACKER_ADDRESS",
                    device.getAddress());
            SettingsHelper.putStringPref(TrackerBleManager.this.getContext(), "KEY_PREF_TRACKER_NAME",
                    device.getName());
            LOG.info(String.format("Persisted device: %s", device.getAddress()));
            EventBus.getInstance().post(new ActiveValue(true));

            // BOND_NONE excludes both an existing bond and a bond already in progress, so
            // createBond is not started twice.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                device.createBond();
            }
        }

        @Override
        public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device %s not supported", device.getAddress()));
        }

        @Override
        public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optional) {
            LOG.info(String.format("found device %s", device.getAddress()));
        }

        @Override
        public void onBondingFailed(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device %s bonding failed", device.getAddress()));
        }

        @Override
        public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
            LOG.error(String.format("Error from device %s %d (%s)", device.getAddress(),
                    errorCode, message));
        }
    };

    /**
     * The voice service serves as the library's context. connectionState is created before any
     * connection can call initialize, which dereferences it.
     */
    public TrackerBleManager(VoiceCommandService service) {
        super(service);
        this.connectionState = new ObservableBoolean();
        this.voiceService = service;

        setGattCallbacks(connectionObserver);
    }

    /**
     * Resolves the saved address through the default adapter and reconnects. It is a no-op when
     * hasSavedAddress is false.
     */
    public void connectSaved() {
        if (!hasSavedAddress()) {
            return;
        }
        String trackerAddress = SettingsHelper.getStringPref(getContext(),
                "KEY_PREF_TRACKER_ADDRESS", null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(trackerAddress);

        connectDevice(device);
    }

    public void connectDevice(BluetoothDevice device) {
        // With autoConnect the Android stack waits for the device to come into range instead of
        // failing after a short direct attempt.
        connect(device).useAutoConnect(true).enqueue();
    }

    /**
     * Writes one byte, 0x01 for true and 0x00 for false. initialize calls it with the voice
     * service's flag right after connecting.
     */
    public void setControlFlag(boolean flag) {
        if (controlCharacteristic == null) {
            return;
        }

        if (flag) {
            writeCharacteristic(controlCharacteristic, new byte[]{0x01}).enqueue();
        } else {
            writeCharacteristic(controlCharacteristic, new byte[]{0x00}).enqueue();
        }
    }

    /**
     * The listener and notification callback are set before notifications are enabled, so the
     * first battery notification already finds both.
     */
    public void startBatteryMonitoring(BatteryListener listener) {
        if (!connectionState.get()) {
            return;
        }
        batteryListener = listener;

        setNotificationCallback(batteryCharacteristic).with(batteryCallback);
        enableNotifications(batteryCharacteristic).enqueue();
    }

    public ObservableBoolean getConnectedState() {
        return connectionState;
    }

    /**
     * Reads the firmware revision characteristic once; addressCallback hands the resulting string
     * to the listener. Unlike battery monitoring, this does not check connectionState.
     */
    public void startAddressMonitoring(AddressListener listener) {
        addressListener = listener;
        readCharacteristic(firmwareCharacteristic).with(addressCallback).enqueue();
    }

    /**
     * A missing preference (default null) and an empty string both count as no saved device.
     */
    public boolean hasSavedAddress() {
        return !TextUtils.isEmpty(SettingsHelper.getStringPref(getContext(), "KEY_PREF_TRACKER_ADDRESS", null));
    }

    /**
     * The preferences are cleared before the disconnect, so the reconnect it schedules finds no
     * address and stops.
     */
    public void forgetDevice() {
        SettingsHelper.putStringPref(getContext(), "KEY_PREF_TRACKER_ADDRESS", null);
        SettingsHelper.putStringPref(getContext(), "KEY_PREF_TRACKER_NAME", null);
        disconnect().enqueue();
    }

    public void setDataNotificationEnabled(boolean flag) {
        if (dataCharacteristic == null) {
            return;
        }

        // The low-power priority in the off branch matches what TrackerGattCallback.initialize
        // requests when notifications start disabled.
        if (flag) {
            LOG.info("enabling tracker notification");
            // The callback is registered before enabling notifications, so no early packet misses
            // dataCallback. Balanced priority is requested while data is flowing.
            setNotificationCallback(dataCharacteristic).with(dataCallback);
            enableNotifications(dataCharacteristic).enqueue();
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED).enqueue();
        } else {
            LOG.info("disabling tracker notification");
            disableNotifications(dataCharacteristic).enqueue();
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER).enqueue();
        }
    }

    /**
     * Shares the control characteristic with setControlFlag, writing 0x02 when listening and 0x03
     * otherwise. Queued writes reach the device in the order they were requested.
     */
    public void setControlMode(boolean listening) {
        if (controlCharacteristic == null) {
            return;
        }

        if (listening) {
            writeCharacteristic(controlCharacteristic, new byte[]{0x02}).enqueue();
        } else {
            writeCharacteristic(controlCharacteristic, new byte[]{0x03}).enqueue();
        }
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // True whenever isRequiredServiceSupported found a required characteristic missing or the
        // control characteristic not writable.
        return !supported;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        if (gattCallback == null) {
            gattCallback = new TrackerGattCallback(this);
        }
        return gattCallback;
    }

    /**
     * Receives levels already checked to lie within 0 to 100.
     */
    public interface BatteryListener {
        void onBatteryLevel(int level);
    }

    /**
     * Receives only non-empty strings.
     */
    public interface AddressListener {
        void onAddress(String address);
    }

    /**
     * Reads and writes the manager's fields directly, so it stays nested in the manager.
     */
    static class TrackerGattCallback extends BleManagerGattCallback {
        /**
         * Held so discovery results and connection state land on the manager's fields.
         */
        final TrackerBleManager manager;

        TrackerGattCallback(TrackerBleManager manager) {
            super();
            this.manager = manager;
        }

        /**
         * The library calls this after isRequiredServiceSupported returns true. Enabling data
         * notifications requests balanced priority itself, so only the headset-off branch asks for
         * low power here.
         */
        @Override
        protected void initialize() {
            TrackerBleManager.LOG.info("initializing");
            manager.connectionState.set(true);
            manager.setControlFlag(manager.voiceService.getControlFlag());

            if (manager.voiceService.isHeadsetOn()) {
                manager.setDataNotificationEnabled(true);
            } else {
                manager.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER).enqueue();
            }
        }

        @Override
        public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(TrackerBleManager.TRACKER_SERVICE_UUID);
            if (service != null) {
                manager.dataCharacteristic = service.getCharacteristic(TrackerBleManager.TRACKER_DATA_UUID);
                manager.controlCharacteristic = service.getCharacteristic(TrackerBleManager.TRACKER_CONTROL_UUID);
            }
            boolean hasControl = manager.controlCharacteristic != null
                    && ((manager.controlCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0);

            service = gatt.getService(TrackerBleManager.BATTERY_SERVICE_UUID);
            if (service != null) {
                manager.batteryCharacteristic = service.getCharacteristic(TrackerBleManager.BATTERY_LEVEL_UUID);
            }
            service = gatt.getService(TrackerBleManager.DEVICE_INFO_SERVICE_UUID);
            if (service != null) {
                manager.firmwareCharacteristic = service.getCharacteristic(TrackerBleManager.FIRMWARE_REVISION_UUID);
            }
            // True only when all four characteristics were found and the control one accepts plain
            // writes.
            manager.supported = !(manager.dataCharacteristic == null
                    || manager.controlCharacteristic == null || !hasControl
                    || manager.batteryCharacteristic == null
                    || manager.firmwareCharacteristic == null);
            return manager.supported;
        }

        @Override
        protected void onServicesInvalidated() {
            TrackerBleManager.LOG.info("device disconnected");
            manager.dataCharacteristic = null;
            manager.controlCharacteristic = null;
            manager.connectionState.set(false);
        }
    }
}
