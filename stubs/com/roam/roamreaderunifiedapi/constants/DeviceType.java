// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.constants;

/**
 * Reader models.
 */
public enum DeviceType {
    RP450c,
    RP350x,
    MOBY5500,
    G4x
}
