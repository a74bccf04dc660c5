/*
 * Exercises the barcode capture screen under Robolectric: the camera preview once its surface is
 * reported, the flash button switching modes, a two-finger pinch changing the camera zoom, and a
 * tap on the overlay returning the chosen code. It also covers the camera permission request and
 * its denial, and the back button returning home. The capture intent is obtained by launching
 * BarcodeProcessingActivity and following what it starts. Detections are fed through a
 * MultiProcessor built on the app's BarcodeTrackerFactory. Touches are raw MotionEvents placed in
 * screen coordinates from the overlay's position and scale factors.
 */
package cristi.firstcut.deepest.qrcode;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.*;

import com.google.android.gms.vision.*;
import com.google.android.gms.vision.barcode.Barcode;

import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.qrcode.activity.*;
import cristi.firstcut.deepest.qrcode.activity.camera.ui.GraphicOverlay;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import ro.creditmad.shieldup.R;

/** The scan screen: camera preview, permission, flash, pinch zoom, tapping a code, back. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Pointer index 1 shifted into the action's pointer-index bits (1 << 8 = 256). OR'd into
     * ACTION_POINTER_DOWN or ACTION_POINTER_UP, it makes the event refer to the second finger.
     */
    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Before
    public void setUp() {
        // Registers one back-facing camera at id 0 with ShadowCamera, so the screen has a camera
        // to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void scanPreviewsOnCameraZoomsAndReturnsTappedCode() {
        BarcodeCaptureActivity scan = startScan(true, false);
        Camera camera = createSurface(scan);
        // Preview runs only after surfaceCreated has reached the screen's callbacks.
        assertTrue(shadowOf(camera).isPreviewing());

        // Starting with UseFlash false, one click sets flash on and a second sets it back off.
        scan.findViewById(R.id.flash).performClick();
        assertEquals("on", camera.getParameters().getFlashMode());
        scan.findViewById(R.id.flash).performClick();
        assertEquals("off", camera.getParameters().getFlashMode());

        // A camera that zooms, at level 2 of 10; a pinch from 200 px to 300 px apart (x1.5).
        camera.getParameters().set("zoom-supported", "true");
        // Camera.Parameters reads isZoomSupported and getMaxZoom from these raw keys, so they must
        // be set before the pinch.
        camera.getParameters().set("max-zoom", "10");
        camera.getParameters().setZoom(2);
        long down = SystemClock.uptimeMillis();
        // Every event reuses one down time, so the six events form a single gesture: first finger
        // down, second finger down, two spreading moves, second finger up, first finger up.
        touch(scan, down, MotionEvent.ACTION_DOWN, 110, 200);
        touch(scan, down, MotionEvent.ACTION_POINTER_DOWN | SECOND, 110, 200, 210, 200);
        touch(scan, down, MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
        touch(scan, down, MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
        touch(scan, down, MotionEvent.ACTION_POINTER_UP | SECOND, 10, 200, 310, 200);
        touch(scan, down, MotionEvent.ACTION_UP, 10, 200);
        // The pinch must raise the zoom from level 2 to level 4, within the maximum of 10.
        assertEquals(4, camera.getParameters().getZoom());

        // Codes in preview coordinates; the tap lands on the second as the overlay draws it. Mapped
        // back without the width scale it is nearest the first, without the height scale inside the
        // third, without the overlay's offset inside the fourth.
        detect(scan, barcode("QR-0001", 200, 200, 300, 300), barcode("QR-0002", 500, 360, 600, 420),
                barcode("QR-0003", 500, 300, 600, 350), barcode("QR-0004", 500, 440, 600, 480));
        // The point (550, 400) lies inside QR-0002's box, which spans 500–600 by 360–420 in
        // preview coordinates.
        tapOnDrawn(scan, 550, 400);
        assertTrue(scan.isFinishing());
        // The result code stays 0, the value of Activity.RESULT_CANCELED, while the code travels
        // in the result intent.
        assertEquals(0, shadowOf(scan).getResultCode());
        assertEquals("QR-0002", result(scan));
    }

    @Test
    public void withoutPermissionItIsAskedAndDenialClosesScreen() {
        BarcodeCaptureActivity scan = startScan(false, false);
        String[] asked = shadowOf(scan).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);

        // Denial is simulated by calling the callback directly with the request's own code and
        // permissions.
        scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial dialog is shown through the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scan.getString(R.string.no_camera_permission), shadowOf(dialog).getMessage().toString());
        // The positive button's work is posted, hence the idle before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void backReturnsHome() {
        BarcodeCaptureActivity scan = startScan(true, false);
        scan.onBackPressed();
        Intent next = nextStarted(scan);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set on the intent that returns home.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Rules: from torch (UseFlash) the button toggles off and torch; a tap off codes takes the nearest. */
    @Test
    public void flashTogglesTorchAndTapOffCodesTakesNearest() {
        BarcodeCaptureActivity scan = startScan(true, true);
        Camera camera = createSurface(scan);
        // Supported flash modes are read from this key, so torch must be listed for the second
        // click to reach it.
        camera.getParameters().set("flash-mode-values", "auto,on,off,torch");
        scan.findViewById(R.id.flash).performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        scan.findViewById(R.id.flash).performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());

        detect(scan, barcode("QR-0001", 0, 0, 100, 100), barcode("QR-0002", 400, 300, 500, 400));
        // (380, 280) is outside both boxes. It lies 70 px from QR-0002's centre (450, 350) on each
        // axis, against 330 and 230 px from QR-0001's centre (50, 50).
        tapOnDrawn(scan, 380, 280);
        assertEquals("QR-0002", result(scan));
    }

    /** Starts the scan as BarcodeProcessingActivity does, with or without the camera permission. */
    private static BarcodeCaptureActivity startScan(boolean permitted, boolean useFlash) {
        if (permitted) {
            // Granted on the application before launch, so the permission check at startup passes
            // without a request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // On launch the processing screen starts the capture screen. nextStarted returns that
        // intent.
        Intent scanIntent = nextStarted(launch(BarcodeProcessingActivity.class, new Intent()));
        // UseFlash is added to the started intent, so the capture screen reads it as if the
        // processing screen had sent it.
        return follow(scanIntent.putExtra("UseFlash", useFlash));
    }

    /** Robolectric's SurfaceView never creates its surface: tell the preview it exists. */
    private static Camera createSurface(BarcodeCaptureActivity scan) {
        ViewGroup preview = scan.findViewById(R.id.preview);
        // The SurfaceView is the preview's first child. Its fake holder keeps the callbacks the
        // screen registered.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(preview.getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the private fields cameraControl and camera by reflection, so renaming either
        // field breaks this helper at run time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "cameraControl"), "camera");
    }

    private static Barcode barcode(String value, int left, int top, int right, int bottom) {
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        // Corners run clockwise from top-left, giving an axis-aligned box from (left, top) to
        // (right, bottom).
        barcode.cornerPoints = new Point[] {new Point(left, top), new Point(right, top),
                new Point(right, bottom), new Point(left, bottom)};
        return barcode;
    }

    private static String result(BarcodeCaptureActivity scan) {
        // The result intent carries the Barcode parcelable under the key "Barcode". A missing
        // result intent or extra throws here.
        return ((Barcode) shadowOf(scan).getResultIntent().getParcelableExtra("Barcode")).rawValue;
    }

    /** Hands the detections to the app's tracker as the detector's processor would. */
    private static void detect(BarcodeCaptureActivity scan, Barcode... barcodes) {
        GraphicOverlay<BarcodeGraphic> overlay = scan.findViewById(R.id.graphicOverlay);
        SparseArray<Barcode> items = new SparseArray<>();
        for (int i = 0; i < barcodes.length; i++) {
            // Each barcode gets its own id, 1 to n, so the MultiProcessor creates a separate
            // tracker and overlay graphic for each.
            items.put(i + 1, barcodes[i]);
        }
        new MultiProcessor.Builder<>(new BarcodeTrackerFactory(overlay, scan)).build()
                .receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        shadowOf(Looper.getMainLooper()).idle();
        // Runs work the trackers posted to the main thread, then requires exactly one overlay
        // graphic per barcode.
        assertEquals(barcodes.length, overlay.getGraphics().size());
    }

    /** Taps the screen where the overlay draws the given preview point. */
    private static void tapOnDrawn(BarcodeCaptureActivity scan, float previewX, float previewY) {
        GraphicOverlay<?> overlay = scan.findViewById(R.id.graphicOverlay);
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        // Screen x is the overlay's left edge plus the preview x times the width scale. With the
        // overlay at x 0 and a scale of 2, preview 550 lands at 1100.
        float x = at[0] + previewX * overlay.getWidthScaleFactor();
        float y = at[1] + previewY * overlay.getHeightScaleFactor();
        long down = SystemClock.uptimeMillis();
        touch(scan, down, MotionEvent.ACTION_DOWN, x, y);
        touch(scan, down, MotionEvent.ACTION_UP, x, y);
        // Advances the main looper clock by a second, so delayed work from the tap runs as well as
        // immediate work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sends the screen a touch event with one pointer per x, y pair. */
    private static void touch(BarcodeCaptureActivity scan, long down, int action, float... xy) {
        // One pointer per pair. An odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, matching the index 1 packed into SECOND.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // After the coordinates come metaState 0, buttonState 0, x and y precision 1, device 0,
        // edge flags 0, the touchscreen source and flags 0.
        scan.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, ids, at,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
