/*
 * Mutable record for one device: brand, model, release year, raw picture bytes and its list of
 * faces. DeviceParser fills it from JSON, and DeviceInfoParcel flattens and rebuilds it.
 */
package cristi.firstcut.deepest.model;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
    private String brand;
    private String model;
    private int releaseYear;
    /**
     * Kept as raw image bytes and not decoded to a Bitmap, unlike Face pictures.
     */
    private byte[] picture;
    /**
     * Starts as an empty list so DeviceInfoParcel can add faces straight into getFaces(). setFaces
     * replaces the list, and getFaces hands out the live list, not a copy.
     */
    private List<Face> faces = new ArrayList<>();

    public String getBrand() {
        return brand;
    }

    public List<Face> getFaces() {
        return faces;
    }

    public String getModel() {
        return model;
    }

    public byte[] getPicture() {
        return picture;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setFaces(List<Face> faces) {
        this.faces = faces;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public void setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
    }
}
