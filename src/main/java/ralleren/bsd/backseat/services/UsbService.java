package ralleren.bsd.backseat.services;

import android.hardware.usb.UsbDevice;

/**
 * Holds the card reader attached by USB, if any.
 */
public class UsbService {
    public static UsbDevice usbDevice;
}
