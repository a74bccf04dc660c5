/*
 * Sends a username on its own to the same baseUrl + "/user" endpoint that registration posts to.
 * It reuses RegistrationResponseHandler, so results arrive as RegistrationCallback events, and
 * failures come with a parsed ApiError. getSavedUser is static and reads the same
 * "registration_preferences" entry under "user" that RegistrationService writes, so no instance is
 * needed to read the stored name.
 */
package cristi.firstcut.deepest.registration;

import android.content.Context;
import android.content.SharedPreferences;
import com.loopj.android.http.AsyncHttpClient;

import cristi.firstcut.deepest.api.error.ApiErrorParser;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernameService {
    private final AsyncHttpClient client;
    private final String baseUrl;
    private final ApiErrorParser errorParser;

    public UsernameService(AsyncHttpClient client, String baseUrl, ApiErrorParser errorParser) {
        this.client = client;
        this.baseUrl = baseUrl;
        this.errorParser = errorParser;
    }

    private String userUrl() {
        return baseUrl + "/user";
    }

    public static String getSavedUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("registration_preferences", Context.MODE_PRIVATE);
        return sharedPref.getString("user", null);
    }

    String toJson(String username) {
        JSONObject jObject = new JSONObject();
        try {
            // The body is {"userName": ...}; a null username removes the key and leaves {}.
            jObject.put("userName", username);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jObject.toString();
    }

    public void checkUsername(String username, RegistrationCallback callback) {
        try {
            client.post(null, userUrl(), new StringEntity(toJson(username)), "application/json", new RegistrationResponseHandler(callback, errorParser));
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked, so callers need no handler.
            throw new RuntimeException(e);
        }
    }
}
