package ralleren.bsd.backseat.interfaces;

import com.roam.roamreaderunifiedapi.data.Device;

/**
 * Choice of a card reader found in a search, and the request to pair it.
 */
public interface BluetoothDeviceInteractionListener {
    void onDeviceSelected(Device device);

    void onPairButtonClicked();
}
