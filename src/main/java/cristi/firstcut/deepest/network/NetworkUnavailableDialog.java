/*
 * Acts as a network-state listener that shows a dialog when connectivity is lost and cancels it
 * when connectivity returns. Unlike the home screen's dialog, this one can be cancelled and has an
 * OK button as well as a button that opens the Wi-Fi picker. The dialog is built on first use and
 * reused afterward.
 */
package cristi.firstcut.deepest.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import ro.creditmad.shieldup.R;

public class NetworkUnavailableDialog implements NetworkStateReceiver.NetworkStateListener {

    private Context context;
    /**
     * Stays null until the first loss of connectivity. After that, the same dialog is shown or
     * cancelled.
     */
    private AlertDialog dialog;

    public NetworkUnavailableDialog(Context context) {
        this.context = context;
    }

    private void createDialog() {
        if (dialog != null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DarkTheme);
        builder.setTitle(R.string.alert_dialog_network_unavailable_title);
        builder.setMessage(R.string.alert_dialog_network_unavailable_message);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK simply closes the dialog, and the next unavailable callback shows it again.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                context.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            }
        });

        dialog = builder.create();
    }

    @Override
    public void onNetworkAvailable() {
        Log.d("NetworkStateHandler", "networkAvailable");
        // If connectivity was never lost, no dialog was built and there is nothing to close.
        if (dialog == null) return;
        dialog.cancel();
    }

    @Override
    public void onNetworkUnavailable() {
        Log.d("NetworkStateHandler", "networkUnavailable");
        if (dialog == null) {
            createDialog();
        }
        dialog.show();
    }

}
