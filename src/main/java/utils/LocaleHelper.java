/*
 * Switches the process default locale and the given context's resources to a language code, so
 * later lookups through those resources use it.
 */
package utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    /** Shows the app in the given language from now on. */
    public static void applyLanguage(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        // The current configuration is copied so only the locale changes and display and other
        // settings stay.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
