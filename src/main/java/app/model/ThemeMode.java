/*
 * Enumerates three theme modes; no values or behaviour are attached here.
 */
package app.model;

public enum ThemeMode {
    LIGHT,
    DARK,
    THEME
}
