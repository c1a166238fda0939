// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.constants;

/**
 * The gateway's verdict on a transaction. Error when it was refused or cancelled before a verdict.
 */
public enum TransactionResponseCode {
    Approved,
    Declined,
    Error
}
