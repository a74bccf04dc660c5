package cristi.firstcut.deepest.support;

import android.net.Uri;

import cristi.firstcut.deepest.service.ServiceLocator;

import d.c.a.a.h;

import e.a.a.a.e_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks with the backend whether this app is supported. Each override below ends in exactly one
 * callback call.
 */
public class SupportCheck {
    private final d.c.a.a.a client;
    private final String baseUrl;

    public SupportCheck(d.c.a.a.a client, String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    private String appUrl() {
        // Encoded so the value stays a single path segment, e.g. "a/b" becomes "a%2Fb".
        return baseUrl + "/app/" + Uri.encode(ServiceLocator.getTimeoutMillis());
    }

    public void checkSupport(final SupportCallback callback) {

        client.g(appUrl(), new h() {
            @Override
            public void I(int statusCode, e_2[] headers, Throwable throwable, JSONObject errorResponse) {
                // Inherited handling runs first. Any call of this override counts as unsupported.
                super.I(statusCode, headers, throwable, errorResponse);
                callback.onUnsupported();
            }

            @Override
            public void L(int statusCode, e_2[] headers, JSONObject response) {
                // A missing or non-boolean "supported" field throws JSONException and is reported
                // as unsupported.
                try {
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
