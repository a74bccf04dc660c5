package cristi.firstcut.deepest.remote;

import d.c.a.a.a;
import d.c.a.a.o;

public class DeviceFetcher {
    private final String baseUrl;
    private DeviceParser parser = new DeviceParser();

    public enum DeviceType {
        PHONE, WATCH, SMALL_TABLET, TABLET, LAPTOP, OTHER
    }

    public DeviceFetcher(a client, String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    private final a client;

    /**
     * Sends type and query to baseUrl plus "/devices". A fresh ResponseHandler per call reports to
     * callback, while the parser is shared.
     */
    public void fetchDevices(DevicesCallback callback, String query, DeviceType type) {
        o params = new o();
        params.d("deviceType", type);
        params.e("query", query);
        client.f(baseUrl + "/devices", params, new ResponseHandler(callback, parser));
    }
}
