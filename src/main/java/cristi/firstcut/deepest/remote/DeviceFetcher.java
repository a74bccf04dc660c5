/*
 * Starts an asynchronous GET to baseUrl + "/devices" with the device type and the search text as
 * request parameters. The returned JSON goes to a ResponseHandler, which parses it with the shared
 * DeviceParser and reports the outcome to the caller's DevicesCallback.
 */
package cristi.firstcut.deepest.remote;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class DeviceFetcher {
    private final String baseUrl;
    /**
     * One parser serves every request. It keeps no fields, so sharing it carries no state between
     * responses.
     */
    private DeviceParser parser = new DeviceParser();

    public enum DeviceType {
        PHONE, WATCH, SMALL_TABLET, TABLET, LAPTOP, OTHER
    }

    public DeviceFetcher(AsyncHttpClient client, String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    private final AsyncHttpClient client;

    /**
     * Returns at once. Results arrive later through the callback, starting with onStart.
     */
    public void fetchDevices(DevicesCallback callback, String query, DeviceType type) {
        RequestParams params = new RequestParams();
        params.put("deviceType", type);
        params.put("query", query);
        client.get(baseUrl + "/devices", params, new ResponseHandler(callback, parser));
    }
}
