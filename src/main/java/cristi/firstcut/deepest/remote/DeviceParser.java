/*
 * Turns the JSON array returned by the devices endpoint into DeviceInfo objects with their faces.
 * A device picture is Base64-decoded to raw bytes, while a face picture is decoded further into a
 * Bitmap. Any missing key or wrong value type raises JSONException, which is rethrown as
 * RuntimeException and ends the whole parse. ResponseHandler catches that exception and reports it
 * through onError.
 */
package cristi.firstcut.deepest.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cristi.firstcut.deepest.model.DeviceInfo;
import cristi.firstcut.deepest.model.Face;

import com.loopj.android.http.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceParser {
    /**
     * Goes from Base64 text to bytes to a Bitmap. BitmapFactory returns null when the bytes are
     * not a decodable image, so a face can end up with a null picture without any exception.
     */
    private Bitmap decodeBitmap(String b64) {
        byte[] facePicture = Base64.decode(b64, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(facePicture, 0, facePicture.length);
    }
    /**
     * Each face needs name, id, svgFile and picture. If one face of five lacks "svgFile", the
     * exception stops the loop and no faces list is returned.
     */
    private List<Face> parseFaces(JSONArray arr) {
        int size = arr.length();
        List<Face> faces = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            try {
                JSONObject jsonFace = arr.getJSONObject(i);
                Face face = new Face();
                face.setName(jsonFace.getString("name"));
                face.setId(jsonFace.getLong("id"));
                face.setSvgFile(jsonFace.getString("svgFile"));
                face.setPicture(decodeBitmap(jsonFace.getString("picture")));
                faces.add(face);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return faces;
    }

    /**
     * Builds the list in response order. One bad entry anywhere, for example a device missing
     * "faces", throws and discards the devices parsed before it, so callers never get a partial
     * list.
     */
    List<DeviceInfo> parseDevices(JSONArray response) {
        int size = response.length();
        List<DeviceInfo> devices = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            try {
                JSONObject jsonDevice = response.getJSONObject(i);
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setBrand(jsonDevice.getString("brand"));
                deviceInfo.setModel(jsonDevice.getString("model"));
                deviceInfo.setReleaseYear(jsonDevice.getInt("releaseYear"));
                // The device picture is stored as decoded bytes, with no Bitmap made here.
                deviceInfo.setPicture(Base64.decode(jsonDevice.getString("picture"), Base64.DEFAULT));
                deviceInfo.setFaces(parseFaces(jsonDevice.getJSONArray("faces")));
                deviceInfo.setModel(jsonDevice.getString("model"));
                devices.add(deviceInfo);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return devices;
    }
}
