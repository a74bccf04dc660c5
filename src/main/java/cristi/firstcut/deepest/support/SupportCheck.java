/*
 * Asks the server whether the installed app version is supported by sending a GET to baseUrl +
 * "/app/" + the version name. A failed request, a JSON object without a usable "supported" field,
 * or a false value leads to onUnsupported. onSupported is called only when that field reads true.
 */
package cristi.firstcut.deepest.support;

import android.net.Uri;

import cristi.firstcut.deepest.service.ServiceLocator;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportCheck {
    private final AsyncHttpClient client;
    private final String baseUrl;

    public SupportCheck(AsyncHttpClient client, String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    private String appUrl() {
        // The version name is URI-encoded so it forms a single path segment.
        return baseUrl + "/app/" + Uri.encode(ServiceLocator.getAppVersionName());
    }

    public void checkSupport(final SupportCallback callback) {

        client.get(appUrl(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onUnsupported();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getBoolean throws when the field is missing or not a boolean, and the catch
                    // below treats that as unsupported; the strings "true" and "false" are also
                    // accepted.
                    boolean supported = response.getBoolean("supported");
                    if (supported) {
                        callback.onSupported();
                    } else {
                        callback.onUnsupported();
                    }
                } catch (JSONException e) {
                    callback.onUnsupported();
                }
            }
        });
    }
}
