// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.callbacks;

import com.ingenico.mpos.sdk.data.UserProfile;

/**
 * Result of Ingenico.user().refreshUserSession.
 */
public interface RefreshUserSessionCallback {
    void done(Integer responseCode, UserProfile userProfile);
}
