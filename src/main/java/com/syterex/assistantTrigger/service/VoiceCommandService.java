/*
 * Launches the phone's voice assistant from earbud taps, and speaks selected notifications and
 * caller names over the headset. Other apps' media sessions are watched through MediaController
 * callbacks. handlePlaybackStateChange feeds their pause and play events into a small PlayState
 * machine whose timing separates a quick pause-and-resume (a double tap) from a real pause. When
 * nothing is playing, the service plays a silent track on its own media session ("hookup"), so
 * play/pause buttons arrive at MediaButtonHandler. A main-looper Handler with numbered messages
 * drives most delayed work: the hookup test, mute and unmute retries, battery rescans and
 * music-state polling. onCreate creates the collaborators before initialize runs, and onDestroy
 * undoes the registrations through cleanUp.
 */
package com.syterex.assistantTrigger.service;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.AppDialogPreference;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaBrowserCompat;

import app.model.DeviceNotification;
import app.model.DisconnectEvent;
import app.model.EventBus;
import app.model.MusicLibrary;
import app.model.SwitchValue;
import app.model.ToggleValue;
import app.model.Track;

import playback.CommandRouter;
import playback.MediaPlaybackController;
import playback.MediaSessionHelper;

import app.notify.BatteryNotificationController;
import app.notify.TrackerBleManager;
import app.notify.TriggerSubmitter;

