/*
 * Holds a bulk endpoint together with its owning interface, since claiming and releasing use the
 * interface while transfers use the endpoint.
 */
package cristi.firstcut.deepest.usb;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

class EndpointInterface {
    final UsbEndpoint endpoint;
    final UsbInterface usbInterface;

    EndpointInterface(UsbEndpoint endpoint, UsbInterface usbInterface) {
        this.endpoint = endpoint;
        this.usbInterface = usbInterface;
    }
}
