/*
 * Carries a DeviceInfo through an Android Parcel. It writes brand, model, release year, the face
 * list and the picture, and the Parcel constructor reads them back in that same order. Faces
 * travel wrapped in FaceParcel because Face itself is not Parcelable.
 */
package cristi.firstcut.deepest.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import cristi.firstcut.deepest.model.DeviceInfo;
import cristi.firstcut.deepest.model.Face;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoParcel implements Parcelable {
    private DeviceInfo deviceInfo;

    public DeviceInfoParcel(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Each Face is wrapped so writeList can write it through FaceParcel's own writeToParcel. A
     * device with 0 faces writes an empty list.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceInfo.getBrand());
        dest.writeString(deviceInfo.getModel());
        dest.writeInt(deviceInfo.getReleaseYear());
        List<Face> faces = deviceInfo.getFaces();
        List<FaceParcel> faceParcels = new ArrayList<>(faces.size());
        for (int i = 0; i < faces.size(); i++) {
            faceParcels.add(new FaceParcel(faces.get(i)));
        }
        dest.writeList(faceParcels);
        dest.writeByteArray(deviceInfo.getPicture());
    }

    @Override public int describeContents() {
        return 0;
    }


    /**
     * The read order here must match writeToParcel field for field, or every later value is read
     * from the wrong position.
     */
    protected DeviceInfoParcel(Parcel in) {
        deviceInfo = new DeviceInfo();
        deviceInfo.setBrand(in.readString());
        deviceInfo.setModel(in.readString());
        deviceInfo.setReleaseYear(in.readInt());
        List<FaceParcel> faces = new ArrayList<>();
        // The class loader lets readList find FaceParcel.CREATOR. FaceParcel sits in the same
        // package, so this class's loader can reach it.
        in.readList(faces, DeviceInfoParcel.class.getClassLoader());
        for (FaceParcel faceParcel : faces) {
            // Adds to the empty list that new DeviceInfo() already holds, so no setFaces call is
            // needed.
            deviceInfo.getFaces().add(faceParcel.getFace());
        }
        deviceInfo.setPicture(in.createByteArray());
    }

    /**
     * Android finds this static field by name when unparcelling, so it must stay public and named
     * CREATOR.
     */
    public static final Parcelable.Creator<DeviceInfoParcel> CREATOR = new Parcelable.Creator<DeviceInfoParcel>() {
        @Override public DeviceInfoParcel createFromParcel(Parcel source) {
            return new DeviceInfoParcel(source);
        }

        @Override public DeviceInfoParcel[] newArray(int size) {
            return new DeviceInfoParcel[size];
        }
    };
}
