package app.model;

/**
 * Posted on EventBus when the earbuds may have disconnected; the service checks again later.
 */
public class DisconnectEvent {
}
