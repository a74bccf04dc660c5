/*
 * Registers users over HTTP and keeps the registered username on the device. register posts the
 * body from RegistrationJsonBuilder to baseUrl + "/user", and RegistrationResponseHandler reports
 * the result. saveUser, getSavedUser and isRegistered share the "registration_preferences" file
 * and its "user" key, so a user counts as registered only after saveUser has stored a non-null
 * name. getTermsText builds the HTML line the user sees for agreeing to the terms.
 */
package cristi.firstcut.deepest.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import com.loopj.android.http.AsyncHttpClient;

import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.api.error.ApiErrorParser;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import ro.creditmad.shieldup.R;

public class RegistrationService {
    private final AsyncHttpClient client;
    private final String baseUrl;
    private final RegistrationJsonBuilder jsonBuilder;
    private final ApiErrorParser errorParser;

    public RegistrationService(AsyncHttpClient client, String baseUrl, RegistrationJsonBuilder jsonBuilder, ApiErrorParser errorParser) {
        this.client = client;
        this.baseUrl = baseUrl;
        this.jsonBuilder = jsonBuilder;
        this.errorParser = errorParser;
    }

    private String registrationUrl() {
        return baseUrl + "/user";
    }

    public void saveUser(Context context, String userName) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "registration_preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // isRegistered sees the name straight away; putting null removes the key and so clears
        // registration.
        editor.putString("user", userName).apply();
    }

    public String getTermsText(Context context) {
        String iAgree = context.getResources().getString(R.string.termsOfService_iAgree);
        String termsOfService = context.getResources().getString(R.string.termsOfService);
        // The locale's language code, for example "en", is appended as the locale query parameter.
        String link = "https://privacy.example/gdpr?locale=" + ServiceLocator.getLocale(context).getLanguage();
        Log.d("RegistrationService", "link: " + link);
        return String.format("%s <a href='%s'>%s</a>", iAgree, link, termsOfService);
    }

    public String getSavedUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "registration_preferences", Context.MODE_PRIVATE);

        return sharedPref.getString("user", null);
    }

    public boolean isRegistered(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "registration_preferences", Context.MODE_PRIVATE);

        String user = sharedPref.getString("user", null);
        // Registration depends only on the key being present; an empty saved name still counts.
        return user != null;
    }

    public void register(RegistrationData data, RegistrationCallback callback) {
        try {
            client.post(null, registrationUrl(), new StringEntity(jsonBuilder.toJson(data)), "application/json",
                    new RegistrationResponseHandler(callback, errorParser));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
