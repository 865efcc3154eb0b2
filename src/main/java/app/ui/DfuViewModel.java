/*
 * Connects the tracker held by the bound voice service to LiveData for the UI and starts firmware
 * updates through the Nordic DFU library. Once the service connects, onServiceReady mirrors the
 * tracker's connected state into ready, watches it through trackerCallback, starts battery and
 * address monitoring, and either loads the stored tracker or raises connectRequest. ActiveValue
 * events from the EventBus reload the stored tracker. startDfu sends the firmware the UI placed in
 * firmwareUri and firmwareName to trackerAddress. onCleared undoes both listener registrations.
 */
package app.ui;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.databinding.Observable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syterex.assistantTrigger.service.DfuService;

import app.model.EventBus;
import app.model.SingleEventLiveData;
import app.model.ActiveValue;

import app.notify.TrackerBleManager;

import app.lookup.AirPodsBatteryMonitor;
import app.lookup.SettingsHelper;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfuViewModel extends VoiceServiceViewModel
{
    private static final Logger logger;
    /**
     * The getters return these fields directly. connectRequest, firmwareName, firmwareUri and
     * progress are handed out as MutableLiveData so callers can write them.
     */
    private MutableLiveData batteryIcon;
    private MutableLiveData batteryPercent;
    private MutableLiveData connectRequest;
    private MutableLiveData firmwareName;
    private MutableLiveData firmwareUri;
    private MutableLiveData hasTracker;
    private SingleEventLiveData navigation;
    private MutableLiveData progress;
    private final DfuProgressListener progressListener;
    private MutableLiveData ready;
    private MutableLiveData statusMessage;
    /**
     * Null until onServiceReady. reset, connectDevice and trackerCallback dereference it, so they
     * must run only after the service is bound.
     */
    private TrackerBleManager tracker;
    private Observable.OnPropertyChangedCallback trackerCallback;
    private MutableLiveData trackerName;
    private MutableLiveData trackerAddress;

    static {
        logger = LoggerFactory.getLogger(DfuViewModel.class);
    }

    public DfuViewModel(final Application application) {
        super(application);
        // Runs on each change of the tracker's connected state: ready takes the new value, and on
        // a connect the request flag is cleared and monitoring is started again.
        this.trackerCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(final Observable sender, final int propertyId) {
                DfuViewModel.this.ready.setValue(DfuViewModel.this.tracker.getConnectedState().get());
                // The cast unboxes ready's value, so this relies on the line above having set a
                // non-null value.
                if ((boolean) DfuViewModel.this.ready.getValue()) {
                    DfuViewModel.this.getConnectRequest().setValue(false);
                    DfuViewModel.this.observeTracker();
                }
            }
        };
        this.trackerName = new MutableLiveData();
        this.trackerAddress = new MutableLiveData();
        this.statusMessage = new MutableLiveData();
        this.connectRequest = new MutableLiveData();
        this.hasTracker = new MutableLiveData();
        this.ready = new MutableLiveData();
        this.batteryPercent = new MutableLiveData();
        this.batteryIcon = new MutableLiveData();
        this.progress = new MutableLiveData();
        this.navigation = new SingleEventLiveData();
        this.firmwareName = new MutableLiveData();
        this.firmwareUri = new MutableLiveData();
        // Only logs the DFU stages; no LiveData, including progress, is changed by it.
        this.progressListener = new DfuProgressListenerAdapter() {
            public void onDeviceConnecting(final String deviceAddress) {
                DfuViewModel.logger.debug("connecting");
            }

            public void onDeviceDisconnecting(final String deviceAddress) {
            }

            public void onDfuAborted(final String deviceAddress) {
                DfuViewModel.logger.debug("Dfu aboved");
            }

            public void onDfuCompleted(final String deviceAddress) {
                DfuViewModel.logger.debug("Dfu completed");
            }

            public void onDfuProcessStarting(final String deviceAddress) {
                DfuViewModel.logger.debug("Dfu process starting");
            }

            public void onEnablingDfuMode(final String deviceAddress) {
                DfuViewModel.logger.debug("Enabling DFU mode");
            }

            public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
                DfuViewModel.logger.error(String.format("Dfu progress errored %d (%s)", error, message));
            }

            public void onFirmwareValidating(final String deviceAddress) {
                DfuViewModel.logger.debug("Validating firmware");
            }

            public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
                DfuViewModel.logger.debug(String.format("Dfu progress reported %d", percent));
            }
        };
        // The same object is unregistered in onCleared, so the listener lives exactly as long as
        // the view model.
        DfuServiceListenerHelper.registerProgressListener(this.getApplication(), this.progressListener);
        // The subscription joins disposables, which the base class disposes in onCleared.
        this.disposables.add(EventBus.getInstance().subscribe(ActiveValue.class, this::onEvent));
    }

    private void onBatteryChanged(final int level) {
        this.batteryPercent.setValue(level);
        // batteryPercent and batteryIcon always change together from the same level.
        this.batteryIcon.setValue(SettingsHelper.getBatteryIconRes(level, false));
    }

    private void onEvent(final ActiveValue activeValue) {
        this.restoreTracker(activeValue);
    }

    private void onStatusChanged(final String status) {
        this.statusMessage.setValue(status);
    }

    /**
     * Called from onServiceReady and again on each reconnect through trackerCallback. Battery
     * levels feed onBatteryChanged and the address monitor's strings feed onStatusChanged.
     */
    private void observeTracker() {
        this.tracker.startBatteryMonitoring(this::onBatteryChanged);
        this.tracker.startAddressMonitoring(this::onStatusChanged);
    }

    private void restoreTracker(final ActiveValue activeValue) {
        // An inactive event changes nothing and does not clear the tracker fields. An active one
        // loads the stored address (null if none) and name (default "Acme Tag"), and sets
        // hasTracker to true even when the address is null.
        if (activeValue.active) {
            final String address = SettingsHelper.getStringPref(this.getApplication(), "KEY_PREF_TRACKER_ADDRESS", null);
            final String name = SettingsHelper.getStringPref(this.getApplication(), "KEY_PREF_TRACKER_NAME", "Acme Tag");
            this.hasTracker.setValue(true);
            this.trackerAddress.setValue(address);
            this.trackerName.setValue(name);
        }
    }

    public LiveData getAddress() {
        return this.trackerAddress;
    }

    public LiveData getBatteryIcon() {
        return this.batteryIcon;
    }

    public LiveData getBatteryPercent() {
        return this.batteryPercent;
    }

    public MutableLiveData getConnectRequest() {
        return this.connectRequest;
    }

    public MutableLiveData getFirmwareName() {
        return this.firmwareName;
    }

    public MutableLiveData getFirmwareUri() {
        return this.firmwareUri;
    }

    public LiveData getHasTracker() {
        return this.hasTracker;
    }

    public LiveData getNavigation() {
        return this.navigation;
    }

    public MutableLiveData getProgress() {
        return this.progress;
    }

    public LiveData getReady() {
        return this.ready;
    }

    public LiveData getStatus() {
        return this.statusMessage;
    }

    public TrackerBleManager getTracker() {
        return this.tracker;
    }

    public LiveData getTrackerName() {
        return this.trackerName;
    }

    /**
     * Forgets the device in the manager first, then empties the tracker fields and sets ready to
     * false. batteryIcon, progress and the firmware fields keep their values.
     */
    public void reset() {
        this.tracker.forgetDevice();
        this.hasTracker.setValue(false);
        this.trackerAddress.setValue(null);
        this.trackerName.setValue(null);
        this.batteryPercent.setValue(null);
        this.statusMessage.setValue(null);
        this.ready.setValue(false);
    }

    public void startTracking() {
        // Stops any tracker scan, then sets connectRequest to true; trackerCallback sets it back
        // to false once the tracker reports connected.
        this.service.getHeadsetMonitor().stopTrackerScan(true);
        this.getConnectRequest().setValue(true);
    }

    public void connectDevice(final BluetoothDevice bluetoothDevice) {
        // Scanning is switched off before connecting, and connectRequest is raised the same way as
        // in startTracking.
        this.service.getHeadsetMonitor().setScanning(false);
        this.tracker.connectDevice(bluetoothDevice);
        this.getConnectRequest().setValue(true);
    }

    public void requestNavigation() {
        this.navigation.setValue(Boolean.TRUE);
    }

    public void startDfu() {
        // Returns only when both firmware fields are null. For example, a set uri with a null name
        // goes on, and setZip receives the null name.
        if (this.firmwareUri.getValue() == null && this.firmwareName.getValue() == null) {
            return;
        }
        // The DFU service needs this notification channel to exist before it starts.
        DfuServiceInitiator.createDfuNotificationChannel(this.getApplication());
        try {
            // trackerAddress chooses the target device, and setKeepBond(true) keeps the bond after
            // the update.
            final DfuServiceInitiator initiator = new DfuServiceInitiator((String)this.trackerAddress.getValue()).setKeepBond(true).setForceDfu(false)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            initiator.setZip((Uri)this.firmwareUri.getValue(), (String)this.firmwareName.getValue());
            initiator.start(this.getApplication(), DfuService.class);
        }
        catch (final Exception ex) {
            // Any failure while building or starting the request is logged and not rethrown, so
            // the caller gets no signal.
            DfuViewModel.logger.error(Log.getStackTraceString(ex));
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        DfuServiceListenerHelper.unregisterProgressListener(this.getApplication(), this.progressListener);
        final TrackerBleManager tracker = this.tracker;
        // The tracker is still null if the service never connected, so the callback is removed
        // only when one was added.
        if (tracker != null) {
            tracker.getConnectedState().removeOnPropertyChangedCallback(this.trackerCallback);
        }
    }

    @Override
    protected void onServiceReady() {
        this.tracker = this.service.getTracker();
        // ready is set before the callback is added, so it starts from the current state instead
        // of waiting for the next change.
        this.ready.setValue(this.tracker.getConnectedState().get());
        this.tracker.getConnectedState().addOnPropertyChangedCallback(this.trackerCallback);
        this.observeTracker();
        final AirPodsBatteryMonitor monitor = this.service.getHeadsetMonitor();
        final String address = SettingsHelper.getStringPref(this.getApplication(), "KEY_PREF_TRACKER_ADDRESS", null);
        // With no stored address, the scan stops and a connect request is raised. Otherwise the
        // stored address and name fill the tracker fields, matching restoreTracker for an active
        // event.
        if (TextUtils.isEmpty(address)) {
            monitor.stopTrackerScan(true);
            this.getConnectRequest().setValue(true);
        }
        else {
            final String name = SettingsHelper.getStringPref(this.getApplication(), "KEY_PREF_TRACKER_NAME", "Acme Tag");
            this.hasTracker.setValue(true);
            this.trackerAddress.setValue(address);
            this.trackerName.setValue(name);
        }
    }
}
