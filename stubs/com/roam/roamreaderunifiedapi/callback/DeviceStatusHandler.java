// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.callback;

/**
 * Receives the connection state of the reader chosen with Ingenico.device().select / initialize.
 */
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
