/*
 * Adapts the HTTP client's asynchronous success and failure events to a QrCallback. On failure it
 * passes on only the status code, and it drops headers, bodies and the error.
 */
package cristi.firstcut.deepest.qrcode;

import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * Package-private; QrCodeClient creates one for each request it sends.
 */
class QrResponseHandler extends AsyncHttpResponseHandler {
    private final QrCallback callback;

    QrResponseHandler(QrCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
        callback.onFailure(statusCode);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        callback.onSuccess();
    }
}
