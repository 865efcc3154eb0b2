package app.model;

/**
 * Posted on EventBus when the percentage status-bar icon setting changes.
 */
public class PercentageIconEvent {
}
