/*
 * Robolectric tests of VoiceCommandService, which they reach through its private fields by
 * ReflectionHelpers (mediaSession, playbackController, controllerHolders, voiceCatalog), so
 * renaming one of those fields breaks the tests only when they run. Each test starts from the
 * device that device() prepares and creates the service with start(). It then drives the service
 * by a media button, by playback state changes of another app's player, or through a bound
 * MediaBrowserCompat, and waits with Host.idle before asserting. Whether the assistant started is
 * read from the queue of started activities through nextVoiceCommand.
 */
package com.syterex.assistantTrigger.service;

import static com.syterex.assistantTrigger.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.databinding.Observable;

import com.syterex.assistantTrigger.Host;

import app.lookup.SettingsHelper;
import app.model.MusicLibrary;
import app.model.Track;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

/** The double-tap trigger of the assistant, and the media browsing of the service. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTriggerTest {

    /**
     * Robolectric's application, used as the context for the service, the intents and the shadows
     * the tests inspect.
     */
    private Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        Host.connectEarbuds();
        Host.playAnyMedia();
        Host.grantNotificationAccess();
        // A resolvable activity for ACTION_VOICE_COMMAND is registered with the shadow package
        // manager; without it Robolectric's package manager answers no query for that intent.
        ResolveInfo assistant = new ResolveInfo();
        assistant.activityInfo = new ActivityInfo();
        assistant.activityInfo.packageName = "org.example.assistant";
        assistant.activityInfo.name = "org.example.assistant.Voice";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VOICE_COMMAND), assistant);
        // past the tap guards that count from the epoch
        idle(Duration.ofSeconds(10));
    }

    @After
    public void destroy() {
        // Runs after every test, so a service created by start() does not carry into the next
        // test; the second test also calls it mid-way before restarting under new conditions.
        Host.destroyServices();
    }

    /**
     * Each call creates a new service instance, and the assertions that follow rely on what it has
     * done within the 1.5 s idle.
     */
    private VoiceCommandService start() {
        VoiceCommandService service = Host.createService(new Intent(app, VoiceCommandService.class)).get();
        idle(Duration.ofMillis(1500));
        return service;
    }

    /**
     * Pops started activities until one has ACTION_VOICE_COMMAND, so any other activity started
     * before it is consumed and lost to later calls; null means the queue emptied with no voice
     * command, which is how the tests assert that nothing started.
     */
    private Intent nextVoiceCommand() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VOICE_COMMAND.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Only an ACTION_DOWN key event is built, with no matching ACTION_UP, so the callback sees a
     * single press.
     */
    private static Intent mediaButton(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void hookupPlaysSilenceOnTheOwnSessionAndAButtonStartsTheAssistant() {
        SettingsHelper.putBooleanPref(app, "setting_assistant_enabled", true);
        VoiceCommandService service = start();
        // mediaSession is the service's own MediaSessionCompat; its controller must report
        // STATE_PLAYING right after start with the assistant enabled.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

        // the system hands a media button to the callback of the active session
        playback.MediaPlaybackController controller = ReflectionHelpers.getField(service, "playbackController");
        controller.getCallback().onMediaButtonEvent(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
        // The voice command is asserted after 200 ms, so it must start within that time of the
        // button press.
        idle(Duration.ofMillis(200));
        assertNotNull(nextVoiceCommand());
    }

    @Test
    public void nothingStartsWithTheAssistantOffOrNoEarbuds() {
        VoiceCommandService service = start();
        // setting_assistant_enabled is never set up to here in this test, so triggerAssistant(0)
        // must start nothing.
        service.triggerAssistant(0);
        idle(Duration.ofMillis(200));
        assertNull(nextVoiceCommand());

        SettingsHelper.putBooleanPref(app, "setting_assistant_enabled", true);
        Host.destroyServices();
        // Disabling the default Bluetooth adapter is how this test has no earbuds; the service is
        // restarted afterwards so that it starts under that state.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service = start();
        service.triggerAssistant(0);
        idle(Duration.ofMillis(200));
        assertNull(nextVoiceCommand());
    }

    /** A player of another app whose state changes reach the service as its controller callbacks. */
    private ShadowMediaController foreignPlayer(VoiceCommandService service) {
        MediaSession session = new MediaSession(app, "player");
        MediaController controller = new MediaController(app, session.getSessionToken());
        shadowOf(controller).setPackageName("org.example.player");
        MediaSessionManager manager = app.getSystemService(MediaSessionManager.class);
        shadowOf(manager).addController(controller);
        // refreshActiveSessions(false) is invoked by reflection so the service reads the
        // controller just added to the shadow MediaSessionManager.
        ReflectionHelpers.callInstanceMethod(service, "refreshActiveSessions",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        Map<String, Object> holders = ReflectionHelpers.getField(service, "controllerHolders");
        // The first holder is taken as the player's, which holds because only the one controller
        // was added here; an empty map would throw NoSuchElementException. The shadow returned is
        // of the service's own controller object, so executeOnPlaybackStateChanged reaches the
        // callbacks the service registered on it.
        MediaController held = ReflectionHelpers.getField(holders.values().iterator().next(), "controller");
        return shadowOf(held);
    }

    private static PlaybackState state(int state) {
        // Position 0 and speed 1; only the state matters to these tests.
        return new PlaybackState.Builder().setState(state, 0, 1f).build();
    }

    @Test
    public void secondDoubleTapStartsOnPlayThenPause() {
        SettingsHelper.putBooleanPref(app, "setting_assistant_enabled", true);
        SettingsHelper.putBooleanPref(app, "setting_2doubletap_trigger", true);
        VoiceCommandService service = start();
        ShadowMediaController player = foreignPlayer(service);

        // a pause and a play again within 300 ms start nothing
        player.executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING));
        idle(Duration.ofMillis(500));
        player.executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
        idle(Duration.ofMillis(100));
        player.executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING));
        // Worked timeline from the first play at t: pause at t+500, play again at t+600, a 100 ms
        // gap under 300 ms, and 2 s later still no voice command.
        idle(Duration.ofSeconds(2));
        assertNull(nextVoiceCommand());

        // play, then pause more than 300 ms later: the 1 s timer starts the assistant
        player.executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
        // This pause comes 2000 ms after the play at t+600, so 500 ms later nothing has started
        // yet, and by 1500 ms after the pause the assistant has.
        idle(Duration.ofMillis(500));
        assertNull(nextVoiceCommand());
        idle(Duration.ofSeconds(1));
        assertNotNull(nextVoiceCommand());
    }

    /** A media browser of the given package, connected to the service as the system binds it. */
    private MediaBrowserCompat browser(VoiceCommandService service, String packageName, List<String> seen) {
        ComponentName component = new ComponentName(app, VoiceCommandService.class);
        Intent bind = new Intent("android.media.browse.MediaBrowserService").setComponent(component);
        // The binder from service.onBind is registered for the browse intent, so the browser's
        // bind reaches this very service instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        // Package lookups by the test's uid return packageName; each call replaces the mapping, so
        // a second browser in the same test is seen as the new package.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), packageName);
        // The browser takes the client package from its context, so this override and the uid
        // mapping name the same package.
        Context client = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        MediaBrowserCompat browser = new MediaBrowserCompat(client, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                seen.add("connected");
            }

            @Override
            public void onConnectionFailed() {
                seen.add("failed");
            }
        }, null);
        browser.connect();
        // After 100 ms seen holds connected or failed; an empty list means neither callback ran
        // within that time.
        idle(Duration.ofMillis(100));
        return browser;
    }

    /**
     * Returns whatever onChildrenLoaded delivered within 100 ms; the list stays empty if nothing
     * arrived, and get(0) on it then throws IndexOutOfBoundsException. The subscription is never
     * removed.
     */
    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String id) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
            }
        });
        idle(Duration.ofMillis(100));
        return items;
    }

    @Test
    public void aBrowserOfTheOwnPackageConnectsToTheSessionAndBrowsesTheSilenceTree() {
        SettingsHelper.putBooleanPref(app, "setting_assistant_enabled", true);
        VoiceCommandService service = start();
        List<String> seen = new ArrayList<>();
        MediaBrowserCompat browser = browser(service, app.getPackageName(), seen);
        assertEquals(List.of("connected"), seen);
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // Equal tokens show the browser was handed the service's own session and not another.
        assertEquals(session.getSessionToken(), browser.getSessionToken());

        // Worked path through the tree: the root, then __BY_GENRE__, then the Silence genre, then
        // a track whose id joins the genre path, a bar and silence.
        MediaBrowserCompat.MediaItem byGenre = children(browser, browser.getRoot()).get(0);
        assertEquals("__BY_GENRE__", byGenre.getMediaId());
        MediaBrowserCompat.MediaItem genre = children(browser, byGenre.getMediaId()).get(0);
        assertEquals("Silence", genre.getDescription().getTitle());
        MediaBrowserCompat.MediaItem track = children(browser, genre.getMediaId()).get(0);
        assertEquals("__BY_GENRE__/Silence|silence", track.getMediaId());
        assertEquals(true, track.isPlayable());
        browser.disconnect();

        seen.clear();
        // A browser naming another package, on the same service, must fail to connect.
        browser(service, "org.example.other", seen);
        assertEquals(List.of("failed"), seen);
    }

    @Test
    public void aGenreUpdatedWhileBrowsedLeavesTheReadListWholeAndTrackChangesReachItsViews() {
        VoiceCommandService service = start();
        MusicLibrary library = ReflectionHelpers.getField(service, "voiceCatalog");
        // The iterator is taken before updateGenre replaces the Silence list with two tracks; it
        // still yields the old silence item, so the update did not disturb the list being read,
        // while loadChildren already returns the two new tracks.
        Iterator<MediaMetadataCompat> browsing = library.getGenreMetadata("Silence").iterator();
        library.updateGenre("Silence", List.of(new Track("a", "A", 1, true), new Track("b", "B", 2, true)));
        assertEquals("silence", browsing.next().getDescription().getMediaId());
        assertEquals(2, library.loadChildren("__BY_GENRE__/Silence", app.getResources()).size());

        Track track = new Track("a", "A", 1, true);
        List<String> changes = new ArrayList<>();
        track.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                changes.add(track.getArtist() + "/" + track.getSource() + "/" + track.getNumber() + "/" + track.getDuration());
            }
        });
        track.setArtist("Ada");
        track.setSource("raw/a");
        track.setNumber(2);
        track.setDuration(90);
        // The track was built available, so the first setAvailable(false) notifies once and the
        // repeated call with the same value adds nothing; the fifth entry equals the fourth
        // because availability is not in the recorded string.
        track.setAvailable(false);
        track.setAvailable(false);
        assertEquals(List.of("Ada/null/1/0", "Ada/raw/a/1/0", "Ada/raw/a/2/0", "Ada/raw/a/2/90", "Ada/raw/a/2/90"), changes);
    }
}
