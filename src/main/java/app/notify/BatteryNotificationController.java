/*
 * Keeps one foreground notification showing earbud and case battery levels. It also runs a small
 * state machine that pauses media when an earbud leaves the ear and plays it again when one
 * returns. The subscriptions made in the constructor feed it: battery events update the cached
 * levels and in-ear count, toggle events start the foreground or schedule a delayed stop through
 * the main-thread handler, and music events advance the state machine. release must be called to
 * end the subscriptions and drop a pending stop.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.MainActivity;
import com.syterex.assistantTrigger.service.ShowBatteryDialogReceiver;
import com.syterex.assistantTrigger.service.VoiceCommandService;

import app.lookup.SettingsHelper;
import app.model.BatteryStateEvent;
import app.model.EventBus;
import app.model.EventRelay;
import app.model.PercentageIconEvent;
import app.model.SwitchValue;
import app.model.ThemeMode;
import app.model.ToggleValue;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the foreground battery notification and pauses or resumes media
 * playback when the number of active earbuds changes.
 */
public class BatteryNotificationController {

    private static final Logger LOG = LoggerFactory.getLogger(BatteryNotificationController.class);

    // Constants
    private static final int NOTIFICATION_ID = 412;
    /**
     * How long PAUSING waits, in ms, for music to stop before falling back to MUSIC_ACTIVE.
     */
    private static final long ACTION_SEND_PLAY_PAUSE_WINDOW = 15000L;
    /**
     * After PAUSED is entered, updates within this many ms are ignored, so a brief play-state
     * flicker cannot trigger a resume.
     */
    private static final long ACTION_SEND_PLAY_PAUSE_WINDOW_PAUSED = 1000L;
    /**
     * Minimum time the notification stays in the foreground; a stop requested earlier is delayed
     * until this mark.
     */
    private static final long FOREGROUND_DELAY_MS = 10000L;

    /**
     * Set whenever the foreground starts; scheduleStop measures elapsed time against it.
     */
    private long foregroundStartTime;

    /**
     * Time of the last pause or play key sent, read by wasCommandRecentlySent.
     */
    private long lastCommandTime;

    /**
     * When PAUSED was entered, used for the PAUSED grace period.
     */
    private long pausedTime;

    /**
     * INIT means no music has been seen. MUSIC_ACTIVE means music is playing and an earbud leaving
     * is watched for. PAUSING means a pause key was sent and music stopping is awaited. PAUSED
     * means music stopped after that and an earbud returning is awaited.
     */
    public enum PlaybackState {
        INIT,
        MUSIC_ACTIVE,
        PAUSING,
        PAUSED
    }

    /** Last registered state */
    private PlaybackState state = PlaybackState.INIT;

    /**
     * Start of PAUSING, used for the pause timeout.
     */
    private long pausingStartTime;

    /**
     * Gates every notification refresh; it is cleared only by stopForegroundService.
     */
    private volatile boolean isForeground = false;

    /**
     * Levels start at -1 for unknown. hasBatteryLevels treats any other left or right value as
     * known, while the display code shows only levels above 0.
     */
    private int leftBattery = -1;
    private int rightBattery = -1;
    private int caseBattery = -1;

    /**
     * Last device generation seen, so a change of generation alone also rebuilds the notification.
     */
    private int lastTheme = -1;

    /**
     * Number of earbuds in the ear (0 to 2) at the last counted battery event; updateState
     * compares the new count against it before it is overwritten.
     */
    private int activeCount = 0;

    private final VoiceCommandService service;

