/*
 * Carries one Face through an Android Parcel by writing its name, svg file, Bitmap picture and id
 * in that order. The private Parcel constructor reads them back in the same order.
 */
package cristi.firstcut.deepest.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import cristi.firstcut.deepest.model.Face;

public class FaceParcel implements Parcelable{
    private Face face;

    public Face getFace() {
        return face;
    }

    /**
     * Bitmap implements Parcelable, so the picture goes in whole with its class recorded.
     * readParcelable below needs that record to rebuild it.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(face.getName());
        dest.writeString(face.getSvgFile());
        dest.writeParcelable(face.getPicture(), 0);
        dest.writeLong(face.getId());
    }

    public FaceParcel(Face face) {
        this.face = face;
    }

    @Override public int describeContents() {
        return 0;
    }


    /**
     * Only CREATOR calls this. Reordering any read here or any write above shifts every later
     * field.
     */
    private FaceParcel(Parcel in) {
        face = new Face();
        face.setName(in.readString());
        face.setSvgFile(in.readString());
        face.setPicture(in.readParcelable(FaceParcel.class.getClassLoader()));
        face.setId(in.readLong());
    }

    /**
     * Required by Android under this exact public name to rebuild FaceParcel items, including
     * those read through DeviceInfoParcel's readList.
     */
    public static final Parcelable.Creator<FaceParcel> CREATOR = new Parcelable.Creator<FaceParcel>() {
        @Override
        public FaceParcel createFromParcel(Parcel source) {
            return new FaceParcel(source);
        }
        @Override public FaceParcel[] newArray(int size) {
            return new FaceParcel[size];
        }
    };

}
