/*
 * Wraps a single mutable String label in an object.
 */
package app.model;

public class LabelValue {

    public String label;

    public LabelValue(String label) {
        this.label = label;
    }
}
