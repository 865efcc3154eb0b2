/*
 * Wraps a single mutable boolean active flag in an object.
 */
package app.model;

public class ActiveValue {

    public boolean active;

    public ActiveValue(boolean active) {
        this.active = active;
    }
}
