/*
 * Holds an error from the server or one built locally, and turns it into text for the user. The
 * two-argument constructor stores a plain title. The three-argument constructor stores a server
 * error key and details. resolveMessage prefers the key and looks it up as an Android string
 * resource, and uses the title only when no key was set.
 */
package cristi.firstcut.deepest.apierror;

import android.content.Context;

import ro.creditmad.shieldup.R;

public class ApiError {
    /**
     * Known server error keys, each wrapping the raw string that getKey returns; the
     * serverErrorKey field holds such a string, not an enum constant.
     */
    public enum ServerErrorKey {
        RETAILER_NOT_FOUND("retailer.not.found.error"),
        USERNAME_DUPLICATE("duplicate.username.error"),
        TERMS_OF_SERVICE_INVALID("refused.tos.error"),
        OUTLET_ALREADY_EXISTS("outlet.already.exists.error");

        private String key;

        ServerErrorKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private String title;
    private String message;
    private String timestamp;
    private int statusCode;
    private String serverErrorKey;
    private String serverErrorDetails;

    public ApiError(String title, int statusCode) {
        this.title = title;
        this.statusCode = statusCode;
    }

    public ApiError(String serverErrorKey, String serverErrorDetails, int statusCode) {
        this.serverErrorKey = serverErrorKey;
        this.serverErrorDetails = serverErrorDetails;
        this.statusCode = statusCode;
    }

    public String getServerErrorKey() {
        return serverErrorKey;
    }

    public String resolveMessage(Context context) {
        if (serverErrorKey != null) {
            // Looks for a string resource whose name equals the key, in the app's own package;
            // getIdentifier returns 0 when there is no such resource.
            int resourceId = context.getResources().getIdentifier(serverErrorKey, "string", context.getPackageName());
            if (resourceId == 0) {
                // key not found in localisations
                return context.getResources().getString(R.string.error_generic_title);
            } else {
                return context.getString(resourceId);
            }
        } else {
            // With the three-argument constructor and a null key, title was never set, so null is
            // returned.
            return title;
        }
    }

    @Override
    public String toString() {
        return "ApiError{" +
                "title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", statusCode=" + statusCode +
                ", serverErrorKey='" + serverErrorKey + '\'' +
                ", serverErrorDetails='" + serverErrorDetails + '\'' +
                '}';
    }
}
