// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.callback;

/**
 * A status handler that is also told when audio jack detection of the reader starts and stops.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {
    void onDetectionStarted();

    void onDetectionStopped();
}
