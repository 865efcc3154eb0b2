/*
 * Wraps a single mutable boolean on state in an object.
 */
package app.model;

public class ToggleValue {

    public boolean on;

    public ToggleValue(boolean on) {
        this.on = on;
    }
}
