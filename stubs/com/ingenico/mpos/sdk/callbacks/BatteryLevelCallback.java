// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

/**
 * Result of Ingenico.device().getBatteryLevel: the level in percent.
 */
public interface BatteryLevelCallback {
    void done(Integer responseCode, Integer batteryLevel);
}
