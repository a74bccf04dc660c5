/*
 * Sends QR code consume and validate requests as HTTP PUTs with a JSON body holding the username
 * and faceId, built by QrPayloadBuilder. Each call returns at once, and the result reaches the
 * given QrCallback later through a new QrResponseHandler. The two methods differ only in the last
 * path segment of the URL.
 */
package cristi.firstcut.deepest.qrcode;

import android.net.Uri;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

public class QrCodeClient {
    private final AsyncHttpClient client;
    private final String baseUrl;
    private final QrPayloadBuilder payloadBuilder;

    public QrCodeClient(AsyncHttpClient client, String baseUrl, QrPayloadBuilder payloadBuilder) {
        this.client = client;
        this.baseUrl = baseUrl;
        this.payloadBuilder = payloadBuilder;
    }

    private String consumeUrl(String code) {
        // The code is URI-encoded so characters such as '/' or spaces stay inside one path segment
        // instead of changing the route.
        return baseUrl + "/qrcode/" + Uri.encode(code) + "/consume";
    }

    private String validateUrl(String code) {
        return baseUrl + "/qrcode/" + Uri.encode(code) + "/validate";
    }

    public void consume(String code, String username, Long faceId, QrCallback callback) {
        try {
            // The null first argument means the request is not grouped under any Context for later
            // cancellation.
            client.put(null, consumeUrl(code), new StringEntity(payloadBuilder.toJson(username, faceId)), "application/json", new QrResponseHandler(callback));
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked, so callers need no handler.
            throw new RuntimeException(e);
        }
    }

    public void validate(String code, String username, Long faceId, QrCallback callback) {
        try {
            client.put(null, validateUrl(code), new StringEntity(payloadBuilder.toJson(username, faceId)), "application/json", new QrResponseHandler(callback));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
