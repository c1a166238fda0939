// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.data;

/**
 * A transaction that reached the gateway but was not finished (cancelled during authorisation);
 * it waits to be reversed or ignored.
 */
public class PendingTransaction {
    private final String clientTransactionId;
    private final Amount amount;

    public PendingTransaction(String clientTransactionId, Amount amount) {
        this.clientTransactionId = clientTransactionId;
        this.amount = amount;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    @Override
    public String toString() {
        return "PendingTransaction " + clientTransactionId + " " + amount;
    }
}
