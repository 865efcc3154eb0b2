package app.model;

import Y3.b_2;

import java.util.function.Consumer;

/**
 * Process-wide relay for battery events; every subscriber sees each event posted after it
 * subscribes.
 */
public class EventRelay {

    private static final EventRelay instance = new EventRelay();

    public static EventRelay getInstance() {
        return instance;
    }

    private final j4.d_2 relay = j4.a_2.o().m();

    public void post(BatteryStateEvent event) {
        relay.d(event);
    }

    /**
     * Each event is cast to BatteryStateEvent before it is handed to onNext.
     */
    public b_2 subscribe(Consumer<? super BatteryStateEvent> onNext) {
        return relay
            .h(W3.b_2.c())
            .j( event -> onNext.accept((BatteryStateEvent)event));
    }
}