import app.lookup.AirPodsBatteryMonitor;
import app.lookup.CategoryKeys;
import app.lookup.ChangeObserver;
import app.lookup.ContactLookup;
import app.lookup.InstalledApps;
import app.lookup.SettingsHelper;
import app.lookup.SpeechSpeaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceCommandService extends MediaBrowserServiceCompat implements MediaPlaybackController.MediaControllerListener {

    /**
     * Media id of the single "silence" track under the "Silence" genre, the same pair
     * initSpeechAndMedia puts into the catalog; hookUpMediaSession plays it by this id.
     */
    private static final String silenceTrack = CategoryKeys.buildKey("silence", "__BY_GENRE__", "Silence");
    /**
     * Package names whose notifications shouldIgnoreNotification drops; the lookup is an exact
     * match on the posting package, so "google" matches only a package literally named that.
     */
    private final static HashSet ignoredPackages = new HashSet(
            Arrays.asList(
                    "com.miui.securitycenter",
                    "com.android.phone",
                    "android",
                    "google",
                    "com.google.android.googlequicksearchbox"
                    )
    );
    private static final Logger LOG = LoggerFactory.getLogger(VoiceCommandService.class);
    private boolean initialized = false;
    private AudioManager audioManager;
    /**
     * Only startHookupTest synchronizes on this, so two callers cannot both pass its "already
     * running" check.
     */
    private Object lock = new Object();
    private AirPodsBatteryMonitor headsetMonitor = null;
    private ContactLookup contactLookup;
    private VoiceCommandService.MediaButtonHandler mediaButtonHandler;
    private ChangeObserver contactsObserver;
    private final Handler handler;
    private BatteryNotificationController notificationController;
    private AudioFocusRequest audioFocusRequest;
    private CompositeDisposable disposables = new CompositeDisposable();
    private String ownPackage;
    /**
     * Kept in a field so the ChangeObserver created in onCreate always calls back into
     * onContactsChanged through one listener instance.
     */
    private ChangeObserver.ChangeListener contactsChangeListener = this::onContactsChanged;
    private boolean contactsReady = false;
    private InstalledApps appLabelResolver;
    private TrackerBleManager tracker;
    private TriggerSubmitter actionTracker;
    private SpeechSpeaker speechSpeaker;
    private String lastNotificationText;
    private long lastNotificationTime;
    private MediaSessionManager sessionManager;
    private boolean sessionListenerRegistered = false;
    /**
     * Held as a field so cleanUp can remove the same listener instance that
     * registerSessionListener added.
     */
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener = this::onActiveSessionsChanged;
    private ComponentName listenerComponent;
    private CommandRouter commandRouter;
    /**
     * Maps a session token's toString() to its MediaControllerHolder; addMediaController uses the
     * key to avoid watching one session twice, and removeController drops it when the session is
     * destroyed.
     */
    private HashMap controllerHolders = new HashMap<>();
    /**
     * The external app whose pause events count; refreshActiveSessions sets it from the first
     * foreign session it sees, and later only a STATE_PLAYING event moves it to another app.
     */
    private String activeMediaPackage;
    private boolean hasActiveSession;
    /**
     * Written by the call-state callbacks; only CALL_STATE_RINGING sets it true. It gates
     * caller-name announcements and isBatteryDialogSuppressed.
     */
    private volatile boolean inCall;
    private String callerName;
    private FirebaseAnalytics analytics;
    private String lastCallerName;
    private long lastCallerTime;
    private MusicLibrary voiceCatalog;
    private MediaSessionHelper mediaSessionHelper;
    private MediaSessionCompat mediaSession;
    private MediaPlaybackController playbackController;
    /**
     * Re-entry guard for refreshActiveSessions, which can be reached from session-change
     * callbacks, handler messages and headset events.
     */
    private volatile boolean refreshing;
    /**
     * hookupTestRunning spans startHookupTest to stopHookupTest, while hookupMuting can outlast it
     * until MSG_STOP_MUSIC has paused the player; while hookupMuting is set, pause/play events and
     * media buttons are swallowed.
     */
    private volatile boolean hookupTestRunning = false;
    private volatile boolean hookupMuting = false;
    private TelephonyCallback telephonyCallback;
    private PhoneStateListener phoneStateListener;
    private VoiceCommandService.PlayState playState = VoiceCommandService.PlayState.INIT;  // Track last low-level state of playing
    /**
     * Timestamps of the last PLAYING and PAUSING transitions, compared against 300 ms windows in
     * handlePlaybackStateChange.
     */
    private long playingTime;
    private long pausingTime;
    /**
     * Retry counters for the MSG_STOP_MUSIC, MSG_RESET_MUTE and MSG_CHECK_MUTE loops; each is
     * reset to 0 before its loop starts.
     */
    private int stopAttempts = 0;
    /**
     * True for 2 seconds after announceNotification starts, so pause/play events caused by the
     * announcement are not taken for taps.
     */
    private volatile boolean notificationSpeaking = false;
    private String activeSessionToken;
    /**
     * Time of the previous tap in a possible double tap; 0 means no tap is pending, so the next
     * delta is huge and cannot trigger.
     */
    private long lastDoubleTapTime;
    private long lastAssistantStartTime;
    private int unmuteAttempts = 0;
    private int muteCheckCount;
    /**
     * Tracks screen on/off broadcasts into screenOff; the value is read through isScreenOn.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LOG.debug("android.intent.action.SCREEN_OFF");
                screenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LOG.debug("android.intent.action.SCREEN_ON");
                screenOff = false;
            }
        }
    };
    private boolean screenOff;
    /**
     * Set by sendMediaKey; tryHookupMediaSession refuses to run for 1000 ms afterwards so the
     * service's own synthetic keys do not start a hookup.
     */
    private long lastTapTime;
    /**
     * End of the polling window that MSG_POLL_IGNORE keeps re-arming itself for; musicActive is
     * the last value posted to the EventBus.
     */
    private long ignoreStateUntil;
    private boolean musicActive;
    /**
     * Installs and removals go through reloadContacts, whose ReloadTask also rebuilds the
     * app-label table used to name notification sources.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                reloadContacts();
            }
        }
    };
    private final IBinder binder = new LocalBinder();
    private boolean telephonyRegistered = false;
    /**
     * Only logs focus changes; the focus requested for speech is given back in onSpeechFinished,
     * not here.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    LOG.debug("AUDIOFOCUS_GAIN");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    LOG.debug("AUDIOFOCUS_LOSS");
                    break;
            }
        }
    };

    /**
     * Ends the hookup test. With delayed true (an external app started playing during the test),
     * the player is paused and MSG_STOP_MUSIC retries the pause after 1 s, leaving hookupMuting
     * set until that loop ends; otherwise hookupMuting is cleared at once.
     */
    private void stopHookupTest(boolean delayed) {
        LOG.info("stopping hookup test");
        hookupTestRunning = false;
        if (delayed) {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            stopAttempts = 0;
            // 7 and 8 are MSG_STOP_MUSIC and MSG_RESET_MUTE; the constants are declared further
            // down the class.
            handler.sendEmptyMessageDelayed(7, 1000);
        } else {
            hookupMuting = false;
        }
        unmuteAttempts = 0;
        // Unmute checks start 2000 ms later after a delayed stop, leaving time for the pause
        // retries, or 100 ms later otherwise.
        handler.sendEmptyMessageDelayed(8, delayed ? 2000 : 100);
        // Drops the pending 6-second MSG_HOOKUP_TEST timeout so the test is not stopped a second
        // time.
        handler.removeMessages(2);
    }
    /**
     * The preference is stored as a string of seconds; a value that does not parse, such as "abc",
     * falls back to 5. Callers multiply by 1000, so "5" allows 5000 ms between taps.
     */
    private int getDoubleTapDelay() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String twoDoubleTapDelay = preferences.getString("setting_doubletap_delay", "5");
        try {
            LOG.debug("twoDoubleTapDelay " + twoDoubleTapDelay);
            return Integer.parseInt(twoDoubleTapDelay);
        } catch (NumberFormatException ignored) {
            // Invalid number, returning default value of 5 seconds
        }

        return 5;
    }

    private void tryHookupMediaSession() {

        // Hookup needs the assistant setting on and a connected headset, and must not follow
        // within 1 s of a key the service sent itself.
        if (!SettingsHelper.isAssistantEnabled(this) || !isHeadsetConnected() || (System.currentTimeMillis() - lastTapTime < 1000)) {
            return;
        }

        LOG.info("Hooking up media session");
        // Recorded before playback starts so the service's own playing event, arriving within the
        // next second, is ignored by handlePlaybackStateChange and MediaButtonHandler.
        lastHookupTime = System.currentTimeMillis();
        hookUpMediaSession();
    }

    private void unregisterContactsObserver() {
        getContentResolver().unregisterContentObserver(contactsObserver);
    }

    /**
     * Time of the last hookup; pause/play events and media buttons within 1000 ms after it are
     * treated as the service's own.
     */
    private long lastHookupTime = 0;

    // Mutes the music stream and pauses it once muted; the test ends after 6 seconds at the latest
    private void startHookupTest() {
        // The test starts only when no music plays, the headset is connected and the assistant
        // setting is on; a second call while running returns at once.
        synchronized (lock) {
            if (hookupTestRunning || audioManager.isMusicActive() || !isHeadsetConnected() || !SettingsHelper.isAssistantEnabled(this)) {
                return;
            }
            hookupMuting = true;
            hookupTestRunning = true;
            LOG.info("starting hookup test");
            // Mute the track
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            // Wait a few millis until the mute is done
            muteCheckCount = 0;
            // 9 is MSG_CHECK_MUTE; the first check runs after 100 ms and repeats every 500 ms up
            // to five checks in all.
            handler.sendEmptyMessageDelayed(9, 100);
            // Leave hookup mode and unmute audio after this duration
            handler.sendEmptyMessageDelayed(2, 6000);
        }
    }

    /**
     * Does nothing unless registerPhoneCallback actually registered a callback, for example when
     * the phone-state permission was missing.
     */
    private void unregisterPhoneCallback() {

        if (!telephonyRegistered) {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.unregisterTelephonyCallback(telephonyCallback);
    }

    /**
     * Order matters: the headset monitor must exist before isHeadsetConnected is used;
     * initSpeechAndMedia creates playbackController, which hookups triggered by
     * registerSessionListener's refresh call into; InitTask loads labels and contacts off the main
     * thread.
     */
    private void initialize() {
        initHeadsetMonitor();
        initSpeechAndMedia();

        analytics = FirebaseAnalytics.getInstance(this);

        // Double-brace IntentFilter: an anonymous subclass whose initializer adds SCREEN_OFF to
        // the SCREEN_ON action.
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON) {{
            addAction(Intent.ACTION_SCREEN_OFF);
        }}, ContextCompat.RECEIVER_EXPORTED);

        // Package broadcasts carry a "package:" data URI, so without addDataScheme this filter
        // would not match them.
        ContextCompat.registerReceiver(this, packageReceiver, new IntentFilter(Intent.ACTION_PACKAGE_ADDED) {{
            addAction(Intent.ACTION_PACKAGE_REMOVED);
            addDataScheme("package");
        }}, ContextCompat.RECEIVER_EXPORTED);

        registerSessionListener();
        initContacts();
        scheduleBatteryScan();
        speechSpeaker.initialize();

        registerPhoneCallback();

        new InitTask().execute();

        initialized = true;
        LOG.debug("init successfully");
    }

    /**
     * Both this app's own package and the fixed package name count as the service's own media
     * session.
     */
    private boolean isOwnPackage(String packageName) {
        return ownPackage.equalsIgnoreCase(packageName) || "com.syterex.assistant".equalsIgnoreCase(packageName);
    }

    private boolean isMusicDetectionDisabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("setting_disable_music_player_detection", false);
    }

    /**
     * Builds "app, title, text" from the speak_notification format, suppresses repeats, takes
     * exclusive transient audio focus and speaks only if focus is granted. The notification is
     * then cancelled via cancelNotifications, which skips it when the keep setting is on.
     */
    private void announceNotification(StatusBarNotification notification, String packageName) {
        Bundle extras = notification.getNotification().extras;
        String title = extras.getString(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);

        // Notifications without body text are never spoken; an app with no label is named by its
        // package.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        String appLabel = appLabelResolver.getLabel(packageName);

        if (TextUtils.isEmpty(appLabel)) {
            appLabel = packageName;
        }

        String genericText = getString(R.string.speak_notification);
        String message = String.format(genericText, appLabel, title, text);

        // Repeats within 30 s are dropped: the same message at 0 s and again at 20 s is spoken
        // once, while a third at 31 s is spoken again.
        if ((System.currentTimeMillis() - lastNotificationTime < 30000)
                && SettingsHelper.equalsNullable(message, lastNotificationText)) {
            LOG.info(String.format("Ignore duplicated message '%s'", message));
            return;
        }

        notificationSpeaking = true;
        lastNotificationText = message;
        lastNotificationTime = System.currentTimeMillis();
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // The request is stored in the field so onSpeechFinished can abandon this exact request; a
        // newer announcement replaces it.
        audioFocusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusListener, new Handler(Looper.getMainLooper()))
                        .build();

        if (audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            speakNotificationText(message);
        }

        // Cleared after 2 s whether or not focus was granted or speech has finished.
        new Handler().postDelayed(this::clearNotificationSpeaking, 2000);

        // Cancel notification
        ArrayList<String> keysToCancel = new ArrayList<>();
        keysToCancel.add(notification.getKey());
        cancelNotifications(keysToCancel);
    }

    /**
     * Connected here means earbuds detected and trigger mode not equal to 3; with mode 3 the
     * service acts as if no headset were connected.
     */
    public boolean isHeadsetConnected() {

        if (headsetMonitor == null) {
            return false;
        }

        boolean duplex = SettingsHelper.getTriggerMode(this) == 3;
        return headsetMonitor.isEarbudsDetected() && !duplex;
    }

    // Three or more digits in a row
    private static boolean looksLikePhoneNumber(String text) {
        if (text == null) {
            return false;
        }

        // Matches any run of three digits anywhere: "555 1234" passes, "Call" and "12-34" do not,
        // and null gives false.
        return text.matches(".*\\d{3,}.*");
    }

    /**
     * Called from the holder's onSessionDestroyed; only the token is cleared, activeMediaPackage
     * keeps its value.
     */
    private void removeController(MediaSession.Token sessionToken) {
        String sessionTokenString = sessionToken.toString();
        controllerHolders.remove(sessionTokenString);

        if (sessionTokenString.equals(activeSessionToken)) {
            activeSessionToken = null;
        }
    }
    /**
     * Message codes for the handler built in the constructor; several delayed posts elsewhere use
     * the bare numbers.
     */
    private static final int MSG_REFRESH_SESSIONS = 0;
    private static final int MSG_ASSUME_PAUSE = 1;
    private static final int MSG_HOOKUP_TEST = 2;
    private static final int MSG_SCAN_BATTERY = 3;
    private static final int MSG_SHORT_DOUBLE_TAP_DELAY = 4;
    private static final int MSG_HOOKUP_IDLE = 5;
    private static final int MSG_POLL_IGNORE = 6;
    private static final int MSG_STOP_MUSIC = 7;
    private static final int MSG_RESET_MUTE = 8;
    private static final int MSG_CHECK_MUTE = 9;
    private static final int MSG_CHECK_CONNECTION = 10;

    /**
     * The handler is created in the constructor on the main looper, so it exists before onCreate
     * and every message runs on the main thread.
     */
    public VoiceCommandService() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent 1.5 s after a pause when double-tap mode is off; confirms the pause and
                    // tries to hook up the silent session.
                    case MSG_ASSUME_PAUSE:
                        handler.removeMessages(MSG_ASSUME_PAUSE);
                        VoiceCommandService.this.playState = VoiceCommandService.PlayState.PAUSED;
                        tryHookupMediaSession();
                        break;
                    // The 6-second timeout posted by startHookupTest: end the test without the
                    // pause loop, then try hooking up.
                    case MSG_HOOKUP_TEST:
                        stopHookupTest(false);
                        tryHookupMediaSession();
                        break;

                    case MSG_REFRESH_SESSIONS:
                        refreshActiveSessions(false);
                        break;
                    case MSG_SCAN_BATTERY:
                        // Removing pending copies first keeps repeated scheduleBatteryScan calls
                        // from stacking; the 900000 ms (15 minute) chain continues only while the
                        // auto-update setting is on.
                        removeMessages(MSG_SCAN_BATTERY);

                        if (SettingsHelper.isAutoUpdateBatteryNotification(VoiceCommandService.this)) {
                            LOG.info("Scanning battery as recurrent task");
                            scanBattery(true);
                            sendEmptyMessageDelayed(MSG_SCAN_BATTERY, 15 * 60 * 1000);
                        }

                       break;

                    // Fires 1 s after a pause that was not followed by playback; handleSingleTap
                    // then treats it as a single tap.
                    case MSG_SHORT_DOUBLE_TAP_DELAY:
                        handler.removeMessages(MSG_SHORT_DOUBLE_TAP_DELAY);
                        handleSingleTap();
                        break;

                    case MSG_HOOKUP_IDLE:
                        handler.removeMessages(MSG_HOOKUP_IDLE);
                        startHookupTest();
                        break;

                    case MSG_POLL_IGNORE:
                        handler.removeMessages(MSG_POLL_IGNORE);
                        // Re-polls every 200 ms until ignoreStateUntil, about 25 polls for a
                        // 5-second window, posting a SwitchValue only when the active state flips.
                        if (System.currentTimeMillis() < ignoreStateUntil) {
                            boolean isMusicActive = audioManager.isMusicActive();
                            if (musicActive != isMusicActive) {
                                musicActive = isMusicActive;
                                EventBus.getInstance().post(new SwitchValue(musicActive));
                            }

                            sendEmptyMessageDelayed(MSG_POLL_IGNORE, 200);
                        }

                        break;

                    // stopHookupTest already sent one pause; here stopAttempts goes 1 and 2 with a
                    // further pause each, and at 3 the loop gives up. Both outcomes clear
                    // hookupMuting.
                    case MSG_STOP_MUSIC:
                        if (audioManager.isMusicActive()) {
                            stopAttempts++;
                            // If music is still active, wait a little bit and stop again
                            if (stopAttempts < 3) {
                                LOG.info("try to stop music {} of {}", stopAttempts + 1, 3);
                                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                                sendEmptyMessageDelayed(MSG_STOP_MUSIC, 1000);
                            } else {
                                hookupMuting = false;
                                LOG.warn("Cannot stop music during hookup");
                            }
                        } else {
                            hookupMuting = false;
                            LOG.info("music paused");
                            // Music stopped, now unmute
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                        }
                        break;

                    // Up to 10 unmute attempts 500 ms apart, about 5 seconds, stopping as soon as
                    // the stream reports unmuted.
                    case MSG_RESET_MUTE:
                        if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                            if (unmuteAttempts < 10) {
                                unmuteAttempts++;
                                LOG.info("try to unmute {} of {}", unmuteAttempts, 10);
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                sendEmptyMessageDelayed(MSG_RESET_MUTE, 500);
                            } else {
                                LOG.warn("Cannot unmute during hookup");
                            }
                        } else {
                            LOG.info("unmuted");
                        }
                        break;
                    // A check that finds the stream unmuted reschedules; after the fifth failing
                    // check (muteCheckCount reaches 5) it stops trying.
                    case MSG_CHECK_MUTE:
                        if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                            LOG.info("music muted");
                            // The track is muted, so pause it
                            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                        } else {
                            muteCheckCount++;
                            if (muteCheckCount < 5) {
                                LOG.info("Schedule to check mute {} of {}", muteCheckCount + 1, 5);
                                sendEmptyMessageDelayed(MSG_CHECK_MUTE, 500);
                            } else {
                                LOG.warn("Cannot check mute");
                            }
                        }

                        break;
                    // Posted 10 s after a DisconnectEvent; only a monitor that still reports
                    // disconnected produces ToggleValue(false).
                    case MSG_CHECK_CONNECTION:

                        if (!headsetMonitor.isConnected()) {
                            LOG.info("marked as ACTION_ACL_DISCONNECTED");
                            EventBus.getInstance().post(new ToggleValue(false));
                        }

                        break;
                }
            }
        };
        // Uses the same mapping as CallStateCallback: only CALL_STATE_RINGING sets inCall, idle
        // and off-hook clear it.
        phoneStateListener = new PhoneStateListener() {
             public void onCallStateChanged(int state, String incomingNumber){

                String stateToString = "";

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // not in call
                        inCall = false;
                        stateToString = "idle";
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // in call
                        inCall = false;
                        stateToString = "offhook";
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        // incoming call
                        inCall = true;
                        stateToString = "ringing";
                        break;
                }

                LOG.debug(String.format("call state: %s", stateToString));
            }
        };
    }

    private void registerContactsObserver() {
        try {
            // Observes the contacts URI and its descendants; without the contacts permission the
            // SecurityException is only logged.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        } catch (SecurityException e) {
            LOG.error(Log.getStackTraceString(e));
        }
    }
    /**
     * Guards reloadContacts so only one ReloadTask runs at a time; the task clears it on its
     * background thread when done.
     */
    private boolean reloading = false;

    private void reloadContacts() {
        if (!reloading) {
            reloading = true;
            new ReloadTask().execute();
        }
    }
    /**
     * Each new session token gets a holder whose callbacks feed handlePlaybackStateChange and
     * removeController.
     */
    private void addMediaController(String packageName, MediaSession.Token sessionToken) {
        String key = sessionToken.toString();

        if (!controllerHolders.containsKey(key)) {
            LOG.debug(String.format("Adding media session controller (token %s) for %s", sessionToken.toString(), packageName));
            VoiceCommandService.MediaControllerHolder holder = new VoiceCommandService.MediaControllerHolder(
                    this,
                    sessionToken,
                    state -> handlePlaybackStateChange(packageName, sessionToken, state),
                    () -> removeController(sessionToken)
            );

            controllerHolders.put(key, holder);

            // If the test is running and music plays, the new session is taken as the one that
            // started playing and the test ends via the pause path.
            if (hookupTestRunning && audioManager.isMusicActive()) {
                // Stop immediately
                stopHookupTest(true);
            } else {
                // Otherwise the session list is re-read 1 s later.
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SESSIONS, 1000);
            }
        }
    }

    private boolean shouldIgnoreNotification(StatusBarNotification sbn) {
        // 1. Ignore ongoing notification
        if (sbn.isOngoing()) {
            return true;
        }

        // The MediaStyle check compares the template class name stored in the extras, so media
        // playback notifications are never announced.
        Bundle extras = sbn.getNotification().extras;
        // 2. Ignore media session
        String template = extras.getString(Notification.EXTRA_TEMPLATE);
        if (Notification.MediaStyle.class.getName().equals(template)) {
            return true;
        }

        // 3. Ignore certain apps
        if (ignoredPackages.contains(sbn.getPackageName())) {
            return true;
        }

        return false;
    }

    /**
     * Asks the notification listener, through a broadcast, to cancel the given keys unless the
     * keep-notification setting is on.
     */
    private void cancelNotifications(List<String> keys) {
        if (!SettingsHelper.getBooleanPref(this, "setting_announcer_keep_notification", false)) {
            Intent cancelNotificationIntent = new Intent("com.syterex.assistantTrigger.service.NLS_CONTROL");
            cancelNotificationIntent.putExtra("command", "cancel");
            cancelNotificationIntent.putExtra("notificationkeys", keys.toArray(new String[0]));
            sendBroadcast(cancelNotificationIntent);
        }
    }

    // Poll whether music is active during the next 5 seconds
    private void pollMusicState() {
        // Each call pushes the window end to now plus 5000 ms and polls at once; a call during an
        // active window just extends it.
        ignoreStateUntil = System.currentTimeMillis() + 5000L;
        handler.sendEmptyMessage(MSG_POLL_IGNORE);
    }

    /**
     * The speech is chained to the tone's completion, so it starts only after the tone has played
     * through.
     */
    private void speakNotificationText(String text) {
        LOG.info("Speaking: " + text);
        playTone(R.raw.notification_tone, () -> speakText(text));
    }

    /**
     * Unregisters receivers, observers and listeners, detaches the playback listener before
     * releasing the media session, and disposes the EventBus subscriptions made in onCreate.
     */
    private void cleanUp() {
        unregisterPhoneCallback();
        unregisterContactsObserver();
        unregisterReceiver(screenReceiver);
        unregisterReceiver(packageReceiver);

        if (sessionListenerRegistered) {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
        }

        playbackController.setListener(null);
        notificationController.scheduleStop();
        releaseMediaSession();
        notificationController.release();

        if (commandRouter != null)
            commandRouter.release();

        disposables.dispose();

        if (headsetMonitor != null) {
            headsetMonitor.release();
        }

    }

    private boolean isScreenOnTriggerDisabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("setting_disable_trigger_assistant_screen_on", false);
    }

    /**
     * Sets of PlaybackState codes filled in onCreate; refreshActiveSessions counts a foreign
     * session as playing when its state is in activeStates.
     */
    private HashSet activeStates = new HashSet();
    private HashSet pausedStates = new HashSet();

    /**
     * INIT: nothing observed yet; PAUSING: a pause seen but not yet confirmed as a single tap;
     * PAUSED and PLAYING: settled states.
     */
    public enum PlayState {
        INIT,
        PAUSED,
        PLAYING,
        PAUSING
    }

    /**
     * Watches one foreign media session and forwards its state changes and destruction to the
     * given lambdas.
     */
    static class MediaControllerHolder {
        private PlaybackStateListener stateListener;
        private SessionEndListener endListener;
        private MediaController controller;
        private MediaController.Callback callback;

        public MediaControllerHolder(Context context, MediaSession.Token token, PlaybackStateListener stateListener, SessionEndListener endListener) {
            callback = new MediaController.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackState state) {
                    VoiceCommandService.MediaControllerHolder.this.stateListener.onStateChanged(state);
                }

                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    VoiceCommandService.MediaControllerHolder.this.endListener.onEnded();
                }
            };

            // Both listeners are assigned before registerCallback, so the callback never sees them
            // unset.
            this.stateListener = stateListener;
            this.endListener = endListener;
            this.controller = new MediaController(context, token);

            controller.registerCallback(callback);
        }

        public interface SessionEndListener {
            void onEnded();
        }

        public interface PlaybackStateListener {
            void onStateChanged(PlaybackState state);
        }

    }
    /**
     * Receives media buttons that reach the service's own session; the helper argument is not
     * kept.
     */
    private class MediaButtonHandler implements MediaPlaybackController.MediaButtonListener {

        MediaButtonHandler(MediaSessionHelper helper) {
        }

        @Override
        public boolean onMediaButton(Intent intent) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are handled; key-up and missing events return false.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode;
                LOG.info("onMediaButtonEvent " + keyEvent.toString());
                pollMusicState();

                // Any button during the hookup test ends it and is consumed.
                if (hookupTestRunning) {
                    stopHookupTest(false);
                    return true;
                }

                keyCode = keyEvent.getKeyCode();

                // Keys other than play and pause, such as next track, are left unhandled.
                if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    return false;
                }

                // While hookupMuting is set, play and pause are swallowed without launching
                // anything.
                if (!hookupMuting) {
                    // Within 1 s of a hookup, or right after the notification controller sent a
                    // command, the key is passed through unconsumed.
                    if ((System.currentTimeMillis() - lastHookupTime < 1000)) {
                        return false;
                    }

                    if (notificationController.wasCommandRecentlySent()) {
                        return false;
                    }

                    // A tap while speech plays stops the speech instead of launching the
                    // assistant.
                    if (!speechSpeaker.isSpeaking()) {
                        triggerAssistant(0);
                    } else {
                        speechSpeaker.stop();
                    }
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Re-reads sessions, starting the idle test unless music detection is disabled, then restarts
     * the battery scan chain.
     */
    private void onHeadsetConnected() {
        if (isHeadsetConnected()) {
            refreshActiveSessions(!isMusicDetectionDisabled());
        }

        scheduleBatteryScan();
    }

    private void onContactsChanged(boolean selfChange, Uri uri) {
        reloadContacts();
    }

    private void onActiveSessionsChanged(List<MediaController> list) {
        refreshActiveSessions(false);
    }

    private void onNotificationPosted(DeviceNotification notification) {
        handleNotification(notification);
    }

    /**
     * The 10-second delay lets a short drop-out reconnect before a disconnect is reported.
     */
    private void onDisconnectEvent(DisconnectEvent event) {
        handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 10000);
    }

    private void speakNotification(StatusBarNotification notification, String packageName) {
        announceNotification(notification, packageName);
    }

    /**
     * Releases the finished player and only then runs the follow-up task; a null task just ends.
     */
    private static void onToneCompleted(Runnable nextTask, MediaPlayer mp) {
        LOG.debug("playMedia stopped");
        mp.release();

        if (nextTask != null) {
            nextTask.run();
        }
    }

    /**
     * Any earlier tone player is released first, cutting off a tone still playing. If setup fails
     * the error is logged and nextTask does not run, so the speech is skipped.
     */
    private void playTone(int resId, Runnable nextTask) {

        if (tonePlayer != null) {
            tonePlayer.release();
            tonePlayer = null;
        }

        tonePlayer = new MediaPlayer();

        try {
            tonePlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                );

            tonePlayer.setOnCompletionListener(mp -> onToneCompleted(nextTask, mp));

            // The raw resource sits inside the APK, so offset and length are needed to read it;
            // the descriptor is closed once the data source is set.
            AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
            tonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            tonePlayer.prepare();
            tonePlayer.start();

            LOG.debug("playMedia started");
        } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));

            if (tonePlayer != null) {
                tonePlayer.release();
            }
        }
    }

    /**
     * The single tone player, replaced by each playTone call.
     */
    private MediaPlayer tonePlayer;

    /**
     * Registered by registerPhoneCallback; only CALL_STATE_RINGING sets inCall.
     */
    private final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {

            String stateToString = "";

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // not in call
                    inCall = false;
                    stateToString = "idle";
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // in call
                    inCall = false;
                    stateToString = "offhook";
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    // incoming call
                    inCall = true;
                    stateToString = "ringing";
                    break;
            }

            LOG.debug(String.format("call state: %s", stateToString));
        }
    }

    /**
     * Reads callerName when it runs, 2 s after handleNotification set it, so a newer caller within
     * that time is spoken instead.
     */
    private void speakCallerName() {
        String genericText = getString(R.string.speak_caller);
        String message = String.format(genericText, callerName);
        LOG.info("Speaking: " + message);
        speechSpeaker.setStreamType(2);
        speechSpeaker.speak(message, "1");
    }

    /**
     * Gives back the focus taken in announceNotification once the speaker reports completion.
     */
    private void onSpeechFinished() {
        LOG.debug("speaking notification finished");
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    private void speakText(String text) {
        speechSpeaker.setStreamType(1);
        speechSpeaker.speakThen(text, "1", this::onSpeechFinished);
    }

    private void clearNotificationSpeaking() {
        notificationSpeaking = false;
    }

    /**
     * Checks that some activity handles ACTION_VOICE_COMMAND; if none does, a toast tells the user
     * no assistant is available.
     */
    private void startVoiceCommand() {
        Intent voiceCommandIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
        voiceCommandIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (voiceCommandIntent.resolveActivity(getPackageManager()) != null) {

            try {
                startActivity(voiceCommandIntent);
            } catch (SecurityException e) {
                LOG.error(Log.getStackTraceString(e));
            }

            LOG.info("Starting VoiceCommand");
        } else {
            Toast.makeText(this, getString(R.string.no_voice_assistant), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the catalog with one silent track from a raw-resource URI, then the router, helper,
     * button handler and playback controller. These must exist before setupMediaSession, which
     * installs the controller's callback on the session.
     */
    private void initSpeechAndMedia() {
        MusicLibrary catalog = new MusicLibrary();
        voiceCatalog = catalog;
        Track silence = new Track("silence", getString(R.string.silence_title), 0, false);
        silence.setArtist(getString(R.string.silence_artist));
        silence.setSource(String.format("android.resource://%s/raw/%s", getPackageName(), R.raw.silence));
        catalog.updateGenre("Silence", Collections.singletonList(silence));
        commandRouter = new CommandRouter(voiceCatalog, this, new CommandRouter.CommandRouterListener() {
            @Override
            public void onError() {
                // Router events go to the player: an error shows in the playback state, a finished
                // command stops playback, and queue updates are copied onto the media session when
                // one exists.
                playbackController.updatePlaybackState(getString(R.string.playback_error));
            }

            @Override
            public void onCommandCompleted(int command) {
                playbackController.stopPlayback();
            }

            @Override
            public void onQueueUpdated(String genre, List tracks) {

                if (mediaSession != null) {
                    mediaSession.setQueue(tracks);
                    mediaSession.setQueueTitle(genre);
                }
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
            }
        });
        MediaSessionHelper helper = new MediaSessionHelper(this, voiceCatalog);
        mediaSessionHelper = helper;
        mediaButtonHandler = new VoiceCommandService.MediaButtonHandler(helper);
        playbackController = new MediaPlaybackController(this, commandRouter, mediaSessionHelper, mediaButtonHandler);
        setupMediaSession();
        refreshActiveSessions(false);
    }
    /**
     * Runs from MSG_SHORT_DOUBLE_TAP_DELAY, which is only posted in double-tap mode, 1 s after an
     * unconfirmed pause. Taps within 6 s of launching the assistant, or during announcements or
     * recent commands, are ignored.
     */
    private void handleSingleTap() {
        long nowTime = System.currentTimeMillis();

        playState = VoiceCommandService.PlayState.PAUSED;
        LOG.info("Changed state to PAUSED");

        if (notificationController.wasCommandRecentlySent() || notificationSpeaking) {
            LOG.info("Ignore as double-tap");
            return;
        }

        if ((nowTime - lastAssistantStartTime) < 6000) {
            LOG.info("Ignore as double-tap");
            return;
        }

        long delta = nowTime - lastDoubleTapTime;
        LOG.info(String.format("Double tap delta %d", delta));

        // With the default of 5: a tap recorded at 10.0 s and this confirmation at 13.0 s give
        // 3000 < 5000, so the assistant launches after 100 ms and the pending tap is cleared.
        if (delta < getDoubleTapDelay() * 1000) {
            triggerAssistant(100);
            lastDoubleTapTime = 0;
        } else {
            // Set it to the past so that next finishing of double tap will trigger assistant
            lastDoubleTapTime = nowTime - 1000;
        }
    }

    /**
     * Marks PLAYING, then applies the same guards as handleSingleTap; without the double-tap
     * setting it only records this start as the first tap.
     */
    private void handlePlayingStart() {
        long nowTime = System.currentTimeMillis();

        this.playState = VoiceCommandService.PlayState.PLAYING;
        this.playingTime = nowTime;
        LOG.info("Changed state to PLAYING");

        if (notificationController.wasCommandRecentlySent() || notificationSpeaking) {
            LOG.info("Ignore as double-tap");
            return;
        }

        if ((nowTime - lastAssistantStartTime) < 6000) {
            LOG.info("Ignore as double-tap");
            return;
        }

        long delta = nowTime - lastDoubleTapTime;
        LOG.info(String.format("Double tap delta %d", delta));

        // With the setting on and a previous tap 600 ms earlier, 600 < 5000 triggers the
        // assistant; with lastDoubleTapTime 0 the delta is huge and the time is recorded instead.
        if (SettingsHelper.isDoubleTapTriggerEnabled(this) && delta < getDoubleTapDelay() * 1000) {
            triggerAssistant(100);
            lastDoubleTapTime = 0;
        } else {
            lastDoubleTapTime = nowTime;
        }
    }

    /**
     * Two paths: an ending call notification may announce the caller and return, otherwise a
     * removed notification from an allowed app is spoken.
     */
    private void handleNotification(DeviceNotification deviceNotification) {

        StatusBarNotification notification = deviceNotification.notification;

        if (notification == null) {
            return;
        }

        LOG.debug(String.format("Got notification (%b) %d: %s %s from (%s)",
                deviceNotification.removed,
                notification.getId(),
                notification.getKey(),
                notification.getNotification().tickerText,
                notification.getPackageName()
        ));

        // When the unlocked-only setting is on, isScreenOn decides whether anything is announced.
        if (SettingsHelper.getBooleanPref(this, "setting_announcer_disable_if_unlocked", false) && !isScreenOn()) {
            return;
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        int interruptionFilter = nm.getCurrentInterruptionFilter();

        // If phone is in DO NOT DISTURB mode, don't speak notification
        if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
            LOG.info(String.format("DND is on: %d", interruptionFilter));
            return;
        }

        Notification note = notification.getNotification();

        // The caller path needs the speak-caller setting, a removed notification, a connected
        // headset and a ringing phone.
        if (isSpeakCallerNumber() && deviceNotification.removed && headsetMonitor != null && headsetMonitor.isConnected() && inCall) {
            if (note.getChannelId() != null) {
                LOG.debug(String.format("ChannelId (%s)", note.getChannelId()));
            }

            // Only channels whose id ends in "call" in any case, such as "incoming_call", are read
            // as call notifications.
            if (note.getChannelId() != null && note.getChannelId().toLowerCase().endsWith("call")) {

                if (note.extras != null) {
                    for (String key : note.extras.keySet()) {
                        LOG.debug(String.format("Key (%s): %s", key, notification.getNotification().extras.get(key)));
                    }

                    String callerName = null;
                    String callerNumber = null;
                    String title = note.extras.getString(Notification.EXTRA_TITLE);

                    // A bare "call" title carries no caller, so it is dropped before the number
                    // and fallback checks.
                    if ("call".equalsIgnoreCase(title)) {
                        title = null;
                    }

                    if (looksLikePhoneNumber(title)) {
                        callerNumber = title;
                        LOG.info("Ringing phone number: " + callerNumber);
                    }

                    Object people = note.extras.get(Notification.EXTRA_PEOPLE_LIST);

                    // The first Person's URI is queried for a display name; if the query gives no
                    // cursor, a "tel:" URI yields the number, so "tel:555123" gives "555123".
                    if (people != null && SettingsHelper.hasContactsPermission(this)) {
                        if (((ArrayList<?>) people).size() > 0) {
                            Person person = ((ArrayList<Person>) people).get(0);
                            Cursor cursor = getContentResolver().query(Uri.parse(person.getUri()), null, null, null, null);

                            if (cursor != null) {
                                if (cursor.moveToNext()) {
                                    callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    LOG.info(String.format("Got person: %s", callerName));
                                }

                                cursor.close();
                            } else {
                                String personUri = Uri.decode(person.getUri());

                                if (personUri.startsWith("tel:")) {
                                    callerNumber = personUri.substring(4);
                                }
                            }
                        }
                    }

                    // Lookup contacts from address book
                    if (callerName == null && callerNumber != null && isUseContacts()) {
                        List<String> phoneNumbers = ContactLookup.normalizePhoneNumbers(callerNumber);

                        for (String number : phoneNumbers) {
                            callerName = contactLookup.getContactName(number);

                            if (callerName != null) {
                                LOG.info(String.format("Got contact from address book: %s", callerName));
                                break;
                            }
                        }
                    }

                    if (callerName != null || callerNumber != null || title != null) {
                        // Preference order is contact name, then number, then the raw title.
                        this.callerName = callerName != null ? callerName : (callerNumber != null ? callerNumber : title);

                        long currentTime = System.currentTimeMillis();

                        // Announce caller ID after a delay, unless it was just announced
                        if (currentTime - lastCallerTime >= 60000 || !SettingsHelper.equalsNullable(this.callerName, lastCallerName)) {
                            lastCallerTime = currentTime;
                            lastCallerName = this.callerName;
                            new Handler(Looper.getMainLooper()).postDelayed(this::speakCallerName, 2000);

                            return;
                        }

                        LOG.info(String.format("Ignore duplicated caller id '%s'", this.callerName));
                    }
                }
            }
        }

        if (shouldIgnoreNotification(notification)) {
            return;
        }

        // General path: only removed notifications while the headset is connected, from apps in
        // the allowed set (default AppDialogPreference.defaultAppSet), spoken 2 s later.
        if (deviceNotification.removed && headsetMonitor != null && headsetMonitor.isConnected()) {

            String packageName = notification.getPackageName();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Set<String> whitelist = preferences.getStringSet(
                    "setting_speak_push_notification_apps",
                    AppDialogPreference.defaultAppSet
            );

            if (!whitelist.contains(packageName)) {
                return;
            }

            new Handler().postDelayed(() -> speakNotification(notification, packageName), 2000);
        }
    }

    /**
     * Plays the silence track through the same callback the media session uses, as if a client
     * asked for that media id.
     */
    private void hookUpMediaSession() {
        playbackController.getCallback().onPlayFromMediaId(silenceTrack, null);
    }

    /**
     * Re-reads active sessions, records the first foreign one as active, and watches each foreign
     * session. It then starts the idle test (double-tap mode) or hooks up, but only when nothing
     * plays.
     */
    private void refreshActiveSessions(boolean startIdleTestIfNotPlaying) {
        // Prevent reentrance in case it's too slow
        if (refreshing || !sessionListenerRegistered) {
            return;
        }

        refreshing = true;

        try {
            // Starts from AudioManager's view; a foreign session in an activeStates state can also
            // set it.
            boolean somethingPlaying = audioManager.isMusicActive();
            boolean invalidSession = false;
            List<MediaController> list = sessionManager.getActiveSessions(listenerComponent);
            int index = 0;

            for (android.media.session.MediaController c : list) {
                String packageName = c.getPackageName();
                MediaSession.Token sessionToken = c.getSessionToken();
                PlaybackState playbackState = c.getPlaybackState();

                if (isOwnPackage(packageName)) {
                    // True when the service's own session is first in the list; a later own entry
                    // sets it false again.
                    invalidSession = index == 0;
                } else {
                    if (!hasActiveSession) {
                        LOG.info(String.format("Set active media session to %s", packageName));
                        activeMediaPackage = packageName;
                        activeSessionToken = sessionToken.toString();
                        hasActiveSession = true;
                    }

                    addMediaController(packageName, sessionToken);

                    if (playbackState != null) {
                        if (activeStates.contains(playbackState.getState())) {
                            somethingPlaying = true;
                        }
                    }
                }

                index++;
            }

            // In double-tap mode the idle test is scheduled in 1 s only if asked; otherwise hookup
            // happens right away unless the own session is already first or something plays.
            if (SettingsHelper.isDoubleTapTriggerEnabled(this)) {
                if (!somethingPlaying && startIdleTestIfNotPlaying) {
                    handler.sendEmptyMessageDelayed(MSG_HOOKUP_IDLE, 1000);
                }
            } else if (!invalidSession && !somethingPlaying) {
                tryHookupMediaSession();
            }

        } catch (SecurityException ignore) {
        }

        refreshing = false;
    }

    private void handlePlaybackStateChange(String packageName, MediaSession.Token sessionToken, PlaybackState state) {

        if (state == null) {
            return;
        }

        LOG.info(String.format("External playback state from %s: %s", packageName, state.toString()));

        // Each foreign state change starts a 5-second music-state poll, even one the checks below
        // then ignore.
        pollMusicState();
        int stateCode = state.getState();

        // A foreign player starting during the hookup test ends the test through the delayed pause
        // path.
        if (hookupTestRunning) {
            if (stateCode == PlaybackStateCompat.STATE_PLAYING) {
                stopHookupTest(true);
                return;
            }
        }

        long nowTime = System.currentTimeMillis();
        // This is the local playing event triggered when hooking up, so ignore it
        if (nowTime - lastHookupTime < 1000) {
            return;
        }

        // Any fresh foreign event cancels a pending assumed pause and a pending idle test before
        // the state is re-evaluated.
        handler.removeMessages(MSG_ASSUME_PAUSE);
        handler.removeMessages(MSG_HOOKUP_IDLE);

        // Pause, stop and none are all treated as a pause; events from an app other than
        // activeMediaPackage are ignored.
        if (stateCode == PlaybackStateCompat.STATE_PAUSED ||
                stateCode == PlaybackStateCompat.STATE_STOPPED ||
                stateCode == PlaybackStateCompat.STATE_NONE) {

            if (hookupMuting) {
                return;
            }

            if (!TextUtils.equals(activeMediaPackage, packageName)) {
                LOG.info(String.format("Ignored as current top app is %s", activeMediaPackage));
                return;
            }

            // Schedule idle test
            if (SettingsHelper.isDoubleTapTriggerEnabled(this) && isHeadsetConnected() && !isMusicDetectionDisabled()) {
                handler.removeMessages(MSG_HOOKUP_IDLE);
                // Schedules the idle hookup test 30 s after the pause, if no further event cancels
                // it.
                handler.sendEmptyMessageDelayed(MSG_HOOKUP_IDLE, 30000);
            }

            if (playState == PlayState.PAUSED || playState == PlayState.PAUSING) {
                LOG.info(String.format("Already in Paused state"));
                return;
            } else if (playState == PlayState.PLAYING || playState == PlayState.INIT) {
                // PLAYING or INIT moves to PAUSING; whether it becomes a tap is decided by the
                // timers below.
                playState = PlayState.PAUSING;
                pausingTime = nowTime;

                if (SettingsHelper.isDoubleTapTriggerEnabled(this)) {

                    // A pause right after playing started clears the playing event
                    if (nowTime - playingTime < 300) {
                        playState = PlayState.PAUSED;
                        LOG.info(String.format("Clear previous playing event & changed state to PAUSED"));
                        lastDoubleTapTime = 0;
                    } else {
                        // Waits 1 s for playback to resume; if it does, the play branch cancels
                        // this and counts a double tap.
                        handler.sendEmptyMessageDelayed(MSG_SHORT_DOUBLE_TAP_DELAY, 1000);
                    }
                } else {

                    // Without double-tap mode, a pause not caused by the notification controller
                    // is confirmed after 1.5 s.
                    if (!notificationController.wasCommandRecentlySent()) {
                        handler.sendEmptyMessageDelayed(MSG_ASSUME_PAUSE, 1500);
                    }
                }
            }
        } else if (stateCode == PlaybackState.STATE_PLAYING) {
            LOG.info(String.format("Set active media session to %s", packageName));
            activeMediaPackage = packageName;
            activeSessionToken = sessionToken.toString();

            if (hookupMuting) {
                return;
            }

            if (playState == PlayState.PLAYING) {
                LOG.info(String.format("Already in Playing state"));

            } else if (playState == PlayState.PAUSED || playState == PlayState.INIT) {
                handlePlayingStart();
            } else if (playState == PlayState.PAUSING) {
                // Example: pause at 0 ms and play at 600 ms is past the 300 ms window, so
                // lastDoubleTapTime becomes 0 ms and handlePlayingStart sees 600 < 5000 and
                // launches the assistant.
                if (nowTime - pausingTime < 300) {
                    // Playing again within 0.3s of pausing, so the pause is dropped
                    playState = PlayState.PLAYING;
                    // Clear timer so that it will not be activated
                    handler.removeMessages(MSG_SHORT_DOUBLE_TAP_DELAY);
                    LOG.info(String.format("Clear previous pausing event"));
                } else {
                    handler.removeMessages(MSG_SHORT_DOUBLE_TAP_DELAY);
                    // Count the double tap delta from the time pausing started
                    lastDoubleTapTime = pausingTime;
                    handlePlayingStart();
                }
            }
        } else if (stateCode == PlaybackState.STATE_CONNECTING || stateCode == PlaybackState.STATE_BUFFERING) {

            if (playState == PlayState.PAUSING) {
                // Buffering after pausing means the pause was not real
                playState = PlayState.PLAYING;
                handler.removeMessages(MSG_SHORT_DOUBLE_TAP_DELAY);
                LOG.info(String.format("Clear previous pausing event"));
            }
        }
    }

    /**
     * Returned from onBind for the service's own action, so in-process clients call the public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public VoiceCommandService getService() {
            return VoiceCommandService.this;
        }
    }

    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            LOG.debug("runing long init tasks");
            appLabelResolver.initLabels();
            contactLookup.loadContacts();
            LOG.debug("done with long init tasks");

            return null;
        }
    }
    private class ReloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            LOG.debug("reloading");
            appLabelResolver.initLabels();
            contactLookup.loadContacts();
            reloading = false;
            return null;
        }
    }

    @Override
    public void onNotificationRequired() {

    }

    @Override
    public void onPlaybackStop() {

    }

    /**
     * Mirrors the controller's state onto the session when one exists.
     */
    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {

        if (mediaSession != null) {
            mediaSession.setPlaybackState(state);
        }
    }

    @Override
    public void onPlaybackStart() {

        // Activates the session on the first playback start; later starts leave it as it is.
        if (mediaSession != null && !mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package gets a browse root; a null root refuses other clients.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot("__ROOT__", null);
        }

        // Other clients get no root
        return null;
    }

    @Override
    public void onLoadChildren(String itemId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Returns the catalog's children for the id at once, without detaching the result.
        result.sendResult(voiceCatalog.loadChildren(itemId, getResources()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service's own action gets the local binder; anything else is bound as a media
        // browser.
        if ("com.syterex.assistantTrigger.actions.VoiceCommandService".equals(intent.getAction())) {
            return binder;
        }

        return super.onBind(intent);
    }

    /**
     * Collaborators are created before initialize because it uses them: speechSpeaker,
     * notificationController and the lookups loaded by InitTask. The EventBus subscriptions are held
     * in disposables and released in cleanUp. The initialized flag skips a second setup.
     */
    @Override
    public void onCreate() {
        LOG.info("onCreate");

        super.onCreate();

        // Guards against a second setup while the flag is still set; onDestroy clears it.
        if (initialized) {
            LOG.info("skipping service init since it's already initialized.");

            return;
        }

        ownPackage = getPackageName();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

        // Active-session queries and the session listener are made on behalf of the notification
        // listener component.
        listenerComponent = new ComponentName(this, NotificationService.class);
        activeStates.add(PlaybackState.STATE_PLAYING);
        activeStates.add(PlaybackState.STATE_BUFFERING);
        activeStates.add(PlaybackState.STATE_CONNECTING);
        activeStates.add(PlaybackState.STATE_FAST_FORWARDING);
        activeStates.add(PlaybackState.STATE_REWINDING);

        pausedStates.add(PlaybackState.STATE_PAUSED);
        pausedStates.add(PlaybackState.STATE_STOPPED);

        notificationController = new BatteryNotificationController(this);
        tracker = new TrackerBleManager(this);
        actionTracker = new TriggerSubmitter();
        speechSpeaker = new SpeechSpeaker(this);
        appLabelResolver = new InstalledApps(this);
        contactLookup = new ContactLookup(this);
        contactsObserver = new ChangeObserver(new Handler(Looper.getMainLooper()), contactsChangeListener);
        // Notification and disconnect events arrive via the EventBus; cleanUp disposes both
        // subscriptions.
        disposables.add(EventBus.getInstance().subscribe(DeviceNotification.class, this::onNotificationPosted));
        disposables.add(EventBus.getInstance().subscribe(DisconnectEvent.class, this::onDisconnectEvent));

        initialize();
    }

    @Override
    public void onDestroy() {
        LOG.info("onDestroy");

        cleanUp();

        initialized = false;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Because of START_STICKY, a restart after the process is killed delivers a null intent,
        // which is skipped here.
        if (intent != null) {
            String action = intent.getAction();

            switch (action) {
                // An ACL-connect broadcast starts the foreground notification if needed, may show
                // the battery dialog and informs the monitor.
                case "com.syterex.assistantTrigger.actions.acl.connected":
                    LOG.info("Scan battery from broadcast");
                    notificationController.startForegroundIfNeeded();
                    SettingsHelper.maybeShowBatteryDialog(this);

                    if (headsetMonitor != null) {
                        headsetMonitor.onAclConnected();
                    }

                    break;

                case "com.syterex.assistantTrigger.actions.VoiceCommandService":
                    break;

                default:
                    // Other intents go to MediaButtonReceiver, which dispatches media button
                    // events to the session.
                    MediaButtonReceiver.handleIntent(mediaSession, intent);
                    break;
            }
        }

        return START_STICKY;
    }

    /**
     * Nulls the field so later calls see no session and setupMediaSession can create a new one.
     */
    public void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    public void resetBattery() {
        // Also returns the play state to INIT, so isPlaying falls back to AudioManager.
        playState = VoiceCommandService.PlayState.INIT;
        LOG.info("Moved state to INIT due to resetBattery");
        notificationController.reset();
    }
    public void scanBattery(boolean forScheduledScan) {

        if (headsetMonitor == null) {
            return;
        }

        headsetMonitor.startScanning();
    }

    /**
     * Sends a full down/up pair through AudioManager to the current media app and records the time
     * for tryHookupMediaSession's 1-second guard.
     */
    public void sendMediaKey(int mediaKey) {
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mediaKey));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mediaKey));
        LOG.info(String.format("Sent code via audiomanager %d", mediaKey));
        lastTapTime = System.currentTimeMillis();
    }

    public boolean isPercentageIconEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("setting_percentage_status_bar_icon", false);
    }

    public boolean isSpeakCallerNumber() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("setting_announcer_speak_caller_number", false);
    }

    public boolean isUseContacts() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("setting_announcer_use_contacts", false);
    }

    public void startBatteryTracker() {
        notificationController.startForeground();
    }

    public boolean isEarDetectionEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("setting_ear_detection", false);
    }

    public void scheduleBatteryScan() {
        // Runs the scan message at once; the handler then repeats it every 15 minutes while
        // auto-update is on.
        handler.sendEmptyMessage(MSG_SCAN_BATTERY);
    }

    public void setupMediaSession() {

        // With the assistant setting off, no session is created and mediaSession stays null, which
        // its users check.
        if (SettingsHelper.isAssistantEnabled(this)) {
            ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
            mediaSession =
                    new MediaSessionCompat(this, getPackageName(), mediaButtonReceiver, null);
            mediaSession.setCallback(playbackController.getCallback());
            playbackController.updatePlaybackState(null);
            // Browsers connect once the session is handed on; the browser service takes it once.
            if (getSessionToken() == null) {
                setSessionToken(mediaSession.getSessionToken());
            }
        }
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isMusicActive() {
        return audioManager.isMusicActive();
    }

    /**
     * Reads again whether music plays, so the foreground decisions that follow see it.
     */
    public void refreshState() {
        musicActive = audioManager.isMusicActive();
    }

    /**
     * The battery notification stays while the keep-notification setting is on.
     */
    public boolean shouldKeepForeground() {
        return isKeepNotification();
    }

    /**
     * The popup is not shown while the phone rings or a call is going on.
     */
    public boolean isBatteryDialogSuppressed() {
        return inCall;
    }

    public boolean isDeviceConnected() {
        return headsetMonitor != null && headsetMonitor.isConnected();
    }

    public BatteryNotificationController getPlaybackMonitor() {
        return notificationController;
    }

    /**
     * Ear detection needs the earbuds' in-ear flags, which come with the battery scans.
     */
    public void setEarDetectionActive(boolean active) {
        if (active) {
            scanBattery(false);
        }
    }

    /**
     * Written to the tracker when it connects: on while the battery notification updates itself.
     */
    public boolean getControlFlag() {
        return SettingsHelper.isAutoUpdateBatteryNotification(this);
    }

    public void startAssistantTrigger() {
        // Creates the session if stopAssistantTrigger released it, then hooks up when the usual
        // conditions hold.
        if (mediaSession == null) {
            setupMediaSession();
        }
        tryHookupMediaSession();
    }

    public void stopAssistantTrigger() {
        releaseMediaSession();
    }

    public AirPodsBatteryMonitor getHeadsetMonitor() {
        return headsetMonitor;
    }

    public void triggerAssistant(long delay) {

        // Launching needs a connected headset, the assistant setting, and, when the screen-on
        // setting is on, isScreenOn.
        if (!isHeadsetConnected()) {
            return;
        }

        if (!SettingsHelper.isAssistantEnabled(this)) {
            return;
        }

        if (isScreenOnTriggerDisabled() && !isScreenOn()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("second_doubletap", SettingsHelper.isDoubleTapTriggerEnabled(this));
        analytics.logEvent("start_command", bundle);

        // The launch is posted with the given delay, but the start time is recorded now, so the
        // 6-second guards count from scheduling.
        new Handler().postDelayed(this::startVoiceCommand, delay);
        lastAssistantStartTime = System.currentTimeMillis();
    }

    public TriggerSubmitter getActionTracker() {
        return actionTracker;
    }
    public TrackerBleManager getTracker() {
        return tracker;
    }
    public void stopBatteryTracker() {
        notificationController.scheduleStop();
    }

    public void registerPhoneCallback() {

        // Registers at most once and needs the phone-state permission; callbacks run on the main
        // executor.
        if (telephonyRegistered) {
            return;
        }

        if (!SettingsHelper.hasPhoneStatePermission(this)) {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        telephonyCallback = new CallStateCallback();
        telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);

        LOG.debug("Phone callback subscribed");
        telephonyRegistered = true;
    }

    public void initHeadsetMonitor() {
        // Created at most once and only with the Bluetooth permissions, so it can be retried after
        // they are granted.
        if (headsetMonitor != null) {
            return;
        }

        if (!SettingsHelper.hasPermissions(this, SettingsHelper.BLUETOOTH_PERMISSIONS)) {
            LOG.debug("don't have BlueTooth permission");
            return;
        }

        headsetMonitor = new AirPodsBatteryMonitor(this);
        headsetMonitor.setDeviceListener(this::onHeadsetConnected);
        headsetMonitor.setProfileListener(this::onHeadsetStateChanged);
    }

    private void onHeadsetStateChanged() {
        // A profile change with a connected headset re-reads sessions, with the idle test unless
        // music detection is disabled.
        if (isHeadsetConnected()) {
            refreshActiveSessions(!isMusicDetectionDisabled());
        }
    }

    public void initContacts() {
        // Starts scanner if permission is granted
        if (contactsReady) {
            return;
        }

        if (!SettingsHelper.hasContactsPermission(this)) {
            LOG.debug("skipped due to not having read contact permission");
            return;
        }

        registerContactsObserver();
        reloadContacts();
        contactsReady = true;
    }

    /**
     * Unlike isHeadsetConnected, this ignores the trigger mode and reports only earbud detection.
     */
    public boolean isHeadsetOn() {
        if (headsetMonitor == null) {
            return false;
        }

        return headsetMonitor.isEarbudsDetected();
    }

    public boolean isPlaying() {
        // Before any playback event is seen, AudioManager's music-active flag stands in for the
        // state machine.
        if (playState == PlayState.INIT) {
            return audioManager.isMusicActive();
        }

        return playState == PlayState.PLAYING;
    }
    public boolean isScreenOn() {
        return screenOff;
    }
    public boolean isKeepNotification() {
        return PreferenceManager.getDefaultSharedPreferences(
                this
        ).getBoolean("setting_keep_notification", false);
    }

    /**
     * Needs notification listener access; once registered, it refreshes sessions at once so
     * existing players are watched.
     */
    public void registerSessionListener() {
        if (sessionListenerRegistered) {
            return;
        }

        if (!SettingsHelper.isNotificationListenerEnabled(this)) {
            LOG.debug("don't have notification permission");
            return;
        }

        try {
            sessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, listenerComponent);
            sessionListenerRegistered = true;
            refreshActiveSessions(false);
        } catch (SecurityException e) {
            LOG.error(Log.getStackTraceString(e));
        }
    }
}
