/*
 * Wraps one USB device for exchanging commands and responses over bulk transfers. connect must run
 * first: it finds a bulk OUT and a bulk IN endpoint, opens the device and claims the OUT
 * endpoint's interface, throwing if the claim fails. sendCommand and readResponse then use the
 * shared connection. disconnect releases both interfaces, waits ten seconds, passes the connection
 * to UsbConnectionReleaser and closes it.
 */
package cristi.firstcut.deepest.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbService {

    private final UsbDevice device;
    private final UsbManager manager;
    private UsbDeviceConnection connection;
    private EndpointInterface sendEndpoint;
    private EndpointInterface receiveEndpoint;
    private final EndpointFinder endpointFinder = new EndpointFinder();
    private final UsbConnectionReleaser releaser = new UsbConnectionReleaser();

    public UsbService(UsbDevice device, UsbManager manager) {
        this.device = device;
        this.manager = manager;
    }

    private void sendBulk(byte[] message, UsbEndpoint endpoint) {
        // bulkTransfer returns the number of bytes moved, or a negative value on failure; the
        // timeout argument here is 0.
        int result = connection.bulkTransfer(endpoint, message, message.length, 0);
        // Example: sending 12 bytes passes when the result is 12 or 0 and throws on -1 or 5.
        if (result != 0 && result != message.length) {
            throw new RuntimeException(String.format("Error sending data to the device. Response: %s. Length of the data sent: %s", result, message.length));
        }
    }

    public void disconnect(){
        // A service that never connected, or has already disconnected, does nothing here.
        if (connection != null) {
            // Release results are only logged; a false value does not stop the teardown.
            final boolean sendResult = connection.releaseInterface(sendEndpoint.usbInterface);
            Log.i("UsbService", String.format("Interface  %s was released: %s", sendEndpoint.usbInterface.getId(), sendResult));

            final boolean receiveResult = connection.releaseInterface(receiveEndpoint.usbInterface);
            Log.i("UsbService", String.format("Interface  %s was released: %s", receiveEndpoint.usbInterface.getId(), receiveResult));
            try {
                // Blocks the calling thread for 10 seconds before the connection is released and
                // closed.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            releaser.release(connection);

            connection.close();
            connection = null;
        }
    }

    public void connect(){
        // Endpoints are looked up before the device is opened, so a missing endpoint throws
        // without leaving a connection open.
        sendEndpoint = endpointFinder.findEndpoint(device, EndpointFinder.Direction.SENT);
        receiveEndpoint = endpointFinder.findEndpoint(device, EndpointFinder.Direction.RECEIVE);

        connection = manager.openDevice(device);

        // Only the send endpoint's interface is claimed, with force set to true.
        boolean claimed = connection.claimInterface(sendEndpoint.usbInterface, true);

        if (!claimed) {
            connection.close();
            connection = null;
            throw new RuntimeException("The device is already used by another application");
        }
    }

    public void readResponse(byte[] message) {
        Log.d("UsbService", String.format("Receiving response from device: %s", new String(message)));
        // A reply shorter than the buffer is a normal read; only a negative result is an error.
        int result = connection.bulkTransfer(receiveEndpoint.endpoint, message, message.length, 0);
        if (result < 0) {
            throw new RuntimeException(String.format("Error reading data from the device. Response: %s", result));
        }
    }

    public void sendCommand(byte[] command){
        Log.d("UsbService", String.format("Sending command to device: %s", new String(command)));
        sendBulk(command, sendEndpoint.endpoint);
    }
}
