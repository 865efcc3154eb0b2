/*
 * Wraps a single mutable String title in an object.
 */
package app.model;

public class TitleValue {

    public String title;

    public TitleValue(String title) {
        this.title = title;
    }
}
