/*
 * Runs the voice command service under Robolectric with earbuds connected and ear detection
 * switched on. The test feeds it battery events whose last two arguments are the in-ear flags,
 * then reads back the media key presses that reached the shadow AudioManager. Music counts as
 * active through two signals: the shadow's music-active flag and a SwitchValue posted on EventBus.
 * Every post is followed by looper idle time so the service's handlers have run before anything is
 * asserted.
 */
package app.lookup;

import static com.syterex.assistantTrigger.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.syterex.assistantTrigger.Host;
import com.syterex.assistantTrigger.service.VoiceCommandService;

import app.model.BatteryStateEvent;
import app.model.EventBus;
import app.model.EventRelay;
import app.model.SwitchValue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Music pauses when an earbud leaves the ear and resumes when it is back. */
@RunWith(RobolectricTestRunner.class)
public class AutoPauseTest {

    private Application app;
    private AudioManager audio;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // Earbuds and the ear detection preference are set up before createService, and a second
        // of idle time lets the service finish starting.
        Host.connectEarbuds();
        SettingsHelper.putBooleanPref(app, "setting_ear_detection", true);
        Host.createService(new Intent(app, VoiceCommandService.class));
        idle(Duration.ofSeconds(1));
    }

    @After
    public void stop() {
        Host.destroyServices();
    }

    private static void inEar(boolean left, boolean right) {
        // The four levels stay fixed at 80/80/60/60 and every other flag stays false, so only the
        // two in-ear flags change between calls.
        EventRelay.getInstance().post(new BatteryStateEvent(80, 80, 60, 60, false, false, false, false, left, right));
        idle(Duration.ofMillis(100));
    }

    private List<Integer> keys() {
        List<Integer> codes = new ArrayList<>();
        for (KeyEvent e : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            // Only ACTION_DOWN events are kept, so each media key press counts once even if its up
            // event is dispatched as well.
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                codes.add(e.getKeyCode());
            }
        }
        // The list covers every key dispatched since setup, so later assertions see earlier
        // presses too.
        return codes;
    }

    @Test
    public void earbudOutPausesAndBackInResumes() {
        inEar(true, true);
        shadowOf(audio).setIsMusicActive(true);
        EventBus.getInstance().post(new SwitchValue(true));
        idle(Duration.ofMillis(100));

        // Taking out the right bud while music is active sends exactly one pause.
        inEar(true, false);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE), keys());

        shadowOf(audio).setIsMusicActive(false);
        EventBus.getInstance().post(new SwitchValue(false));
        idle(Duration.ofSeconds(2));
        inEar(true, true);
        // The list accumulates: the earlier pause, then the play sent when the bud returned.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), keys());
    }

    @Test
    public void nothingIsSentWithoutMusicOrWithEarDetectionOff() {
        inEar(true, true);
        // Music was never marked active here, so removing both buds sends no key.
        inEar(false, false);
        assertTrue(keys().isEmpty());

        // With ear detection turned off, active music and a removed bud still send nothing.
        SettingsHelper.putBooleanPref(app, "setting_ear_detection", false);
        inEar(true, true);
        shadowOf(audio).setIsMusicActive(true);
        inEar(false, true);
        assertTrue(keys().isEmpty());
    }
}
