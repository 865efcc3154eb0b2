package app.model;

import j4.b_2;

import java.util.function.Consumer;

/**
 * Process-wide bus for events of any type. Subscribers choose events by exact class.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    private final j4.d_2 relay = b_2.o().m();

    public void post(Object event) {
        relay.d(event);
    }

    /**
     * Matching uses getClass().equals, so events whose class is a subclass of matchClass are not
     * delivered.
     */
    public Y3.b_2 subscribe(Class matchClass, Consumer onNext) {
        return relay
            .f(event -> event.getClass().equals(matchClass))
            .g(event -> (event))
            .h(W3.b_2.c())
            .j(event -> onNext.accept(event));
    }
}
