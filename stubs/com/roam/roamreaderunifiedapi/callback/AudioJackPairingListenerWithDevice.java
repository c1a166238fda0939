// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.data.Device;

/**
 * Answers Ingenico.device().requestPairing. After onPairConfirmation the listener answers with
 * Ingenico.device().confirmPairing(boolean).
 */
public interface AudioJackPairingListenerWithDevice {
    void onPairConfirmation(String localCode, String remoteCode, Device device);

    void onPairSucceeded(Device device);

    void onPairNotSupported();

    void onPairFailed();
}
