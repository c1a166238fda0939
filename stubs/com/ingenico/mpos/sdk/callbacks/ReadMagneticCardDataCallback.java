// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

/**
 * Result of Ingenico.device().readMagneticCardData: the decrypted track 2 data of the swiped card
 * (";number=YYMM101?"), null on failure.
 */
public interface ReadMagneticCardDataCallback {
    void done(Integer responseCode, String decryptedTrackData);
}
