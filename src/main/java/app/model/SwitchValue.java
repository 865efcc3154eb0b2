/*
 * Wraps a single mutable boolean checked state in an object.
 */
package app.model;

public class SwitchValue {

    public boolean checked;

    public SwitchValue(boolean checked) {
        this.checked = checked;
    }
}
