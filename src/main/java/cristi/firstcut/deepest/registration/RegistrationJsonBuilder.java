/*
 * Turns RegistrationData into the JSON registration body. userName, retailerCode and tos sit at
 * the top level, address fields are nested under addressModel, and contact fields under
 * contactInfoModel.
 */
package cristi.firstcut.deepest.registration;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationJsonBuilder {
    private JSONObject addressJson(RegistrationData data) throws JSONException {
        JSONObject addressJson = new JSONObject();
        addressJson.put("street", data.getStreet());
        // The int fields are always present; string fields that are null are dropped by put.
        addressJson.put("streetNumber", data.getStreetNumber());
        addressJson.put("city", data.getCity());
        addressJson.put("zipCode", data.getZipCode());
        addressJson.put("county", data.getCounty());
        addressJson.put("country", data.getCountry());
        return addressJson;
    }

    private JSONObject contactJson(RegistrationData data) throws JSONException {
        JSONObject contactJson = new JSONObject();
        contactJson.put("phoneNumber", data.getPhoneNumber());
        contactJson.put("email", data.getEmail());
        return contactJson;
    }

    String toJson(RegistrationData data) {

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("userName", data.getUserName());
            jObject.put("retailerCode", data.getRetailerCode());
            jObject.put("addressModel", addressJson(data));
            jObject.put("contactInfoModel", contactJson(data));

            // Sends the terms flag as the number 1 or 0 rather than a JSON boolean.
            jObject.put("tos", data.isTos() ? 1 : 0);
        } catch (JSONException e) {
            // Wrapped unchecked so toJson needs no throws clause.
            throw new RuntimeException(e);
        }

        return jObject.toString();
    }
}
