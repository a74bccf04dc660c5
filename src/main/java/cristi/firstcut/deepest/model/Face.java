/*
 * Mutable record for one face of a device: numeric id, svg file string, decoded Bitmap picture and
 * name. toString leaves out the picture so logs stay short.
 */
package cristi.firstcut.deepest.model;

import android.graphics.Bitmap;

public class Face {
    private long id;
    private String svgFile;
    private Bitmap picture;
    private String name;

    public long getId() {
        return id;
    }

    public String getSvgFile() {
        return svgFile;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    public void setSvgFile(String svgFile) {
        this.svgFile = svgFile;
    }

    @Override
    public String toString() {
        return "Face{" +
                "name='" + name + '\'' +
                ", svgFile='" + svgFile + '\'' +
                ", id=" + id +
                '}';
    }
}
