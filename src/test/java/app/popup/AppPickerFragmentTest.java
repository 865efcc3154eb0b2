/*
 * Installs two packages labelled "chat" and "mail", opens the app picker dialog from the settings
 * screen, ticks rows and confirms. It then reads the string set stored under KEY in the default
 * shared preferences. openPicker binds the service, builds MainActivity, clicks the preference and
 * finds the picker by the tag "AppPreference". It then measures and lays out the picker's
 * RecyclerView by hand so its rows exist as children, and checkBox finds a row by the label it
 * shows.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syterex.assistantTrigger.Host;
import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.MainActivity;

import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Choosing the apps whose notifications are spoken. */
@RunWith(RobolectricTestRunner.class)
public class AppPickerFragmentTest {

    @org.junit.After
    public void destroyServices() {
        Host.destroyServices();
    }

    private static final String KEY = "setting_speak_push_notification_apps";
    private Application app;

    @Before
    public void install() {
        app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"org.example.chat", "org.example.mail"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The label is the last segment of the package name, so "org.example.chat" becomes
            // "chat", the text that checkBox looks for.
            info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Host.grantNotificationAccess();
    }

    private AlertDialog openPicker() {
        Host.bindService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_panel);
        settings.findPreference(KEY).performClick();
        ShadowLooper.idleMainLooper();
        AppPickerFragment picker = (AppPickerFragment) settings.getParentFragmentManager().findFragmentByTag("AppPreference");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        RecyclerView list = dialog.findViewById(R.id.app_picker_list);
        // Width is exactly 1000 and height at most 2000, which gives enough room for both rows to
        // be laid out as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        return dialog;
    }

    private View checkBox(AlertDialog dialog, String label) {
        RecyclerView list = dialog.findViewById(R.id.app_picker_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Each row is expected to hold its label as the third child and its check box as the
            // fourth; a change to the row layout breaks this lookup.
            if (((android.widget.TextView) ((android.view.ViewGroup) child).getChildAt(2)).getText().toString().equals(label)) {
                return ((android.view.ViewGroup) child).getChildAt(3);
            }
        }
        // Thrown when no laid-out row carries the label.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void checkedAppsAreStored() {
        AlertDialog dialog = openPicker();
        // Ticking chat and confirming with the positive button stores exactly its package name.
        checkBox(dialog, "chat").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default is null, so a missing key fails the equality check instead of matching an
        // empty set.
        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(app).getStringSet(KEY, null);
        assertEquals(Collections.singleton("org.example.chat"), stored);

        // opened again, the stored app is checked; unchecking it stores an empty set
        dialog = openPicker();
        checkBox(dialog, "chat").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        stored = PreferenceManager.getDefaultSharedPreferences(app).getStringSet(KEY, null);
        assertTrue(stored.isEmpty());
        // the shared default set is never filled by a selection
        assertTrue(com.syterex.assistantTrigger.activity.AppDialogPreference.defaultAppSet.isEmpty());
    }
}
