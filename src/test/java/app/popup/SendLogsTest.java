/*
 * Starts a local LogServer and points the log server URL preference at its /graphql path, then
 * clicks the send-logs preference on the settings screen. The server records each query as a
 * key/value pair and each uploaded body by its path. The test checks that the path is /uploads/
 * followed by the value and then the key, and that the body begins with "Model: ". The request and
 * the upload run off the main thread, so await alternates real sleeps with advancing the main
 * looper.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syterex.assistantTrigger.Host;
import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.MainActivity;

import app.lookup.SettingsHelper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import logserver.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** "Send logs" asks the log server for an upload address and uploads the collected log there. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

    private Application app;
    private LogServer server;
    private ActivityController<MainActivity> screen;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which port() reports back.
        server = new LogServer(0).start();
    }

    @After
    public void stop() {
        server.stop();
        if (screen != null) {
            // Only tests that built the screen take it through pause, stop and destroy.
            screen.pause().stop().destroy();
        }
        Host.destroyServices();
    }

    private SettingsFragment settings() {
        // The service is bound before the activity is built, so the settings fragment finds it
        // connected.
        Host.bindService();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_panel);
    }

    /** The request and the upload run on their own threads; the main thread goes on meanwhile. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of 50 ms sleep plus 50 ms of looper time, about 5 s in all. It
        // returns the final check, so a timeout gives false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    @Test
    public void logIsUploadedToTheAddressTheServerGives() throws Exception {
        SettingsHelper.putStringPref(app, "setting_log_server_url", "http://127.0.0.1:" + server.port() + "/graphql");
        settings().findPreference("setting_sendlog").performClick();

        // Waits for both the upload and the toast, since the toast comes after the upload.
        assertTrue(await(() -> !server.blobs.isEmpty() && ShadowToast.getLatestToast() != null));
        // The query's key is the file name ending in ".log"; its value is the folder that starts
        // with "assistanttrigger-".
        Map.Entry<String, String> query = server.queries.entrySet().iterator().next();
        assertTrue(query.getKey().endsWith(".log"));
        assertTrue(query.getValue().startsWith("assistanttrigger-"));
        String path = server.blobs.keySet().iterator().next();
        assertEquals("/uploads/" + query.getValue() + "/" + query.getKey(), path);
        String text = new String(server.blobs.get(path), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Model: "));
        assertEquals(app.getString(R.string.send_logs_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapBeforeTheServiceConnectsSendsNothing() {
        // Declaring the service action unbindable means the bind never connects, so the tap must
        // reach the server with no query.
        shadowOf(app).declareActionUnbindable("com.syterex.assistantTrigger.actions.VoiceCommandService");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.frame_panel);
        settings.findPreference("setting_sendlog").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.queries.isEmpty());
    }

    @Test
    public void serverDownShowsNoToast() throws Exception {
        int port = server.port();
        // The port is read before the server stops, so the URL names a port where nothing is
        // listening.
        server.stop();
        SettingsHelper.putStringPref(app, "setting_log_server_url", "http://127.0.0.1:" + port + "/graphql");
        settings().findPreference("setting_sendlog").performClick();
        // A condition that never holds runs all 100 rounds, about 5 s, giving the failed request
        // time to finish before the toast is checked.
        await(() -> false);
        assertNull(ShadowToast.getLatestToast());
    }
}
