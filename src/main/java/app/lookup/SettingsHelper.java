/*
 * Static helpers shared across the app: typed reads and writes of the default SharedPreferences,
 * mapping of the stored generation, battery theme and night mode to drawable resource ids,
 * permission checks with rationale dialogs, and launches of services, the store, email and system
 * settings. The getters reread preferences on every call, so a value written by putStringPref,
 * putBooleanPref or putLongPref is seen by the next getter. Several settings are stored as strings
 * and parsed with Integer.parseInt, so a non-numeric value under those keys throws
 * NumberFormatException. The three theme selectors (getThemeIconRes, getThemeDrawableRes,
 * getAirpodsThemeIcon) switch first on getBatteryTheme and then on getAirpodsGen, and read the
 * black-variant flag from isShowBlackAirpodsDark3D.
 */
package app.lookup;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import app.model.EventBus;
import app.model.LabelValue;
import app.model.ThemeMode;
import app.popup.VideoPopupDialog;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.BatteryWidget;
import com.syterex.assistantTrigger.activity.WebviewActivity;
import com.syterex.assistantTrigger.application.AssistApplication;
import com.syterex.assistantTrigger.service.VoiceCommandService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract with only static members, so it is used through the class name and is not instantiated
 * directly.
 */
public abstract class SettingsHelper
{

  /**
   * Receives the stack traces caught in collectLogs and sendEmail, plus debug and warning lines
   * from the review and battery dialog flows.
   */
  private final static Logger LOG = LoggerFactory.getLogger(SettingsHelper.class);

  /**
   * Passed as a group to hasPermissions and requestPermissions, which need every entry granted.
   */
  public static final String[] PHONE_STATE_PERMISSIONS = new String[]{
    Manifest.permission.READ_PHONE_STATE};

  /**
   * Both entries must be granted for checkBluetoothPermission to return true; these are runtime
   * permissions that exist from API 31.
   */
  public static final String[] BLUETOOTH_PERMISSIONS = new String[]{
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT};

  /**
   * Compared by isKnownUuid with ParcelUuid.equals; a device matches when any of its advertised
   * UUIDs equals either entry, in any order.
   */
  private static final ParcelUuid[] BLE_SERVICE_UUIDS = new ParcelUuid[]{
    ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"),
    ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74")
  };

  public static final String[] CONTACTS_PERMISSIONS = new String[]{
    Manifest.permission.READ_CONTACTS};

  // Device info followed by the contents of every rolling log file
  public static StringBuilder collectLogs() {
    StringBuilder sb = new StringBuilder();
    // The cast only succeeds when SLF4J is bound to logback; with another binding it throws
    // ClassCastException before anything is collected.
    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    // Walks each logger and each of its appenders, so every RollingFileAppender attached anywhere
    // contributes one block of output.
    for (ch.qos.logback.classic.Logger log : lc.getLoggerList()) {
      for (Iterator<Appender<ILoggingEvent>> i = log.iteratorForAppenders(); i.hasNext(); ) {
        Appender<ILoggingEvent> ia = i.next();
        if (ia instanceof RollingFileAppender) {
          // getFile is the file the appender is writing now; rolled-over archive files are not
          // read here.
          String fn = ((RollingFileAppender) ia).getFile();
          try {
            // The device and version header is appended once per log file, just before that file's
            // lines, so two rolling appenders give two headers.
            sb.append(String.format("Model: %s (%s)\r\n", Build.MANUFACTURER, Build.MODEL));
            sb.append(String.format("OS SDK (%d) version (%s)\r\n", Build.VERSION.SDK_INT, Build.VERSION.RELEASE));
            sb.append(String.format("Version: %s (%s)\r\n", "3.2.0", "release"));
            FileInputStream fis = new FileInputStream(fn);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            // readLine strips the line terminator, and each line is re-appended with CRLF, so the
            // output uses CRLF line endings whatever the file used.
            while (true) {
              String line = br.readLine();
              if (line == null)
                break;
              sb.append(line).append("\r\n");
            }
            isr.close();
            fis.close();
          } catch (Exception e) {
            LOG.error(Log.getStackTraceString(e));
          }
        }
      }
    }
    // Empty when no RollingFileAppender is configured.
    return sb;
  }


