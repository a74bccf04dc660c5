/*
 * Holds one Bluetooth device entry, its name, address and signal strength, so it can be passed
 * between Android components as a Parcelable and sorted by signal strength. Equality and hashing
 * use the name and address only, so the same device reported with a new rssi still counts as the
 * same item.
 */
package cristi.firstcut.deepest.cut.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class BluetoothDeviceItem implements Parcelable, Comparable {
    public static final String BLUETOOTH_DEVICE = "bluetooth_device";
    private String name;
    private String address;
    private int rssi;

    public BluetoothDeviceItem(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    /**
     * The rssi starts at 0 because a BluetoothDevice alone carries no signal reading, and the
     * caller sets it later with setRssi if it has one.
     */
    public static BluetoothDeviceItem createBluetoothDeviceItem(BluetoothDevice bluetoothDevice) {
        return new BluetoothDeviceItem(bluetoothDevice.getName(), bluetoothDevice.getAddress(), 0);
    }

    /**
     * Sorts stronger signals first: an item with rssi -40 against one with -70 returns -1 and
     * lands ahead. Passing anything other than a BluetoothDeviceItem throws ClassCastException
     * from the cast.
     */
    @Override
    public int compareTo(Object another) {
        int otherRssi = ((BluetoothDeviceItem)another).getRssi();
        if (rssi > otherRssi) {
            return -1;
        } else if (rssi < otherRssi) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BluetoothDeviceItem)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        BluetoothDeviceItem item = (BluetoothDeviceItem) o;
        // devices without a name report null
        boolean sameName = item.getName() == null ? getName() == null : item.getName().equals(getName());
        return sameName && item.getAddress().equals(getAddress());
    }

    @Override
    public int hashCode() {
        // The same fields as equals, so equal items hash alike.
        return Objects.hash(name, address);
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return name + ", " + address + " , rssi = " + rssi;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Fields are written as name, address, rssi, and the Parcel constructor below must read them
     * back in exactly this order.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(rssi);
    }

    protected BluetoothDeviceItem(Parcel in) {
        name = in.readString();
        address = in.readString();
        rssi = in.readInt();
    }

    /**
     * Android looks up this static field by name to rebuild items from a Parcel, so it must stay
     * public and named CREATOR.
     */
    public static final Creator<BluetoothDeviceItem> CREATOR = new Creator<BluetoothDeviceItem>() {
        @Override public BluetoothDeviceItem createFromParcel(Parcel source) {
            return new BluetoothDeviceItem(source);
        }

        @Override public BluetoothDeviceItem[] newArray(int size) {
            return new BluetoothDeviceItem[size];
        }
    };
}
