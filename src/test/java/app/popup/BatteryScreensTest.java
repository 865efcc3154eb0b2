/*
 * Tests three ways of showing the earbud battery: the popup opened by ShowBatteryDialogReceiver,
 * BatteryActivity, and BatteryWidget. Events enter through EventRelay, followed by looper idle
 * time so the views update. The popup and the screen are then laid out at phone size, and their
 * visible texts ending in "%" are compared with the positive levels in the event. The widget is
 * driven by the stored left and right level preferences and the widget colour preferences, and is
 * read back through the shadow AppWidgetManager.
 */
package app.popup;

import static com.syterex.assistantTrigger.Host.idle;
import static com.syterex.assistantTrigger.Host.texts;
import static com.syterex.assistantTrigger.Host.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;
import android.widget.TextView;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.BatteryActivity;
import com.syterex.assistantTrigger.activity.BatteryWidget;
import com.syterex.assistantTrigger.activity.MainActivity;
import com.syterex.assistantTrigger.service.ConnectBluetoothReceiver;
import com.syterex.assistantTrigger.service.ShowBatteryDialogReceiver;

import app.lookup.SettingsHelper;
import app.model.BatteryStateEvent;
import app.model.EventRelay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The battery popup, the battery screen and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class BatteryScreensTest {

    private Application app;

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void closePopup() {
        // A popup left open would stay the latest dialog and stay showing into the next test, so
        // it is dismissed here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void post(int left, int right, int caseLevel, boolean lidOpen) {
        // The case level fills both of its slots, and the remaining flags are fixed, so only the
        // levels and the lid flag vary.
        post(new BatteryStateEvent(left, right, caseLevel, caseLevel, false, true, false, lidOpen, true, true));
    }

    private static void post(BatteryStateEvent event) {
        EventRelay.getInstance().post(event);
        // 100 ms of idle time lets relay delivery and the view updates finish.
        idle(Duration.ofMillis(100));
    }

    /** Buds in the open case; both in the ear; the right one missing. */
    private static final BatteryStateEvent[] EVENTS = {
        new BatteryStateEvent(58, 47, 100, 100, false, false, false, true, false, false),
        new BatteryStateEvent(58, 47, 100, 100, false, false, false, true, true, true),
        new BatteryStateEvent(58, -1, 100, 100, false, false, false, true, true, false),
    };

    /** Shown, not empty, and inside its parent all the way up to the window. */
    private static boolean shownWhole(View view) {
        // A view with zero width or height counts as not whole, even when it is visible.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        // Climbs while the parent is still a View. At each step the child's bounds must lie within
        // 0..width and 0..height of its parent, so a child whose right edge is 1100 inside a
        // 1080-wide parent fails.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            if (v.getLeft() < 0 || v.getTop() < 0 || v.getRight() > parent.getWidth() || v.getBottom() > parent.getHeight()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays the window out on a 1080 x 2400 px screen and checks that each present level shows
     * with its icon, that no other level shows, and that every picture shown is whole.
     */
    private static void assertLevelsShown(Window window, BatteryStateEvent e) {
        View decor = window.getDecorView();
        // as the device measures a window: a side that matches the screen is exact
        WindowManager.LayoutParams attrs = window.getAttributes();
        // A width or height of -1 means the window matches the screen on that side, so that side
        // is measured EXACTLY. Otherwise the side is AT_MOST, and a wrap-content popup takes only
        // the height it needs, up to 2400.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, attrs.width == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2400, attrs.height == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        // The ad banner must be fully inside the window in every case.
        assertTrue(shownWhole(decor.findViewById(R.id.adView)));
        List<String> expected = new ArrayList<>();
        // Only positive levels are expected, in the order left, right, case. The event (58, -1,
        // 100) therefore expects ["58%", "100%"].
        for (int level : new int[] {e.leftLevel, e.rightLevel, e.caseLevel}) {
            if (level > 0) {
                expected.add(level + "%");
            }
        }
        List<String> levels = new ArrayList<>();
        // Levels are compared in the order views yields them, so the layout must list left, right
        // and case in that order.
        for (TextView v : views(decor, TextView.class)) {
            String text = v.getText().toString();
            if (v.isShown() && text.endsWith("%")) {
                levels.add(text);
                assertTrue(text, shownWhole(v));
                // The first ImageView under the text's parent is taken as that level's icon and
                // must be whole as well.
                assertTrue(text, shownWhole(views((View) v.getParent(), ImageView.class).get(0)));
            }
        }
        assertEquals(expected, levels);
        List<View> pictures = new ArrayList<>(views(decor, ImageView.class));
        pictures.addAll(views(decor, VideoView.class));
        for (View v : pictures) {
            // Hidden pictures are skipped; any picture that is shown must be whole.
            assertTrue(v.toString(), !v.isShown() || shownWhole(v));
        }
    }

    @Test
    public void popupAndScreenShowEachPresentLevelInsideTheWindow() {
        // Both popup themes, "0" and "1", are checked with the same events.
        for (String theme : new String[] {"0", "1"}) {
            SettingsHelper.putStringPref(app, "setting_battery_theme", theme);
            new ShowBatteryDialogReceiver().onReceive(app, new Intent());
            Dialog dialog = ShadowDialog.getLatestDialog();
            idle(Duration.ofMillis(500));
            for (BatteryStateEvent e : EVENTS) {
                post(e);
                assertLevelsShown(dialog.getWindow(), e);
            }
            // Dismissed before the next theme so that getLatestDialog returns the newly opened
            // popup.
            dialog.dismiss();
        }

        BatteryActivity activity = Robolectric.buildActivity(BatteryActivity.class, new Intent(app, BatteryActivity.class)).setup().get();
        for (BatteryStateEvent e : EVENTS) {
            post(e);
            assertLevelsShown(activity.getWindow(), e);
        }

        // the screen's tracker icon closes it and opens the tracker tab
        views(activity.getWindow().getDecorView(), ImageView.class).stream().filter(v -> v.isShown() && v.hasOnClickListeners()).findFirst().get().performClick();
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // 0 would mean the extra is missing; the tracker tab is index 3.
        assertEquals(3, opened.getIntExtra("tab", 0));
    }

    @Test
    public void popupClosesWithTheCaseAfterItsGraceTime() {
        new ShowBatteryDialogReceiver().onReceive(app, new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idle(Duration.ofMillis(500));

        // within the 3 s after showing, a closed lid keeps the popup; later it closes it
        post(70, 50, 90, false);
        assertTrue(dialog.isShowing());
        // The second post comes about 3.6 s after showing (0.5 s + 0.1 s + 3 s), which is past the
        // grace time, so the closed lid now dismisses the popup.
        idle(Duration.ofSeconds(3));
        post(70, 50, 90, false);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popupIgnoresEventsWithoutLevels() {
        new ShowBatteryDialogReceiver().onReceive(app, new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Four seconds is past the grace time, so only the lack of levels in EMPTY keeps the popup
        // open.
        idle(Duration.ofSeconds(4));
        EventRelay.getInstance().post(BatteryStateEvent.EMPTY);
        idle(Duration.ofMillis(100));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void adBannerShowsOnlyWithoutPremium() {
        new ShowBatteryDialogReceiver().onReceive(app, new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.adView).getVisibility());
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        // With the premium preference set, the banner is GONE, not just hidden.
        SettingsHelper.putBooleanPref(app, "PREF_KEY_PREMIUM", true);
        new ShowBatteryDialogReceiver().onReceive(app, new Intent());
        dialog = ShadowDialog.getLatestDialog();
        idle(Duration.ofMillis(100));
        assertEquals(View.GONE, dialog.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void batteryScreenClosesItselfAfter15Seconds() {
        BatteryActivity activity = Robolectric.buildActivity(BatteryActivity.class, new Intent(app, BatteryActivity.class)).setup().get();
        post(80, 60, 40, true);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("80%"));
        // About 14.1 s after setup the screen is still open; after one more second, about 15.1 s,
        // it is finishing.
        idle(Duration.ofSeconds(14));
        assertFalse(activity.isFinishing());
        idle(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetShowsStoredLevelsOrTheConnectButton() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget starts with the connect layout; the update decides what it shows.
        int id = shadowOf(manager).createWidget(BatteryWidget.class, R.layout.widget_connect);

        SettingsHelper.putLongPref(app, "KEY_PREF_BATTERY_LEVEL_LEFT", 80);
        SettingsHelper.putLongPref(app, "KEY_PREF_BATTERY_LEVEL_RIGHT", 60);
        SettingsHelper.updateBatteryWidgets(app);
        View view = shadowOf(manager).getViewFor(id);
        // Stored levels are shown as bare numbers, with no "%" sign.
        assertEquals("80", ((TextView) view.findViewById(R.id.widget_textview_left)).getText().toString());
        assertEquals("60", ((TextView) view.findViewById(R.id.widget_textview_right)).getText().toString());

        // With -1 stored for both sides, the widget shows the connect text instead of levels.
        SettingsHelper.putLongPref(app, "KEY_PREF_BATTERY_LEVEL_LEFT", -1);
        SettingsHelper.putLongPref(app, "KEY_PREF_BATTERY_LEVEL_RIGHT", -1);
        SettingsHelper.updateBatteryWidgets(app);
        view = shadowOf(manager).getViewFor(id);
        assertEquals(app.getString(R.string.widget_connect), ((TextView) view.findViewById(R.id.widget_textview)).getText().toString());
        view.findViewById(R.id.widget_layout).performClick();
        // The click must produce an explicit broadcast to ConnectBluetoothReceiver; only the most
        // recent broadcast is checked.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ConnectBluetoothReceiver.class.getName(), sent.getComponent().getClassName());

        // On a transparent background each text colour label gives the colour it names.
        SettingsHelper.putStringPref(app, "setting_widget_background", "2");
        // The two arrays are parallel, so the label at index i names the colour value at index i.
        String[] labels = app.getResources().getStringArray(R.array.widget_text_color_entries);
        String[] values = app.getResources().getStringArray(R.array.widget_text_color_values);
        for (int i = 0; i < labels.length; i++) {
            SettingsHelper.putStringPref(app, "setting_widget_text_color", values[i]);
            SettingsHelper.updateBatteryWidgets(app);
            int color = ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_textview)).getCurrentTextColor();
            // A label starting with "Dark" must give a luminance below 0.5, and every other label
            // a luminance of at least 0.5; the label is the failure message.
            assertEquals(labels[i], labels[i].startsWith("Dark"), Color.luminance(color) < 0.5f);
        }
    }
}
