/*
 * Switches the app's language in two ways. setLocale records the language with AppCompat and also
 * updates the given context at once. applyLanguage only updates that context's resources and the
 * process default locale.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * Sets the language the app's resources are read in.
 */
public class LocaleHelper {

    private static final LocaleHelper instance = new LocaleHelper();

    public static LocaleHelper getInstance() {
        return instance;
    }

    /**
     * The language chosen in the settings: AppCompat keeps it and applies it to every activity.
     */
    public void setLocale(Context context, Locale locale) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(locale));
        updateResources(context, locale);
    }

    /**
     * Applies a language code to the given context's resources and to the process default.
     */
    public static void applyLanguage(Context context, String language) {
        // Nothing is stored here, so the language lasts only as long as that resources object and
        // the process default.
        instance.updateResources(context, new Locale(language));
    }

    private void updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy is edited, so the live configuration object is not changed in place before
        // updateConfiguration applies it.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
