/*
 * Tracks connectivity from connectivity broadcasts and forwards each change to registered
 * listeners as an available or unavailable callback. The state starts unknown, and nobody is
 * notified until a broadcast settles it. A listener added later is told the last known state at
 * once.
 */
package cristi.firstcut.deepest.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateReceiver extends BroadcastReceiver {

    protected Set<NetworkStateListener> listeners;
    /**
     * Holds null while the state is unknown, and notifyListener stays silent in that case.
     */
    protected Boolean connected;

    public NetworkStateReceiver() {
        listeners = new HashSet<>();
        connected = null;
    }

    private void notifyListener(NetworkStateListener networkStateListener) {
        if (connected == null || networkStateListener == null) return;
        if (connected) {
            networkStateListener.onNetworkAvailable();
        } else networkStateListener.onNetworkUnavailable();
    }

    private void notifyAllListeners() {
        for (NetworkStateListener l : listeners) {
            notifyListener(l);
        }
    }

    public void addListener(NetworkStateListener l) {
        listeners.add(l);
        // Gives a late listener the current state right away instead of making it wait for the
        // next broadcast.
        notifyListener(l);
    }

    public void removeListener(NetworkStateListener l) {
        listeners.remove(l);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored entirely.
        if (intent == null || intent.getExtras() == null) return;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();

        // An active connected network means connected. Without one, only an explicit
        // no-connectivity extra means disconnected. Any other case keeps the previous value, and
        // listeners are still notified again with it.
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            connected = true;
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            connected = false;
        }

        notifyAllListeners();
    }


    public interface NetworkStateListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }
}
