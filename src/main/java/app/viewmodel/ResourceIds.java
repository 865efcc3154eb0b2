/*
 * Holds one fixed integer constant in a public static field.
 */
package app.viewmodel;

public abstract class ResourceIds {
    public static final int resourceId = 2131296852;
}
