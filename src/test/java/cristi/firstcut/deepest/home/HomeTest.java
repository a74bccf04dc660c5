/*
 * Checks the home screen reached from MainActivity. With the network up and the server accepting
 * the app version, six device-type buttons appear, and each starts the device list with its own
 * type. With that version removed from the server's supported values, only the not-supported
 * notice shows. With the network down, an alert stays up until connectivity returns. Network state
 * is set through Robolectric's ConnectivityManager shadow together with a connectivity broadcast.
 */
package cristi.firstcut.deepest.home;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import cristi.firstcut.deepest.MainActivity;
import cristi.firstcut.deepest.devices.activity.devicelist.DisplayDevicesActivity;
import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.remote.DeviceFetcher.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ro.creditmad.shieldup.R;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Order matters: index i here pairs with index i of the expected DeviceType array in the first
     * test.
     */
    private static final int[] BUTTONS = {R.id.phone, R.id.watch, R.id.tabletSmall,
            R.id.tabletNormal, R.id.laptop, R.id.others};

    @Before
    public void setUp() {
        server();
        saveUser("known.user");
    }

    @After
    public void tearDown() {
        // Puts back the version entry that unsupportedVersionShowsNotice removes, so later tests
        // see the server accepting it.
        server().supportedValues().add("9.0.0");
    }

    @Test
    public void supportedVersionShowsDeviceTypesWhichOpenTheirList() {
        HomeActivity home = open();
        // Before any connectivity event the buttons stay hidden.
        assertEquals(View.GONE, home.findViewById(R.id.phone).getVisibility());
        network(true);
        waitFor(() -> visible(home, BUTTONS.length));
        assertEquals(View.GONE, home.findViewById(R.id.not_supported_app).getVisibility());
        DeviceType[] types = {DeviceType.PHONE, DeviceType.WATCH, DeviceType.SMALL_TABLET,
                DeviceType.TABLET, DeviceType.LAPTOP, DeviceType.OTHER};
        for (int i = 0; i < BUTTONS.length; i++) {
            home.findViewById(BUTTONS[i]).performClick();
            // Taking each started intent off the queue makes the next click's intent the next one
            // read.
            Intent next = nextStarted(home);
            assertEquals(DisplayDevicesActivity.class.getName(), next.getComponent().getClassName());
            // The extra is compared by identity with the enum constant, read back as a
            // Serializable.
            assertEquals(types[i], next.getSerializableExtra("deviceType"));
        }
    }

    @Test
    public void unsupportedVersionShowsNotice() {
        server().supportedValues().remove("9.0.0");
        HomeActivity home = open();
        network(true);
        waitFor(() -> home.findViewById(R.id.not_supported_app).getVisibility() == View.VISIBLE);
        // A count of 0 means none of the six buttons is visible.
        assertTrue(visible(home, 0));
    }

    @Test
    public void lostNetworkShowsDialogUntilItReturns() {
        HomeActivity home = open();
        network(false);
        // network idles the main looper, so the dialog already exists when it is looked up here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.alert_dialog_network_unavailable_message),
                shadowOf(dialog).getMessage().toString());
        network(true);
        // The same dialog instance is dismissed once the network is back.
        assertFalse(dialog.isShowing());
        waitFor(() -> visible(home, BUTTONS.length));
    }

    private static HomeActivity open() {
        // MainActivity starts HomeActivity. follow launches that intent so the home screen can be
        // inspected.
        return follow(nextStarted(launch(MainActivity.class, new Intent())));
    }

    /** Whether exactly that many device-type buttons are visible. */
    private static boolean visible(HomeActivity home, int count) {
        for (int id : BUTTONS) {
            // Subtracts one per visible button. With count 6 and all six visible it ends at 0,
            // giving true; with 5 visible it ends at 1, giving false; more visible than asked
            // gives a negative count, also false.
            count -= home.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return count == 0;
    }

    private static void network(boolean up) {
        // Up installs a connected Wi-Fi NetworkInfo as the active network; down clears the active
        // network to null.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast makes registered receivers re-check connectivity. EXTRA_NO_CONNECTIVITY
        // mirrors the state just set.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        // Delivers the broadcast and runs what the receivers post, so callers can assert right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
