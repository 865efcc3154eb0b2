/*
 * Home screen widget that shows the stored left and right battery levels, or a connect prompt when
 * neither level is above zero. onUpdate calls the static updateWidget for each widget id.
 * updateWidget reads levels and colour settings through SettingsHelper, picks one of two
 * RemoteViews layouts and hands the result to AppWidgetManager. Tapping the connect layout sends a
 * broadcast to ConnectBluetoothReceiver, while tapping the battery layout opens MainActivity.
 */
package com.syterex.assistantTrigger.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.service.ConnectBluetoothReceiver;

import app.lookup.SettingsHelper;
import app.model.ThemeMode;

public class BatteryWidget extends AppWidgetProvider {
    @Override
    public void onDisabled(Context context) {
        // nothing
    }

    @Override
    public void onEnabled(Context context) {
        // nothing
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array updates nothing, and every id gets the same content because
        // updateWidget depends only on stored settings.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateWidget(Context context,
                             AppWidgetManager appWidgetManager, int appWidgetId) {
        // Levels are stored as longs and narrowed to int; a value of 0 or below is treated as
        // absent and hides that side.
        int left = (int) SettingsHelper.getLongPref(context, "KEY_PREF_BATTERY_LEVEL_LEFT");
        int right = (int) SettingsHelper.getLongPref(context, "KEY_PREF_BATTERY_LEVEL_RIGHT");

        int bgColor;
        int textColor;
        // Mode 2 is transparent and 1 is light, and any other value falls to the default colours;
        // both values are colour resource ids resolved later through ContextCompat.getColor.
        switch (SettingsHelper.getWidgetBackground(context)) {
            case 2: // transparent
                bgColor = android.R.color.transparent;
                // On a transparent background the text colour follows a setting: the default flag
                // picks widgetForegroundLight, otherwise widgetForeground is used.
                textColor = SettingsHelper.isWidgetTextColorDefault(context) ? R.color.widgetForegroundLight : R.color.widgetForeground;
                break;
            case 1: // light
                bgColor = R.color.widgetBackgroundLight;
                textColor = R.color.widgetForegroundLight;
                break;
            default:
                bgColor = R.color.widgetBackground;
                textColor = R.color.widgetForeground;
        }

        // Construct the RemoteViews object
        RemoteViews views;
        // Declared before the branches because each branch builds a different kind of
        // PendingIntent.
        PendingIntent pendingIntent;
        // Example: left 0 and right -1 take this branch and show the connect prompt, while left 0
        // and right 75 go to the battery layout with only the right half shown.
        if (left <= 0 && right <= 0) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_connect);
            views.setTextViewText(R.id.widget_textview, context.getString(R.string.widget_connect));
            views.setTextColor(R.id.widget_textview, ContextCompat.getColor(context, textColor));
            views.setInt(R.id.widget_layout, "setBackgroundColor", ContextCompat.getColor(context, bgColor));
            views.setImageViewBitmap(R.id.widget_imageview, SettingsHelper.getTintedBitmap(context, R.drawable.ic_widget_connect_2, textColor));
            // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 or later,
            // and FLAG_UPDATE_CURRENT reuses one broadcast intent under request code 0.
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, ConnectBluetoothReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            // Battery theme 0 selects flat icons, which are set as plain resources; other themes
            // get the icon tinted to the text colour as a bitmap.
            boolean isFlat = SettingsHelper.getBatteryTheme(context) == 0;
            views = new RemoteViews(context.getPackageName(), R.layout.widget_current_battery);
            views.setInt(R.id.widget_layout, "setBackgroundColor", ContextCompat.getColor(context, bgColor));

            // Each side is handled on its own, so one half can be hidden while the other shows its
            // level and icon.
            if (left <= 0) {
                views.setViewVisibility(R.id.widget_linear_layout_left, View.GONE);
            } else {
                views.setViewVisibility(R.id.widget_linear_layout_left, View.VISIBLE);
                views.setTextViewText(R.id.widget_textview_left, Integer.toString(left));
                views.setTextColor(R.id.widget_textview_left, ContextCompat.getColor(context, textColor));
                // The left icon comes from getAirpodsThemeIcon and the right one from
                // getThemeDrawableRes, both asked for ThemeMode.LIGHT with both flags false.
                int d = SettingsHelper.getAirpodsThemeIcon(context, ThemeMode.LIGHT, false, false);
                if (isFlat) {
                    views.setImageViewResource(R.id.widget_imageview_left, d);
                } else {
                    views.setImageViewBitmap(R.id.widget_imageview_left, SettingsHelper.getTintedBitmap(context, d, textColor));
                }
            }

            if (right <= 0) {
                views.setViewVisibility(R.id.widget_linear_layout_right, View.GONE);
            } else {
                views.setViewVisibility(R.id.widget_linear_layout_right, View.VISIBLE);
                views.setTextViewText(R.id.widget_textview_right, Integer.toString(right));
                views.setTextColor(R.id.widget_textview_right, ContextCompat.getColor(context, textColor));

                int d = SettingsHelper.getThemeDrawableRes(context, ThemeMode.LIGHT, false, false);
                if (isFlat) {
                    views.setImageViewResource(R.id.widget_imageview_right, d);
                } else {
                    views.setImageViewBitmap(R.id.widget_imageview_right, SettingsHelper.getTintedBitmap(context, d, textColor));
                }
            }

            // The click target is the whole widget layout, so a tap anywhere on the battery view
            // opens MainActivity.
            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
