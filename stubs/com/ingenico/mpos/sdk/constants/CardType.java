// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.constants;

/**
 * Card brands, named as the app compares them. Unknown when the brand cannot be told.
 */
public enum CardType {
    VISA,
    MasterCard,
    AMEX,
    Discover,
    JCB,
    Diners,
    Maestro,
    Unknown
}
