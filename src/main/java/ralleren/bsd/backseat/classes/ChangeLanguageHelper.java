package ralleren.bsd.backseat.classes;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import ralleren.bsd.backseat.common.AppSharedPreferences;

/**
 * Switches the app between English ("en") and Spanish ("es").
 */
public class ChangeLanguageHelper {

    /**
     * Context whose resources follow the saved language (for attachBaseContext).
     */
    public static Context onAttach(Context context) {
        return setLocale(context, AppSharedPreferences.getLanguage(context));
    }

    /**
     * Saves the language and returns a context whose resources are in that language.
     */
    public static Context setLocale(Context context, String language) {
        AppSharedPreferences.setLanguage(context, language);
        Locale locale = new Locale(language);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
