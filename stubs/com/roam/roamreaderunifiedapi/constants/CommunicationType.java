// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.constants;

/**
 * How the reader is attached.
 */
public enum CommunicationType {
    AudioJack,
    Bluetooth,
    Usb
}
