/*
 * Holds the tracker screen's state as LiveData and ties it to the shared tracker helper, stored
 * preferences and the Nordic DFU library. onInitialize fetches the helper, mirrors its connected
 * state and subscribes serviceStateCallback to it. It then either starts a scan when no tracker
 * address is stored or publishes the stored address and name. Listeners set up by observeService
 * push battery levels and messages into the LiveData. A DFU progress listener is registered at
 * construction and removed, together with the state callback, in b(), while startDfu sends
 * firmware to the stored address.
 */
package com.syterex.assistantTrigger.viewmodel;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.databinding.Observable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import shared.common.core.events.SingleLiveEvent;
import shared.common.core.events.TrackerPersistedEvent;

import com.syterex.assistantTrigger.service.DfuService;
import com.syterex.assistantTrigger.service.TrackerHelper;
import com.syterex.assistantTrigger.utility.AirPodsPrefs;
import com.syterex.assistantTrigger.utility.BluetoothHelper;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerActivityViewModel extends BaseViewModel {
    private static final Logger logger = LoggerFactory.getLogger(TrackerActivityViewModel.class);

    /**
     * Assigned in onInitialize and null before that, which is why b() checks it; observeService,
     * reset, getService and connectDevice rely on it being set.
     */
    private TrackerHelper service;
    // Refreshes the connection state and, once connected, starts listening to the tracker
    private Observable.OnPropertyChangedCallback serviceStateCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            connected.a(service.getConnectedState().e());
            // Every change reported while connected runs observeService again, so the level and
            // message listeners are replaced each time.
            if (connected.getValue()) {
                // Connecting is cleared here once a connection is seen, ending the state set by
                // startScan, connectDevice or the scan branch of onInitialize.
                getConnecting().a(false);
                observeService();
            }
        }
    };
    /**
     * Name and address come from preferences, battery and message come from the helper's
     * listeners, and reset hands null to most of these.
     */
    private MutableLiveData<String> name = new MutableLiveData<>();
    private MutableLiveData<String> address = new MutableLiveData<>();
    private MutableLiveData<String> message = new MutableLiveData<>();
    private MutableLiveData<Boolean> connecting = new MutableLiveData<>();
    private MutableLiveData<Boolean> hasTracker = new MutableLiveData<>();
    private MutableLiveData<Boolean> connected = new MutableLiveData<>();
    private MutableLiveData<Integer> batteryLevel = new MutableLiveData<>();
    private MutableLiveData<Integer> batteryPercent = new MutableLiveData<>();
    private MutableLiveData<Boolean> updateRequest = new MutableLiveData<>();
    /**
     * A SingleLiveEvent, set only by showDialog.
     */
    private SingleLiveEvent<Boolean> dialogRequest = new SingleLiveEvent<>();
    /**
     * initPacketPath and firmwareUri are exposed as MutableLiveData so the screen can fill them in
     * before startDfu reads them.
     */
    private MutableLiveData<String> initPacketPath = new MutableLiveData<>();
    private MutableLiveData<Uri> firmwareUri = new MutableLiveData<>();

    /**
     * Only logs each DFU stage; no callback here changes any of the view model's LiveData.
     */
    private final DfuProgressListener dfuProgressListener =
            new DfuProgressListenerAdapter() {
                @Override
                public void onDeviceConnecting(String deviceAddress) {
                    logger.debug("connecting");
                }

                @Override
                public void onDeviceDisconnecting(String deviceAddress) {

                }

                @Override
                public void onDfuAborted(String deviceAddress) {
                    logger.debug("Dfu aboved");
                }

                @Override
                public void onDfuCompleted(String deviceAddress) {
                    logger.debug("Dfu completed");
                }

                @Override
                public void onDfuProcessStarting(String deviceAddress) {
                    logger.debug("Dfu process starting");
                }

                @Override
                public void onEnablingDfuMode(String deviceAddress) {
                    logger.debug("Enabling DFU mode");
                }

                @Override
                public void onError(String deviceAddress, int error, int errorType, String message) {
                    logger.error(String.format("Dfu progress errored %d (%s)", error, message));
                }

                @Override
                public void onFirmwareValidating(String deviceAddress) {
                    logger.debug("Validating firmware");
                }

                @Override
                public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                              int currentPart, int partsTotal) {
                    logger.debug(String.format("Dfu progress reported %d", percent));
                }
            };

    {
        // Runs at construction, before the constructor body, and is paired with the unregister
        // call in b().
        DfuServiceListenerHelper.registerProgressListener(c(), dfuProgressListener);
    }

    public TrackerActivityViewModel(Application application) {
        super(application);
    }

    private void observeService() {
        // Raw level and converted percent are published together, so both observers see the same
        // reading.
        this.service.setLevelListener(new TrackerHelper.LevelListener() {
            @Override
            public void onLevelReceived(int level) {
                batteryLevel.a(level);
                batteryPercent.a(AirPodsPrefs.toPercent(level, false));
            }
        });
        this.service.setMessageListener(new TrackerHelper.MessageListener() {
            @Override
            public void onMessageEmited(String msg) {
                message.a(msg);
            }
        });
    }

    @Override
    protected void onInitialize() {
        service = App.getTrackerHelper();
        // The current state is read before the callback is attached so observers start with a
        // value instead of waiting for the first change.
        connected.a(service.getConnectedState().e());
        service.getConnectedState().a(serviceStateCallback);
        // Called straight away, connected or not; the callback calls it again on later
        // connections.
        observeService();

        BluetoothHelper bluetoothHelper = App.getBluetoothHelper();

        String trackerAddress = AirPodsPrefs.getString(c(), "KEY_PREF_TRACKER_ADDRESS", null);
        // A null default means a missing key and an empty string take the same path: scan and mark
        // as connecting.
        if (TextUtils.isEmpty(trackerAddress)) {
            bluetoothHelper.setScanning(true);
            getConnecting().a(true);
        } else {
            // Falls back to "Sample Beacon" when an address is stored without a name.
            String trackerName = AirPodsPrefs.getString(c(), "KEY_PREF_TRACKER_NAME", "Sample Beacon");
            hasTracker.a(true);
            address.a(trackerAddress);
            name.a(trackerName);
        }
    }

    public LiveData<String> getAddress() {
        return address;
    }

    public LiveData<Integer> getBatteryLevel() {
        return batteryLevel;
    }

    public LiveData<Integer> getBatteryPercent() {
        return batteryPercent;
    }

    public MutableLiveData<String> getInitPacketPath() {
        return initPacketPath;
    }

    public MutableLiveData<Uri> getFirmwareUri() {
        return firmwareUri;
    }

    public LiveData<String> getMessage() {
        return message;
    }

    public LiveData<Boolean> getHasTracker() {
        return hasTracker;
    }

    public MutableLiveData<Boolean> getConnecting() {
        return connecting;
    }

    public LiveData<String> getName() {
        return name;
    }

    public LiveData<Boolean> getConnected() {
        return connected;
    }

    @c.e.a.h
    @Keep
    public void onTrackerPersisted(TrackerPersistedEvent event) {
        // Events with persisted false are ignored; otherwise the stored address and name are
        // re-read, as in the stored-tracker branch of onInitialize.
        if (event.persisted) {
            String address = AirPodsPrefs.getString(c(), "KEY_PREF_TRACKER_ADDRESS", null);
            String name = AirPodsPrefs.getString(c(), "KEY_PREF_TRACKER_NAME", "Sample Beacon");
            hasTracker.a(true);
            this.address.a(address);
            this.name.a(name);
        }
    }

    public LiveData<Boolean> getDialogRequest() {
        return dialogRequest;
    }

    public MutableLiveData<Boolean> getUpdateRequest() {
        return updateRequest;
    }

    public TrackerHelper getService() {
        return service;
    }

    /**
     * The tracker is removed from the helper first, then the shown state is cleared; connecting,
     * the update request and the firmware fields are left as they are.
     */
    public void reset() {
        service.removeTracker();
        this.hasTracker.a(false);
        this.address.a((String) null);
        this.name.a((String) null);
        this.batteryLevel.a((Integer) null);
        this.batteryPercent.a((Integer) null);
        this.message.a((String) null);
        this.connected.a(false);
    }

    public void startScan() {
        // Same steps as the empty-address branch of onInitialize.
        App.getBluetoothHelper().setScanning(true);
        getConnecting().a(true);
    }

    public void showDialog() {
        dialogRequest.a(true);
    }

    public void startDfu() {
        // Returns only when both inputs are null; with just firmwareUri set, for example, it
        // continues and passes null as the init packet to setZip.
        if (firmwareUri.getValue() == null && initPacketPath.getValue() == null) return;

        // Android O (API 26) and later need a notification channel before the DFU service can post
        // its notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(c());
        }
        try {
            // Targets whatever address is currently published, keeps the bond, does not force DFU
            // and allows buttonless secure DFU.
            final DfuServiceInitiator starter = new DfuServiceInitiator(address.getValue())
                    .setKeepBond(true)
                    .setForceDfu(false)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            Uri extFileUri = firmwareUri == null ? null : firmwareUri.getValue();
            String initPacketUri = initPacketPath == null ? null : initPacketPath.getValue();
            starter.setZip(extFileUri, initPacketUri);
            starter.start(c(), DfuService.class);
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    @Override
    protected void b() {
        // super.b() runs first, then both subscriptions made elsewhere in this class are undone.
        super.b();
        DfuServiceListenerHelper.unregisterProgressListener(c(), dfuProgressListener);
        // Null when onInitialize never ran, in which case no callback was attached.
        if (this.service != null) {
            this.service.getConnectedState().b(serviceStateCallback);
        }
    }

    public void connectDevice(BluetoothDevice device) {
        // Scanning is turned off before connecting; connecting stays true until
        // serviceStateCallback reports the connection.
        App.setScanEnabled(false);
        this.service.connect(device);
        getConnecting().a(true);
    }
}
