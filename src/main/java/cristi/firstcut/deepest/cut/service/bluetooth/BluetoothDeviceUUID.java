/*
 * Holds the standard Bluetooth Serial Port Profile service UUID as a string.
 */
package cristi.firstcut.deepest.cut.service.bluetooth;

public class BluetoothDeviceUUID {
    public final static String PORTRAIT_SERIAL_UUID = "00001101-0000-1000-8000-00805f9b34fb";
}
