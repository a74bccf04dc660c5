/*
 * Handles responses to both registration and username requests. On failure, the status code and
 * raw body go to ApiErrorParser, and the resulting ApiError is logged and handed to the callback.
 * On success, the body is logged and the callback is told, without any ApiError.
 */
package cristi.firstcut.deepest.registration;

import android.util.Log;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cristi.firstcut.deepest.api.error.ApiErrorParser;
import cristi.firstcut.deepest.apierror.ApiError;

import cz.msebera.android.httpclient.Header;

public class RegistrationResponseHandler extends AsyncHttpResponseHandler {

    private final RegistrationCallback callback;
    private final ApiErrorParser errorParser;

    RegistrationResponseHandler(RegistrationCallback callback, ApiErrorParser errorParser) {
        Log.d("RegistrationRespHandler", "construct");
        this.callback = callback;
        this.errorParser = errorParser;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
        // The parsed result is used for logging on the next line, so toErrorModel must not return
        // null here.
        ApiError apiError = errorParser.toErrorModel(statusCode, errorResponse);
        Log.d("RegistrationRespHandler", "onFailure: " + apiError.toString());
        callback.onError(apiError);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // responseBody must be non-null, since new String(null) throws; it is decoded with the
        // platform default charset.
        Log.d("RegistrationRespHandler", "onSuccess: " + new String(responseBody));
        callback.onSuccess();
    }
}
