// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.constants;

/**
 * How the card was read: chip inserted or stripe swiped. Unknown when no card was read.
 */
public enum POSEntryMode {
    ContactEMV,
    MagStripe,
    Unknown
}
