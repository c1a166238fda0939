// Stand-in for the Roam reader API (com.roam.roamreaderunifiedapi): only what the app calls; the simulated reader lives in com.ingenico.mpos.sdk.Ingenico.
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.data.Device;

/**
 * Answers Ingenico.device().search: each reader found, then the end of the search.
 */
public interface SearchListener {
    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
