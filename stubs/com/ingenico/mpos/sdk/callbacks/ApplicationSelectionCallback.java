// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

/**
 * Handed to TransactionCallback.applicationSelection. The simulated card carries a single
 * application, so the stand-in never asks for a selection and this type has no members.
 */
public interface ApplicationSelectionCallback {
}
