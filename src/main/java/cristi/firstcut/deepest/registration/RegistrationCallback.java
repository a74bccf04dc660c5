/*
 * Reports a registration or username request's result: success, or an ApiError parsed from the
 * failed response.
 */
package cristi.firstcut.deepest.registration;

import cristi.firstcut.deepest.apierror.ApiError;

public interface RegistrationCallback {
    void onSuccess();

    void onError(ApiError message);
}