  public static long getLongPref(Context c, String key) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // Returns 0 when the key was never written.
    return preferences.getLong(key, 0);
  }

  /**
   * Selects the in-ear status picture for the stored generation: both earbuds in, then left only,
   * then right only, then neither. For example gen 6 with leftIn true and rightIn false returns
   * ic_airpods_left_pro2usbc. Gen 5 has a single picture whatever the flags, gens 4 and 7 share
   * the same set, and 0 or any unlisted number falls to the default set.
   */
  public static int getAirpodsIconRes(Context c, boolean leftIn, boolean rightIn) {
    int gen = getAirpodsGen(c);
    switch (gen) {
      case 3:
        if ((leftIn && rightIn))
          return R.drawable.ic_airpods_ppmax;
        if (leftIn)
          return R.drawable.ic_airpods_left_ppmax;
        if (rightIn)
          return R.drawable.ic_airpods_right_ppmax;
        return R.drawable.ic_airpods_empty_ppmax;
      case 4:
        if (leftIn && rightIn)
          return R.drawable.ic_airpods_pro2;
        if (leftIn)
          return R.drawable.ic_airpods_left_pro2;
        if (rightIn)
          return R.drawable.ic_airpods_right_pro2;
        return R.drawable.ic_airpods_empty_pro2;
      case 5:
        return R.drawable.ic_au4t_original;
      case 6:
        if (leftIn && rightIn)
          return R.drawable.ic_airpods_pro2usbc;
        if (leftIn)
          return R.drawable.ic_airpods_left_pro2usbc;
        if (rightIn)
          return R.drawable.ic_airpods_right_pro2usbc;
        return R.drawable.ic_airpods_empty_pro2usbc;
      case 7:
        if (leftIn && rightIn)
          return R.drawable.ic_airpods_pro2;
        if (leftIn)
          return R.drawable.ic_airpods_left_pro2;
        if (rightIn)
          return R.drawable.ic_airpods_right_pro2;
        return R.drawable.ic_airpods_empty_pro2;
      case 8:
        if (leftIn && rightIn)
          return R.drawable.ic_airpods_buds;
        if (leftIn)
          return R.drawable.ic_airpods_left_buds;
        if (rightIn)
          return R.drawable.ic_airpods_right_buds;
        return R.drawable.ic_airpods_empty_buds;
      default:
        if (leftIn && rightIn)
          return R.drawable.ic_airpods;
        if (leftIn)
          return R.drawable.ic_airpods_left;
        if (rightIn)
          return R.drawable.ic_airpods_right;
        return R.drawable.ic_airpods_empty;
    }
  }

  public static int getThemeIconRes(Context c, ThemeMode tm, boolean original) {
    int gen = getAirpodsGen(c);
    boolean showBlackAirpods = isShowBlackAirpodsDark3D(c);
    // battery theme 1 uses its own set of icons
    switch (getBatteryTheme(c)) {
      // Each inner case returns, so control never falls through into the default battery theme;
      // original selects the active variant of each icon.
      case 1:
        switch (gen) {
          case 3:
            if (original)
              return R.drawable.ic_ppmax_original_active;
            return R.drawable.ic_ppmax_original_inactive;
          case 4:
            if (original)
              return R.drawable.ic_pro2_original_active;
            return R.drawable.ic_pro2_original;
          case 5:
            if (original)
              return R.drawable.ic_au4t_original_active;
            return R.drawable.ic_au4t_original;
          case 6:
            if (original)
              return R.drawable.ic_pro2usbc_original_active;
            return R.drawable.ic_pro2usbc_original;
          case 7:
            if (original)
              return R.drawable.ic_pro2_original_active;
            return R.drawable.ic_pro2_original;
          case 8:
            if (original)
              return R.drawable.ic_buds_original_active;
            return R.drawable.ic_buds_original;
          default:
            if (original)
              return R.drawable.ic_au_original_active;
            return R.drawable.ic_au_original;
        }
      // Gen 3 depends on the theme mode; gens 4, 7 and the default case pick the black icon only
      // when the black flag is on and original is false. For example battery theme 0, gen 7,
      // original false and black flag on returns ic_pro2_redesign_black.
      default:
        switch (gen) {
          case 3:
            // tm must be non-null here, because a switch on a null enum throws
            // NullPointerException.
            switch (tm) {
              case THEME:
                return R.drawable.ic_ppmax_coolwarmgrey;
              default:
                return R.drawable.ic_ppmax_silver;
            }
          case 4:
            if (original || !showBlackAirpods)
              return R.drawable.ic_pro2_redesign_white;
            return R.drawable.ic_pro2_redesign_black;
          case 5:
            return R.drawable.ic_au4_silver;
          case 6:
            return R.drawable.ic_pro2usbc;
          case 7:
            if (original || !showBlackAirpods)
              return R.drawable.ic_pro2caseusbc_white;
            return R.drawable.ic_pro2_redesign_black;
          case 8:
            return R.drawable.ic_buds;
          default:
            if (original || !showBlackAirpods)
              return R.drawable.ic_au4_white;
            return R.drawable.ic_au4_black;
        }
    }
  }

  /**
   * Same dispatch as getThemeIconRes but for the larger drawables, with one more input. In battery
   * theme 1, isVertical is checked before original, so a vertical request never gets the original
   * variant. Gen 5 has no case of its own in either theme and takes the default set.
   */
  public static int getThemeDrawableRes(Context c, ThemeMode tm, boolean original, boolean isVertical) {
    int gen = getAirpodsGen(c);
    boolean showBlackAirpods = isShowBlackAirpodsDark3D(c);
    switch (getBatteryTheme(c)) {
      case 1:
        switch (gen) {
          case 3:
            if (isVertical)
              return R.drawable.ppmax_flat_drawable_vertical;
            if (original)
              return R.drawable.ppmax_flat_drawable_original;
            return R.drawable.ppmax_flat_drawable;
          case 4:
            if (isVertical)
              return R.drawable.pro2_flat_drawable_vertical;
            if (original)
              return R.drawable.pro2_flat_drawable_original;
            return R.drawable.pro2_flat_drawable;
          case 6:
            if (isVertical)
              return R.drawable.pro2usbc_flat_drawable_vertical;
            if (original)
              return R.drawable.pro2usbc_flat_drawable_original;
            return R.drawable.pro2usbc_flat_drawable;
          case 7:
            if (isVertical)
              return R.drawable.pro2_flat_drawable_vertical;
            if (original)
              return R.drawable.pro2_flat_drawable_original;
            return R.drawable.pro2_flat_drawable;
          case 8:
            if (isVertical)
              return R.drawable.buds_flat_drawable_vertical;
            if (original)
              return R.drawable.buds_flat_drawable_original;
            return R.drawable.buds_flat_drawable;
          default:
            if (isVertical)
              return R.drawable.au_flat_drawable_vertical;
            if (original)
              return R.drawable.au_flat_drawable_original;
            return R.drawable.au_flat_drawable;
        }
      default:
        switch (gen) {
          case 3:
            switch (tm) {
              case THEME:
                return R.drawable.air_gradient;
              case DARK:
                return R.drawable.air_pureblack;
              default:
                return R.drawable.air_grey;
            }
          case 4:
            // isVertical forces the white drawable even with the black flag on; for example gen 4,
            // vertical, black flag on returns ic_pro2_drawable_white.
            if (isVertical || !showBlackAirpods)
              return R.drawable.ic_pro2_drawable_white;
            return R.drawable.ic_pro2_drawable_black;
          case 6:
            return R.drawable.pro2usbc_drawable;
          case 7:
            if (isVertical || !showBlackAirpods)
              return R.drawable.ic_pro2caseusbc_drawable_white;
            return R.drawable.ic_pro2_drawable_black;
          case 8:
            return R.drawable.buds_drawable;
          default:
            if (isVertical || !showBlackAirpods)
              return R.drawable.ic_au4_drawable_white;
            return R.drawable.ic_au4_drawable_black;
        }
    }
  }

  public static boolean getBooleanPref(Context c, String key, boolean defaultValue) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // Throws ClassCastException if the key holds a non-boolean value, as SharedPreferences does
    // for any type mismatch.
    return preferences.getBoolean(key, defaultValue);
  }

  /**
   * Mode 3 is the duplex mode, in which the headset does not count as connected for triggering.
   */
  public static int getTriggerMode(Context c) {
    // Stored as a string, so it is parsed here; when the key is absent the default "0" gives mode
    // 0.
    return Integer.parseInt(getStringPref(c, "setting_trigger_mode", "0"));
  }

  public static boolean isAnimationDisabled(Context c) {
    // These flag getters all return false until the setting has been written.
    return getBooleanPref(c, "setting_disable_animation", false);
  }

  public static boolean isStaticModeEnabled(Context c) {
    return getBooleanPref(c, "setting_static_mode", false);
  }

  public static boolean useAlternateVideo(Context c) {
    return getBooleanPref(c, "setting_alternate_video", false);
  }

  /**
   * Popup background tint of the flat theme: greyscale for battery theme 1, otherwise by night
   * mode, with a warm tint while an earbud charges.
   */
  public static int getPairTintRes(Context c, boolean leftCharging, boolean rightCharging) {
    if (getBatteryTheme(c) == 1)
      return R.drawable.tint_greyscale;
    // One charging earbud is enough for the warm tint; for example battery theme 0, night mode,
    // left charging returns tint_oled_pink.
    boolean charging = leftCharging || rightCharging;
    if (isDarkMode(c))
      return charging ? R.drawable.tint_oled_pink : R.drawable.tint_oled_black;
    return charging ? R.drawable.tint_tale_of_tales : R.drawable.tint_oled_white;
  }

  /**
   * Recreates the activity so that a new language or theme takes effect.
   */
  public static void restartActivity(Activity activity) {
    // recreate runs the activity through destruction and creation again, so state not kept by
    // onSaveInstanceState is lost.
    activity.recreate();
  }

  public static String getStringPref(Context c, String key, String defaultValue) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // defaultValue may be null and is then returned as is; showBlackAirpodsDialog relies on this
    // to tell a missing price apart.
    return preferences.getString(key, defaultValue);
  }

  /**
   * Always takes the non-charging icon for the level, tints it with getBatteryColor when colour
   * battery is on and with white_alpha otherwise, then rasterises it. For example level 20 gives
   * ic_batterycritical (level 10 to 29) tinted with mid_battery (level 16 to 35).
   */
  public static Bitmap getTintedBatteryIcon(Context c, int level) {
    Drawable drawable = ContextCompat.getDrawable(c, getBatteryIconRes(level, false));
    if (isColorBatteryEnabled(c))
      DrawableCompat.setTint(drawable, ContextCompat.getColor(c, getBatteryColor(level)));
    else
      DrawableCompat.setTint(drawable, ContextCompat.getColor(c, R.color.white_alpha));
    return drawableToBitmap(drawable);
  }

  /**
   * Tints any drawable resource with a colour resource and returns it as a bitmap sized by
   * drawableToBitmap.
   */
  public static Bitmap getTintedBitmap(Context c, int resIdIcon, int resIdColor) {
    Drawable drawable = ContextCompat.getDrawable(c, resIdIcon);
    DrawableCompat.setTint(drawable, ContextCompat.getColor(c, resIdColor));
    return drawableToBitmap(drawable);
  }

  public static int getWidgetBackground(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // The widget background choice is kept as a string and parsed; 0 when never set.
    return Integer.parseInt(preferences.getString("setting_widget_background", "0"));
  }

  public static boolean hasContactsPermission(Context c) {
    return hasPermissions(c, CONTACTS_PERMISSIONS);
  }

  public static boolean hasPhoneStatePermission(Context c) {
    return hasPermissions(c, PHONE_STATE_PERMISSIONS);
  }

  // counts up to 100 and stops there
  public static long incrementLongPref(Context c, String key) {
    long count = getLongPref(c, key);
    if (count < 100) {
      putLongPref(c, key, ++count);
    }
    return count;
  }

  /**
   * Null input returns false. The loop does not stop at the first match, so every UUID in the
   * array is logged before the result is returned.
   */
  public static boolean hasMatchingUuid(ParcelUuid[] uuids) {
    boolean match = false;
    if (uuids == null)
      return false;
    for (ParcelUuid u : uuids) {
      LOG.info(String.format("Uuid: %s", u.toString()));
      if (isKnownUuid(u))
        match = true;
    }
    return match;
  }

  private static boolean isKnownUuid(ParcelUuid uuid) {
    // ParcelUuid.equals compares the wrapped UUID values, not object identity.
    for (ParcelUuid p : BLE_SERVICE_UUIDS) {
      if (p.equals(uuid))
        return true;
    }
    return false;
  }

  public static boolean isAssistantEnabled(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // The assistant is off until this setting is written as true.
    return preferences.getBoolean("setting_assistant_enabled", false);
  }

  public static boolean isHuawei() {
    // Build.MANUFACTURER is compared case-insensitively with a fixed name; the two sibling checks
    // below work the same way.
    return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static boolean isNotificationListenerEnabled(Context c) {
    String pkgName = c.getPackageName();
    // The secure setting holds flattened ComponentNames of all enabled listeners separated by
    // colons; a null or empty value means none and returns false.
    final String flat = Settings.Secure.getString(c.getContentResolver(),
      "enabled_notification_listeners");
    if (!TextUtils.isEmpty(flat)) {
      final String[] names = flat.split(":");
      for (int i = 0; i < names.length; i++) {
        // unflattenFromString returns null for an entry without a slash, and such entries are
        // skipped.
        final ComponentName cn = ComponentName.unflattenFromString(names[i]);
        if (cn != null) {
          // Only the package is compared, so any listener component of this package counts as
          // enabled.
          if (TextUtils.equals(pkgName, cn.getPackageName())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean isOnePlus() {
    return "OnePlus".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static boolean isDarkMode(Context c) {
    // Masks out the night bits of uiMode; both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED count
    // as not dark.
    return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES;
  }

  public static boolean isWidgetTextColorDefault(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // True when the stored choice parses to 0, including when it was never set.
    return Integer.parseInt(preferences.getString("setting_widget_text_color", "0")) == 0;
  }

  public static boolean isXiaomi() {
    return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * Runs when the launched review flow completes, whatever its outcome; the task is not inspected.
   */
  private static void logReviewFlowLaunched(Task task) {
    LOG.debug("Rate flow is launched.");
  }

  private static void requestReviewFlow(ReviewManager reviewManager, Activity activity, Task task) {
    // When task.isSuccessful() is false, only a warning is logged and nothing is launched.
    if (task.isSuccessful()) {
      // Task is used raw here, so the result has to be cast back to ReviewInfo before it can be
      // passed on.
      ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
      Task flow = reviewManager.launchReviewFlow(activity, reviewInfo);
      flow.addOnCompleteListener(_task -> logReviewFlowLaunched(_task));
    } else {
      LOG.warn("Cannot requestReviewFlow.");
    }
  }

  /**
   * Button handler for the Bluetooth rationale; the dialog and button id are ignored.
   */
  private static void requestBluetoothPermissions(Activity a, DialogInterface dialog, int id) {
    requestPermissions(a, BLUETOOTH_PERMISSIONS);
  }

  /**
   * Button handler for the notification rationale; POST_NOTIFICATIONS is a runtime permission from
   * API 33.
   */
  private static void requestNotificationPermission(Activity a, DialogInterface dialog, int id) {
    requestPermissions(a, Manifest.permission.POST_NOTIFICATIONS);
  }

  private static void postBlackAirpodsEvent(DialogInterface dialog, int id) {
    // Posts a LabelValue labelled black_airpods to the shared EventBus instance; subscribers
    // decide what follows.
    EventBus.getInstance().post(new LabelValue("black_airpods"));
  }

  /**
   * Intentionally empty: the dialog button dismisses the dialog by itself, so nothing else needs
   * to happen.
   */
  private static void onDismissClicked(DialogInterface dialog, int id) {
  }

  private static void onCloseClicked(DialogInterface dialog, int id) {
  }

  /**
   * Two asynchronous steps: requestReviewFlow fetches a ReviewInfo, and its completion listener
   * hands it to the private requestReviewFlow, which launches the flow on the same activity. The
   * activity is captured by the listener and is used when the first task completes.
   */
  public static void requestReview(Activity a) {
    ReviewManager reviewManager = ReviewManagerFactory.create(a);
    Task request = reviewManager.requestReviewFlow();
    request.addOnCompleteListener(task -> requestReviewFlow(reviewManager, a, task));
  }

  public static void openWebview(Context c, String uri) {
    Intent intent = new Intent(c, WebviewActivity.class);
    // The URL travels under the extra key "extra.url".
    intent.putExtra("extra.url", uri);
    c.startActivity(intent);
  }

  private static void showBluetoothRationale(Activity a) {
    // Skips the dialog for a finishing activity, whose window can no longer show it.
    if (a.isFinishing())
      return;

    // Not cancelable, so the dialog can only be closed with OK, which goes on to request both
    // Bluetooth permissions.
    new MaterialAlertDialogBuilder(a)
      .setCancelable(false)
      .setTitle(R.string.title_permission_required)
      .setMessage(R.string.bluetooth_permissions_required)
      .setPositiveButton(R.string.action_ok,
        (d, i) -> requestBluetoothPermissions(a, d, i))
      .create()
      .show();
  }

  private static void showNotificationRationale(Activity a) {
    if (a.isFinishing())
      return;

    // Same pattern as the Bluetooth rationale: not cancelable, and OK requests POST_NOTIFICATIONS.
    new MaterialAlertDialogBuilder(a)
      .setCancelable(false)
      .setTitle(R.string.allow_notification_access)
      .setMessage(R.string.notification_permission_required)
      .setPositiveButton(R.string.action_ok,
        (d, i) -> requestNotificationPermission(a, d, i))
      .create()
      .show();
  }

  public static void putBooleanPref(Context c, String key, boolean value) {
    SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(c).edit();
    preferences.putBoolean(key, value);
    // commit writes synchronously on the calling thread, so the next read sees the value; its
    // boolean result is ignored.
    preferences.commit();
  }

  public static void requestPermissions(Activity a, String... permissions) {
    // The request goes out only when at least one listed permission is missing; with an empty list
    // hasPermissions is true and nothing is requested.
    if (hasPermissions(a, permissions))
      return;
    // Request code 0 is what the activity receives in onRequestPermissionsResult.
    ActivityCompat.requestPermissions(a, permissions, 0);
  }

  public static void putLongPref(Context c, String key, long value) {
    SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(c).edit();
    preferences.putLong(key, value);
    preferences.commit();
  }

  public static boolean isShowBlackAirpodsDark3D(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // Read by all three theme selectors; off by default.
    return preferences.getBoolean("setting_show_black_airpods_dark3d", false);
  }

  public static void putStringPref(Context c, String key, String value) {
    SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(c).edit();
    preferences.putString(key, value);
    // Used for the integer-like settings as well, which the getters parse back with
    // Integer.parseInt.
    preferences.commit();
  }

  public static boolean canHandleIntent(Context c, Intent intent) {
    final PackageManager packageManager = c.getPackageManager();
    // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, the ones
    // startActivity can actually reach with an implicit intent.
    final int flags = PackageManager.MATCH_DEFAULT_ONLY;
    final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, flags);
    return list.size() > 0;
  }

  public static void openAppStore(Context c) {
    // Tries the market scheme first and falls back to the https store page when no activity
    // resolves it.
    final Uri marketUri = Uri.parse("market://details?id=" + c.getPackageName());
    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    // NO_HISTORY keeps the store out of this app's back stack, and NEW_DOCUMENT with MULTIPLE_TASK
    // opens it as a task of its own.
    final int marketFlags = Intent.FLAG_ACTIVITY_NO_HISTORY |
        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
        Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
    marketIntent.addFlags(marketFlags);
    final PackageManager packageManager = c.getPackageManager();
    int flags = 0;
    final List<ResolveInfo> list = packageManager.queryIntentActivities(marketIntent, flags);
    if (list.size() > 0)
      c.startActivity(marketIntent);
    else {
      final Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + c.getPackageName());
      final Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
      // The web fallback intent is sent without the extra flags used for the market intent.
      c.startActivity(webIntent);
    }
  }


  /**
   * Returns true at once when both Bluetooth permissions are granted; otherwise shows the
   * rationale and returns false. The grant arrives later through the activity's permission
   * callback, so the caller has to try again from there.
   */
  public static boolean checkBluetoothPermission(Activity a) {
    if (hasPermissions(a, BLUETOOTH_PERMISSIONS))
      return true;
    showBluetoothRationale(a);
    return false;
  }

  public static void sendFeedback(Activity a) {
    // The subject string resource is a format with the package name as its single argument.
    String subject = String.format(a.getString(R.string.feedback_subject), a.getPackageName());
    sendEmail(a, subject);
  }

  /**
   * Same contract as checkBluetoothPermission, for notification posting.
   */
  public static boolean checkNotificationPermission(Activity a) {
    if (hasPermissions(a, Manifest.permission.POST_NOTIFICATIONS))
      return true;
    showNotificationRationale(a);
    return false;
  }

  public static void sendEmail(Activity a, String subject) {
    try {
      // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email.
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("mailto:"));
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      a.startActivity(Intent.createChooser(intent, a.getString(R.string.email_dialog_title)));
    } catch (Exception e) {
      LOG.error(Log.getStackTraceString(e));
    }
  }

  public static boolean hasPermissions(Context c, String... permissions) {
    // Every permission must be granted; the first missing one returns false, and an empty list
    // returns true.
    for (String p : permissions) {
      if (ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED)
        return false;
    }
    return true;
  }

  public static boolean setAirpodsGenIfChanged(Context context, int gen) {
    // Compares with the parsed stored value and writes only on a difference; for example a stored
    // "4" and gen 6 writes "6" and returns true, while gen 4 returns false with no write.
    if (gen != getAirpodsGen(context)) {
      putStringPref(context, "setting_airpods_gen", Integer.toString(gen));
      return true;
    }
    return false;
  }

  public static boolean isColorBatteryEnabled(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // Decides whether getTintedBatteryIcon uses level colours or plain white; off by default.
    return preferences.getBoolean("setting_color_battery", false);
  }

  public static boolean isAutoUpdateBatteryNotification(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    return preferences.getBoolean("setting_auto_update_battery_notificationbar", false);
  }

  /**
   * Creates the low-importance channel with id "Media". NotificationChannel needs API 26; creating
   * it again with the same id updates its name and description but keeps the importance the user
   * may have changed.
   */
  public static void createMediaChannel(Context c) {
    NotificationChannel mediaChannel = new NotificationChannel("Media", c.getString(R.string.action_play), NotificationManager.IMPORTANCE_LOW);
    mediaChannel.setDescription(c.getString(R.string.media_channel_message));
    NotificationManager manager = c.getSystemService(NotificationManager.class);
    manager.createNotificationChannels(Arrays.asList(mediaChannel));
  }

  public static void showBlackAirpodsDialog(Context c, LayoutInflater inflater, String title) {
    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(c);
    // popup_body supplies the body TextView; LinkMovementMethod makes links in the message
    // clickable.
    View v = inflater.inflate(R.layout.popup_body, null);
    TextView body = v.findViewById(R.id.body);
    body.setText(R.string.message_black_airpods);
    body.setMovementMethod(LinkMovementMethod.getInstance());
    b.setTitle(title);
    // The price is optional: when the key is absent the button uses the plain text, otherwise the
    // text with the price formatted in.
    final String price = SettingsHelper.getStringPref(c, "PREF_KEY_BLACK_AIRPODS_THEME_PRICE", null);
    final String message;
    if (price == null)
      message = c.getString(R.string.message_buy_black_airpods);
    else
      message = String.format(c.getString(R.string.message_buy_black_airpods_price), price);
    b.setView(v);
    // The positive button posts the black_airpods event; skip only dismisses.
    b.setPositiveButton(message, (d, i) -> postBlackAirpodsEvent(d, i))
      .setNegativeButton(c.getString(R.string.skip), (d, i) -> onDismissClicked(d, i))
      .create().show();
  }

  public static void openOverlaySettings(Context context) {
    // Opens the overlay permission screen for this package only.
    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:" + context.getPackageName()));
    // NEW_TASK is needed because maybeShowBatteryDialog calls this from a service context, which
    // has no task to start an activity into.
    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(myIntent);
  }

  /**
   * title and body are string resource ids; the dialog is built first and shown only if the
   * activity is not finishing.
   */
  public static void showInfoDialog(Activity activity, int title, int body) {
    View v = activity.getLayoutInflater().inflate(R.layout.popup_body, null);
    TextView bodyView = v.findViewById(R.id.body);
    bodyView.setText(body);
    bodyView.setMovementMethod(LinkMovementMethod.getInstance());
    Dialog dialog = new MaterialAlertDialogBuilder(activity)
      .setTitle(title)
      .setView(v)
      .setPositiveButton(R.string.close, (d, i) -> onCloseClicked(d, i))
      .create();
    if (!activity.isFinishing())
      dialog.show();
  }

  /**
   * Two nulls are equal, one null is not, and otherwise the comparison ignores case; for example
   * "Abc" and "aBC" are equal.
   */
  public static boolean equalsNullable(String s1, String s2) {
    if (s1 == null && s2 == null)
      return true;

    if (s1 == null && s2 != null)
      return false;

    if (s1 != null && s2 == null)
      return false;

    return s1.equalsIgnoreCase(s2);
  }

  public static void maybeShowBatteryDialog(VoiceCommandService s) {
    // Three gates: the service has not suppressed the dialog, auto show is on, and no popup is
    // currently showing, the last tracked by the static VideoPopupDialog.showing flag.
    if (!s.isBatteryDialogSuppressed() && isAutoShowBatteryEnabled(s) && !VideoPopupDialog.showing)
    {
      // Drawing a popup from a service needs the overlay permission; without it the settings
      // screen is opened instead and nothing is shown on this call.
      if (Settings.canDrawOverlays(s))
      {
        LOG.debug("Starting battery dialog");
        VideoPopupDialog dialog = new VideoPopupDialog(s);
        dialog.show();
      }
      else
      {
        openOverlaySettings(s);
      }
    }
  }

  private static boolean isAutoShowBatteryEnabled(VoiceCommandService s) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(s);
    // Unlike the other flags here, this one defaults to true, so the popup is on until turned off.
    return preferences.getBoolean("setting_auto_show_battery", true);
  }

  public static void startVoiceService(Context c) {
    Class<?> serviceClass = VoiceCommandService.class;
    final Intent serviceIntent = new Intent(c, serviceClass);
    serviceIntent.setAction("com.syterex.assistantTrigger.actions.VoiceCommandService");
    // While the app is not in the foreground a plain startService is not allowed from API 26, so
    // startForegroundService is used, which obliges the service to call startForeground shortly
    // after it starts.
    if (!AssistApplication.getInstance().isInForeground())
      c.startForegroundService(serviceIntent);
    else
      c.startService(serviceIntent);
  }

  public static int getBatteryColor(int level) {
    // Bands: up to 15 is low, 16 to 35 is mid, above 35 is green; for example 15 gives low_battery
    // and 16 gives mid_battery.
    if (level <= 15)
      return R.color.low_battery;
    if (level <= 35)
      return R.color.mid_battery;
    return R.color.green;
  }

  public static void startServiceCompat(Context c, Intent serviceIntent) {
    // Same foreground or background choice as startVoiceService, for any service intent.
    if (!AssistApplication.getInstance().isInForeground())
      c.startForegroundService(serviceIntent);
    else
      c.startService(serviceIntent);
  }

  public static int getBatteryIconRes(int level, boolean charging) {
    // Charging overrides the level. Otherwise 100 is full, 50 to 99 standard, 30 to 49 low, 10 to
    // 29 critical and below 10 empty.
    if (charging) {
      return R.drawable.ic_batteryempty_charging;
    }
    if (level == 100) {
      return R.drawable.ic_batteryfull;
    }
    if (level >= 50) {
      return R.drawable.ic_batterystandard_2;
    }
    if (level >= 30) {
      return R.drawable.ic_batterylow;
    }
    if (level >= 10) {
      return R.drawable.ic_batterycritical;
    }
    return R.drawable.ic_batteryempty;
  }

  public static void startVoiceCommandService(Context c) {
    Class<?> serviceClass = VoiceCommandService.class;
    final Intent i = new Intent(c, serviceClass);
    i.setAction("com.syterex.assistantTrigger.actions.VoiceCommandService");
    // Always uses startService, without the foreground check that startVoiceService makes.
    c.startService(i);
  }

  public static int getBatteryTheme(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // 1 selects the flat icon sets in the three theme selectors; 0 and any other value take their
    // default branch.
    return Integer.parseInt(preferences.getString("setting_battery_theme", "0"));
  }

  public static void restartApp(Activity activity) {
    // makeRestartActivityTask builds an intent for the launcher component that clears the existing
    // task, and finish then closes the current activity.
    Intent restartIntent = Intent.makeRestartActivityTask(activity.getPackageManager()
      .getLaunchIntentForPackage(activity.getPackageName()).getComponent());
    activity.startActivity(restartIntent);
    activity.finish();
  }

  private static Bitmap drawableToBitmap(Drawable d) {
    // The bitmap takes the drawable's intrinsic size, so the drawable needs a positive intrinsic
    // width and height, or createBitmap throws IllegalArgumentException.
    Bitmap output = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(output);
    // Bounds must match the canvas before draw, otherwise the drawable draws with its previous or
    // empty bounds.
    d.setBounds(0, 0, c.getWidth(), c.getHeight());
    d.draw(c);
    return output;
  }

  public static boolean isDoubleTapTriggerEnabled(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // Double-tap triggering is off by default.
    return preferences.getBoolean("setting_2doubletap_trigger", false);
  }

  public static boolean alwaysEnabled(Context c, String key, boolean defaultValue) {
    // Returns true whatever the key and default passed in.
    return true;
  }

  public static void updateBatteryWidgets(Context c) {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(c);
    // Looks up every placed instance of the BatteryWidget provider and refreshes each one; with
    // none placed the loop does nothing.
    int[] appWidgetIDs = widgetManager.getAppWidgetIds(
      new ComponentName(c, BatteryWidget.class));
    for (int id : appWidgetIDs)
      BatteryWidget.updateWidget(c, widgetManager, id);
  }

  public static int getAirpodsGen(Context c) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
    // The generation is kept as a string; 0 when never set, which every icon selector maps to its
    // default set.
    return Integer.parseInt(preferences.getString("setting_airpods_gen", "0"));
  }

  public static boolean isModernAirpods(int gen) {
    // True only for generations 4, 6, 7 and 8; 0, 3 and 5 are false.
    return gen == 4 ||
      gen == 6 ||
      gen == 7 ||
      gen == 8;
  }

  /**
   * Eleven bands centred on multiples of ten plus an exact 100; for example 87 gives
   * ic_battery_level_90, 100 gives ic_batteryfull_3, and anything below 5, including negative
   * values, gives ic_battery_level_0.
   */
  public static int getBatteryLevelIcon(int battery) {
    if (battery == 100)
      return R.drawable.ic_batteryfull_3;
    if (battery >= 95)
      return R.drawable.ic_batteryfull_2;
    if (battery >= 85)
      return R.drawable.ic_battery_level_90;
    if (battery >= 75)
      return R.drawable.ic_batterystandard_6;
    if (battery >= 65)
      return R.drawable.ic_batterystandard_5;
    if (battery >= 55)
      return R.drawable.ic_batterystandard_4;
    if (battery >= 45)
      return R.drawable.ic_batterystandard_3;
    if (battery >= 35)
      return R.drawable.ic_battery_level_40;
    if (battery >= 25)
      return R.drawable.ic_batterystandard;
    if (battery >= 15)
      return R.drawable.ic_battery_level_20;
    if (battery >= 5)
      return R.drawable.ic_battery_level_10;
    return R.drawable.ic_battery_level_0;
  }

  /**
   * Icon counterpart of getThemeDrawableRes with the same order of checks: in battery theme 1
   * isVertical wins over original, and gen 5 takes the default set. In the default theme gen 3
   * returns a separate icon for DARK, and gens 4, 7 and the default case choose black only when
   * the flag is on and isVertical is false.
   */
  public static int getAirpodsThemeIcon(Context c, ThemeMode tm, boolean original, boolean isVertical) {
    int gen = getAirpodsGen(c);
    boolean showBlackAirpods = isShowBlackAirpodsDark3D(c);
    switch (getBatteryTheme(c)) {
      case 1:
        switch (gen) {
          case 3:
            if (isVertical)
              return R.drawable.ppmax_flat_icon_vertical;
            if (original)
              return R.drawable.ppmax_flat_icon_original;
            return R.drawable.ppmax_flat_icon;
          case 4:
            if (isVertical)
              return R.drawable.pro2_flat_icon_vertical;
            if (original)
              return R.drawable.pro2_flat_icon_original;
            return R.drawable.pro2_flat_icon;
          case 6:
            if (isVertical)
              return R.drawable.pro2usbc_flat_icon_vertical;
            if (original)
              return R.drawable.pro2usbc_flat_icon_original;
            return R.drawable.pro2usbc_flat_icon;
          case 7:
            if (isVertical)
              return R.drawable.pro2_flat_icon_vertical;
            if (original)
              return R.drawable.pro2_flat_icon_original;
            return R.drawable.pro2_flat_icon;
          case 8:
            if (isVertical)
              return R.drawable.buds_flat_icon_vertical;
            if (original)
              return R.drawable.buds_flat_icon_original;
            return R.drawable.buds_flat_icon;
          default:
            if (isVertical)
              return R.drawable.au_flat_icon_vertical;
            if (original)
              return R.drawable.au_flat_icon_original;
            return R.drawable.au_flat_icon;
        }
      default:
        switch (gen) {
          case 3:
            switch (tm) {
              case THEME:
                return R.drawable.ppmax_coolwarmgrey;
              case DARK:
                return R.drawable.ppmax_pureblack;
              default:
                return R.drawable.ppmax_silver;
            }
          case 4:
            if (isVertical || !showBlackAirpods)
              return R.drawable.pro2_white;
            return R.drawable.pro2_black;
          case 6:
            return R.drawable.pro2usbc_silver;
          case 7:
            if (isVertical || !showBlackAirpods)
              return R.drawable.ic_pro2usbcwhite;
            return R.drawable.ic_pro2usbcblack;
          case 8:
            return R.drawable.buds_grey;
          default:
            if (isVertical || !showBlackAirpods)
              return R.drawable.au4_white;
            return R.drawable.au4_black;
        }
    }
  }
}
