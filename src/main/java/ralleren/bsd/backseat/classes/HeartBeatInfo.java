package ralleren.bsd.backseat.classes;

/**
 * Driver name and picture URL from the back office's answer to the PIM status update.
 */
public class HeartBeatInfo {
    private final String driverName;
    private final String driverPicture;

    public HeartBeatInfo(String driverName, String driverPicture) {
        this.driverName = driverName == null ? "" : driverName;
        this.driverPicture = driverPicture == null ? "" : driverPicture;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPicture() {
        return driverPicture;
    }
}
