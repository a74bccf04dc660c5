package cristi.firstcut.deepest.qrcode;

import e.a.a.a.e_2;

/**
 * Forwards only the status code on failure. Headers and bodies are never passed to the callback.
 */
class QrResponseHandler extends d.c.a.a.c_2 {
    private final QrCallback callback;

    QrResponseHandler(QrCallback callback) {
        this.callback = callback;
    }

    @Override
    public void s(int statusCode, e_2[] headers, byte[] errorResponse, Throwable error) {
        callback.onFailure(statusCode);
    }

    @Override
    public void x(int statusCode, e_2[] headers, byte[] responseBody) {
        callback.onSuccess();
    }
}
