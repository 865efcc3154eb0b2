/*
 * Test helpers that supply device state Robolectric leaves out: connected Bluetooth earbuds,
 * notification access, playable media, a bound app service and a fresh view-model factory. Tests
 * call connectEarbuds, playAnyMedia or grantNotificationAccess before building screens or
 * services, then createService or bindService; every created service controller stays in a static
 * list until destroyServices runs, normally from an After method. texts and views walk a view tree
 * depth first for assertions, and idle advances the paused main looper's clock.
 */
package com.syterex.assistantTrigger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import android.content.ComponentName;
import android.content.Intent;

import com.syterex.assistantTrigger.service.VoiceCommandService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the Android host does and Robolectric leaves out: binding the app's service creates it and
 * hands its binder to the screens that bind.
 */
public final class Host {
    /**
     * No instances; every member is static.
     */
    private Host() {
    }

    /**
     * Bluetooth on, the app allowed to use it, and earbuds with the app's service UUID connected
     * through the headset profile.
     */
    public static BluetoothDevice connectEarbuds() {
        Application app = RuntimeEnvironment.getApplication();
        // Both runtime permissions are granted so the app's Bluetooth scan and connect calls pass
        // their permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device gets a fixed address and a UUID list holding the service UUID, so code that
        // checks a device's UUIDs accepts it.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")});
        // The headset is made without running its constructor, lists the device as connected, and
        // is registered as the HEADSET profile proxy, so a getProfileProxy request for that
        // profile receives it.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // AudioManager reports Bluetooth SCO as usable outside calls.
        shadowOf(app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        return device;
    }

    /** Lets the main thread run for a while of the test's clock. */
    public static void idle(Duration d) {
        // Advances the main looper's fake clock by d and runs every task due by then; with the
        // paused looper, posted work runs only through this or another idle call.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The texts a person sees on a screen: those of shown text views. */
    public static List<String> texts(View view) {
        // isShown also checks every ancestor's visibility, so text inside a hidden group is
        // skipped; empty texts are kept.
        List<String> out = new ArrayList<>();
        for (TextView text : views(view, TextView.class)) {
            if (text.isShown()) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** The views of a type in a tree, in drawing order. */
    public static <T> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The view is checked before its children, so a parent precedes its descendants and
        // siblings keep child order; a matching group is both added and descended into.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    /**
     * The device plays every media source it is given, each lasting 3 s.
     */
    public static void playAnyMedia() {
        // Every source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Notification access granted to the app's listener, as the user does in the system settings.
     */
    public static void grantNotificationAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // The secure setting holds package/class component names; the app's listener component is
        // written there as the system would on a grant.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.syterex.assistantTrigger.service.NotificationService");
    }

    /**
     * Static, so it spans tests; entries come from createService and bindService and leave only
     * through destroyServices.
     */
    private static final List<ServiceController<VoiceCommandService>> services = new ArrayList<>();

    /**
     * Destroys the services a test created, so that their bus subscriptions end with the test.
     */
    public static void destroyServices() {
        // Destroys in creation order, then empties the list, so a second call does nothing and the
        // next test starts with none.
        for (ServiceController<VoiceCommandService> s : services) {
            s.destroy();
        }
        services.clear();
    }

    /**
     * Builds the service with the given intent and runs only onCreate; onStartCommand is not
     * called. The controller is recorded for destroyServices.
     */
    public static ServiceController<VoiceCommandService> createService(Intent start) {
        ServiceController<VoiceCommandService> controller = Robolectric.buildService(VoiceCommandService.class, start).create();
        services.add(controller);
        return controller;
    }

    /**
     * A process has one application; Robolectric makes one each test, while the view-model
     * factory keeps the first it saw. Forgetting it lets view models get this test's application.
     */
    public static void newProcess() {
        // The field is cleared by reflection, so this depends on the lifecycle library keeping a
        // static field of that name.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    public static ServiceController<VoiceCommandService> bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // The binding below is registered for this exact intent, action included.
        Intent intent = new Intent(app, VoiceCommandService.class)
                .setAction("com.syterex.assistantTrigger.actions.VoiceCommandService");
        ServiceController<VoiceCommandService> controller = createService(intent);
        // onBind runs once here and its binder is stored, so every matching bind gets the same
        // binder from the one created service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VoiceCommandService.class), controller.get().onBind(intent));
        return controller;
    }
}
