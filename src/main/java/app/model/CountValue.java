/*
 * Wraps a single mutable int count in an object.
 */
package app.model;

public class CountValue {

    public int count;

    public CountValue(int count) {
        this.count = count;
    }
}
