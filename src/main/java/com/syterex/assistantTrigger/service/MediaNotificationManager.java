/*
 * Keeps the voice command service's foreground notification in step with the earbud connection and
 * battery levels, and pauses or resumes media when earbuds leave or return to the ears. Event-bus
 * handlers, registered in the constructor and removed by unregister, drive everything. Connection
 * events show the notification or schedule its removal. Battery reports rebuild the notification
 * and the home-screen widgets. In-ear counts and music-active signals feed a four-state machine
 * that sends media keys through the service. Leaving the foreground is put off until at least ten
 * seconds after entering it, using a delayed main-looper message with what 1.
 */
package com.syterex.assistantTrigger.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.common.app.events.BatteryReportEvent;
import com.common.app.events.ConnectionEvent;
import com.common.app.events.MusicActiveEvent;
import com.common.app.events.ThemeMode;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.AppEventBus;
import com.syterex.assistantTrigger.activity.BatteryWidget;
import com.syterex.assistantTrigger.activity.EventBusHolder;
import com.syterex.assistantTrigger.activity.MainActivity;
import com.syterex.assistantTrigger.utility.AirPodsPrefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaNotificationManager {
  private static final Logger logger = LoggerFactory.getLogger(MediaNotificationManager.class);

  /**
   * INIT waits for music; MUSIC_ACTIVE watches for the in-ear count to drop; PAUSING follows a
   * sent pause key; PAUSED waits for playback to return or for an earbud to go back in.
   */
  public enum PlaybackState {
    INIT,
    MUSIC_ACTIVE,
    PAUSING,
    PAUSED
  }

  /**
   * One ID is shared by startForeground, notify and cancel, so each rebuild replaces the single
   * visible notification instead of adding another.
   */
  private static final int NOTIFICATION_ID = 412;

  private final VoiceCommandService service;
  private final NotificationManagerCompat notificationManager;
  /**
   * Written by the handler's delayed stop and by the event handlers; volatile so a write is
   * visible to whichever thread reads it next.
   */
  private volatile boolean isForeground = false;
  private long foregroundStartTime;

  private AppEventBus eventBus;

  /**
   * Message 1 is the delayed stop posted by scheduleStopIfIdle; startForeground and
   * showNotification remove it, so a reconnect inside the delay cancels the pending stop.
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
   * Millisecond timestamps read by isPausingRecent (15 s window), wasRecentlyPaused (1 s grace)
   * and wasKeySentRecently (3 s).
   */
  private long pausingStartTime;
  private long pausedStartTime;
  private long lastKeySentTime;


  private PlaybackState state = PlaybackState.INIT;

  /**
   * -1 means no report yet; hasBatteryData tests only left and right against -1, while
   * buildNotification hides any component at 0 or below.
   */
  private int leftBatteryLevel = -1;
  private int rightBatteryLevel = -1;
  private int caseBatteryLevel = -1;

  /**
   * Earbuds in ear (0 to 2) as of the last change; updateState compares it with the new count to
   * tell removal from insertion.
   */
  private int mediaButtonCount = 0;
  /**
   * Battery mode seen at the last report, so a mode change alone also forces a rebuild.
   */
  private int cachedBatteryMode = -1;

  public MediaNotificationManager(VoiceCommandService service)
  {
    this.eventBus = EventBusHolder.getInstance();
    this.service = service;
    this.notificationManager = NotificationManagerCompat.from(service);
    this.notificationManager.a();


    // Needed for the annotated handlers below to receive events; unregister reverses it.
    eventBus.register(this);
  }

  private PendingIntent createBuyPendingIntent() {
    Intent intent = new Intent(service,MainActivity.class);
    // A fresh action on every call keeps the intent from matching an earlier PendingIntent with
    // request code 100, so the system creates a new one.
    intent.setAction(Long.toString(System.currentTimeMillis()));
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("buy", true);

    return PendingIntent.getActivity(service, 100, intent, PendingIntent.FLAG_ONE_SHOT);
  }

  /**
   * Picks the first case that applies: battery display off gives fixed text, no connection gives a
   * waiting text plus a help action, known levels give a custom view per component, and anything
   * else gives a waiting-for-battery text plus a help action.
   */
  private Notification buildNotification()
  {
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
      service, "Media");

    if(!service.isShowBatteryEnabled())
    {
      boolean premium = AirPodsPrefs.getBoolean(service, "PREF_KEY_PREMIUM", false);

      if(true || premium)
      {
        notificationBuilder .b(service.getString(R.string.notification_title));
        notificationBuilder .a(service.getString(R.string.notification_description));
      }
      else
      {
        notificationBuilder .b(service.getString(R.string.notification_title));
        notificationBuilder .a(service.getString(R.string.notification_upgrade_to_see_battery));
        notificationBuilder .addAction(R.drawable.buy, service.getString(R.string.purchase), createBuyPendingIntent());
      }
    }
    else if (!service.isAirPodsConnected())
    {
      notificationBuilder
        .b(service.getString(R.string.notification_title));
      notificationBuilder
        .a(service.getString(R.string.notification_airpods_waiting_connected));
      notificationBuilder
        .addAction(R.drawable.help, service.getString(R.string.help_connection), createConnectFaqPendingIntent());
    }
    else if(hasBatteryData())
    {
      RemoteViews views = new RemoteViews(
        service.getPackageName(), R.layout.notification_basic);

      String battery = service.getString(R.string.battery_percentage);
      StringBuilder title = new StringBuilder();

      // Both unknown (-1) and 0 hide the text, bitmap and image. With left 80, right 0 and case
      // 50, the title reads as the left label with 80, a space, then the case label with 50.
      if(leftBatteryLevel <= 0)
      {
        views.setViewVisibility(R.id.leftBatteryText, View.GONE);
        views.setViewVisibility(R.id.leftPod, View.GONE);
        views.setViewVisibility(R.id.leftPodImage, View.GONE);
      }
      else
      {
        title.append(String.format("%s %d", service.getString(R.string.notification_title_left), leftBatteryLevel));
        views.setTextViewText(R.id.leftBatteryText, String.format(battery, leftBatteryLevel));
        views.setImageViewBitmap(R.id.leftPod, AirPodsPrefs.createBatteryBitmap(service, leftBatteryLevel));
        views.setImageViewResource(R.id.leftPodImage, AirPodsPrefs.getLeftPodImage(service, ThemeMode.THEME));
      }

      if(rightBatteryLevel <= 0)
      {
        views.setViewVisibility(R.id.rightBatteryText, View.GONE);
        views.setViewVisibility(R.id.rightPod, View.GONE);
        views.setViewVisibility(R.id.rightPodImage, View.GONE);
      }
      else
      {
        // A separator goes in only when an earlier part was added, so the title never starts with
        // a space.
        if(title.length() > 0)
        {
          title.append(" ");
        }

        title.append(String.format("%s %d", service.getString(R.string.notification_title_right), rightBatteryLevel));
        views.setTextViewText(R.id.rightBatteryText, String.format(battery, rightBatteryLevel));
        views.setImageViewBitmap(R.id.rightPod, AirPodsPrefs.createBatteryBitmap(service, rightBatteryLevel));
        views.setImageViewResource(R.id.rightPodImage, AirPodsPrefs.getRightPodImage(service, ThemeMode.THEME));
      }


      if(caseBatteryLevel <= 0)
      {
        views.setViewVisibility(R.id.caseBatteryText, View.GONE);
        views.setViewVisibility(R.id.caseBattery, View.GONE);
        views.setViewVisibility(R.id.caseImage, View.GONE);
      }
      else
      {
        if(title.length() > 0)
        {
          title.append(" ");
        }

        title.append(String.format("%s %d", service.getString(R.string.notification_title_case), caseBatteryLevel));
        views.setTextViewText(R.id.caseBatteryText, String.format(battery, caseBatteryLevel));
        views.setImageViewBitmap(R.id.caseBattery, AirPodsPrefs.createBatteryBitmap(service, caseBatteryLevel));
        views.setImageViewResource(R.id.caseImage, AirPodsPrefs.getCaseImage(service, ThemeMode.THEME));
      }

      notificationBuilder .a(new NotificationCompat.e_2());
      notificationBuilder .a(views);

      // Without this the builder keeps no custom title; when all levels are 0 or below, only the
      // views are hidden.
      if(title.length() > 0)
      {
        notificationBuilder .b(title.toString());
      }
    }
    else
    {
      notificationBuilder
        .b(service.getString(R.string.notification_title));
      notificationBuilder
        .a(service.getString(R.string.notification_waiting_battery));
      notificationBuilder
        .addAction(R.drawable.help, service.getString(R.string.help_battery), createBatteryFaqPendingIntent());
    }

    notificationBuilder.c(R.drawable.ic_notification);
    notificationBuilder.d(Notification.PRIORITY_HIGH);
    // Tapping opens the battery dialog receiver once levels are known, and the main activity
    // before that.
    notificationBuilder.a(createNotificationIntent(hasBatteryData()));
    return notificationBuilder.a();
  }

  private PendingIntent createBatteryFaqPendingIntent()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/faq#showbattery"));
    // Both help intents use request code 0 and no flags; their different data URIs keep them from
    // matching each other.
    return PendingIntent.getActivity(service, 0, intent, 0);
  }

  private PendingIntent createConnectFaqPendingIntent()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/faq#connect"));
    return PendingIntent.getActivity(service, 0, intent, 0);
  }


  private boolean hasBatteryData()
  {
    // A case level alone does not count as battery data.
    return leftBatteryLevel != -1 || rightBatteryLevel != -1;
  }

  private void stopForegroundService()
  {
    // Cleared before refreshState, so the service sees the manager as no longer in the foreground;
    // an IllegalArgumentException from cancel is ignored so stopForeground still runs.
    isForeground = false;
    service.refreshState();
    try
    {
      notificationManager.cancel(NOTIFICATION_ID);
    } catch (IllegalArgumentException ignored) { }
    service.stopForeground(true);
    logger.debug("stopped foreground");
  }
  private void updateBatteryWidgets()
  {
    boolean premium = AirPodsPrefs.getBoolean(service, "PREF_KEY_PREMIUM", false);

    if (false && !premium)
    {
      return;
    }

    // Left and right levels are stored in preferences before each placed BatteryWidget is redrawn;
    // the case level is not stored.
    AirPodsPrefs.setInt(service, "KEY_PREF_BATTERY_LEVEL_LEFT", leftBatteryLevel);
    AirPodsPrefs.setInt(service, "KEY_PREF_BATTERY_LEVEL_RIGHT", rightBatteryLevel);
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(service);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(service, BatteryWidget.class));

    for (int appWidgetId : appWidgetIds) {
      BatteryWidget.updateAppWidget(service, appWidgetManager, appWidgetId);
    }
  }

  private boolean wasRecentlyPaused()
  {
    // Grace period after music stopped while PAUSING; until it passes, PAUSED ignores new signals.
    return System.currentTimeMillis() - pausedStartTime <= 1000;
  }
  private boolean isPausingRecent()
  {
    // If music is still active this long after the pause key, PAUSING gives up and returns to
    // MUSIC_ACTIVE.
    return System.currentTimeMillis() - pausingStartTime <= 15000;
  }

  // Notification management methods
  public void reset() {
    // Left and right go back to unknown, so a connected device shows the waiting-for-battery text
    // until the next report; case level, battery mode and in-ear count keep their values.
    leftBatteryLevel = -1;
    rightBatteryLevel = -1;
    state = PlaybackState.INIT;
    logger.info("Moved to INIT (reset)");
    if(isForeground)
    {
      Notification notification = buildNotification();
      if(notification != null)
      {
        notificationManager.notify(NOTIFICATION_ID, notification);
        updateBatteryWidgets();
      }
    }

  }

  /**
   * Unlike showNotification, this does not create the notification channel first.
   */
  public void startForeground() {
    handler.removeMessages(1);
    Notification notification = buildNotification();
    service.startForeground(NOTIFICATION_ID, notification);
    foregroundStartTime = System.currentTimeMillis();
    isForeground = true;
    logger.debug("started foreground");
  }

  /**
   * The first call creates the channel and enters the foreground; later calls only replace the
   * notification.
   */
  public void showNotification() {
    handler.removeMessages(1);

    if (!isForeground) {
      Notification notification = buildNotification();
      AirPodsPrefs.createNotificationChannel(service);
      service.startForeground(NOTIFICATION_ID, notification);
      foregroundStartTime = System.currentTimeMillis();
      isForeground = true;
      logger.debug("started foreground");
    }
    else
    {
      notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }
  }

  /**
   * The service may veto stopping after it refreshes its state. Example: foreground started 4000
   * ms ago posts a stop in 6000 ms; 12000 ms ago stops at once. Nothing happens when not in the
   * foreground.
   */
  public void scheduleStopIfIdle() {
    service.refreshState();
    if (service.shouldKeepForeground())
      return;

    if (isForeground)
    {
      long timeSinceLastForeground = System.currentTimeMillis() - foregroundStartTime;
      if(timeSinceLastForeground > 10000)
      {
        stopForegroundService();
      }
      else
      {
        handler.sendEmptyMessageDelayed(1, 10_000 - timeSinceLastForeground);
      }
    }
  }

  /**
   * True within 3000 ms of a pause or play key sent by updateState; lastKeySentTime starts at 0,
   * so it is false until then.
   */
  public boolean wasKeySentRecently() {
    return System.currentTimeMillis() - lastKeySentTime <= 3000;
  }

  @c.e.a.h
  @Keep
  public void onBatteryReported(BatteryReportEvent event)
  {
    int batMode = AirPodsPrefs.getBatteryMode(service);

    // Computed before the fields are overwritten, because the comparison needs the previous
    // values.
    boolean batteryChanged = event.leftLevel != leftBatteryLevel
      || event.rightLevel != rightBatteryLevel
      || event.caseLevel != caseBatteryLevel
      || cachedBatteryMode != batMode;

    leftBatteryLevel = event.leftLevel;
    rightBatteryLevel = event.rightLevel;
    caseBatteryLevel = event.caseLevel;
    cachedBatteryMode = batMode;

    // Redraws only on a real change and while in the foreground, so repeated identical reports
    // cost nothing.
    if(batteryChanged && isForeground)
    {
      Notification notification = buildNotification();
      if(notification != null)
      {
        notificationManager.notify(NOTIFICATION_ID, notification);
        updateBatteryWidgets();
      }
    }

    if(service.isAutoPauseEnabled())
    {
      // For example, both in ear gives 2 and removing one gives 1, which updateState treats as a
      // removal.
      int newMediaButtonCount = (event.rightInEar ? 1 : 0) + (event.leftInEar ? 1 : 0);
      if(mediaButtonCount != newMediaButtonCount)
      {
        // Called before the field is updated, because updateState compares the new count with
        // mediaButtonCount's old value.
        updateState(newMediaButtonCount, service.isMusicActive());
        mediaButtonCount = newMediaButtonCount;
      }
    }
  }

  @c.e.a.h
  @Keep
  public void onBluetoothChanged(ConnectionEvent event) {
    if (event.connected) {
      showNotification();
    }
    else {
      scheduleStopIfIdle();
    }
  }

  @c.e.a.h
  @Keep
  public void onCheckMusicActive(MusicActiveEvent event)
  {
    if(!service.isAutoPauseEnabled())
    {
      return;
    }

    // Passing the stored count keeps the count comparisons equal, so only musicActive can move the
    // state here.
    updateState(mediaButtonCount, event.active);
  }

  /**
   * Synchronized because battery reports and music-active events both enter here and share state
   * and timestamps.
   */
  private synchronized void updateState(int newMediaButtonCount, boolean musicActive)
  {
    long now = System.currentTimeMillis();

    switch (state)
    {
      case INIT:
      {
        if(musicActive)
        {
          state = PlaybackState.MUSIC_ACTIVE;
          logger.info("Moved to MUSIC_ACTIVE");
        }

        break;
      }
      case MUSIC_ACTIVE:
      {
        if(!musicActive)
        {
          state = PlaybackState.INIT;
          logger.info("Moved to INIT");
        }
        else
        {

          // For example, going from 2 to 1 while music plays sends pause and starts the 15 s
          // PAUSING window.
          if (newMediaButtonCount < mediaButtonCount)
          {
            state = PlaybackState.PAUSING;
            pausingStartTime = System.currentTimeMillis();
            logger.info("Moved to PAUSING");
            service.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            lastKeySentTime = now;
            logger.info("Sent KEYCODE_MEDIA_PAUSE");
          }

        }

        break;
      }
      case PAUSING:
      {
        // An earbud went back in before playback stopped, so play is sent; pausedStartTime is not
        // reset on this path.
        if(mediaButtonCount < newMediaButtonCount)
        {
          service.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
          lastKeySentTime = now;
          logger.info("Sent KEYCODE_MEDIA_PLAY");
          state = PlaybackState.PAUSED;
          logger.info("Moved to PAUSED");
        }
        else
        {
          // Playback actually stopped; the 1 s grace in PAUSED starts now.
          if(!musicActive)
          {
            pausedStartTime = System.currentTimeMillis();
            state = PlaybackState.PAUSED;
            logger.info("Moved to PAUSED");
          }
          else if(!isPausingRecent())
          {
            state = PlaybackState.MUSIC_ACTIVE;
            logger.info("Moved to MUSIC_ACTIVE due to pausing timeout");
          }
        }

        break;
      }
      case PAUSED:
      {
        // Signals inside the grace window are ignored so the stop caused by the pause key isn't
        // misread.
        if(!wasRecentlyPaused())
        {
          // Music started again, so earbud removal is watched once more.
          if(musicActive)
          {
            state = PlaybackState.MUSIC_ACTIVE;
            logger.info("Moved to MUSIC_ACTIVE");
          }
          else if (mediaButtonCount < newMediaButtonCount)
          {
            service.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            lastKeySentTime = now;
            logger.info("Sent KEYCODE_MEDIA_PLAY");
          }
        }

        break;
      }
    }
  }

  public void unregister() {
    eventBus.unregister(this);
  }

  private PendingIntent createNotificationIntent(boolean hasBatteryData)
  {
    if(hasBatteryData)
    {
      Intent batteryIntent = new Intent(service, ShowBatteryDialogReceiver.class);
      // FLAG_UPDATE_CURRENT keeps one PendingIntent per target and refreshes it on every rebuild.
      return PendingIntent.getBroadcast(service, 0, batteryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    else
    {
      Intent intent = new Intent(service, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      return PendingIntent.getActivity(service, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }

}
