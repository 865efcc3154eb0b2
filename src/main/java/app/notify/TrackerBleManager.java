package app.notify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableBoolean;

import app.lookup.SettingsHelper;
import app.model.ActiveValue;
import app.model.EventHub;

import com.syterex.assistantTrigger.service.VoiceCommandService;

import java.util.UUID;

import no.nordicsemi.android.ble.e_2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a single tracker. The first device that becomes ready is stored in settings and is
 * reconnected from there until forgetDevice clears it.
 */
public class TrackerBleManager extends e_2 {
    /**
     * Vendor 128-bit UUIDs. The service, data and control UUIDs differ only in the first group
     * (1f23, 1f24, 1f25).
     */
    public static final UUID TRACKER_SERVICE_UUID = UUID.fromString("00001f23-1212-efde-1523-785feabcd124");
    static final UUID TRACKER_DATA_UUID = UUID.fromString("00001f24-1212-efde-1523-785feabcd124");
    static final UUID TRACKER_CONTROL_UUID = UUID.fromString("00001f25-1212-efde-1523-785feabcd124");

    /**
     * Bluetooth SIG 16-bit assigned numbers on the base UUID: battery service 0x180F, battery
     * level 0x2A19, device information 0x180A, firmware revision string 0x2A26.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    final static Logger LOG = LoggerFactory.getLogger(TrackerBleManager.class);

    /**
     * Set by TrackerGattCallback.f0 after service discovery; k1 returns its negation.
     */
    boolean supported;
    ObservableBoolean connectionState;
    VoiceCommandService voiceService;

    BluetoothGattCharacteristic dataCharacteristic;
    BluetoothGattCharacteristic controlCharacteristic;
    BluetoothGattCharacteristic batteryCharacteristic;
    BluetoothGattCharacteristic firmwareCharacteristic;

    private AddressListener addressListener;
    private BatteryListener batteryListener;

