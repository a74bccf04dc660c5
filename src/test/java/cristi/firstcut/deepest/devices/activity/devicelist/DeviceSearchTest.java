/*
 * Drives the phone device search end to end under Robolectric: a submitted query fills the list, a
 * row opens the details screen, its button opens the face picker, and a face starts the cutter
 * check carrying that face. The second test swaps in fetchers that fail in two ways and checks
 * that each brings up the error dialog, whose button hides the progress bar. Every intent a screen
 * starts is round-tripped through a Parcel before it is launched, so extras must survive
 * marshalling. RecyclerViews are measured and laid out by hand before rows are read, because view
 * holders exist only after layout.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;

import cristi.firstcut.deepest.cut.activity.UsbCutterCheckActivity;
import cristi.firstcut.deepest.devices.activity.face.SelectFaceActivity;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.remote.DeviceFetcher;
import cristi.firstcut.deepest.service.ServerConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ro.creditmad.shieldup.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

    @Before
    public void setUp() {
        // Called only for its effect, before any activity is launched.
        server();
    }

    @Test
    public void searchShowsRowsThenDetailsThenFacesThenCutterCheck() throws Exception {
        DisplayDevicesActivity list = open();
        // The true argument also submits the query, so the listener's submit callback runs, not
        // only its text-change callback.
        list.searchView.setQuery("o", true);
        // One main-looper task at a time, to see the progress bar between start and result.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The response arrives off the main thread and is posted back to the main looper. Sleeping
        // while the looper is idle lets that post land, and the 20 s deadline fails the test
        // instead of spinning forever.
        boolean sawProgress = false;
        for (long end = System.currentTimeMillis() + 20000; list.deviceList.getAdapter() == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            // Checked after every single task, so a progress bar shown and hidden again between
            // two checks would be missed.
            sawProgress |= list.progressBar.getVisibility() == View.VISIBLE;
        }
        assertTrue(sawProgress);
        // Once the adapter is set, the bar must have been hidden again.
        assertEquals(View.GONE, list.progressBar.getVisibility());
        // Without this layout pass, findViewHolderForAdapterPosition returns null for every row.
        RecyclerView rv = layOut(list.deviceList);
        assertEquals(2, rv.getAdapter().getItemCount());
        int[] ids = {R.id.device_brand, R.id.device_model, R.id.device_appearance_year};
        assertEquals("Nova|N5 Pro|2021", texts(row(rv, 0), ids));
        assertEquals("Orbit|Orbit X|2022", texts(row(rv, 1), ids));

        row(rv, 0).performClick();
        // nextStarted yields the intent the list started. After the Parcel round trip, follow
        // launches it, so a device extra that does not parcel fails here.
        DeviceDetailsActivity details = follow(viaParcel(nextStarted(list)));
        assertNotNull(bitmap(details.findViewById(R.id.device_picture)));
        // Reads from the content root because the details screen uses device_release_year where
        // the list row uses device_appearance_year.
        assertEquals("Nova|N5 Pro|2021", texts(details.findViewById(android.R.id.content),
                R.id.device_brand, R.id.device_model, R.id.device_release_year));

        details.findViewById(R.id.select_phone).performClick();
        SelectFaceActivity faces = follow(viaParcel(nextStarted(details)));
        rv = layOut(faces.findViewById(R.id.rv));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("N5 Pro front", texts(row(rv, 0), R.id.face_name));
        assertEquals("N5 Pro back", texts(row(rv, 1), R.id.face_name));
        assertNotNull(bitmap(row(rv, 1).findViewById(R.id.face_picture)));

        row(rv, 1).performClick();
        // The face extra is read back after marshalling, so FaceParcel must restore both its id
        // and its name.
        Intent next = viaParcel(nextStarted(faces));
        assertEquals(UsbCutterCheckActivity.class.getName(), next.getComponent().getClassName());
        FaceParcel face = next.getParcelableExtra("face");
        assertEquals(102, face.getFace().getId());
        assertTrue(face.getFace().getName().startsWith("<svg"));
    }

    @Test
    public void failedSearchShowsErrorDialogWhoseButtonHidesProgress() throws Exception {
        // A server whose device list lacks fields the parser needs.
        HttpServer malformed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request under /devices with 200 and a one-element array whose object has
        // only a brand.
        malformed.createContext("/devices", exchange -> {
            byte[] body = "[{\"brand\":\"Nova\"}]".getBytes(StandardCharsets.UTF_8);
            // Passing body.length sends a fixed Content-Length, so the client reads exactly this
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        malformed.start();
        // The app's own fetcher, on a client without the server's credentials: a 401.
        DeviceFetcher unauthorized = new DeviceFetcher(new AsyncHttpClient(),
                new ServerConfig().getServerUrl());
        // The port is read back after binding, because port 0 lets the OS choose a free one.
        DeviceFetcher unparsable = new DeviceFetcher(new AsyncHttpClient(),
                "http://127.0.0.1:" + malformed.getAddress().getPort());
        for (DeviceFetcher fetcher : new DeviceFetcher[]{unauthorized, unparsable}) {
            DisplayDevicesActivity list = open();
            // Replaces the activity's own listener, so this fetcher, not the default one, serves
            // the query.
            list.searchView.setOnQueryTextListener(new DeviceSearchListener(list, fetcher));
            list.searchView.setQuery("o", true);
            // The failure reaches the main thread asynchronously, so the dialog fragment appears
            // only after some polling.
            waitFor(() -> list.getSupportFragmentManager()
                    .findFragmentByTag("ErrorMessageDialogFragment") != null);
            AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                    .findFragmentByTag("ErrorMessageDialogFragment")).getDialog();
            assertTrue(dialog.isShowing());
            // A failed search leaves the list without an adapter.
            assertNull(list.deviceList.getAdapter());

            // Forced visible first, so the check after the click proves the button hides the bar
            // rather than finding it already gone.
            list.progressBar.setVisibility(View.VISIBLE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted, including the dismissal, before the state is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(View.GONE, list.progressBar.getVisibility());
        }
        // A zero delay closes the server at once. The call is reached only if every assertion
        // above passed.
        malformed.stop(0);
    }

    private static DisplayDevicesActivity open() {
        // The device type is put into the intent as an enum, so it travels as a Serializable
        // extra.
        return launch(DisplayDevicesActivity.class, new Intent(context(),
                DisplayDevicesActivity.class).putExtra("deviceType", DeviceFetcher.DeviceType.PHONE));
    }

    /** Sends the intent through a Parcel, as it travels between activities on a device. */
    private static Intent viaParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start. Without it, createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets getParcelableExtra find app classes such as FaceParcel when the copy's extras are
        // unparcelled.
        copy.setExtrasClassLoader(DeviceSearchTest.class.getClassLoader());
        return copy;
    }

    private static Bitmap bitmap(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private static RecyclerView layOut(RecyclerView rv) {
        // An exact 1080 × 1920 size gives the RecyclerView room to bind the rows these tests read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        // Throws NullPointerException if the position has no view holder, for example when it is
        // off screen or layout has not run.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins the views' texts with "|". For brand and model it builds "|Nova|N5 Pro" and drops the
     * leading bar to give "Nova|N5 Pro". It needs at least one id, because substring(1) on an
     * empty string throws.
     */
    private static String texts(View root, int... ids) {
        String texts = "";
        for (int id : ids) {
            texts += "|" + ((TextView) root.findViewById(id)).getText();
        }
        return texts.substring(1);
    }
}
