/*
 * Reports a QR request's outcome: success, or failure with its HTTP status.
 */
package cristi.firstcut.deepest.qrcode;

public interface QrCallback {
    void onSuccess();
    void onFailure(int statusCode);
}
