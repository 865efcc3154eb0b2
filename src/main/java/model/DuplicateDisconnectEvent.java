package model;

/**
 * Posted on EventBus for an ACL disconnect that comes within 15 s of the stored disconnect time.
 */
public class DuplicateDisconnectEvent {
}
