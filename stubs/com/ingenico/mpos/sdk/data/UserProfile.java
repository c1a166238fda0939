// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.data;

/**
 * The gateway user a session belongs to.
 */
public class UserProfile {
    private final String userName;

    public UserProfile(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return userName;
    }
}
