/*
 * Scans a USB device for a bulk endpoint in a requested direction and pairs it with the interface
 * that owns it. Interfaces are visited in index order, and the endpoints of each in index order;
 * the first bulk match wins. A null device, or one with no match, throws IllegalArgumentException.
 * Direction maps SENT to USB_DIR_OUT and RECEIVE to USB_DIR_IN.
 */
package cristi.firstcut.deepest.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

class EndpointFinder {
    EndpointInterface findEndpoint(UsbDevice device, Direction direction) {

        if (device != null) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface ui = device.getInterface(i);
                for (int j = 0; j < ui.getEndpointCount(); j++) {
                    final UsbEndpoint endpoint = ui.getEndpoint(j);
                    // Interrupt and control endpoints in the right direction are skipped.
                    if (direction.code() == endpoint.getDirection() &&
                            UsbConstants.USB_ENDPOINT_XFER_BULK == endpoint.getType()) {
                        return new EndpointInterface(endpoint, ui);
                    }
                }
            }
        }

        throw new IllegalArgumentException(String.format("No endpoint from host to device found for device: %s!", device));
    }

    enum Direction {
        SENT {
            @Override
            int code() {
                return UsbConstants.USB_DIR_OUT;
            }
        },
        RECEIVE {
            @Override
            int code() {
                return UsbConstants.USB_DIR_IN;
            }
        };

        abstract int code();
    }
}
