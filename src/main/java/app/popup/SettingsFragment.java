/*
 * Builds the app's settings screen from a preference XML resource and keeps its entries in step
 * with a bound VoiceCommandService. onCreate binds the service and subscribes to three event-bus
 * types. onCreatePreferences inflates the preferences, fills list summaries from stored values,
 * caches the entries it later toggles and leaves the premium entries disabled. Once the fragment
 * is added and the service is connected, refreshPreferences locks or unlocks entries, shows
 * permission hints and unchecks switches whose permissions are missing. Stored-value changes reach
 * the service through a SharedPreferences listener that is registered only between onResume and
 * onPause, and onDestroy releases the subscriptions and the binding.
 */
package app.popup;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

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
import app.lookup.SettingsHelper;
import locale.LocaleHelper;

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

/**
 * Most cached preference fields are assigned in onCreatePreferences, and several are dereferenced
 * later without a null check, so each key looked up there must exist in the preference XML.
 */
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
    /**
     * Holds the event-bus subscriptions made in onCreate and is disposed once in onDestroy; per
     * RxJava, a disposable added after that is disposed at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private PreferenceCategory behaviourCategory;
    private PreferenceCategory chinesePhoneCategory;
    /**
     * Random name chosen when the send-log entry is clicked; uploadLog reuses it as the blob name
     * when a TitleValue arrives.
     */
    private String logFileName;
    /**
     * Version name read in onCreatePreferences and formatted into the version entry's title by
     * updatePremiumState.
     */
    private String appVersion;
    private PreferenceCategory announcerCategory;
    /**
     * Stays false while onCreatePreferences replays stored values through initPreference, so that
     * replay only sets summaries and skips side effects such as changing locale or night mode; it
     * is set true at the end of onCreatePreferences.
     */
    private boolean ready = false;
    private static final Logger logger = LoggerFactory.getLogger(SettingsFragment.class);
    /**
     * Result of bindService in onCreate; it decides whether onDestroy calls unbindService.
     */
    private boolean serviceBound = false;
    /**
     * Null until onServiceConnected; the shared-preference listener and refreshPreferences both
     * return early while it is null.
     */
    private VoiceCommandService voiceService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // The cast to LocalBinder needs the service to run in this process and return that binder
        // type. refreshPreferences is called here because onResume may already have run before the
        // service was available.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            logger.debug("service bound");
            serviceBound = true;
            VoiceCommandService.LocalBinder b = (VoiceCommandService.LocalBinder) binder;
            voiceService = b.getService();
            refreshPreferences();
        }

        public void onServiceDisconnected(ComponentName arg) {
            // The binding stays until onDestroy unbinds it; the service reconnects when it runs
            // again.
        }
    };

    /**
     * Handles edits of list preferences and always returns true, so the framework stores every new
     * value. initPreference also calls it directly with the stored value while ready is false.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, value) -> {
        String stringValue = value.toString();
        switch (preference.getKey()) {
            case "setting_airpods_gen":
                ListPreference ps = (ListPreference) preference;
                int index = ps.findIndexOfValue(stringValue);
                // parseInt throws NumberFormatException for a non-numeric entry value. With value
                // "2", count is 2: the manual-model flag is stored as true, CountValue(2) is
                // posted, which this fragment's own subscription turns into new trigger titles,
                // and the headset monitor gets model 2. Value "0" stores false and posts nothing.
                int count = Integer.parseInt(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? ps.getEntries()[index] : null);

                if (ready) {
                    SettingsHelper.putBooleanPref(requireContext(), "setting_earbuds_model_manual", count > 0);

                    if (count > 0) {
                        EventBus.getInstance().post(new CountValue(count));
                        if (voiceService != null)
                            voiceService.getHeadsetMonitor().setModel(count);
                    }
                }
                break;
            // These keys only need their summary set to the chosen entry; any side effects for the
            // theme and widget keys run in sharedPrefsListener after the value is stored.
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
                            LocaleHelper.getInstance().setLocale(requireContext(), Resources.getSystem().getConfiguration().getLocales().get(0));
                            break;
                        case "zh-TW":
                            LocaleHelper.getInstance().setLocale(requireContext(), Locale.TRADITIONAL_CHINESE);
                            break;
                        default:
                            // Any other code, for example "de", becomes a language-only Locale.
                            // SettingsHelper.restartActivity is then called on the hosting
                            // activity for every branch.
                            LocaleHelper.getInstance().setLocale(requireContext(), new Locale(stringValue));
                            break;
                    }
                    SettingsHelper.restartActivity(requireActivity());
                }
                break;
            case "setting_night_mode":
                updateListPreferenceSummary(preference, stringValue);
                if (ready) {
                    // The stored string is an AppCompatDelegate night-mode constant; the default
                    // "-1" passed in onCreatePreferences equals MODE_NIGHT_FOLLOW_SYSTEM.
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
     * registered in onResume and unregistered in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = (sharedPreferences, key) -> {
        if (voiceService == null) return;

        switch (key) {
            case "setting_assistant_enabled":
                // Turning the assistant on resets the prompt counter to 0 before
                // promptNotificationPermission runs, so the permission help can open again even
                // after two earlier prompts.
                if (SettingsHelper.isAssistantEnabled(requireContext())) {
                    voiceService.startAssistantTrigger();
                    SettingsHelper.putLongPref(requireContext(), "KEY_PREF_PROMPT_FOR_NOTIFICATION", 0L);
                    promptNotificationPermission();
                } else {
                    voiceService.stopAssistantTrigger();
                }
                break;
            case "setting_2doubletap_trigger":
                if (SettingsHelper.isDoubleTapTriggerEnabled(requireContext())) {
                    // The explanatory dialog appears only when the double-tap trigger is switched
                    // on; switching it off does nothing here. The three step texts use
                    // LinkMovementMethod so that links inside them respond to taps.
                    View view = requireActivity().getLayoutInflater().inflate(R.layout.permission_doubletap_automation_dialog, null);
                    TextView tv1 = view.findViewById(R.id.steps1);
                    tv1.setMovementMethod(LinkMovementMethod.getInstance());
                    TextView tv2 = view.findViewById(R.id.steps2);
                    tv2.setMovementMethod(LinkMovementMethod.getInstance());
                    TextView tv3 = view.findViewById(R.id.steps3);
                    tv3.setMovementMethod(LinkMovementMethod.getInstance());

                    Dialog dialog = new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.permission_title)
                            .setView(view)
                            .setPositiveButton(R.string.ok, SettingsFragment::dismissDialog)
                            .create();

                    // Showing a dialog on an activity that is finishing can throw a window-token
                    // error, so in that case the dialog is skipped.
                    if (!requireActivity().isFinishing()) {
                        dialog.show();
                    }
                }
                break;
            case "setting_auto_update_battery_notificationbar":
                if (SettingsHelper.isAutoUpdateBatteryNotification(requireContext())) {
                    // Stopping before starting means an already running tracker is restarted
                    // rather than left as it was.
                    voiceService.stopBatteryTracker();
                    voiceService.startBatteryTracker();
                    SettingsHelper.checkBluetoothPermission(requireActivity());
                } else {
                    voiceService.stopBatteryTracker();
                }
                break;
            case "setting_announcer_speak_caller_number":
                // Resets the prompt counter. requestCallerPermission then returns early unless the
                // service reports the caller-number option on.
                SettingsHelper.putLongPref(requireContext(), "KEY_PREF_PROMPT_FOR_NOTIFICATION", 0L);
                requestCallerPermission();
                break;
            case "setting_keep_notification":
                // With keep-notification off, the tracker keeps running while a device is
                // connected and stops only when none is.
                if (voiceService.isKeepNotification()) {
                    voiceService.startBatteryTracker();
                } else if (!voiceService.isDeviceConnected()) {
                    voiceService.stopBatteryTracker();
                }
                break;
            case "setting_ear_detection":
                // The state is read back from the service, not from the changed preference. Both
                // the playback monitor and the service's own flag are set, so the two stay equal.
                if (voiceService.isEarDetectionEnabled()) {
                    voiceService.getPlaybackMonitor().setEarDetectionEnabled(true);
                    voiceService.setEarDetectionActive(true);
                    SettingsHelper.putLongPref(requireContext(), "KEY_PREF_PROMPT_FOR_NOTIFICATION", 0L);
                    promptNotificationPermission();
                } else {
                    voiceService.getPlaybackMonitor().setEarDetectionEnabled(false);
                    voiceService.setEarDetectionActive(false);
                }
                break;
            case "setting_percentage_status_bar_icon":
                EventBus.getInstance().post(new PercentageIconEvent());
                break;
            case "setting_battery_theme":
                // A battery theme value of 0 is the only one that leaves showBlackAirpodsPref
                // enabled.
                updateBatteryThemeState();
                break;
            case "setting_widget_background":
                // A new background can change whether the text-color entry is enabled. The widgets
                // are then asked to update through SettingsHelper.updateBatteryWidgets.
                updateWidgetTextColorState();
                SettingsHelper.updateBatteryWidgets(requireContext());
                break;
            case "setting_widget_text_color":
                SettingsHelper.updateBatteryWidgets(requireContext());
                break;
            case "setting_announcer_use_contacts":
                requestContactsPermission();
                break;
        }
    };

    /**
     * Wires the shared change listener and runs it once with the stored string, or with
     * defaultValue when nothing is stored, so the summary matches before any edit. getString
     * throws ClassCastException if the key holds a non-string value.
     */
    private void initPreference(Preference preference, String defaultValue) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), defaultValue));
    }

    /**
     * Does nothing unless the service reports the option on. The permission request is
     * asynchronous, so registerPhoneCallback runs right after it is issued, before the user
     * answers.
     */
    private void requestCallerPermission() {
        if (!voiceService.isSpeakCallerNumber()) {
            return;
        }

        requestPermissions(SettingsHelper.PHONE_STATE_PERMISSIONS);
        voiceService.registerPhoneCallback();
    }

    private void requestContactsPermission() {
        if (!voiceService.isUseContacts()) {
            return;
        }
        requestPermissions(SettingsHelper.CONTACTS_PERMISSIONS);
    }

    /**
     * The text color can be edited only when the background value is 2; for example, 0 or 1
     * disables it.
     */
    private void updateWidgetTextColorState() {
        widgetTextColorPref.setEnabled(SettingsHelper.getWidgetBackground(requireContext()) == 2);
    }

    private void updateBatteryThemeState() {
        showBlackAirpodsPref.setEnabled(SettingsHelper.getBatteryTheme(requireContext()) == 0);
    }

    /**
     * Opens the permission help screen on page index 2. It returns true so the click counts as
     * handled.
     */
    private boolean openPermissionHelp(Preference p) {
        Intent i = new Intent(requireActivity(), PermissionHelpActivity.class);
        i.putExtra("pageIndex", 2);
        startActivity(i);
        return true;
    }

    private boolean openTracker(Preference pref) {
        startActivity(new Intent(requireActivity(), TrackerActivity.class));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so sharedPrefsListener never runs while the
        // screen is paused.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration comes before refreshPreferences, so switch values that refreshPreferences
        // changes with setChecked can reach sharedPrefsListener too.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(sharedPrefsListener);
        refreshPreferences();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference p) {
        // If a picker is already shown under the tag "AppPreference", a second one is not opened,
        // for example on a quick double tap.
        if (getParentFragmentManager().findFragmentByTag("AppPreference") != null) {
            return;
        }
        // AppDialogPreference entries get the app picker built from the preference key, with this
        // fragment set as its target; all others use the default dialog.
        if (p instanceof AppDialogPreference) {
            AppPickerFragment f = AppPickerFragment.newInstance(p.getKey());
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), "AppPreference");
        } else {
            super.onDisplayPreferenceDialog(p);
        }
    }

    /**
     * Each of these three public methods reads SettingsHelper.alwaysEnabled for its own key, with
     * false as the default, and applies the result. refreshPreferences calls all three.
     */
    public void updateAnnouncerSettings() {
        updateAnnouncerState(SettingsHelper.alwaysEnabled(requireContext(), "PREF_KEY_ANNOUNCER", false));
    }

    public void updateBlackAirpodsSettings() {
        updateBlackAirpodsState(SettingsHelper.alwaysEnabled(requireContext(), "PREF_KEY_BLACK_AIRPODS", false));
    }

    public void updatePremiumSettings() {
        updatePremiumState(SettingsHelper.alwaysEnabled(requireContext(), "PREF_KEY_PREMIUM", false));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first, because every findPreference below returns null until the XML is
        // inflated.
        setPreferencesFromResource(R.xml.app_preferences, rootKey);

        // These calls run before the fields are assigned. That works because, with ready still
        // false, the listener only touches the preference it is given. The second argument is the
        // fallback when nothing is stored.
        initPreference(findPreference("setting_doubletap_delay"), "5");
        initPreference(findPreference("setting_airpods_gen"), "0");
        initPreference(findPreference("setting_night_mode"), "-1");
        initPreference(findPreference("setting_popup_delay"), "20");
        initPreference(findPreference("setting_language"), "d");
        initPreference(findPreference("setting_battery_theme"), "0");
        initPreference(findPreference("setting_widget_background"), "0");
        initPreference(findPreference("setting_widget_text_color"), "0");
        initPreference(findPreference("setting_case_battery_timeout"), "2");

        // Each help entry opens WebviewActivity with its page address in the "extra.url" extra.
        findPreference("setting_help_battery").setOnPreferenceClickListener((preference) -> {
            Intent intent = new Intent(requireContext(), WebviewActivity.class);
            intent.putExtra("extra.url", "https://help.example/battery");
            startActivity(intent);
            return true;
        });

        findPreference("setting_help_assistant").setOnPreferenceClickListener((preference) -> {
            Intent intent = new Intent(requireContext(), WebviewActivity.class);
            intent.putExtra("extra.url", "https://help.example/trigger");
            startActivity(intent);
            return true;
        });

        findPreference("setting_help_announcer").setOnPreferenceClickListener((preference) -> {
            Intent intent = new Intent(requireContext(), WebviewActivity.class);
            intent.putExtra("extra.url", "https://help.example/announcer");
            startActivity(intent);
            return true;
        });
        findPreference("setting_rateus").setOnPreferenceClickListener((p) -> {
            SettingsHelper.openAppStore(requireContext());
            return true;
        });
        findPreference("setting_help_translation").setOnPreferenceClickListener((p) -> {
            SettingsHelper.sendEmail(requireActivity(), "Help translation");
            return true;
        });
        findPreference("setting_share").setOnPreferenceClickListener((p) -> {
            shareAppLink();
            return true;
        });
        // Only the file name is chosen here; the upload itself happens in uploadLog when a
        // TitleValue event arrives. If the service is not bound yet, the name is still set but
        // nothing is submitted.
        findPreference("setting_sendlog").setOnPreferenceClickListener((p) -> {
            logFileName = UUID.randomUUID().toString() + ".log";
            if (voiceService != null)
                voiceService.getActionTracker().submitTrigger(logFileName);
            return true;
        });

        versionPref = findPreference("version");
        try {
            // Flags 0 requests only the basic package info. NameNotFoundException is logged, which
            // leaves appVersion null.
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error(Log.getStackTraceString(e));
        }

        doubleTapTriggerPref = findPreference("setting_2doubletap_trigger");
        doubleTapDelayPref = findPreference("setting_doubletap_delay");
        autoShowBatteryPref = findPreference("setting_auto_show_battery");
        autoUpdateBatteryNotificationPref = findPreference("setting_auto_update_battery_notificationbar");
        earDetectionPref = findPreference("setting_ear_detection");
        colorBatteryPref = findPreference("setting_color_battery");
        showBlackAirpodsPref = findPreference("setting_show_black_airpods_dark3d");
        disableTriggerScreenOnPref = findPreference("setting_disable_trigger_assistant_screen_on");
        batteryOptimizationPref = findPreference("setting_battery_optimiztion");
        backgroundLocationPref = findPreference("setting_background_location_permission_missing");
        configureTrackerPref = findPreference("setting_configure_tracker");
        behaviourCategory = (PreferenceCategory) findPreference("category_behaviour");
        chinesePhoneCategory = (PreferenceCategory) findPreference("category_chinesephone");
        announcerCategory = (PreferenceCategory) findPreference("category_announcer");
        buyAnnouncerPref = findPreference("setting_buy_announcer");
        speakPushNotificationPref = findPreference("setting_speak_push_notification_apps");
        announcerKeepNotificationPref = findPreference("setting_announcer_keep_notification");
        announcerSpeakCallerPref = findPreference("setting_announcer_speak_caller_number");
        announcerUseContactsPref = findPreference("setting_announcer_use_contacts");
        announcerDisableIfUnlockedPref = findPreference("setting_announcer_disable_if_unlocked");
        batteryThemePref = findPreference("setting_battery_theme");
        widgetBackgroundPref = findPreference("setting_widget_background");
        widgetTextColorPref = findPreference("setting_widget_text_color");

        // These calls need the fields assigned just above. Premium entries start disabled with the
        // plain version title, and refreshPreferences applies the real state once the service
        // connects.
        updateBatteryThemeTitles();
        updatePremiumState(false);
        updateWidgetTextColorState();
        updateBatteryThemeState();

        // When the notification listener is off, the click opens the permission help and returns
        // true, so the preference's own click handling is skipped. Otherwise false lets that
        // handling proceed.
        findPreference("setting_speak_push_notification_apps").setOnPreferenceClickListener((preference) -> {
            if (!SettingsHelper.isNotificationListenerEnabled(requireContext())) {
                startActivity(new Intent(requireContext(), PermissionHelpActivity.class));
                return true;
            }
            return false;
        });

        // From here on, the change listener applies its side effects.
        ready = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BIND_AUTO_CREATE creates the service if it is not running. The intent names the class
        // explicitly and also carries an action.
        Intent bindIntent = new Intent(requireContext(), VoiceCommandService.class);
        bindIntent.setAction("com.syterex.assistantTrigger.actions.VoiceCommandService");
        // The binding is undone in onDestroy whenever this call succeeded.
        serviceBound = requireContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Every subscription goes into disposables so onDestroy can release them together.
        disposables.add(EventBus.getInstance().subscribe(CountValue.class, this::onAirpodsGenChanged));
        // TextValue carries the price shown on the buy entry, and TitleValue starts the log
        // upload.
        disposables.add(EventBus.getInstance().subscribe(TextValue.class, this::updatePriceSummary));
        disposables.add(EventBus.getInstance().subscribe(TitleValue.class, this::uploadLogAsync));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subscriptions are disposed before unbinding, so no event-bus callback reaches this
        // fragment after destruction.
        disposables.dispose();
        if (serviceBound) {
            // unbindService throws IllegalArgumentException if the connection is not registered;
            // that is caught and logged.
            try {
                requireContext().unbindService(serviceConnection);
            } catch (Exception e) {
                logger.error(Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Acts only when the inflated layout contains a ListView with android.R.id.list; otherwise
        // nothing changes.
        ListView v = view.findViewById(android.R.id.list);
        if (v != null) ViewCompat.setNestedScrollingEnabled(v, false);
    }

    /**
     * No-op handler for the positive button; AlertDialog buttons dismiss the dialog on their own.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    private void refreshPreferences() {
        // Called both from onResume and on service connection; whichever happens last does the
        // work, since both isAdded() and a bound service are required.
        if (!isAdded() || voiceService == null) return;

        updatePremiumSettings();
        updateAnnouncerSettings();
        updateBlackAirpodsSettings();

        // A headset monitor that reports not unlocked locks the model entry: it is disabled, shows
        // the lock widget and gets the premium-required summary. A null monitor leaves the entry
        // unchanged.
        AirPodsBatteryMonitor ble = voiceService.getHeadsetMonitor();
        if (ble != null && !ble.isUnlocked()) {
            Preference prefAirpods = findPreference("setting_airpods_gen");
            prefAirpods.setEnabled(false);
            prefAirpods.setWidgetLayoutResource(R.layout.widget_lock);
            prefAirpods.setSummary(R.string.premium_required);
        }

        // The background-location entry is hidden on every refresh.
        backgroundLocationPref.setVisible(false);
        if (chinesePhoneCategory != null && batteryOptimizationPref != null) {
            PowerManager powerManager = (PowerManager) voiceService.getSystemService(Context.POWER_SERVICE);
            // The battery-optimization hint is shown only when the system does not exempt this
            // package, and its click opens the help on page index 2.
            if (!powerManager.isIgnoringBatteryOptimizations(requireContext().getPackageName())) {
                batteryOptimizationPref.setVisible(true);
                batteryOptimizationPref.setOnPreferenceClickListener(preference -> openPermissionHelp(preference));
            } else {
                batteryOptimizationPref.setVisible(false);
            }
        }

        if (configureTrackerPref != null)
            configureTrackerPref.setOnPreferenceClickListener(preference -> openTracker(preference));

        SwitchPreferenceCompat useContactsPref = (SwitchPreferenceCompat) findPreference("setting_announcer_use_contacts");
        // A contacts switch that is on without contacts permission is turned off; setChecked also
        // stores the new value.
        if (useContactsPref != null && useContactsPref.isChecked() && !SettingsHelper.hasContactsPermission(requireContext())) {
            useContactsPref.setChecked(false);
        }

        SwitchPreferenceCompat speakCallerNumberPref = (SwitchPreferenceCompat) findPreference("setting_announcer_speak_caller_number");
        // When the caller-number switch is on, the phone callback is registered if permission is
        // held; otherwise the switch is turned off.
        if (speakCallerNumberPref != null && speakCallerNumberPref.isChecked()) {
            if (SettingsHelper.hasPhoneStatePermission(requireContext()))
                voiceService.registerPhoneCallback();
            else
                speakCallerNumberPref.setChecked(false);
        }

        checkAnnouncerPermissions();
    }

    private void checkAnnouncerPermissions() {
        // The notification-listener prompt is offered if any one of these three options is on: the
        // assistant, ear detection or the caller number.
        if (SettingsHelper.isAssistantEnabled(requireContext()) || voiceService.isEarDetectionEnabled() || voiceService.isSpeakCallerNumber()) {
            promptNotificationPermission();
        }
    }

    // Opens the permission help at most twice until the counter is reset
    private void promptNotificationPermission() {
        // Starting from a count of 0, the first call opens the help and stores 1, the second opens
        // it and stores 2, and a third opens nothing. Setting the key back to 0L, as
        // sharedPrefsListener does, allows two more prompts. Nothing opens while the notification
        // listener is already enabled.
        long prompted = SettingsHelper.getLongPref(requireContext(), "KEY_PREF_PROMPT_FOR_NOTIFICATION");
        if (!SettingsHelper.isNotificationListenerEnabled(requireContext()) && prompted < 2) {
            SettingsHelper.incrementLongPref(requireContext(), "KEY_PREF_PROMPT_FOR_NOTIFICATION");
            startActivity(new Intent(requireContext(), PermissionHelpActivity.class));
        }
    }

    private void updateListPreferenceSummary(Preference preference, String stringValue) {
        ListPreference ps = (ListPreference) preference;
        int index = ps.findIndexOfValue(stringValue);
        // findIndexOfValue yields -1 when the value is not among the entry values, which leaves the
        // summary empty.
        preference.setSummary(index >= 0 ? ps.getEntries()[index] : null);
    }

    private void requestPermissions(String[] permissions) {
        // The request is skipped when SettingsHelper.hasPermissions reports the given permissions
        // as held.
        if (!SettingsHelper.hasPermissions(requireContext(), permissions)) {
            SettingsHelper.requestPermissions(requireActivity(), permissions);
        }
    }

    /**
     * Builds a plain-text ACTION_SEND with the app name as subject and a store link for this
     * package as text, wrapped in a chooser; any exception is logged.
     */
    private void shareAppLink() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + requireActivity().getPackageName());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with_your_friends)));
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    private void updateAnnouncerState(boolean enabled) {
        // The buy entry is visible only when the announcer is off while the premium key is on. Its
        // click posts the announcer event after one second.
        if (announcerCategory != null && buyAnnouncerPref != null) {
            if (!enabled && SettingsHelper.alwaysEnabled(requireContext(), "PREF_KEY_PREMIUM", false)) {
                buyAnnouncerPref.setVisible(true);
                buyAnnouncerPref.setOnPreferenceClickListener(preference -> scheduleAnnouncerEvent(preference));
            } else {
                buyAnnouncerPref.setVisible(false);
            }
        }

        // The checked widget is applied only when enabling, while every call sets the enabled
        // state of all five announcer entries.
        if (enabled) {
            announcerKeepNotificationPref.setWidgetLayoutResource(R.layout.widget_checked);
            announcerSpeakCallerPref.setWidgetLayoutResource(R.layout.widget_checked);
            speakPushNotificationPref.setWidgetLayoutResource(R.layout.widget_checked);
            announcerUseContactsPref.setWidgetLayoutResource(R.layout.widget_checked);
            announcerDisableIfUnlockedPref.setWidgetLayoutResource(R.layout.widget_checked);
        }

        announcerKeepNotificationPref.setEnabled(enabled);
        announcerSpeakCallerPref.setEnabled(enabled);
        speakPushNotificationPref.setEnabled(enabled);
        announcerUseContactsPref.setEnabled(enabled);
        announcerDisableIfUnlockedPref.setEnabled(enabled);
    }

    private void updateBlackAirpodsState(boolean enabled) {
        // When enabled, the click listener is cleared so the switch toggles normally. Otherwise a
        // click opens the feedback dialog, and returning true keeps the switch from toggling.
        if (enabled) {
            showBlackAirpodsPref.setWidgetLayoutResource(R.layout.widget_checked);
            showBlackAirpodsPref.setOnPreferenceClickListener(null);
        } else {
            showBlackAirpodsPref.setOnPreferenceClickListener(preference -> sendFeedback(preference));
        }
    }

    private void updatePremiumState(boolean enabled) {
        // Enabling puts the checked widget on eight entries and also refreshes the announcer
        // entries. The version title then uses the premium or plain format with appVersion.
        if (enabled) {
            doubleTapTriggerPref.setWidgetLayoutResource(R.layout.widget_checked);
            autoShowBatteryPref.setWidgetLayoutResource(R.layout.widget_checked);
            autoUpdateBatteryNotificationPref.setWidgetLayoutResource(R.layout.widget_checked);
            earDetectionPref.setWidgetLayoutResource(R.layout.widget_checked);
            colorBatteryPref.setWidgetLayoutResource(R.layout.widget_checked);
            disableTriggerScreenOnPref.setWidgetLayoutResource(R.layout.widget_checked);
            batteryThemePref.setWidgetLayoutResource(R.layout.widget_checked);
            widgetBackgroundPref.setWidgetLayoutResource(R.layout.widget_checked);
            updateAnnouncerSettings();
        }

        doubleTapTriggerPref.setEnabled(enabled);
        autoShowBatteryPref.setEnabled(enabled);
        autoUpdateBatteryNotificationPref.setEnabled(enabled);
        earDetectionPref.setEnabled(enabled);
        colorBatteryPref.setEnabled(enabled);
        disableTriggerScreenOnPref.setEnabled(enabled);
        batteryThemePref.setEnabled(enabled);
        widgetBackgroundPref.setEnabled(enabled);
        versionPref.setTitle(String.format(getString(enabled ? R.string.app_version_premium : R.string.app_version), appVersion));
    }

    /**
     * Fills the buy entry's title format with the price text from a TextValue event; nothing
     * happens when the entry was not found.
     */
    private void updatePriceSummary(TextValue price) {
        if (buyAnnouncerPref != null)
            buyAnnouncerPref.setTitle(String.format(getString(R.string.buy_announcer_summary), price.text));
    }

    private void updateBatteryThemeTitles() {
        // The titles depend on whether SettingsHelper.isModernAirpods accepts the stored
        // generation. onAirpodsGenChanged reruns this after each CountValue.
        boolean modernAirpods = SettingsHelper.isModernAirpods(SettingsHelper.getAirpodsGen(requireContext()));
        doubleTapTriggerPref.setTitle(modernAirpods ? R.string.pref_title_automation_3d_trigger : R.string.pref_title_2tap_trigger);
        doubleTapTriggerPref.setSummary(modernAirpods ? R.string.settings_2tap_trigger_3d : R.string.settings_2tap_trigger);
        doubleTapDelayPref.setTitle(modernAirpods ? R.string.setting_title_automation_2doubletap_delay : R.string.setting_title_doubletap_delay);
    }

    private void onAirpodsGenChanged(CountValue event) {
        updateBatteryThemeTitles();
    }

    private static void sendAnnouncerEvent() {
        EventBus.getInstance().post(new LabelValue("announcer"));
    }

    private static boolean scheduleAnnouncerEvent(Preference preference) {
        // new Handler() uses the calling thread's looper, here the main thread that handles the
        // click. The LabelValue is posted 1000 ms later, and the click is reported as handled.
        new Handler().postDelayed(() -> sendAnnouncerEvent(), 1000L);
        return true;
    }

    private boolean sendFeedback(Preference p) {
        SettingsHelper.showBlackAirpodsDialog(requireContext(), getLayoutInflater(), getString(R.string.send_feedback));
        return true;
    }

    /**
     * Updates only the summary of the model list and leaves the stored value untouched; a
     * generation with no matching entry value changes nothing.
     */
    public void selectAirpodsGen(int gen) {
        ListPreference ps = (ListPreference) findPreference("setting_airpods_gen");
        int index = ps.findIndexOfValue(Integer.toString(gen));
        if (index > -1) {
            ps.setSummary(ps.getEntries()[index]);
        }
    }

    private void uploadLogAsync(TitleValue titleValue) {
        // Runs the upload on AsyncTask's executor, off the main thread.
        AsyncTask.execute(() -> uploadLog(titleValue));
    }

    private void uploadLog(TitleValue titleValue) {
        try {
            // The event's title is parsed as the container URI, and URI.create throws
            // IllegalArgumentException on a malformed string, which is caught below. The collected
            // logs are uploaded as text under logFileName.
            CloudBlobContainer uploader = new CloudBlobContainer(URI.create(titleValue.title));
            uploader.getDirectoryReference("").getBlockBlobReference(logFileName).uploadText(SettingsHelper.collectLogs().toString());
            String msg = requireContext().getString(R.string.send_logs_done);
            // A toast must be shown on the main thread, so the message is posted to the main
            // looper. On failure the error is only logged and no toast appears.
            new Handler(Looper.getMainLooper()).post(() -> showToast(msg));
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
    }
}
