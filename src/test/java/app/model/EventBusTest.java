/*
 * Exercises the EventBus and EventRelay singletons. Each subscription returns a Disposable,
 * delivery happens only when the main looper runs, and EventBus passes on only the class a
 * subscriber asked for.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The buses that the service, the monitor and the screens talk over. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void busDeliversOnlyTheSubscribedClassOnTheMainThread() {
        List<Object> got = new ArrayList<>();
        Disposable d = EventBus.getInstance().subscribe(ToggleValue.class, got::add);
        // This SwitchValue is not a ToggleValue, so the subscriber never receives it.
        EventBus.getInstance().post(new SwitchValue(true));
        EventBus.getInstance().post(new ToggleValue(false));
        // Delivery is posted to the main thread, so nothing arrives until the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        assertTrue(got.get(0) instanceof ToggleValue);
        // After dispose, later posts no longer reach the list, and the size stays at 1.
        d.dispose();
        EventBus.getInstance().post(new ToggleValue(true));
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
    }

    @Test
    public void relayHandsBatteryEventsToSubscribers() {
        List<BatteryStateEvent> got = new ArrayList<>();
        Disposable d = EventRelay.getInstance().subscribe(got::add);
        BatteryStateEvent e = new BatteryStateEvent(75, 55, 95, 95, false, false, false, true, true, false);
        EventRelay.getInstance().post(e);
        // EMPTY reports isActive false, while the event carrying levels reports true.
        EventRelay.getInstance().post(BatteryStateEvent.EMPTY);
        ShadowLooper.idleMainLooper();
        assertEquals(2, got.size());
        assertTrue(got.get(0).isActive());
        assertTrue(!got.get(1).isActive());
        // Disposing keeps this subscriber from lingering on the shared relay singleton.
        d.dispose();
    }
}
