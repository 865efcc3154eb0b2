/*
 * Holds one layout resource id as an int constant that a static block assigns.
 */
package app.resources;

public abstract class LayoutIds {
    public static final int layoutRes;

    static {
        layoutRes = 2130969551;
    }
}
