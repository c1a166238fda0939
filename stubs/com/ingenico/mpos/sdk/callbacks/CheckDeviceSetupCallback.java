// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

/**
 * Result of Ingenico.device().checkDeviceSetup: whether the reader needs setup.
 */
public interface CheckDeviceSetupCallback {
    void done(Integer responseCode, Boolean shouldSetup);
}
