// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

import com.ingenico.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

/**
 * Progress codes while the card is read and authorised, then the result (0 is approved).
 */
public interface TransactionCallback {
    void updateProgress(Integer progress, String message);

    void applicationSelection(List<ApplicationIdentifier> applicationList, ApplicationSelectionCallback applicationSelectionCallback);

    void done(Integer responseCode, TransactionResponse response);
}
