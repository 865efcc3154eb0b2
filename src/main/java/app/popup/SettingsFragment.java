package app.popup;

import Y3.a_2;
import C2.b_2;
import R3.k_2;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.model.CountValue;
import app.model.EventBus;
import app.model.LabelValue;
import app.model.PercentageIconEvent;
import app.model.TextValue;
import app.model.TitleValue;

import app.lookup.AirPodsBatteryMonitor;
import app.lookup.PermissionUtils;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.AppDialogPreference;
import com.syterex.assistantTrigger.activity.PermissionHelpActivity;
import com.syterex.assistantTrigger.activity.TrackerActivity;
import com.syterex.assistantTrigger.activity.WebviewActivity;
import com.syterex.assistantTrigger.service.VoiceCommandService;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends PreferenceFragmentCompat  {
    private Preference doubleTapTriggerPref;
    private Preference doubleTapDelayPref;
    private Preference autoShowBatteryPref;
    private Preference autoUpdateBatteryNotificationPref;
    private Preference earDetectionPref;
    private Preference showBlackAirpodsPref;
    private Preference colorBatteryPref;
    private Preference disableTriggerScreenOnPref;
    private Preference batteryOptimizationPref;
    private Preference backgroundLocationPref;
    private Preference configureTrackerPref;
    private Preference versionPref;
    private Preference buyAnnouncerPref;
    private Preference speakPushNotificationPref;
    private Preference announcerKeepNotificationPref;
    private Preference announcerSpeakCallerPref;
    private Preference announcerUseContactsPref;
    private Preference announcerDisableIfUnlockedPref;
    private Preference batteryThemePref;
    private Preference widgetBackgroundPref;
    private Preference widgetTextColorPref;
    private a_2 disposables = new a_2();
    private PreferenceCategory behaviourCategory;
    private PreferenceCategory chinesePhoneCategory;
    private String logFileName;
    private String appVersion;
    private PreferenceCategory announcerCategory;
    private boolean ready = false;
    private static final Logger logger = LoggerFactory.getLogger(SettingsFragment.class);
    private boolean serviceBound = false;
    private VoiceCommandService voiceService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            logger.debug("service bound");
            serviceBound = true;
            VoiceCommandService.LocalBinder b = (VoiceCommandService.LocalBinder) binder;
            voiceService = b.getService();
            refreshPreferences();
        }

        public void onServiceDisconnected(ComponentName arg) {
            serviceBound = false;
        }
    };

    /**
     * Always returns true, so every change is kept. Side effects are gated by ready, so the
     * initial calls from initPreference only set summaries and never post events, restart the
     * activity or switch night mode.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, value) -> {
        String stringValue = value.toString();
        switch (preference.w()) {
            case "setting_airpods_gen":
                ListPreference ps = (ListPreference) preference;
                int index = ps.T0(stringValue);
                // Throws NumberFormatException for a non-numeric value; the stored default is "0".
                int count = Integer.parseInt(stringValue);

                // Set the summary to reflect the new value.
                preference.D0(index >= 0 ? ps.U0()[index] : null);

                // A count above 0 marks the model as chosen by hand and is broadcast; 0 clears the
                // manual flag and posts nothing.
                if (ready) {
                    PermissionUtils.putBooleanPref(y(), "setting_earbuds_model_manual", count > 0);

                    if (count > 0) {
                        EventBus.getInstance().post(new CountValue(count));
                        // voiceService stays null until the service connection delivers; the
                        // CountValue event is still posted without it.
                        if (voiceService != null)
                            voiceService.getBatteryMonitor().setAirpodsModel(count);
                    }
                }
                break;
            case "setting_battery_theme":
            case "setting_widget_text_color":
            case "setting_widget_background":
            case "setting_case_battery_timeout":
            case "setting_doubletap_delay":
            case "setting_popup_delay":
                updateListPreferenceSummary(preference, stringValue);
                break;
            case "setting_language":
                updateListPreferenceSummary(preference, stringValue);
                if (ready) {
                    // "d" follows the system language
                    switch (stringValue) {
                        case "d":
                            T3.a_2.d().i(y(), Resources.getSystem().getConfiguration().getLocales().get(0));
                            break;
                        // This needs its own case because new Locale("zh-TW") would take the whole
                        // string as the language code instead of splitting off the region.
                        case "zh-TW":
                            T3.a_2.d().i(y(), Locale.TRADITIONAL_CHINESE);
                            break;
                        default:
                            T3.a_2.d().i(y(), new Locale(stringValue));
                            break;
                    }
                    PermissionUtils.restartActivity(r());
                }
                break;
            case "setting_night_mode":
                updateListPreferenceSummary(preference, stringValue);
                if (ready) {
                    // Values are AppCompatDelegate night-mode constants; the default "-1" is
                    // MODE_NIGHT_FOLLOW_SYSTEM.
                    int currentNightMode = Integer.parseInt(stringValue);
                    AppCompatDelegate.setDefaultNightMode(currentNightMode);
                }
                break;
        }
        return true;
    };

    /**
     * Changes are dropped while the service is unbound and are not replayed later;
     * refreshPreferences re-checks part of the state once the service connects. The listener is
     * registered in P0 and unregistered in K0.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = (sharedPreferences, key) -> {
        if (voiceService == null) return;

        switch (key) {
            case "setting_assistant_enabled":
                if (PermissionUtils.isAssistantEnabled(y())) {
                    voiceService.startAssistantTrigger();
                    // Resetting the counter to 0 before prompting lets the notification help open
                    // again, up to twice, each time the feature is switched back on.
                    PermissionUtils.putLongPref(y(), "KEY_PREF_PROMPT_FOR_NOTIFICATION", 0L);
                    promptNotificationPermission();
                } else {
                    voiceService.stopAssistantTrigger();
                }
                break;
            case "setting_2doubletap_trigger":
                if (PermissionUtils.isDoubleTapTriggerEnabled(y())) {
                    View view = r().getLayoutInflater().inflate(R.layout.permission_doubletap_automation_dialog, null);
                    TextView tv1 = view.findViewById(R.id.steps1);
                    tv1.setMovementMethod(LinkMovementMethod.getInstance());
                    TextView tv2 = view.findViewById(R.id.steps2);
                    tv2.setMovementMethod(LinkMovementMethod.getInstance());
                    TextView tv3 = view.findViewById(R.id.steps3);
                    tv3.setMovementMethod(LinkMovementMethod.getInstance());

                    Dialog dialog = new b_2(r())
                            .N(R.string.permission_title)
                            .t(view)
                            .J(R.string.ok, SettingsFragment::dismissDialog)
                            .a();

                    // Showing a dialog on a finishing activity throws
                    // WindowManager.BadTokenException, so the dialog is skipped there.
                    if (!r().isFinishing()) {
                        dialog.show();
                    }
                }
                break;
            case "setting_auto_update_battery_notificationbar":
                if (PermissionUtils.isAutoUpdateBatteryNotification(y())) {
                    // Always cancels before showing, so turning this on rebuilds the notification
                    // instead of keeping an older one.
                    voiceService.cancelBatteryNotification();
                    voiceService.showBatteryNotification();
                    PermissionUtils.checkBluetoothPermission(r());
                } else {
                    voiceService.cancelBatteryNotification();
                }
                break;
            case "setting_announcer_speak_caller_number":
                PermissionUtils.putLongPref(y(), "KEY_PREF_PROMPT_FOR_NOTIFICATION", 0L);
                requestCallerPermission();
                break;
            case "setting_keep_notification":
                // Turning this off stops the kept notification only when no device is connected;
                // while connected it stays.
                if (voiceService.shouldKeepNotification()) {
                    voiceService.startKeepNotification();
                } else if (!voiceService.isDeviceConnected()) {
                    voiceService.stopKeepNotification();
                }
                break;
            case "setting_ear_detection":
                if (voiceService.isEarDetectionEnabled()) {
                    voiceService.getPlaybackMonitor().setEarDetectionEnabled(true);
                    voiceService.setEarDetectionActive(true);
                    PermissionUtils.putLongPref(y(), "KEY_PREF_PROMPT_FOR_NOTIFICATION", 0L);
                    promptNotificationPermission();
                } else {
                    voiceService.getPlaybackMonitor().setEarDetectionEnabled(false);
                    voiceService.setEarDetectionActive(false);
                }
                break;
            case "setting_percentage_status_bar_icon":
                EventBus.getInstance().post(new PercentageIconEvent());
                break;
            // The theme and widget keys are also handled by preferenceChangeListener. That one
            // sets the summary, and this one updates the dependent preferences and widgets.
            case "setting_battery_theme":
                updateBatteryThemeState();
                break;
            case "setting_widget_background":
                // The text colour preference depends on the background value, so it must be
                // re-evaluated before the widgets redraw.
                updateWidgetTextColorState();
                PermissionUtils.updateBatteryWidgets(y());
                break;
            case "setting_widget_text_color":
                PermissionUtils.updateBatteryWidgets(y());
                break;
            case "setting_announcer_use_contacts":
                requestContactsPermission();
                break;
        }
    };

    /**
     * Runs the listener once with the stored value, or defaultValue when the key is absent, so
     * summaries match saved values. It must be called while ready is still false.
     */
    private void initPreference(Preference preference, String defaultValue) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.b(preference.q()).getString(preference.w(), defaultValue));
    }

    private void requestCallerPermission() {
        // Does nothing unless the caller-number option is on. The listener is started right after
        // the request, whatever the grant result.
        if (!voiceService.shouldSpeakCallerNumber()) {
            return;
        }

        requestPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
        voiceService.startCallerNumberListener();
    }

    private void requestContactsPermission() {
        if (!voiceService.shouldUseContacts()) {
            return;
        }
        requestPermissions(PermissionUtils.CONTACTS_PERMISSIONS);
    }

    private void updateWidgetTextColorState() {
        // Tied to setting_widget_background equalling 2; call again whenever that setting changes.
        widgetTextColorPref.s0(PermissionUtils.getWidgetBackground(y()) == 2);
    }

    private void updateBatteryThemeState() {
        showBlackAirpodsPref.s0(PermissionUtils.getBatteryTheme(y()) == 0);
    }

    private boolean openPermissionHelp(Preference p) {
        Intent i = new Intent(r(), PermissionHelpActivity.class);
        i.putExtra("pageIndex", 2);
        startActivity(i);
        return true;
    }

    private boolean openTracker(Preference pref) {
        startActivity(new Intent(r(), TrackerActivity.class));
        return true;
    }

    @Override
    public void K0() {
        super.K0();
        PreferenceManager.b(y()).unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
    }

    @Override
    public void P0() {
        super.P0();
        PreferenceManager.b(y()).registerOnSharedPreferenceChangeListener(sharedPrefsListener);
        refreshPreferences();
    }

    @Override
    public void h(Preference p) {
        // A picker already tagged "AppPreference" means one is showing, so a second tap does not
        // stack another.
        if (M().f0("AppPreference") != null) {
            return;
        }
        if (p instanceof AppDialogPreference) {
            AppPickerFragment f = AppPickerFragment.newInstance(p.w());
            f.setTargetFragment(this, 0);
            f.a2(M(), "AppPreference");
        } else {
            super.h(p);
        }
    }

    public void updateAnnouncerSettings() {
        updateAnnouncerState(PermissionUtils.alwaysEnabled(y(), "PREF_KEY_ANNOUNCER", false));
    }

    public void updateBlackAirpodsSettings() {
        updateBlackAirpodsState(PermissionUtils.alwaysEnabled(y(), "PREF_KEY_BLACK_AIRPODS", false));
    }

    public void updatePremiumSettings() {
        updatePremiumState(PermissionUtils.alwaysEnabled(y(), "PREF_KEY_PREMIUM", false));
    }

    @Override
    public void U1(Bundle savedInstanceState, String rootKey) {
        // Order matters: the XML must be loaded before any c(...) lookup, every field must be
        // assigned before updatePremiumState and the state helpers run, and ready is set last.
        setPreferencesFromResource(R.xml.app_preferences, rootKey);

        initPreference(c("setting_doubletap_delay"), "5");
        initPreference(c("setting_airpods_gen"), "0");
        initPreference(c("setting_night_mode"), "-1");
        initPreference(c("setting_popup_delay"), "20");
        initPreference(c("setting_language"), "d");
        initPreference(c("setting_battery_theme"), "0");
        initPreference(c("setting_widget_background"), "0");
        initPreference(c("setting_widget_text_color"), "0");
        initPreference(c("setting_case_battery_timeout"), "2");

        c("setting_help_battery").setOnPreferenceClickListener((preference) -> {
            Intent intent = new Intent(y(), WebviewActivity.class);
            intent.putExtra("extra.url", "https://help.example/battery");
            startActivity(intent);
            return true;
        });

        c("setting_help_assistant").setOnPreferenceClickListener((preference) -> {
            Intent intent = new Intent(y(), WebviewActivity.class);
            intent.putExtra("extra.url", "https://help.example/trigger");
            startActivity(intent);
            return true;
        });

        c("setting_help_announcer").setOnPreferenceClickListener((preference) -> {
            Intent intent = new Intent(y(), WebviewActivity.class);
            intent.putExtra("extra.url", "https://help.example/announcer");
            startActivity(intent);
            return true;
        });
        c("setting_rateus").setOnPreferenceClickListener((p) -> {
            PermissionUtils.openAppStore(y());
            return true;
        });
        c("setting_help_translation").setOnPreferenceClickListener((p) -> {
            PermissionUtils.sendEmail(r(), "Help translation");
            return true;
        });
        c("setting_share").setOnPreferenceClickListener((p) -> {
            shareAppLink();
            return true;
        });
        // Each request gets a fresh random name. uploadLog reads the same field when the
        // TitleValue event arrives, so a later tap replaces the name used for the pending upload.
        c("setting_sendlog").setOnPreferenceClickListener((p) -> {
            logFileName = UUID.randomUUID().toString() + ".log";
            voiceService.getLogCollector().requestUpload(logFileName);
            return true;
        });

        versionPref = c("version");
        try {
            PackageInfo pInfo = y().getPackageManager().getPackageInfo(y().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error(Log.getStackTraceString(e));
        }

        doubleTapTriggerPref = c("setting_2doubletap_trigger");
        doubleTapDelayPref = c("setting_doubletap_delay");
        autoShowBatteryPref = c("setting_auto_show_battery");
        autoUpdateBatteryNotificationPref = c("setting_auto_update_battery_notificationbar");
        earDetectionPref = c("setting_ear_detection");
        colorBatteryPref = c("setting_color_battery");
        showBlackAirpodsPref = c("setting_show_black_airpods_dark3d");
        disableTriggerScreenOnPref = c("setting_disable_trigger_assistant_screen_on");
        batteryOptimizationPref = c("setting_battery_optimiztion");
        backgroundLocationPref = c("setting_background_location_permission_missing");
        configureTrackerPref = c("setting_configure_tracker");
        behaviourCategory = (PreferenceCategory) c("category_behaviour");
        chinesePhoneCategory = (PreferenceCategory) c("category_chinesephone");
        announcerCategory = (PreferenceCategory) c("category_announcer");
        buyAnnouncerPref = c("setting_buy_announcer");
        speakPushNotificationPref = c("setting_speak_push_notification_apps");
        announcerKeepNotificationPref = c("setting_announcer_keep_notification");
        announcerSpeakCallerPref = c("setting_announcer_speak_caller_number");
        announcerUseContactsPref = c("setting_announcer_use_contacts");
        announcerDisableIfUnlockedPref = c("setting_announcer_disable_if_unlocked");
        batteryThemePref = c("setting_battery_theme");
        widgetBackgroundPref = c("setting_widget_background");
        widgetTextColorPref = c("setting_widget_text_color");

        updateBatteryThemeTitles();
        // Starts with premium features locked; refreshPreferences unlocks them once the service is
        // bound and PREF_KEY_PREMIUM is set.
        updatePremiumState(false);
        updateWidgetTextColorState();
        updateBatteryThemeState();

        c("setting_speak_push_notification_apps").setOnPreferenceClickListener((preference) -> {
            if (!PermissionUtils.isNotificationListenerEnabled(y())) {
                startActivity(new Intent(y(), PermissionHelpActivity.class));
                return true;
            }
            return false;
        });

        ready = true;
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);

        Intent bindIntent = new Intent(y(), VoiceCommandService.class);
        bindIntent.setAction("com.syterex.assistantTrigger.actions.VoiceCommandService");
        // The binding is undone in z0, but only after onServiceConnected has set serviceBound.
        y().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Every subscription goes into disposables so z0 can release them together.
        disposables.a(EventBus.getInstance().subscribe(CountValue.class, this::onAirpodsGenChanged));
        disposables.a(EventBus.getInstance().subscribe(TextValue.class, this::updatePriceSummary));
        disposables.a(EventBus.getInstance().subscribe(TitleValue.class, this::uploadLogAsync));
    }

    @Override
    public void z0() {
        super.z0();
        disposables.e();
        if (serviceBound) {
            try {
                y().unbindService(serviceConnection);
            } catch (Exception e) {
                logger.error(Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void T0(View view, Bundle savedInstanceState) {
        super.T0(view, savedInstanceState);
        ListView v = view.findViewById(android.R.id.list);
        if (v != null) ViewCompat.t0(v, false);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    private void refreshPreferences() {
        // Called both from P0 and on service connection; whichever happens last does the work,
        // since both g0() and a bound service are required.
        if (!g0() || voiceService == null) return;

        updatePremiumSettings();
        updateAnnouncerSettings();
        updateBlackAirpodsSettings();

        AirPodsBatteryMonitor ble = voiceService.getBatteryMonitor();
        // A locked battery monitor keeps the model picker locked and shows the premium_required
        // summary.
        if (ble != null && !ble.isUnlocked()) {
            Preference prefAirpods = c("setting_airpods_gen");
            prefAirpods.s0(false);
            prefAirpods.x0(R.layout.widget_lock);
            prefAirpods.C0(R.string.premium_required);
        }

        backgroundLocationPref.H0(false);
        if (chinesePhoneCategory != null && batteryOptimizationPref != null) {
            PowerManager powerManager = (PowerManager) voiceService.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(y().getPackageName())) {
                batteryOptimizationPref.H0(true);
                batteryOptimizationPref.setOnPreferenceClickListener(preference -> openPermissionHelp(preference));
            } else {
                batteryOptimizationPref.H0(false);
            }
        }

        if (configureTrackerPref != null)
            configureTrackerPref.setOnPreferenceClickListener(preference -> openTracker(preference));

        SwitchPreferenceCompat useContactsPref = (SwitchPreferenceCompat) c("setting_announcer_use_contacts");
        // The contacts switch may stay on only while contacts permission is held; this re-check
        // runs on every refresh, catching permissions revoked elsewhere.
        if (useContactsPref != null && useContactsPref.N0() && !PermissionUtils.hasContactsPermission(y())) {
            useContactsPref.O0(false);
        }

        SwitchPreferenceCompat speakCallerNumberPref = (SwitchPreferenceCompat) c("setting_announcer_speak_caller_number");
        if (speakCallerNumberPref != null && speakCallerNumberPref.N0()) {
            // Without phone-state permission the caller-number switch is forced off; with it, the
            // listener is restarted on each refresh.
            if (PermissionUtils.hasPhoneStatePermission(y()))
                voiceService.startCallerNumberListener();
            else
                speakCallerNumberPref.O0(false);
        }

        checkAnnouncerPermissions();
    }

    private void checkAnnouncerPermissions() {
        // Notification access is needed by any of these three features, so any one of them
        // triggers the prompt.
        if (PermissionUtils.isAssistantEnabled(y()) || voiceService.isEarDetectionEnabled() || voiceService.shouldSpeakCallerNumber()) {
            promptNotificationPermission();
        }
    }

    // Opens the permission help at most twice until the counter is reset
    private void promptNotificationPermission() {
        long prompted = PermissionUtils.getLongPref(y(), "KEY_PREF_PROMPT_FOR_NOTIFICATION");
        // Stops at 2. Only enabling the assistant, ear detection or caller-number speaking resets
        // the counter to 0.
        if (!PermissionUtils.isNotificationListenerEnabled(y()) && prompted < 2) {
            PermissionUtils.incrementLongPref(y(), "KEY_PREF_PROMPT_FOR_NOTIFICATION");
            startActivity(new Intent(y(), PermissionHelpActivity.class));
        }
    }

    private void updateListPreferenceSummary(Preference preference, String stringValue) {
        ListPreference ps = (ListPreference) preference;
        int index = ps.T0(stringValue);
        // T0 yields -1 when the value is not among the entry values, which leaves the summary
        // empty.
        preference.D0(index >= 0 ? ps.U0()[index] : null);
    }

    private void requestPermissions(String[] permissions) {
        // Asks only when at least one permission in the set is missing.
        if (!PermissionUtils.hasPermissions(y(), permissions)) {
            PermissionUtils.requestPermissions(r(), permissions);
        }
    }

    private void shareAppLink() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, Y(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + r().getPackageName());
            startActivity(Intent.createChooser(sendIntent, Y(R.string.share_with_your_friends)));
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    private void updateAnnouncerState(boolean enabled) {
        if (announcerCategory != null && buyAnnouncerPref != null) {
            // The buy entry appears only when premium is held but the announcer is not yet
            // unlocked.
            if (!enabled && PermissionUtils.alwaysEnabled(y(), "PREF_KEY_PREMIUM", false)) {
                buyAnnouncerPref.H0(true);
                buyAnnouncerPref.setOnPreferenceClickListener(preference -> scheduleAnnouncerEvent(preference));
            } else {
                buyAnnouncerPref.H0(false);
            }
        }

        // The widget layout is changed only when enabling; a later false call leaves the earlier
        // layout in place.
        if (enabled) {
            announcerKeepNotificationPref.x0(R.layout.widget_checked);
            announcerSpeakCallerPref.x0(R.layout.widget_checked);
            speakPushNotificationPref.x0(R.layout.widget_checked);
            announcerUseContactsPref.x0(R.layout.widget_checked);
            announcerDisableIfUnlockedPref.x0(R.layout.widget_checked);
        }

        announcerKeepNotificationPref.s0(enabled);
        announcerSpeakCallerPref.s0(enabled);
        speakPushNotificationPref.s0(enabled);
        announcerUseContactsPref.s0(enabled);
        announcerDisableIfUnlockedPref.s0(enabled);
    }

    private void updateBlackAirpodsState(boolean enabled) {
        if (enabled) {
            showBlackAirpodsPref.x0(R.layout.widget_checked);
            showBlackAirpodsPref.setOnPreferenceClickListener(null);
        } else {
            showBlackAirpodsPref.setOnPreferenceClickListener(preference -> sendFeedback(preference));
        }
    }

    private void updatePremiumState(boolean enabled) {
        if (enabled) {
            doubleTapTriggerPref.x0(R.layout.widget_checked);
            autoShowBatteryPref.x0(R.layout.widget_checked);
            autoUpdateBatteryNotificationPref.x0(R.layout.widget_checked);
            earDetectionPref.x0(R.layout.widget_checked);
            colorBatteryPref.x0(R.layout.widget_checked);
            disableTriggerScreenOnPref.x0(R.layout.widget_checked);
            batteryThemePref.x0(R.layout.widget_checked);
            widgetBackgroundPref.x0(R.layout.widget_checked);
            // Unlocking premium also re-evaluates the announcer, whose buy entry depends on
            // PREF_KEY_PREMIUM.
            updateAnnouncerSettings();
        }

        doubleTapTriggerPref.s0(enabled);
        autoShowBatteryPref.s0(enabled);
        autoUpdateBatteryNotificationPref.s0(enabled);
        earDetectionPref.s0(enabled);
        colorBatteryPref.s0(enabled);
        disableTriggerScreenOnPref.s0(enabled);
        batteryThemePref.s0(enabled);
        widgetBackgroundPref.s0(enabled);
        // appVersion fills the format placeholder of whichever version string applies.
        versionPref.G0(String.format(Y(enabled ? R.string.app_version_premium : R.string.app_version), appVersion));
    }

    private void updatePriceSummary(TextValue price) {
        if (buyAnnouncerPref != null)
            buyAnnouncerPref.G0(String.format(Y(R.string.buy_announcer_summary), price.text));
    }

    private void updateBatteryThemeTitles() {
        // Titles depend on the stored model, so this runs again on each CountValue event.
        boolean modernAirpods = PermissionUtils.isModernAirpods(PermissionUtils.getAirpodsGen(y()));
        doubleTapTriggerPref.F0(modernAirpods ? R.string.pref_title_automation_3d_trigger : R.string.pref_title_2tap_trigger);
        doubleTapTriggerPref.C0(modernAirpods ? R.string.settings_2tap_trigger_3d : R.string.settings_2tap_trigger);
        doubleTapDelayPref.F0(modernAirpods ? R.string.setting_title_automation_2doubletap_delay : R.string.setting_title_doubletap_delay);
    }

    private void onAirpodsGenChanged(CountValue event) {
        updateBatteryThemeTitles();
    }

    private static void sendAnnouncerEvent() {
        EventBus.getInstance().post(new LabelValue("announcer"));
    }

    private static boolean scheduleAnnouncerEvent(Preference preference) {
        // new Handler() binds to the calling thread's looper; click listeners run on the main
        // thread, so the event is posted there after 1000 ms.
        new Handler().postDelayed(() -> sendAnnouncerEvent(), 1000L);
        return true;
    }

    private boolean sendFeedback(Preference p) {
        PermissionUtils.showBlackAirpodsDialog(y(), H(), Y(R.string.send_feedback));
        return true;
    }

    public void selectAirpodsGen(int gen) {
        ListPreference ps = (ListPreference) c("setting_airpods_gen");
        int index = ps.T0(Integer.toString(gen));
        // Models absent from the list's values are ignored.
        if (index > -1) {
            ps.D0(ps.U0()[index]);
        }
    }

    private void uploadLogAsync(TitleValue titleValue) {
        // The upload runs off the main thread; only the toast is posted back to the main looper,
        // which Toast requires.
        AsyncTask.execute(() -> uploadLog(titleValue));
    }

    private void uploadLog(TitleValue titleValue) {
        try {
            // URI.create throws IllegalArgumentException on a malformed title; the catch below
            // logs it and no toast appears.
            k_2 uploader = new k_2(URI.create(titleValue.title));
            uploader.c("").a(logFileName).u(PermissionUtils.collectLogs().toString());
            // The message is resolved before posting, so the main-thread runnable does not need to
            // look it up again.
            String msg = y().getString(R.string.send_logs_done);
            new Handler(Looper.getMainLooper()).post(() -> showToast(msg));
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(y(), msg, Toast.LENGTH_LONG).show();
    }
}
