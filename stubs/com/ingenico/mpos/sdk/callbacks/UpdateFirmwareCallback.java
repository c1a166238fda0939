// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

/**
 * Progress of a firmware download and install, then the result (0 is success).
 */
public interface UpdateFirmwareCallback {
    void downloadProgress(Long downloadedBytes, Long totalBytes);

    void updateProgress(Integer step, Integer totalSteps);

    void done(Integer responseCode);
}
