package cristi.firstcut.deepest.registration;

import android.util.Log;

import cristi.firstcut.deepest.api.error.ApiErrorParser;
import cristi.firstcut.deepest.apierror.ApiError;

import e.a.a.a.e_2;

/**
 * Shared by registration and username checks. Every failure is parsed into an ApiError before it
 * reaches the callback.
 */
public class RegistrationResponseHandler extends d.c.a.a.c_2 {

    private final RegistrationCallback callback;
    private final ApiErrorParser errorParser;

    RegistrationResponseHandler(RegistrationCallback callback, ApiErrorParser errorParser) {
        Log.d("RegistrationRespHandler", "construct");
        this.callback = callback;
        this.errorParser = errorParser;
    }

    @Override
    public void s(int statusCode, e_2[] headers, byte[] errorResponse, Throwable error) {
        // The status and raw error body go to the parser, so the callback never sees the bytes.
        ApiError apiError = errorParser.toErrorModel(statusCode, errorResponse);
        Log.d("RegistrationRespHandler", "onFailure: " + apiError.toString());
        callback.onError(apiError);
    }

    @Override
    public void x(int statusCode, e_2[] headers, byte[] responseBody) {
        Log.d("RegistrationRespHandler", "onSuccess: " + new String(responseBody));
        callback.onSuccess();
    }
}
