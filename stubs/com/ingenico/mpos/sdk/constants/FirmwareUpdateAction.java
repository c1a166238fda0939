// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.constants;

/**
 * What a firmware check asks for. None when the reader's firmware is current.
 */
public enum FirmwareUpdateAction {
    Required,
    Optional,
    None
}
