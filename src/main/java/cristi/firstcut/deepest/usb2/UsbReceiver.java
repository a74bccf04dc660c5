/*
 * Tracks USB device attach and detach broadcasts and passes on the latest state. Each matching
 * broadcast records the state and its intent, then notifies every registered listener. A listener
 * added later gets the last state replayed at once, so it need not wait for the next event. Before
 * the first matching broadcast, nothing is sent.
 */
package cristi.firstcut.deepest.usb2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.util.HashSet;
import java.util.Set;

public class UsbReceiver extends BroadcastReceiver {

    public interface UsbListener {
        void onDetached(Intent lastIntent);

        void onAttached(Intent lastIntent);

    }

    /**
     * A set, so adding the same listener twice keeps one entry; the order of notification is not
     * defined.
     */
    protected Set<UsbListener> listeners = new HashSet<>();
    /**
     * null means no attach or detach broadcast has arrived yet; true or false is the last event
     * seen.
     */
    protected Boolean attached = null;
    protected Intent lastIntent;

    // Passes the last known USB state to the listener, if one was received yet
    private void notifyListener(UsbListener l) {
        if (attached == null || l == null || lastIntent == null) return;
        if (attached) {
            l.onAttached(lastIntent);
        } else {
            l.onDetached(lastIntent);
        }
    }

    private void notifyListeners() {
        for (UsbListener l : listeners) {
            notifyListener(l);
        }
    }

    public void addListener(UsbListener l) {
        listeners.add(l);
        // Replays the stored state even when the listener was already registered.
        notifyListener(l);
    }

    public void removeListener(UsbListener l) {
        listeners.remove(l);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only detach and attach actions change state; any other action is ignored.
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            attached = false;
            this.lastIntent = intent;
            notifyListeners();
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            attached = true;
            this.lastIntent = intent;
            notifyListeners();
        }
    }
}
