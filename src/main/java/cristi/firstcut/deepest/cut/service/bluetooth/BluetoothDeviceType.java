/*
 * Lists the supported device families and matches a reported Bluetooth name to one of them by its
 * prefix.
 */
package cristi.firstcut.deepest.cut.service.bluetooth;

public enum BluetoothDeviceType {
    PORTRAIT1("Portrait1"),
    PORTRAIT2("Portrait2"),
    PORTRAIT3("Portrait 3"),
    CAMEO4("CAMEO 4");
    public final String name;

    BluetoothDeviceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Checks prefixes in declaration order and returns the first match. For example, "Portrait2-A"
     * gives PORTRAIT2. A null name or one matching no prefix returns null.
     */
    public static BluetoothDeviceType lookupByName(String name) {
        if (name != null) {
            if (name.startsWith(PORTRAIT1.name)) {
                return PORTRAIT1;
            } else if (name.startsWith(PORTRAIT2.name)) {
                return PORTRAIT2;
            } else if (name.startsWith(PORTRAIT3.name)) {
                return PORTRAIT3;
            } else if (name.startsWith(CAMEO4.name)) {
                return CAMEO4;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
