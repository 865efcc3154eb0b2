package app.notify;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.e_2;

/**
 * Reads and writes the manager's package-private fields directly, so it has to stay in app.notify.
 */
class TrackerGattCallback extends e_2.e_3 {
    final TrackerBleManager manager;

    TrackerGattCallback(TrackerBleManager manager) {
        // e_3 is an inner class of e_2, so its superclass constructor needs the manager as the
        // enclosing instance.
        manager.super();
        this.manager = manager;
    }

    @Override
    protected void b0() {
        TrackerBleManager.LOG.info("initializing");
        // Set before the calls below. ObservableBoolean notifies observers synchronously, and
        // startBatteryMonitoring returns early while this is false.
        manager.connectionState.set(true);
        manager.setControlFlag(manager.voiceService.getControlFlag());

        if (manager.voiceService.isDataNotificationEnabled()) {
            manager.setDataNotificationEnabled(true);
        } else {
            manager.f1(2).d();
        }
    }

    @Override
    public boolean f0(@NonNull BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(TrackerBleManager.TRACKER_SERVICE_UUID);
        if (service != null) {
            manager.dataCharacteristic = service.getCharacteristic(TrackerBleManager.TRACKER_DATA_UUID);
            manager.controlCharacteristic = service.getCharacteristic(TrackerBleManager.TRACKER_CONTROL_UUID);
        }
        // Needs the WRITE bit. For example, properties 0x0A (READ 0x02 | WRITE 0x08) pass, while
        // 0x02 alone fails.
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
        // Supported only with all four characteristics present and a writable control; any one
        // missing rejects the device.
        manager.supported = !(manager.dataCharacteristic == null
                || manager.controlCharacteristic == null || !hasControl
                || manager.batteryCharacteristic == null
                || manager.firmwareCharacteristic == null);
        return manager.supported;
    }

    @Override
    protected void v0() {
        TrackerBleManager.LOG.info("device disconnected");
        // Cleared so that the control and data setters become no-ops until the next discovery.
        manager.dataCharacteristic = null;
        manager.controlCharacteristic = null;
        manager.connectionState.set(false);
    }
}
