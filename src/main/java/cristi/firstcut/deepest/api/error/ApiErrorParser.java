/*
 * Converts the raw body of a failed HTTP response into an ApiError. A body that is not JSON, or a
 * JSON body from which no errorKey string can be read, becomes a generic error. That generic error
 * carries the localized generic title and status 500. A well-formed object keeps the server's
 * errorKey, its optional details and the original status.
 */
package cristi.firstcut.deepest.api.error;

import android.util.Log;

import cristi.firstcut.deepest.FirstCutApplication;
import cristi.firstcut.deepest.apierror.ApiError;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.creditmad.shieldup.R;

public class ApiErrorParser {

    /**
     * Accepts text that parses as either a JSON object or a JSON array, and rejects it only when
     * both parses fail. A body such as "[1]" therefore passes here, then fails the object parse in
     * toErrorModel and ends in the catch fallback.
     */
    private boolean isValidJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex2) {
                return false;
            }
        }
        return true;
    }

    public ApiError toErrorModel(final int status, final byte[] bytes) {

        final String response = new String(bytes);
        Log.d("ApiErrorService", "status " + status);
        if (!isValidJson(response)) {
            return new ApiError(FirstCutApplication.appContext.getString(R.string.error_generic_title), HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        Log.d("ApiErrorService", "error: " + new String(bytes));
        ApiError result;
        try {
            final JSONObject rootObject = new JSONObject(response);
            final String errorKey = rootObject.getString("errorKey");
            // The details key is optional and its absence leaves null. A missing or non-string
            // errorKey makes getString throw, which reaches the generic 500 fallback below.
            final String details = rootObject.has("details") ? rootObject.getString("details") : null;
            result = new ApiError(errorKey, details, status);
        } catch (JSONException e) {
            result = new ApiError(FirstCutApplication.appContext.getString(R.string.error_generic_title), HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        Log.d("ApiErrorService", "status " + result);
        return result;
    }


}