    /**
     * Bound to the main looper, so connectSaved always runs on the main thread whichever thread
     * posted the message.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one posted here, sent 5000 ms after each disconnect.
            if (msg.what == 1)
                connectSaved();
        }
    };

    private final T4.a_2 addressCallback = new T4.a_2() {
        @Override
        public void a(@NonNull BluetoothDevice device, @NonNull U4.a_2 data) {
            String s = data.b(0);
            if (!TextUtils.isEmpty(s)) {
                addressListener.onAddress(s);
            } else {
                logInvalidData(device, data);
            }
        }

        public void logInvalidData(@NonNull final BluetoothDevice device, @Nullable final U4.a_2 data) {
            LOG.error("Invalid data received: " + data);
        }
    };
    private final T4.a_2 batteryCallback = new T4.a_2() {
        @Override
        public void a(@NonNull BluetoothDevice device, @NonNull U4.a_2 data) {
            // Accepted only when f() is exactly 1. Readings outside 0 to 100, or arriving before a
            // listener is set, are dropped without logging.
            if (data.f() == 1) {
                int i = data.a(17, 0);
                if (i >= 0 && i <= 100 && batteryListener != null) {
                    batteryListener.onBatteryLevel(i);
                }
            } else
                logInvalidData(device, data);
            // Runs after every battery callback, whether or not the value was valid.
            o0(batteryCharacteristic).d();
        }

        public void logInvalidData(@NonNull final BluetoothDevice device, @Nullable final U4.a_2 data) {
            LOG.error("Invalid data received: " + data);
        }
    };
    private final T4.a_2 dataCallback = new T4.a_2() {
        @Override
        public void a(@NonNull BluetoothDevice device, @NonNull U4.a_2 data) {
            // Payloads with f() below 4 are logged and never reach the tracker data processor.
            if (data.f() >= 4) {
                StringBuilder builder = new StringBuilder();
                byte[] bytes = data.d();
                // Hex dump for the log; for example, bytes 0x0A and 0xFF give "0A FF ".
                for (byte value : bytes) {
                    builder.append(String.format("%02X ", value));
                }
                LOG.info(String.format("Received bytes: %s", builder.toString()));
                voiceService.getTrackerDataProcessor().processTrackerData(bytes);
            } else
                logInvalidData(device, data);
        }

        public void logInvalidData(@NonNull final BluetoothDevice device, @Nullable final U4.a_2 data) {
            LOG.error("Invalid data received: " + data);
        }
    };
    private final e_3 gattCallback = new TrackerGattCallback(this);
    private final no.nordicsemi.android.ble.j_2 connectionObserver = new no.nordicsemi.android.ble.j_2() {
        @Override
        public void i(@NonNull BluetoothDevice device) {
            LOG.info("connected");
        }

        @Override
        public void e(@NonNull BluetoothDevice device) {
            LOG.info("connecting");
        }

        @Override
        public void c(@NonNull BluetoothDevice device) {
            LOG.info("disconnected");
            // Retries after 5 s. Once forgetDevice has cleared the address, connectSaved returns
            // at once and no further connect is attempted.
            reconnectHandler.sendEmptyMessageDelayed(1, 5000);
        }

        @Override
        public void k(@NonNull BluetoothDevice device) {
            LOG.info("linkloss");
        }

        @Override
        public void j(@NonNull BluetoothDevice device) {
            LOG.info(String.format("bond required for device %s", device.getAddress()));
        }

        @Override
        public void g(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device %s bonded", device.getAddress()));
        }

        @Override
        public void f(@NonNull BluetoothDevice device) {

        }

        @Override
        public void a(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device ready %s", device.getAddress()));

            // An already stored address wins. Later devices are neither persisted nor bonded, so
            // the first tracker stays until forgetDevice.
            if (!TextUtils.isEmpty(SettingsHelper.getStringPref(v0(),
                    "KEY_PREF_TRACKER_ADDRESS", null))) {
                return;
            }

            SettingsHelper.putStringPref(TrackerBleManager.this.v0(), "KEY_PREF_TRACKER_ADDRESS",
                    device.getAddress());
            SettingsHelper.putStringPref(TrackerBleManager.this.v0(), "KEY_PREF_TRACKER_NAME",
                    device.getName());
            LOG.info(String.format("Persisted device: %s", device.getAddress()));
            EventHub.getInstance().post(new ActiveValue(true));

            // Bonding starts only for an unbonded device; BOND_BONDING and BOND_BONDED are left as
            // they are.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                device.createBond();
            }
        }

        @Override
        public void d(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device %s not supported", device.getAddress()));
        }

        @Override
        public void l(@NonNull BluetoothDevice device, boolean optional) {
            LOG.info(String.format("found device %s", device.getAddress()));
        }

        @Override
        public void h(@NonNull BluetoothDevice device) {
            LOG.info(String.format("device %s bonding failed", device.getAddress()));
        }

        @Override
        public void m(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
            LOG.error(String.format("Error from device %s %d (%s)", device.getAddress(),
                    errorCode, message));
        }
    };

    public TrackerBleManager(VoiceCommandService service) {
        super(service);
        this.connectionState = new ObservableBoolean();
        this.voiceService = service;

        // Registered in the constructor so the first connection is already logged and a disconnect
        // arms the retry.
        h1(connectionObserver);
    }

    public void connectSaved() {
        // Without a saved address there is nothing valid to hand to getRemoteDevice.
        if (!hasSavedAddress()) {
            return;
        }
        String trackerAddress = SettingsHelper.getStringPref(v0(),
                "KEY_PREF_TRACKER_ADDRESS", null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(trackerAddress);

        connect(device);
    }

    public void connect(BluetoothDevice device) {
        n0(device).A(true).d();
    }

    public void setControlFlag(boolean flag) {
        // This is null before discovery and after a disconnect, so calls made then are ignored,
        // not queued.
        if (controlCharacteristic == null) {
            return;
        }

        // Control bytes 0x01 and 0x00 here; setControlMode writes 0x02 and 0x03 to the same
        // characteristic.
        if (flag) {
            m1(controlCharacteristic, new byte[]{0x01}).d();
        } else {
            m1(controlCharacteristic, new byte[]{0x00}).d();
        }
    }

    public void startBatteryMonitoring(BatteryListener listener) {
        // While disconnected, the listener is not stored either, so it must be passed again after
        // connecting.
        if (!connectionState.get()) {
            return;
        }
        batteryListener = listener;

        i1(batteryCharacteristic).d(batteryCallback);
        r0(batteryCharacteristic).d();
    }

    public ObservableBoolean getConnectionState() {
        return connectionState;
    }

    public void startAddressMonitoring(AddressListener listener) {
        addressListener = listener;
        e1(firmwareCharacteristic).v(addressCallback).d();
    }

    public boolean hasSavedAddress() {
        return !TextUtils.isEmpty(SettingsHelper.getStringPref(v0(), "KEY_PREF_TRACKER_ADDRESS", null));
    }

    public void forgetDevice() {
        // Clearing the address also ends the reconnect retries, since connectSaved checks
        // hasSavedAddress.
        SettingsHelper.putStringPref(v0(), "KEY_PREF_TRACKER_ADDRESS", null);
        SettingsHelper.putStringPref(v0(), "KEY_PREF_TRACKER_NAME", null);
        p0().d();
    }

    public void setDataNotificationEnabled(boolean flag) {
        if (dataCharacteristic == null) {
            return;
        }

        // f1(2) in the off branch matches what TrackerGattCallback.b0 sends when notifications
        // start disabled.
        if (flag) {
            LOG.info("enabling tracker notification");
            i1(dataCharacteristic).d(dataCallback);
            r0(dataCharacteristic).d();
            f1(0).d();
        } else {
            LOG.info("disabling tracker notification");
            o0(dataCharacteristic).d();
            f1(2).d();
        }
    }

    public void setControlMode(boolean listening) {
        // Like setControlFlag, this does nothing until discovery has found the control
        // characteristic.
        if (controlCharacteristic == null) {
            return;
        }

        if (listening) {
            m1(controlCharacteristic, new byte[]{0x02}).d();
        } else {
            m1(controlCharacteristic, new byte[]{0x03}).d();
        }
    }

    @Override
    protected boolean k1() {
        // True whenever f0 found a required characteristic missing or the control characteristic
        // not writable.
        return !supported;
    }

    @NonNull
    @Override
    protected e_3 w0() {
        return gattCallback;
    }

    public interface BatteryListener {
        void onBatteryLevel(int level);
    }

    public interface AddressListener {
        void onAddress(String address);
    }
}
