/*
 * Runs the home screen, where each device-type tile opens the device list for that type. All tiles
 * start hidden and become visible only after a support check, which starts whenever the network
 * receiver reports connectivity. A lost connection brings up a blocking dialog that points to
 * Wi-Fi settings. Attaching a USB device turns on cutter compatibility. The network and USB
 * receivers are registered once in onCreateActivity and unregistered in onDestroy, so they live as
 * long as this activity instance.
 */
package cristi.firstcut.deepest.home.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.cut.activity.UsbCutterCheckActivity;
import cristi.firstcut.deepest.remote.DeviceFetcher.DeviceType;
import cristi.firstcut.deepest.devices.activity.devicelist.DisplayDevicesActivity;
import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.support.SupportCallback;
import cristi.firstcut.deepest.usb2.IntentFactory;
import cristi.firstcut.deepest.usb2.UsbReceiver;
import cristi.firstcut.deepest.network.NetworkStateReceiver;

import ro.creditmad.shieldup.R;

public class HomeActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateListener, UsbReceiver.UsbListener {


    /**
     * Created lazily on the first loss of connectivity and then reused. Because it is not
     * cancelable, only its Settings button or a later onNetworkAvailable closes it.
     */
    private AlertDialog networkDialog;
    private NetworkStateReceiver networkReceiver;
    private UsbReceiver usbReceiver;
    /**
     * Set to true by either support-check answer, so checkAppVersion skips any further checks once
     * an answer has arrived. The deprecated list methods also refuse to open a list while it is
     * still false.
     */
    private boolean versionVerified = false;

