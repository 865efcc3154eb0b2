/*
 * Holds three drawable resource ids as int constants that a static block assigns.
 */
package app.resources;

public abstract class DrawableIds {
    public static final int iconPrimary;
    public static final int iconSecondary;
    public static final int iconTertiary;

    static {
        iconPrimary = 2131165338;
        iconSecondary = 2131165339;
        iconTertiary = 2131165340;
    }
}
