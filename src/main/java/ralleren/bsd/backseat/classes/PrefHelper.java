package ralleren.bsd.backseat.classes;

import android.content.Context;

import ralleren.bsd.backseat.common.AppConstants;

/**
 * Stores a single value in the app's settings.
 */
public class PrefHelper {
    public static void set(Context context, String key, String value) {
        context.getSharedPreferences(AppConstants.SETTINGS_FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
