package cristi.firstcut.deepest.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

/**
 * Last step before UsbService closes a connection whose interfaces it has released.
 */
class UsbConnectionReleaser {
    void release(UsbDeviceConnection connection) {
        Log.i("UsbService", String.format("Releasing connection, file descriptor %s", connection.getFileDescriptor()));
    }
}
