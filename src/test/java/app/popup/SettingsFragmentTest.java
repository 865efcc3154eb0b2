/*
 * Drives the settings list that MainActivity hosts in its frame panel, through the preference
 * objects themselves, and checks summaries, the app-wide night mode and locale, the help link and
 * a stored switch. Each test binds the app service through Host before building the activity, and
 * the After hook destroys every service created so none outlives its test.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.syterex.assistantTrigger.Host;
import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.MainActivity;
import com.syterex.assistantTrigger.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen as MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Runs after every test, failing ones included, so the service bound by open() is destroyed
     * with the test.
     */
    @org.junit.After
    public void destroyServices() {
        Host.destroyServices();
    }

    /**
     * The binding is registered before the activity is built, so a bind made while the activity
     * starts gets the service's binder. Idling the main looper lets fragment work posted during
     * setup finish before the panel is looked up; the cast fails if another fragment type sits
     * there.
     */
    private SettingsFragment open() {
        Host.bindService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_panel);
    }

    @Test
    public void listChangesUpdateSummariesAndNightMode() {
        SettingsFragment fragment = open();
        // callChangeListener hands the new value to the preference's change listener without
        // storing it, so the summaries asserted below come from the fragment's listener alone.
        ListPreference delay = fragment.findPreference("setting_doubletap_delay");
        assertEquals("5 s", delay.getSummary());
        delay.callChangeListener("8");
        assertEquals("8 s", delay.getSummary());

        ListPreference night = fragment.findPreference("setting_night_mode");
        night.callChangeListener("2");
        assertEquals("Dark", night.getSummary());
        // Besides the summary, the listener sets AppCompatDelegate's process-wide default night
        // mode, read back here from its static state.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // a value outside the list leaves the summary empty
        night.callChangeListener("7");
        assertEquals(null, night.getSummary());

        ListPreference language = fragment.findPreference("setting_language");
        language.callChangeListener("de");
        assertEquals("Deutsch", language.getSummary());
        // The language listener sets the application locales, so "de" comes back as the single
        // language tag.
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void helpEntryOpensItsPage() {
        SettingsFragment fragment = open();
        Preference help = fragment.findPreference("setting_help_battery");
        // performClick runs the preference's click handling; the activity shadow records the
        // intent it starts instead of launching it.
        help.performClick();
        Intent started = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        // The page address travels in the extra.url extra, the same key HelpPagesTest gives
        // WebviewActivity.
        assertEquals("https://help.example/battery", started.getStringExtra("extra.url"));
    }

    @Test
    public void blackEarbudsSwitchToggles() {
        SettingsFragment fragment = open();
        androidx.preference.SwitchPreferenceCompat black = fragment.findPreference("setting_show_black_airpods_dark3d");
        // Unchecked at start because each test begins with empty shared preferences.
        assertEquals(false, black.isChecked());
        black.performClick();
        assertEquals(true, black.isChecked());
        // The click both flips the switch and persists the new state under the same key in the
        // default shared preferences.
        assertEquals(true, android.preference.PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
                .getBoolean("setting_show_black_airpods_dark3d", false));
    }

    @Test
    public void storedValueSetsTheSummaryAtStart() {
        // commit() writes synchronously, so the value is stored before the fragment reads it while
        // being created.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("setting_case_battery_timeout", "10").commit();
        SettingsFragment fragment = open();
        // The summary is filled from the stored value when the screen opens, not only on change:
        // "10" shows as 10 min.
        assertEquals("10 min", fragment.findPreference("setting_case_battery_timeout").getSummary());
    }
}
