/*
 * Holds the connection addresses, ports and reader credentials as static fields. One pass fills
 * them, together with the behaviour flags of StaticDeclarations, from the shared settings file.
 * Each read falls back to the field's current value, so a missing key keeps the default and a
 * second init call keeps the earlier values. The private helpers turn stored strings into null,
 * int or boolean values.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.content.SharedPreferences;

import ralleren.bsd.backseat.classes.Utils;

/**
 * Addresses and credentials of the outside parties. They are settings (file "backseat_settings"),
 * loaded by init, which MainActivity calls first thing in onCreate.
 */
public class AppConstants {

    /**
     * AppSharedPreferences and PrefHelper use the same file name, so the values they write are the
     * ones init reads.
     */
    public static final String SETTINGS_FILE = "backseat_settings";

    // Back office base URL, ending in "/".
    public static String BASE_URL = "";
    // Front seat (DIM) address; null when no front seat is configured.
    public static String ITC_DIM_ADDRESS = null;
    /**
     * Default used when DimPort is missing or is not a whole number.
     */
    public static int ITC_DIM_PORT = 5000;
    // iCabbi bridge address; null when none is configured.
    public static String ICABBI_ADDRESS = null;
    public static int ICABBI_PORT = 0;
    // Card reader gateway and its login.
    public static String READER_HOSTNAME = "";
    public static String READER_API_KEY = "";
    public static String READER_CLIENT_VERSION = "";
    public static String READER_USER_NAME = "";
    public static String READER_PASSWORD = "";

    /**
     * Loads the addresses and credentials into this class and the behaviour flags into
     * StaticDeclarations. Only keys present in the settings replace the defaults.
     */
    public static void init(Context context) {
        // An exception, such as ClassCastException when a key holds a non-string value, skips
        // every read after it. Fields assigned before the exception keep their new values, and the
        // error is only logged.
        try {
            SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);

            BASE_URL = settings.getString("BaseUrl", BASE_URL);
            // Blank entries become null, so an address of "   " counts as not configured. Other
            // values are trimmed, so " host " gives "host".
            ITC_DIM_ADDRESS = emptyToNull(settings.getString("DimAddress", ITC_DIM_ADDRESS));
            ITC_DIM_PORT = intSetting(settings, "DimPort", ITC_DIM_PORT);
            ICABBI_ADDRESS = emptyToNull(settings.getString("IcabbiAddress", ICABBI_ADDRESS));
            ICABBI_PORT = intSetting(settings, "IcabbiPort", ICABBI_PORT);
            READER_HOSTNAME = settings.getString("ReaderHostName", READER_HOSTNAME);
            READER_API_KEY = settings.getString("ReaderApiKey", READER_API_KEY);
            READER_CLIENT_VERSION = settings.getString("ReaderClientVersion", READER_CLIENT_VERSION);
            READER_USER_NAME = settings.getString("ReaderUserName", READER_USER_NAME);
            READER_PASSWORD = settings.getString("ReaderPassword", READER_PASSWORD);

            // These strings are taken as stored, with no trimming or check, so an empty stored
            // SDSwiperType replaces "Ingenico" with "".
            StaticDeclarations.SDSwiperType = settings.getString("SDSwiperType", StaticDeclarations.SDSwiperType);
            StaticDeclarations.tip1 = settings.getString("tip1", StaticDeclarations.tip1);
            StaticDeclarations.tip2 = settings.getString("tip2", StaticDeclarations.tip2);
            StaticDeclarations.tip3 = settings.getString("tip3", StaticDeclarations.tip3);
            StaticDeclarations.CURRENCY_SYMBOL = settings.getString("CURRENCY_SYMBOL", StaticDeclarations.CURRENCY_SYMBOL);
            StaticDeclarations.SDUrlForTripPaymentPIM = settings.getString("SDUrlForTripPaymentPIM", StaticDeclarations.SDUrlForTripPaymentPIM);
            StaticDeclarations.AllowWebLinksBanner = flag(settings, "AllowWebLinksBanner", StaticDeclarations.AllowWebLinksBanner);
            StaticDeclarations.PIMShowMediaFullScreen = flag(settings, "PIMShowMediaFullScreen", StaticDeclarations.PIMShowMediaFullScreen);
            StaticDeclarations.CalculateTipByFareOnly = flag(settings, "CalculateTipByFareOnly", StaticDeclarations.CalculateTipByFareOnly);
            StaticDeclarations.SDShowLanguageChangeOption = flag(settings, "SDShowLanguageChangeOption", StaticDeclarations.SDShowLanguageChangeOption);
            StaticDeclarations.ALLOW_CHECK_BALANCE = flag(settings, "ALLOW_CHECK_BALANCE", StaticDeclarations.ALLOW_CHECK_BALANCE);
            StaticDeclarations.bUSBMeter = flag(settings, "bUSBMeter", StaticDeclarations.bUSBMeter);
            StaticDeclarations.IS_ACCESSIBILITY_MODE = flag(settings, "IS_ACCESSIBILITY_MODE", StaticDeclarations.IS_ACCESSIBILITY_MODE);
            StaticDeclarations.CompanyAndVehicleInWelcomeMessage = flag(settings, "CompanyAndVehicleInWelcomeMessage", StaticDeclarations.CompanyAndVehicleInWelcomeMessage);

            // Driver and affiliate ids are read through AppSharedPreferences on each call, so a
            // missing affiliate gives "-1".
            StaticDeclarations.DRIVER_ID = AppSharedPreferences.getDriverID(context);
            StaticDeclarations.vehicleAffiliate = AppSharedPreferences.getAffiliateID(context);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("AppConstants", "[Exception in AppConstants:init] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private static String emptyToNull(String value) {
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }

    /**
     * A missing key yields "", which fails to parse, so the default is returned. " 5001 " gives
     * 5001 because tryParseInt trims, and "50x" gives the default.
     */
    private static int intSetting(SharedPreferences settings, String key, int defaultValue) {
        return Utils.tryParseInt(settings.getString(key, ""), defaultValue);
    }

    /**
     * Only a key that is present gets parsed. Boolean.parseBoolean returns true only for "true" in
     * any case, so a stored "yes" or "1" gives false, not the default.
     */
    private static boolean flag(SharedPreferences settings, String key, boolean defaultValue) {
        return settings.contains(key) ? Boolean.parseBoolean(settings.getString(key, String.valueOf(defaultValue)).trim()) : defaultValue;
    }
}
