// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

/**
 * Result code of a call that returns nothing else (device setup, transaction update, e-mail
 * receipt, reversal of pending transactions); 0 is success.
 */
public interface ResponseCallback {
    void done(Integer responseCode);
}
