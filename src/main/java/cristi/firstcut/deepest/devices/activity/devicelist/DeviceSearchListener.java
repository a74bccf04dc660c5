/*
 * Runs a device search when the user submits a query in the activity's search view. The text is
 * passed as the brand, and the "deviceType" extra from the activity's intent goes to the fetcher.
 * Results arrive through a DeviceSearchResultHandler, which calls back into setLoading.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import android.view.View;
import android.widget.SearchView;

import cristi.firstcut.deepest.remote.DeviceFetcher;

class DeviceSearchListener implements SearchView.OnQueryTextListener {

    final DisplayDevicesActivity activity;
    final DeviceFetcher fetcher;

    DeviceSearchListener(
            DisplayDevicesActivity activity,
            DeviceFetcher fetcher) {
        this.activity = activity;
        this.fetcher = fetcher;
    }

    /**
     * True shows the progress bar and hides the list. False shows the list, collapses the search
     * view and removes the progress bar through hideProgress.
     */
    final void setLoading(boolean loading) {
        if (loading) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.deviceList.setVisibility(View.INVISIBLE);
        } else {
            activity.deviceList.setVisibility(View.VISIBLE);
            activity.searchView.onActionViewCollapsed();
            activity.hideProgress();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String brand) {
        activity.deviceList.setVisibility(View.GONE);
        DeviceSearchResultHandler onResult =
                new DeviceSearchResultHandler(this);
        DeviceFetcher.DeviceType deviceType =
                (DeviceFetcher.DeviceType) activity
                        .getIntent()
                        .getSerializableExtra("deviceType");
        fetcher.fetchDevices(onResult, brand, deviceType);
        // Returning true tells SearchView the submit was handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone starts no search; only a submit does.
        return true;
    }
}
