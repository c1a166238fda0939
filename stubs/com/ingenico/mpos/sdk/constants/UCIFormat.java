// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.constants;

/**
 * Format of the unique card identifier returned with an auth.
 */
public enum UCIFormat {
    Ingenico
}
