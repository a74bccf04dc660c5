/*
 * Receives the outcome of a device fetch: onStart when the request begins, then onSuccess with the
 * parsed list or onError with the cause.
 */
package cristi.firstcut.deepest.remote;

import cristi.firstcut.deepest.model.DeviceInfo;

import java.util.List;

public interface DevicesCallback {
    void onError(Throwable throwable);
    void onSuccess(List<DeviceInfo> deviceInfos);
    void onStart();
}
