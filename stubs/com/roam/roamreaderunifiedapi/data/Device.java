// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.data;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader as found by a search or saved by the app. The identifier is the Bluetooth address,
 * the USB path or the audio jack name.
 */
public class Device {
    private final CommunicationType connectionType;
    private final DeviceType deviceType;
    private final String name;
    private final String identifier;

    public Device(CommunicationType connectionType, DeviceType deviceType, String name, String identifier) {
        this.connectionType = connectionType;
        this.deviceType = deviceType;
        this.name = name;
        this.identifier = identifier;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
