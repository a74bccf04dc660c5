/*
 * Hosts the device search screen. It wires the search view to a DeviceSearchListener that uses the
 * fetcher from ServiceLocator, and shows results in a vertical RecyclerView. When a device is
 * chosen, it starts the details screen. The list, progress bar and search view are package-visible
 * because the search listener and result handler change them directly. A connectivity receiver is
 * registered with a dialog listener when the activity is created, and both are released in
 * onDestroy.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.model.DeviceInfo;
import cristi.firstcut.deepest.parcel.DeviceInfoParcel;
import cristi.firstcut.deepest.remote.DeviceFetcher;
import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.usb2.IntentFactory;
import cristi.firstcut.deepest.network.NetworkStateReceiver;
import cristi.firstcut.deepest.network.NetworkUnavailableDialog;

import ro.creditmad.shieldup.R;

/**
 * DisplayDevicesActivity activity presents a list of devices found by the search query.
 */
public class DisplayDevicesActivity extends BaseActivity implements ErrorMessageDialogFragment.ErrorDialogListener {

    RecyclerView deviceList;
    ProgressBar progressBar;
    SearchView searchView;
    private NetworkStateReceiver connectivityReceiver;
    private NetworkUnavailableDialog connectivityListener;

    final void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Stores the device on this activity's intent under "deviceToCut", the key
     * DeviceDetailsActivity reads. That intent is then passed to IntentFactory to start the
     * details screen.
     */
    final void showDeviceDetails(DeviceInfo deviceInfo) {
        Intent intent = getIntent();
        intent.putExtra("deviceToCut", new DeviceInfoParcel(deviceInfo));
        startActivity(IntentFactory.newIntent(this, DeviceDetailsActivity.class, intent));
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_display_devices);
        deviceList = findViewById(R.id.rv);
        progressBar = findViewById(R.id.device_requested);
        searchView = findViewById(R.id.searchView);

        connectivityListener = new NetworkUnavailableDialog(this);
        connectivityReceiver = ServiceLocator.getConnectivityReceiver();
        // The listener is added before the receiver is registered. onDestroy removes the listener
        // and then unregisters the receiver, so the two stay paired for the activity's lifetime.
        connectivityReceiver.addListener(connectivityListener);
        this.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        LinearLayoutManager deviceListLayoutManager = new LinearLayoutManager(this);

        deviceList.setLayoutManager(deviceListLayoutManager);
        // Tells RecyclerView that content changes do not change the list view's own size.
        deviceList.setHasFixedSize(true);

        DeviceFetcher deviceFetcher = ServiceLocator.getDeviceFetcher();
        DeviceSearchListener searchListener = new DeviceSearchListener(this, deviceFetcher);
        searchView.setOnQueryTextListener(searchListener);
    }

    @Override
    public void onErrorDialogDismissed(DialogFragment dialog) {
        // Dismissing the error dialog removes the progress bar. The result handler has already
        // reset the list state.
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        connectivityReceiver.removeListener(connectivityListener);
        unregisterReceiver(connectivityReceiver);
    }
}
