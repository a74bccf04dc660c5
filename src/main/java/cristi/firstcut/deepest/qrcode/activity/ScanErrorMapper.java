package cristi.firstcut.deepest.qrcode.activity;

import android.content.Context;

import java.net.HttpURLConnection;

import ro.creditmad.shieldup.R;

/**
 * Turns the status code of a failed QR code check into a message for the user.
 */
public class ScanErrorMapper {

    private final Context context;

    public ScanErrorMapper(Context context) {
        this.context = context;
    }

    /**
     * 404 means the code is unknown and 409 that it was already used; anything else is a general
     * validation failure.
     */
    public String getErrorMessage(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                return context.getString(R.string.qr_code_unknown);
            case HttpURLConnection.HTTP_CONFLICT:
                return context.getString(R.string.qr_code_already_used);
            default:
                return context.getString(R.string.qr_code_validation_failed);
        }
    }
}
