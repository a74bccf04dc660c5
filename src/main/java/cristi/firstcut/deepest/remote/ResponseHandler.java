/*
 * Adapts the JSON response handler's callbacks to a DevicesCallback. HTTP or transport failures
 * with either a text or a JSON error body go to onError. A successful JSON array is parsed into
 * devices, and a parse failure is reported as an error and not as success.
 */
package cristi.firstcut.deepest.remote;

import com.loopj.android.http.JsonHttpResponseHandler;

import cristi.firstcut.deepest.model.DeviceInfo;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class ResponseHandler extends JsonHttpResponseHandler{

    private final DevicesCallback callback;
    private final DeviceParser parser;

    ResponseHandler(DevicesCallback callback, DeviceParser parser) {
        this.callback = callback;
        this.parser = parser;
    }

    /**
     * Used when the failure body is not JSON, such as a plain-text error page.
     */
    @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        callback.onError(throwable);
    }

    /**
     * Used when the failure body parsed as a JSON object.
     */
    @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onError(throwable);
    }

    /**
     * Catching here keeps the parse failure as onError, so onSuccess is called only with a
     * complete list.
     */
    @Override public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // A device list that fails to parse is reported to onError.
        List<DeviceInfo> devices;
        try {
            devices = parser.parseDevices(response);
        } catch (RuntimeException e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess(devices);
    }

    @Override public void onStart() {
        callback.onStart();
    }

    /**
     * Exceptions raised inside this handler's own callbacks, including the caller's callback code,
     * are passed on as errors too.
     */
    @Override public void onUserException(Throwable throwable) {
        callback.onError(throwable);
    }

}