    private void createNetworkDialog() {
        if (networkDialog != null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkTheme);
        builder.setTitle(R.string.alert_dialog_network_unavailable_title);
        builder.setMessage(R.string.alert_dialog_network_unavailable_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the Wi-Fi picker opens, so it is not left on screen
                // when the user comes back. A later loss of connectivity shows it again.
                dialog.cancel();
                startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            }
        });

        networkDialog = builder.create();
    }

    private void checkAppVersion() {
        Log.d("HomeActivity","request check version");
        // onNetworkAvailable can fire many times, and this guard limits the check to the time
        // before an answer arrives. The flag is set only inside the callbacks, so another network
        // event that comes before the answer starts another check.
        if (versionVerified) return;
        Log.d("HomeActivity","the version was not verified yet!");

        ServiceLocator.getSupportCheck().checkSupport(new SupportCallback() {
            @Override
            public void onUnsupported() {
                versionVerified = true;
                // runOnUiThread posts the view changes to the main thread, so they work whichever
                // thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only phone and watch are hidden here. The tablet, laptop and other tiles
                        // keep their current visibility, which is hidden from onCreateActivity
                        // unless an earlier answer showed them.
                        findViewById(R.id.not_supported_app).setVisibility(View.VISIBLE);
                        findViewById(R.id.phone).setVisibility(View.GONE);
                        findViewById(R.id.watch).setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onSupported() {
                versionVerified = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.not_supported_app).setVisibility(View.GONE);
                        findViewById(R.id.phone).setVisibility(View.VISIBLE);
                        findViewById(R.id.watch).setVisibility(View.VISIBLE);
                        findViewById(R.id.tabletSmall).setVisibility(View.VISIBLE);
                        findViewById(R.id.tabletNormal).setVisibility(View.VISIBLE);
                        findViewById(R.id.laptop).setVisibility(View.VISIBLE);
                        findViewById(R.id.others).setVisibility(View.VISIBLE);
                    }
                });
            }


        });
    }

    private void registerNetworkReceiver() {
        // The null check keeps a second call from registering a second receiver. The unregister
        // methods reset the field to null so that registration can happen again.
        if (networkReceiver != null) return;
        networkReceiver = new NetworkStateReceiver();
        // addListener notifies right away only when the receiver already knows a state. A new
        // receiver starts with no state, so the first callback comes from the broadcast.
        networkReceiver.addListener(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void registerUsbReceiver() {
        if (usbReceiver != null) return;
        usbReceiver = new UsbReceiver();
        usbReceiver.addListener(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(usbReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        // The listener is removed before the receiver is unregistered, and the field is cleared
        // afterward. Calling this more than once does nothing.
        if (networkReceiver != null) {
            networkReceiver.removeListener(this);
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void unregisterUsbReceiver() {
        if (usbReceiver == null) return;
        usbReceiver.removeListener(this);
        unregisterReceiver(usbReceiver);
        usbReceiver = null;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home);

        // Every tile starts hidden, so no device list can be opened until the support check
        // answers and reveals the tiles.
        findViewById(R.id.not_supported_app).setVisibility(View.GONE);
        findViewById(R.id.phone).setVisibility(View.GONE);
        findViewById(R.id.watch).setVisibility(View.GONE);
        findViewById(R.id.tabletSmall).setVisibility(View.GONE);
        findViewById(R.id.tabletNormal).setVisibility(View.GONE);
        findViewById(R.id.laptop).setVisibility(View.GONE);
        findViewById(R.id.others).setVisibility(View.GONE);

        registerNetworkReceiver();
        registerUsbReceiver();
    }

    @Override
    public void onAttached(Intent intent) {
        // Only attachment has an effect. A detach leaves the cutter compatibility that attachment
        // turned on.
        UsbCutterCheckActivity.enableCutterCompatibility();
    }

    @Override
    public void onDetached(Intent intent) {

    }

    @Override
    public void onNetworkAvailable() {
        Log.d("HomeActivity", "networkAvailable");
        checkAppVersion();
        // The dialog exists only if connectivity was lost at least once, so there may be nothing
        // to cancel.
        if (networkDialog == null) return;
        networkDialog.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops network callbacks from trying to show the dialog after the activity
        // is gone. Dismissing the dialog removes its window together with the activity.
        unregisterNetworkReceiver();
        unregisterUsbReceiver();
        if (networkDialog != null) {
            networkDialog.dismiss();
        }
    }

    @Override
    public void onNetworkUnavailable() {
        Log.d("HomeActivity", "networkUnavailable");
        if (networkDialog == null) {
            createNetworkDialog();
        }
        networkDialog.show();
    }

    /**
     * Unlike showTypeOfItemList, this entry point refuses to continue until the support check has
     * answered.
     */
    @Deprecated
    public void showPhonesList(View view) {
        if (!versionVerified) {
            Toast.makeText(this, R.string.toast_version_of_application_was_not_verified, Toast.LENGTH_LONG).show();
            return;
        }
        // The extra is added to the intent that launched this activity, so the extras it already
        // carries travel on to the next screen.
        Intent intent = getIntent();
        intent.putExtra("deviceType", DeviceType.PHONE);
        startActivity(IntentFactory.newIntent(this, DisplayDevicesActivity.class, intent));
    }

    public void showTypeOfItemList(View view) {
        // The same launch intent is changed on every tap. If the view id matches none of the
        // cases, the intent keeps the deviceType from an earlier tap, or has none if there was no
        // earlier tap.
        Intent intent = getIntent();
        switch (view.getId()) {
            case R.id.laptop:
                intent.putExtra("deviceType", DeviceType.LAPTOP);
                break;
            case R.id.others:
                intent.putExtra("deviceType", DeviceType.OTHER);
                break;
            case R.id.phone:
                intent.putExtra("deviceType", DeviceType.PHONE);
                break;
            case R.id.tabletNormal:
                intent.putExtra("deviceType", DeviceType.TABLET);
                break;
            case R.id.tabletSmall:
                intent.putExtra("deviceType", DeviceType.SMALL_TABLET);
                break;
            case R.id.watch:
                intent.putExtra("deviceType", DeviceType.WATCH);
                break;
        }
        startActivity(IntentFactory.newIntent(this, DisplayDevicesActivity.class, intent));
    }

    public void showUndermaintenance(View view) {
        Toast.makeText(this, R.string.under_maintenance, Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    public void showWatchesList(View view) {
        if (!versionVerified) {
            Toast.makeText(this, R.string.toast_version_of_application_was_not_verified, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = getIntent();
        intent.putExtra("deviceType", DeviceType.WATCH);
        startActivity(IntentFactory.newIntent(this, DisplayDevicesActivity.class, intent));
    }


}
