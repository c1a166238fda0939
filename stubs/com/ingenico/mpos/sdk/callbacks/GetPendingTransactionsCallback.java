// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

import com.ingenico.mpos.sdk.data.PendingTransaction;

import java.util.List;

/**
 * Result of Ingenico.payment().getPendingTransactions.
 */
public interface GetPendingTransactionsCallback {
    void done(List<PendingTransaction> pendingTransactions, Integer responseCode);
}
