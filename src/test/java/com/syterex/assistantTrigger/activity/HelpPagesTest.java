/*
 * Builds PermissionHelpActivity and WebviewActivity straight from intents and checks which asset
 * or address each loads, its title, and what a button press starts. The permission page is chosen
 * with the pageIndex extra; the help page takes its address from the extra.url extra or from the
 * scheme of a VIEW intent. The WebView shadow only records the last URL asked for, and the
 * activity shadow records started intents, while isFinishing shows whether a page closed itself.
 */
package com.syterex.assistantTrigger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.syterex.assistantTrigger.Host;
import com.syterex.assistantTrigger.R;

import app.lookup.SettingsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission help pages and the help pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    /**
     * Set again before every test, since Robolectric gives each test a new application.
     */
    private Application app;

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    private PermissionHelpActivity permissionPage(int page) {
        // Index 0 opens the notification access page and 2 the battery page, as the tests below
        // show; setup runs the activity through create, start and resume.
        Intent intent = new Intent(app, PermissionHelpActivity.class).putExtra("pageIndex", page);
        return Robolectric.buildActivity(PermissionHelpActivity.class, intent).setup().get();
    }

    @Test
    public void notificationAccessPageOpensItsSettings() {
        PermissionHelpActivity activity = permissionPage(0);
        assertEquals("file:///android_asset/permission.html", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Pressing the btn_buy_tracker view starts the notification listener settings and finishes
        // the page.
        activity.findViewById(R.id.btn_buy_tracker).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedAccessClosesThePageAtOnce() {
        // With access already granted, the page finishes during setup without any press.
        Host.grantNotificationAccess();
        assertTrue(permissionPage(0).isFinishing());
    }

    @Test
    public void batteryPageStoresTheGrantAndOpensItsSettings() {
        PermissionHelpActivity activity = permissionPage(2);
        assertEquals("file:///android_asset/power.html", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        activity.findViewById(R.id.btn_buy_tracker).performClick();
        // The press stores the grant flag in preferences as well as opening the battery
        // optimisation settings.
        assertTrue(SettingsHelper.getBooleanPref(app, "PREF_KEY_GRANT_POWER_MANAGEMENT", false));
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private WebviewActivity helpPage(Intent intent) {
        // setClass keeps the intent's action, data and extras while pointing it at
        // WebviewActivity.
        return Robolectric.buildActivity(WebviewActivity.class, intent.setClass(app, WebviewActivity.class)).setup().get();
    }

    private static String loaded(WebviewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void pageByExtraGetsItsTitle() {
        // The title follows the address: the battery and trigger pages get their own titles, and
        // any other address falls back to Online help.
        WebviewActivity battery = helpPage(new Intent().putExtra("extra.url", "https://help.example/battery"));
        assertEquals("https://help.example/battery", loaded(battery));
        assertEquals("Battery Help", battery.getTitle().toString());
        WebviewActivity trigger = helpPage(new Intent().putExtra("extra.url", "https://help.example/trigger"));
        assertEquals("Triggering Assistant Help", trigger.getTitle().toString());
        WebviewActivity other = helpPage(new Intent().putExtra("extra.url", "https://help.example/announcer"));
        assertEquals("Online help", other.getTitle().toString());
    }

    @Test
    public void schemesLoadTheirPages() {
        // Each row holds a scheme, the address it must load and the expected title; only the
        // assistant scheme gets a specific title.
        String[][] cases = {
            {"assistant", "https://support.example/trigger", "Triggering Assistant Help"},
            {"black_airpods", "https://support.example/blackairpods", "Online help"},
            {"twodoubletap_hint1", "https://support.example/faq#falsePositive", "Online help"},
            {"twodoubletap_hint2", "https://support.example/faq#detectmusicplayer", "Online help"},
            {"twodoubletap_hint3", "https://support.example/faq#2doubletap", "Online help"},
        };
        for (String[] c : cases) {
            // Only the scheme differs between cases; every URI uses the same host part.
            WebviewActivity page = helpPage(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0] + "://open")));
            assertEquals(c[1], loaded(page));
            assertEquals(c[2], page.getTitle().toString());
        }
    }
}