    private final NotificationManagerCompat notificationManager;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Runs on the main looper. Message 1 is the delayed foreground stop posted by scheduleStop and
     * removed by startForeground, startForegroundIfNeeded and release.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                stopForegroundService();
            }
        }
    };

    /**
     * Any leftover notifications are cancelled before subscribing; the disposables must be ended
     * through release to stop callbacks into this instance.
     */
    public BatteryNotificationController(VoiceCommandService service) {
        this.service = service;
        notificationManager = NotificationManagerCompat.from(service);
        notificationManager.cancelAll();

        disposables.add(EventRelay.getInstance().subscribe(this::onBatteryStatus));
        disposables.add(EventBus.getInstance().subscribe(ToggleValue.class, this::onForegroundEvent));
        disposables.add(EventBus.getInstance().subscribe(PercentageIconEvent.class, this::onNotificationRefresh));
        disposables.add(EventBus.getInstance().subscribe(SwitchValue.class, this::onMusicEvent));
    }

    // ---------------------------------------------------------------------
    // Business logic (state machine)
    // ---------------------------------------------------------------------

    private synchronized void updateState(int activeCount, boolean musicActive) {
        // check state
        long now = System.currentTimeMillis();
        // The activeCount parameter is the new in-ear count while this.activeCount still holds the
        // previous one, so callers must update the field only after this returns.
        switch (state) {
            case INIT:
                if (musicActive) {
                    state = PlaybackState.MUSIC_ACTIVE;
                    LOG.info("Moved to MUSIC_ACTIVE");
                }
                break;
            case MUSIC_ACTIVE:
                if (!musicActive) {
                    state = PlaybackState.INIT;
                    LOG.info("Moved to INIT");
                } else if (activeCount < this.activeCount) {
                    state = PlaybackState.PAUSING;
                    pausingStartTime = System.currentTimeMillis();
                    LOG.info("Moved to PAUSING");
                    // Stop music
                    service.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    lastCommandTime = now;
                    LOG.info("Sent KEYCODE_MEDIA_PAUSE");
                }
                break;
            case PAUSING:
                if (!musicActive) {
                    pausedTime = System.currentTimeMillis();
                    state = PlaybackState.PAUSED;
                    LOG.info("Moved to PAUSED");
                } else if (!isWithinPauseWindow()) {
                    state = PlaybackState.MUSIC_ACTIVE;
                    LOG.info("Moved to MUSIC_ACTIVE due to pausing timeout");
                }
                break;
            case PAUSED:
                // Nothing is handled within 1 s of entering PAUSED. The caller still records the
                // new in-ear count, so an earbud returning in that second sends no play key.
                if (wasRecentlyPaused()) {
                    return;
                }
                if (musicActive) {
                    state = PlaybackState.MUSIC_ACTIVE;
                    LOG.info("Moved to MUSIC_ACTIVE");
                } else if (this.activeCount < activeCount) {
                    // Resume music
                    service.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                    lastCommandTime = now;
                    LOG.info("Sent KEYCODE_MEDIA_PLAY");
                }
                break;
        }
    }

    // ---------------------------------------------------------------------
    // LIFECYCLE / PUBLIC API
    // ---------------------------------------------------------------------

    public boolean wasCommandRecentlySent() {
        // True for 3000 ms after a pause or play key; before any key is sent lastCommandTime is 0,
        // so this is false.
        return System.currentTimeMillis() - lastCommandTime <= 3000L;
    }

    /**
     * Disposes all event subscriptions and drops a pending stop.
     */
    public void release() {
        disposables.dispose();
        handler.removeMessages(1);
    }

    /**
     * Push the battery levels to the widget for premium users
     */
    private void updateWidget() {
        // Only premium users get widget updates; the levels are stored as long prefs, -1 when
        // unknown, before the widgets are told to refresh.
        if (!SettingsHelper.alwaysEnabled(service, "PREF_KEY_PREMIUM", false)) {
            return;
        }
        SettingsHelper.putLongPref(service, "KEY_PREF_BATTERY_LEVEL_LEFT", leftBattery);
        SettingsHelper.putLongPref(service, "KEY_PREF_BATTERY_LEVEL_RIGHT", rightBattery);
        LOG.info("Update widget left {} right {}", leftBattery, rightBattery);
        SettingsHelper.updateBatteryWidgets(service);
    }


    /**
     * Turning ear detection on or off starts the pause/resume state machine afresh.
     */
    public void setEarDetectionEnabled(boolean enabled) {
        // The same reset happens whether enabling or disabling; the flag is only logged.
        state = PlaybackState.INIT;
        activeCount = 0;
        LOG.info("Ear detection {}", enabled);
    }

    /**
     * Reset battery info and state
     */
    public void reset() {
        // With left and right at -1, the rebuilt notification takes the battery-info-not-available
        // branch.
        leftBattery = -1;
        rightBattery = -1;
        state = PlaybackState.INIT;
        LOG.info("Moved to INIT (reset)");
        if (isForeground) {
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
                updateWidget();
            }
        }
    }

    private boolean wasRecentlyPaused() {
        return System.currentTimeMillis() - pausedTime <= ACTION_SEND_PLAY_PAUSE_WINDOW_PAUSED;
    }

    private boolean isWithinPauseWindow() {
        return System.currentTimeMillis() - pausingStartTime <= ACTION_SEND_PLAY_PAUSE_WINDOW;
    }

    // ---------------------------------------------------------------------
    // FOREGROUND SERVICE MANAGEMENT
    // ---------------------------------------------------------------------

    /**
     * Put Assistant App in Foreground
     */
    public void startForeground() {
        // Drops any pending delayed stop, so a quick stop-then-start keeps the service in the
        // foreground.
        handler.removeMessages(1);
        Notification notification = buildNotification();
        ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        foregroundStartTime = System.currentTimeMillis();
        isForeground = true;
        LOG.debug("started foreground");
    }

    /**
     * Put Assistant App in Foreground, if needed
     */
    public void startForegroundIfNeeded() {
        handler.removeMessages(1);
        // When already in the foreground, the notification is only refreshed and the start time is
        // not reset.
        if (!isForeground) {
            Notification notification = buildNotification();
            SettingsHelper.startVoiceService(service);
            ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            foregroundStartTime = System.currentTimeMillis();
            isForeground = true;
            LOG.debug("started foreground");
        } else {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Schedule Foreground Stop
     */
    public void scheduleStop() {
        // State is refreshed first; if the service still wants the foreground, no stop is
        // scheduled at all.
        service.refreshState();

        if (service.shouldKeepForeground()) return;

        if (isForeground) {
            long timeSinceStart = System.currentTimeMillis() - foregroundStartTime;
            // For example, started 4 s ago posts a stop for 6 s later, while started 12 s ago
            // stops now. Repeated calls can post several messages, and removeMessages(1) clears
            // them all.
            if (timeSinceStart > FOREGROUND_DELAY_MS) {
                stopForegroundService();
            } else {
                handler.sendEmptyMessageDelayed(1, FOREGROUND_DELAY_MS - timeSinceStart);
            }
        }
    }

    /**
     * Remove from Foreground
     */
    private void stopForegroundService() {
        // The flag is cleared before refreshState runs. An IllegalArgumentException from cancel is
        // ignored, then stopForeground(true) drops the foreground and removes its notification.
        isForeground = false;
        service.refreshState();
        try {
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (IllegalArgumentException ignore) {}
        service.stopForeground(true);
        LOG.debug("stopped foreground");
    }

    // ---------------------------------------------------------------------
    // BUILD NOTIFICATION
    // ---------------------------------------------------------------------

    /**
     * Build AirPods notification
     * @return Notification
     */
    private Notification buildNotification() {
        // Picks content by priority. Without auto-update, it shows a tap-to-show or premium
        // prompt; otherwise it shows not connected, then the battery layout when levels are known,
        // else a help prompt. The result is always built and never null.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "Media");
        if (!SettingsHelper.isAutoUpdateBatteryNotification(service)) {
            if (SettingsHelper.alwaysEnabled(service, "PREF_KEY_PREMIUM", false)) {
                if (!service.isHeadsetConnected()) {
                    builder.setContentTitle(service.getString(R.string.show_battery))
                            .setContentText(service.getString(R.string.bluetooth_not_connected));
                    builder.addAction(R.drawable.baseline_help_24, service.getString(R.string.help),
                            createConnectFaqIntent());
                } else {
                    builder.setContentTitle(service.getString(R.string.show_battery))
                            .setContentText(service.getString(R.string.click_to_display_battery));
                }
            } else {
                builder.setContentTitle(service.getString(R.string.show_battery))
                        .setContentText(service.getString(R.string.enable_premium));
                builder.addAction(R.drawable.animated_checkmark, service.getString(R.string.premium), createOpenAppIntent());

            }
        } else if (!service.isHeadsetConnected()) {
            builder.setContentTitle(service.getString(R.string.show_battery))
                    .setContentText(service.getString(R.string.bluetooth_not_connected));
            builder.addAction(R.drawable.baseline_help_24, service.getString(R.string.help),
                    createConnectFaqIntent());

        } else if (hasBatteryLevels()) {
            // Generation 2 or lower uses the notification layout, and higher generations use the
            // widget layout.
            RemoteViews batteryView = new RemoteViews(service.getPackageName(), SettingsHelper.getAirpodsGen(service) <= 2 ? R.layout.notification_battery : R.layout.widget_battery);

            StringBuilder airpods = new StringBuilder();
            final String sChargingFormat = service.getString(R.string.battery_notification_charging);
            // generation 5 shows no separate earbud levels
            boolean airpodsMax = SettingsHelper.getAirpodsGen(service) == 5;
            // A level of 0 or below, including -1 for unknown, hides that earbud's text, icon and
            // image. For example, left 80 and right 75 give a title of the left label, 80, a
            // space, then the right label, 75.
            if (leftBattery > 0 && !airpodsMax) {
                airpods.append(String.format("%s %d", service.getString(R.string.left), leftBattery));
                batteryView.setTextViewText(R.id.left_battery_text, String.format(sChargingFormat, leftBattery));
                batteryView.setImageViewBitmap(R.id.left_battery_icon,
                        SettingsHelper.getTintedBatteryIcon(service, leftBattery));
                batteryView.setImageViewResource(R.id.left_earbud,
                        SettingsHelper.getAirpodsThemeIcon(service, ThemeMode.THEME, false, true));
            } else {
                batteryView.setViewVisibility(R.id.left_battery_text, View.GONE);
                batteryView.setViewVisibility(R.id.left_battery_icon, View.GONE);
                batteryView.setViewVisibility(R.id.left_earbud, View.GONE);
            }

            if (rightBattery > 0 && !airpodsMax) {
                if (airpods.length() > 0) airpods.append(" ");
                airpods.append(String.format("%s %d", service.getString(R.string.right), rightBattery));
                batteryView.setTextViewText(R.id.right_battery_text, String.format(sChargingFormat, rightBattery));
                batteryView.setImageViewBitmap(R.id.right_battery_icon,
                        SettingsHelper.getTintedBatteryIcon(service, rightBattery));
                batteryView.setImageViewResource(R.id.right_earbud,
                        SettingsHelper.getThemeDrawableRes(service, ThemeMode.THEME, false, true));
            } else {
                batteryView.setViewVisibility(R.id.right_battery_text, View.GONE);
                batteryView.setViewVisibility(R.id.right_battery_icon, View.GONE);
                batteryView.setViewVisibility(R.id.right_earbud, View.GONE);
            }

            // The case is shown even for generation 5, unlike the earbuds.
            if (caseBattery > 0) {
                if (airpods.length() > 0) airpods.append(" ");
                airpods.append(String.format("%s %d", service.getString(R.string.case_battery), caseBattery));
                batteryView.setTextViewText(R.id.case_battery_text, String.format(sChargingFormat, caseBattery));
                batteryView.setImageViewBitmap(R.id.case_battery_icon,
                        SettingsHelper.getTintedBatteryIcon(service, caseBattery));
                batteryView.setImageViewResource(R.id.case_battery,
                        SettingsHelper.getThemeIconRes(service, ThemeMode.THEME, true));
            } else {
                batteryView.setViewVisibility(R.id.case_battery_text, View.GONE);
                batteryView.setViewVisibility(R.id.case_battery_icon, View.GONE);
                batteryView.setViewVisibility(R.id.case_battery, View.GONE);
            }

            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(batteryView);
            // With no level above zero, the title stays unset.
            if (airpods.length() > 0) builder.setContentTitle(airpods.toString());

        } else {
            builder.setContentTitle(service.getString(R.string.show_battery)).setContentText(service.getString(R.string.battery_info_not_available));
            builder.addAction(R.drawable.baseline_help_24, service.getString(R.string.help_faq),
                    createBatteryFaqIntent());

        }
        // Tapping opens the battery dialog when levels are known, otherwise the main screen.
        builder.setSmallIcon(getNotificationIcon())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createNotificationIntent(hasBatteryLevels()));

        return builder.build();
    }

    private PendingIntent createOpenAppIntent() {
        Intent intent = new Intent(service, MainActivity.class);
        // A distinct action per call stops this from matching an earlier one-shot PendingIntent
        // with request code 100.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("buy", true);

        return PendingIntent.getActivity(service, 100,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent createNotificationIntent(boolean batteryLevels) {
        if (batteryLevels) {
            Intent intent = new Intent(service, ShowBatteryDialogReceiver.class);
            return PendingIntent.getBroadcast(service, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intent = new Intent(service, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Shares request code 100 with createOpenAppIntent but has no action set, so the two
            // are not matched as the same PendingIntent.
            return PendingIntent.getActivity(service, 100,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    private PendingIntent createBatteryFaqIntent() {
        final Uri uri = Uri.parse("https://earbuds-helper.example/faq#showbattery");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Both FAQ intents share request code 0 but differ in their data, so each keeps its own
        // target.
        return PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent createConnectFaqIntent() {
        final Uri uri = Uri.parse("https://earbuds-helper.example/faq#connect");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private int getNotificationIcon() {
        // With no positive earbud level, the plain icon is used. Otherwise the lower of two
        // positive levels decides, so left 80 and right 40 gives 40.
        if (leftBattery <= 0 && rightBattery <= 0) return R.drawable.airpods_notification;
        int level;
        if (leftBattery > 0 && rightBattery > 0) {
            level = Math.min(leftBattery, rightBattery);
        } else if (leftBattery > 0) {
            level = leftBattery;
        } else {
            level = rightBattery;
        }
        if (!service.isPercentageIconEnabled()) {
            // Coarse icons: 100 exactly, 95 to 99, 75 to 94, 45 to 74, and below 45, so a level of
            // 40 gets the 30 icon.
            if (level == 100) return R.drawable.airpods_notification;
            else if (level >= 95) return R.drawable.airpods_notification_90;
            else if (level >= 75) return R.drawable.airpods_notification_70;
            else if (level >= 45) return R.drawable.airpods_notification_50;
            else return R.drawable.airpods_notification_30;
        } else {
            // Percentage icons step every 10 from 15 upward. For example, 40 falls in 35 to 44 and
            // gets the 30 icon, and anything below 15 gets the 0 icon.
            if (level == 100) return R.drawable.airpods_notification_100_v2;
            else if (level >= 95) return R.drawable.airpods_notification_90_v2;
            else if (level >= 85) return R.drawable.airpods_notification_80_v2;
            else if (level >= 75) return R.drawable.airpods_notification_70_v2;
            else if (level >= 65) return R.drawable.airpods_notification_60_v2;
            else if (level >= 55) return R.drawable.airpods_notification_50_v2;
            else if (level >= 45) return R.drawable.airpods_notification_40_v2;
            else if (level >= 35) return R.drawable.airpods_notification_30_v2;
            else if (level >= 25) return R.drawable.airpods_notification_20_v2;
            else if (level >= 15) return R.drawable.airpods_notification_10_v2;
            else return R.drawable.airpods_notification_0_v2;
        }
    }

    private boolean hasBatteryLevels() {
        // Only the earbuds count; a known case level alone is not enough.
        return leftBattery != -1 || rightBattery != -1;
    }

    private void onBatteryStatus(BatteryStateEvent event) {
        // Inactive events are dropped without touching the cached levels.
        if (event.isActive()) {
            applyBatteryStatus(event);
        }
    }

    private void onForegroundEvent(ToggleValue event) {
        handleForegroundEvent(event);
    }

    private void onNotificationRefresh(PercentageIconEvent event) {
        refreshNotification(event);
    }

    private void onMusicEvent(SwitchValue event) {
        handleMusicEvent(event);
    }

    private void applyBatteryStatus(BatteryStateEvent event) {
        final int theme = SettingsHelper.getAirpodsGen(service);
        final int left = event.leftLevel;
        final int right = event.rightLevel;
        // A change in any of the three levels or in the generation triggers a rebuild, but only
        // while in the foreground; the cache is updated either way.
        boolean changed = left != leftBattery ||
                right != rightBattery ||
                event.caseLevel != caseBattery ||
                lastTheme != theme;
        leftBattery = left;
        rightBattery = right;
        caseBattery = event.caseLevel;
        lastTheme = theme;
        if (changed && isForeground) {
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
                updateWidget();
            }
        }
        // With ear detection off, the state machine is skipped and activeCount stays unchanged
        // until setEarDetectionEnabled resets it to 0.
        if (service.isEarDetectionEnabled()) {
            int active = event.leftInEar ? 1 : 0;
            if (event.rightInEar) active++;
            // only if changed
            if (activeCount != active) {
                // Music state is read from the service here, while handleMusicEvent passes the
                // value from its event instead.
                updateState(active, service.isMusicActive());
                activeCount = active;
            }
        }
    }

    private void handleForegroundEvent(ToggleValue event) {
        if (event.on) {
            startForegroundIfNeeded();
        } else {
            scheduleStop();
        }
    }

    private void handleMusicEvent(SwitchValue event) {
        // no point in checking further
        if (!service.isEarDetectionEnabled()) return;
        // The in-ear count is unchanged, so only the music flag can move the state.
        updateState(activeCount, event.checked);
    }

    private void refreshNotification(PercentageIconEvent event) {
        // Rebuilds with the current icon setting and leaves the widget untouched.
        if (this.isForeground) {
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

}
