// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

import com.ingenico.mpos.sdk.constants.FirmwareUpdateAction;

/**
 * Result of Ingenico.device().checkFirmwareUpdate: what to do and the available firmware version.
 */
public interface CheckFirmwareUpdateCallback {
    void done(Integer responseCode, FirmwareUpdateAction firmwareUpdateAction, String firmwareInfo);
}
