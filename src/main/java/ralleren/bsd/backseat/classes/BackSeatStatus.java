package ralleren.bsd.backseat.classes;

/**
 * Status of the backseat device and its links ("1" / "0" flags as strings, levels in percent).
 */
public class BackSeatStatus {
    public static String statusMsg = "";
    public static String ingenicoConnectivityStatus = "0";
    public static String ingenicoBatteryCharging = "0";
    public static String pimBatteryCharging = "0";
    public static int ingenicoBatteryLevel = 0;
    public static int pimBatteryLevel = 0;
    // 1 while the front-seat link is up, 0 otherwise.
    public static Integer isTunnelConnected = 0;
}
