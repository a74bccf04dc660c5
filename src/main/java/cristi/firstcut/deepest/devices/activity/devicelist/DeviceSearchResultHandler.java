/*
 * Receives the outcome of a device fetch and updates the activity through the search listener's
 * shared reference. onStart enters the loading state. onError leaves it and shows an error dialog.
 * onSuccess installs a fresh adapter over the results, then leaves loading. Tapping a device in
 * that list opens its details screen.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cristi.firstcut.deepest.model.DeviceInfo;
import cristi.firstcut.deepest.remote.DevicesCallback;

import java.util.List;

import ro.creditmad.shieldup.R;

class DeviceSearchResultHandler implements DevicesCallback {

    final DeviceSearchListener searchListener;

    DeviceSearchResultHandler(DeviceSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    private void openDevice(DeviceInfo deviceInfo) {
        searchListener.activity.showDeviceDetails(deviceInfo);
    }

    @Override
    public void onStart() {
        Log.d("DisplayDevicesActivity", "onDevicesListRequested");
        searchListener.setLoading(true);
    }

    @Override
    public void onError(Throwable exception) {
        Log.d("DisplayDevicesActivity",
                "onExceptionWhileRetrievingDeviceList");
        searchListener.setLoading(false);
        ErrorMessageDialogFragment dialog = new ErrorMessageDialogFragment();
        Bundle arguments = new Bundle();
        // Uses the exception's message, or the default error string when the message is null or
        // empty. The dialog reads it under "errorMessage".
        arguments.putString("errorMessage",
                TextUtils.isEmpty(exception.getMessage()) ?
                        searchListener.activity.getResources().getString(R.string.default_error_message) :
                        exception.getMessage());
        dialog.setArguments(arguments);
        dialog.show(searchListener.activity.getSupportFragmentManager(),
                "ErrorMessageDialogFragment");
    }

    @Override
    public void onSuccess(List<DeviceInfo> data) {
        Log.d("DisplayDevicesActivity", "process");
        // A new adapter is built for each result, so earlier results are fully replaced. An empty
        // list gives zero rows.
        DeviceListAdapter deviceListAdapter =
                new DeviceListAdapter(data.toArray(new DeviceInfo[0]),
                        this::openDevice);
        deviceListAdapter.setDevices(data.toArray(new DeviceInfo[0]));
        deviceListAdapter.notifyDataSetChanged();

        searchListener.activity.deviceList.setAdapter(deviceListAdapter);
        // Loading ends after the adapter is set, so the list becomes visible already filled.
        searchListener.setLoading(false);
    }
}
