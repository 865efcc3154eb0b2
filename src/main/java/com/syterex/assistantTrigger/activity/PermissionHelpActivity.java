/*
 * Shows a bundled HTML guide for one of two permissions and sends the user to the matching system
 * settings screen. The pageIndex extra on the launching intent picks the mode: 2 means the battery
 * optimisation guide, and any other value means the notification listener guide. onCreate sets the
 * title and page for that mode. The button's click runs openSettingsPage, which reads the same
 * pageIndex and then closes the activity.
 */
package com.syterex.assistantTrigger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syterex.assistantTrigger.R;

import app.lookup.SettingsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionHelpActivity extends AppCompatActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionHelpActivity.class);
    /**
     * Defaults to 0, the notification listener mode, when the intent carries no extras.
     */
    private int pageIndex = 0;

    private void openSettingsPage(View clickedView) {
        try {
            // Must match the test in onCreate, so the settings screen opened fits the guide that
            // was shown.
            if (pageIndex != 2) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // The preference is written before the launch, so it stays true even if
                // startActivity throws.
                SettingsHelper.putBooleanPref(this, "PREF_KEY_GRANT_POWER_MANAGEMENT", true);
                Intent intent2 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
            }
        } catch (Exception ex) {
            LOGGER.error(Log.getStackTraceString(ex));
        }
        // Runs whether or not a settings screen opened, including after a logged failure.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LOGGER.debug("onCreate");
        setContentView(R.layout.activity_permission_guide);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.pageIndex = extras.getInt("pageIndex", 0);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setVisibility(View.VISIBLE);
        String page;
        if (this.pageIndex != 2) {
            page = "permission.html";
            titleView.setText(R.string.txt_allow_notification);
            // With the listener already enabled there is nothing to guide, so the activity closes
            // before any page loads.
            if (SettingsHelper.isNotificationListenerEnabled(this)) {
                finish();
                return;
            }
        } else {
            page = "power.html";
            titleView.setText(R.string.txt_manage_battery_permission);
        }
        ((WebView) findViewById(R.id.web_view)).loadUrl(String.format("file:///android_asset/%s", page));
        View.OnClickListener listener = v -> openSettingsPage(v);
        ((Button) findViewById(R.id.btn_buy_tracker)).setOnClickListener(listener);
    }
}
