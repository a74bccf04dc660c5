/*
 * Pins down two rules: how ApiErrorParser turns a status and a response body into an ApiError with
 * a server key and a user message, and which connectivity broadcasts make NetworkStateReceiver
 * call its listeners. Listener calls are recorded as letters in a StringBuilder, so the order of
 * the calls can be checked as one string.
 */
package cristi.firstcut.deepest;

import static cristi.firstcut.deepest.AppTestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cristi.firstcut.deepest.api.error.ApiErrorParser;
import cristi.firstcut.deepest.apierror.ApiError;
import cristi.firstcut.deepest.network.NetworkStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import ro.creditmad.shieldup.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorAndNetworkRulesTest {

    @Test
    public void errorBodiesBecomeKeyedOrGenericMessages() {
        // Every body without a usable errorKey must resolve to this generic title.
        String generic = context().getString(R.string.error_generic_title);
        ApiErrorParser parser = new ApiErrorParser();
        // Not JSON, a JSON array, JSON without errorKey.
        for (String body : new String[] {"<h1>502 Bad Gateway</h1>", "[]",
                "{\"details\":\"no key\"}"}) {
            ApiError error = parser.toErrorModel(502, body.getBytes());
            assertNull(error.getServerErrorKey());
            assertEquals(generic, error.resolveMessage(context()));
        }
        // A known key is kept as given and resolved to its own string resource,
        // retailer_not_found_error, not to the details text from the body.
        ApiError known = parser.toErrorModel(404,
                "{\"errorKey\":\"retailer.not.found.error\",\"details\":\"Unknown X\"}".getBytes());
        assertEquals("retailer.not.found.error", known.getServerErrorKey());
        assertEquals(context().getString(R.string.retailer_not_found_error),
                known.resolveMessage(context()));
        // An unknown key is still kept as given, but its message falls back to the generic title.
        ApiError unknown = parser.toErrorModel(409, "{\"errorKey\":\"some.new.error\"}".getBytes());
        assertEquals("some.new.error", unknown.getServerErrorKey());
        assertEquals(generic, unknown.resolveMessage(context()));
    }

    @Test
    public void receiverKeepsStateUnlessConnectedOrFlaggedOff() {
        StringBuilder calls = new StringBuilder();
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        receiver.addListener(recorder(calls));
        // A broadcast without the no-connectivity extra must not call the listener, even while a
        // connected network is active.
        receive(receiver, NetworkInfo.State.CONNECTED, null);
        assertEquals("", calls.toString());
        // The expected order is: connected with the flag false gives A; no network with the flag
        // false gives A again, the kept state; the flag true gives U; connecting with the flag
        // false gives U.
        receive(receiver, NetworkInfo.State.CONNECTED, false);
        receive(receiver, null, false);
        receive(receiver, null, true);
        receive(receiver, NetworkInfo.State.CONNECTING, false);
        assertEquals("AAUU", calls.toString());

        StringBuilder late = new StringBuilder();
        // A listener added later is told the current state at once, here U from the last
        // broadcast.
        receiver.addListener(recorder(late));
        assertEquals("U", late.toString());
    }

    /** A broadcast with that active network (or none); a null flag sends it without extras. */
    private static void receive(NetworkStateReceiver receiver, NetworkInfo.State state,
                                Boolean noConnectivity) {
        // The active network is an available Wi-Fi NetworkInfo in the given state, or there is
        // none at all when the state is null.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                state == null ? null : ShadowNetworkInfo.newInstance(null,
                        ConnectivityManager.TYPE_WIFI, 0, true, state));
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (noConnectivity != null) {
            // The cast unboxes the flag so that the boolean overload of putExtra stores it.
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, (boolean) noConnectivity);
        }
        receiver.onReceive(context(), intent);
    }

    private static NetworkStateReceiver.NetworkStateListener recorder(StringBuilder calls) {
        // A is appended for each onNetworkAvailable call and U for each onNetworkUnavailable call,
        // in the order the calls come.
        return new NetworkStateReceiver.NetworkStateListener() {
            public void onNetworkAvailable() {
                calls.append('A');
            }

            public void onNetworkUnavailable() {
                calls.append('U');
            }
        };
    }
}
