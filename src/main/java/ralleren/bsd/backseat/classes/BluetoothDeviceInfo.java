/*
 * Holds a discovered card reader's name, communication type and identifier. All three are set once
 * in the constructor and never change, and only the name can be read back.
 */
package ralleren.bsd.backseat.classes;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;

/**
 * A card reader found in a search.
 */
public class BluetoothDeviceInfo {
    private final String deviceName;
    private final CommunicationType communicationType;
    private final String identifier;

    public BluetoothDeviceInfo(String deviceName, CommunicationType communicationType, String identifier) {
        this.deviceName = deviceName;
        this.communicationType = communicationType;
        this.identifier = identifier;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
