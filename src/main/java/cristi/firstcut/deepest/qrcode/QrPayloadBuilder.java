/*
 * Builds the JSON body for QR requests from a username and an optional faceId.
 */
package cristi.firstcut.deepest.qrcode;

import org.json.JSONException;
import org.json.JSONObject;

public class QrPayloadBuilder {
    String toJson(String username, Long faceId) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("username", username);
            // JSONObject.put with a null value removes the key, so a null faceId or username
            // leaves that field out of the body.
            jObject.put("faceId", faceId);

            return jObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
