/*
 * Wraps a single mutable String text in an object.
 */
package app.model;

public class TextValue {

    public String text;

    public TextValue(String text) {
        this.text = text;
    }
}
