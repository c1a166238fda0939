// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.data;

/**
 * A card application offered for selection. The simulated card carries a single application, so
 * the stand-in never asks for a selection and this type only appears in the callback signature.
 */
public final class ApplicationIdentifier {
}
