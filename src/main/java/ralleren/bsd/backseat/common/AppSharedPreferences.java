/*
 * Wraps the settings file with typed getters and setters for language, vehicle and driver data,
 * heartbeat info, device flags and the last used card reader. Each method opens the file through
 * settings and writes with apply. apply writes to disk asynchronously but updates memory at once,
 * so a read right after a write in the same process already sees the new value.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.classes.HeartBeatInfo;

/**
 * Reads and writes the app's settings (SharedPreferences file "backseat_settings").
 */
public class AppSharedPreferences {

    /**
     * Every accessor goes through this method, so changing the file name or mode here changes it
     * for all of them.
     */
    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(AppConstants.SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    //region Language
    public static String getLanguage(Context context) {
        return settings(context).getString("Language", "en");
    }

    public static void setLanguage(Context context, String language) {
        settings(context).edit().putString("Language", language).apply();
    }
    //endregion

    //region Vehicle and driver
    public static String getCompanyName(Context context) {
        return settings(context).getString("CompanyName", "");
    }

    public static String getVehicleNo(Context context) {
        return settings(context).getString("VehicleNo", "");
    }

    public static String getDriverID(Context context) {
        return settings(context).getString("DriverID", "");
    }

    public static String getServiceProvider(Context context) {
        return settings(context).getString("ServiceProvider", "");
    }

    public static String getAffiliateID(Context context) {
        // Unlike the other ids, a missing affiliate gives "-1" rather than "".
        return settings(context).getString("AffiliateID", "-1");
    }

    /**
     * Driver name and picture from the last PIM status answer; null until one has been saved.
     */
    public static HeartBeatInfo getHeartBeatInfo(Context context) {
        SharedPreferences settings = settings(context);
        // Returns null only when both keys are absent. If only one was saved, the other comes back
        // as "".
        if (!settings.contains("HeartBeatDriverName") && !settings.contains("HeartBeatDriverPicture")) {
            return null;
        }
        return new HeartBeatInfo(settings.getString("HeartBeatDriverName", ""), settings.getString("HeartBeatDriverPicture", ""));
    }

    public static void saveHeartBeatInfo(Context context, HeartBeatInfo heartBeatInfo) {
        // A null heartBeatInfo throws NullPointerException. Its getters never return null, because
        // the HeartBeatInfo constructor replaces null with "".
        settings(context).edit()
                .putString("HeartBeatDriverName", heartBeatInfo.getDriverName())
                .putString("HeartBeatDriverPicture", heartBeatInfo.getDriverPicture())
                .apply();
    }
    //endregion

    //region Device behaviour
    /**
     * true when the system bars may be used; false keeps the app in front (kiosk).
     */
    public static boolean getSystemBarSettings(Context context) {
        // Stored as the text "true" or "false". Any other text, such as "yes", reads as false, and
        // a missing key also means false.
        return Boolean.parseBoolean(settings(context).getString("SystemBarSettings", "false"));
    }

    /**
     * true when payments may go to the Square reader (with SDSwiperType "Square").
     */
    public static boolean getSquareSetting(Context context) {
        // Here a missing key means true, the opposite of the system bar setting's default.
        return Boolean.parseBoolean(settings(context).getString("SquareSetting", "true"));
    }

    /**
     * true once the current video has been downloaded completely.
     */
    public static void setVideoDownloadingProgress(Context context, boolean isComplete) {
        // This key holds a real boolean, while the other flags are strings. Writing it as a string
        // would make getBoolean throw ClassCastException.
        settings(context).edit().putBoolean("VideoDownloadComplete", isComplete).apply();
    }

    public static boolean isCompleteVideoDownloaded(Context context) {
        return settings(context).getBoolean("VideoDownloadComplete", false);
    }
    //endregion

    //region Card reader last used
    public static void saveSwiperBluetoothDeviceInfo(Context context, Device device) {
        // Enum names are stored so that valueOf can rebuild the enums later, and a null type is
        // stored as "". putString with a null name removes SwiperName, after which the getter
        // returns null.
        settings(context).edit()
                .putString("SwiperDeviceType", device.getDeviceType() != null ? device.getDeviceType().name() : "")
                .putString("SwiperConnectionType", device.getConnectionType() != null ? device.getConnectionType().name() : "")
                .putString("SwiperName", device.getName())
                .putString("SwiperIdentifier", device.getIdentifier())
                .apply();
    }

    /**
     * The reader saved by saveSwiperBluetoothDeviceInfo, or null when none is saved.
     */
    public static Device getSwiperBluetoothDeviceInfo(Context context) {
        SharedPreferences settings = settings(context);
        // The presence of SwiperName alone decides whether a saved reader exists.
        if (!settings.contains("SwiperName")) {
            return null;
        }
        String deviceType = settings.getString("SwiperDeviceType", "");
        String connectionType = settings.getString("SwiperConnectionType", "");
        // The constructor takes the connection type first, then the device type. A stored name
        // that no longer matches an enum constant makes valueOf throw IllegalArgumentException.
        return new Device(connectionType.isEmpty() ? null : CommunicationType.valueOf(connectionType),
                deviceType.isEmpty() ? null : DeviceType.valueOf(deviceType),
                settings.getString("SwiperName", null),
                settings.getString("SwiperIdentifier", null));
    }

    public static void clearSwiperBluetoothDeviceInfo(Context context) {
        // Removes all four keys, so the getter returns null again.
        settings(context).edit()
                .remove("SwiperDeviceType")
                .remove("SwiperConnectionType")
                .remove("SwiperName")
                .remove("SwiperIdentifier")
                .apply();
    }
    //endregion
}
