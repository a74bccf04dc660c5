package cristi.firstcut.deepest.remote;

import d.c.a.a.h;

import e.a.a.a.e_2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps the HTTP handler overrides onto DevicesCallback. Three report errors, one delivers parsed
 * devices, and one signals the start.
 */
class ResponseHandler extends h{

    private final DevicesCallback callback;
    private final DeviceParser parser;

    ResponseHandler(DevicesCallback callback, DeviceParser parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override public void G(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        callback.onError(throwable);
    }

    @Override public void I(int statusCode, e_2[] headers, Throwable throwable, JSONObject errorResponse) {
        callback.onError(throwable);
    }

    @Override public void K(int statusCode, e_2[] headers, JSONArray response) {
        // Parsing runs inside this override, so a RuntimeException from DeviceParser is not passed
        // to onError here.
        callback.onSuccess(parser.parseDevices(response));
    }

    @Override public void w() {
        callback.onStart();
    }

    @Override public void y(Throwable throwable) {
        callback.onError(throwable);
    }

}
