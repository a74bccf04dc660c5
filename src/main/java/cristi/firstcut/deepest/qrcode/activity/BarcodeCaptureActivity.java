package cristi.firstcut.deepest.qrcode.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.google.android.material.snackbar.Snackbar;

import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.qrcode.activity.camera.ui.CameraControl;
import cristi.firstcut.deepest.qrcode.activity.camera.ui.CameraSourcePreview;
import cristi.firstcut.deepest.qrcode.activity.camera.ui.GraphicOverlay;

import java.io.IOException;

import ro.creditmad.shieldup.R;

/**
 * Full-screen scanner that also manages flash, zoom and focus. Tapping a detected barcode returns
 * it to the caller under "Barcode" and finishes the activity.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity
        implements BarcodeCallbacks.BarcodeListener, View.OnClickListener {


    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    private CameraControl cameraControl;

    private CameraSourcePreview cameraPreview;

    /**
     * Results that come back with any other request code are passed to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);

        cameraPreview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        Button flashButton = findViewById(R.id.flash);
        flashButton.setOnClickListener(this);

        // The same extras are read again after a late permission grant, so the caller's choice
        // survives the permission round trip.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // In both branches the preview is started only from onResume, and only once cameraControl
        // exists.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        tapDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        Snackbar.make(graphicOverlay, R.string.barcode_hint,
                Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w("BarcodeCapture", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed, the request is made at once. Otherwise it waits for a tap
        // on the snackbar action or on the layout.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        // Tapping anywhere on the top layout sends the request too, not just the snackbar action.
        findViewById(R.id.topLayout).setOnClickListener(listener);
        Snackbar.make(graphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Creates the camera source with a barcode detector attached.
     * <p>
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void startCameraSource(boolean autoFocus, boolean useFlash) {

       Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // The camera is still built when this check fails; the only extra step is a low-storage
        // hint.
        if (!barcodeDetector.isOperational()) {
            Log.w("BarcodeCapture", "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky storage-low broadcast, if
            // there is one. A non-null result therefore means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("BarcodeCapture", getString(R.string.low_storage_error));
            }
        }

        // Creates the camera with a 1600x1024 preview at 15 fps.
        CameraControl.CameraBuilder builder = new CameraControl.CameraBuilder(getApplicationContext(), barcodeDetector);
        builder.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        builder.setRequestedPreviewSize(1600, 1024);
        builder.setRequestedFps(15.0f);

        // the focus mode is only set from API 14 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setFocusMode(autoFocus ? "continuous-picture" : null);
        }

        builder.setFlashMode(useFlash ? "torch" : null);
        cameraControl = builder.build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCameraPreview();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d("BarcodeCapture", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array comes from an interrupted request and is treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("BarcodeCapture", "Camera permission granted - initialize the camera source");

            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            startCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e("BarcodeCapture", "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Any denial shows a dialog whose OK button closes the scanner.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Skips the default back handling and returns to HomeActivity with CLEAR_TOP, which
        // removes the activities stacked above it.
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows the Google Play services error dialog if they are not available, then starts
     * the camera source, if it exists.
     */
    private void startCameraPreview() {
        int code = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            // The error dialog does not stop the camera start below; both happen.
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, code, RC_HANDLE_GMS)
                    .show();
        }
        // Null until permission is granted, and again after a failed start.
        if (cameraControl != null) {
            try {
                cameraPreview.start(cameraControl, graphicOverlay);
            } catch (IOException e) {
                Log.e("BarcodeCapture", "Unable to start camera source.", e);
                // After a failed start the control is dropped, so later resumes do nothing until
                // startCameraSource runs again.
                cameraControl.release();
                cameraControl = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {

    }

    /**
     * Returns the tapped barcode, or the one closest to the tap, to the calling Activity.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return true if the activity is ending.
     */
    private boolean handleTapAt(float rawX, float rawY) {

        // Converts screen coordinates to overlay coordinates: subtract the overlay's screen
        // origin, then divide by its scale factor. For example, raw x 700, origin x 100 and factor
        // 2.0 give x 300.
        int[] location = new int[2];
        graphicOverlay.getLocationOnScreen(location);
        float x = (rawX - location[0]) / graphicOverlay.getWidthScaleFactor();
        float y = (rawY - location[1]) / graphicOverlay.getHeightScaleFactor();

        Barcode best = null;
        float bestDistance = Float.MAX_VALUE;
        for (BarcodeGraphic graphic : graphicOverlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            // An exact hit wins; otherwise the barcode with the nearest box centre is chosen.
            if (barcode.getBoundingBox()
                    .contains((int) x, (int) y)) {
                // Exact hit, no need to keep looking.
                best = barcode;
                break;
            }
            float dx = x - barcode.getBoundingBox()
                    .centerX();
            float dy = y - barcode.getBoundingBox()
                    .centerY();
            float distance = (dx * dx) + (dy * dy);  // actually squared distance
            // Squared values keep the same order as real distances, so no square root is needed.
            // For example, dx 3 and dy 4 give 25 against a true distance of 5.
            if (distance < bestDistance) {
                best = barcode;
                bestDistance = distance;
            }
        }

        if (best != null) {
            Intent data = new Intent();
            data.putExtra("Barcode", best);
            // BarcodeProcessingActivity treats SUCCESS with this extra as a successful scan.
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors must see every event, so each is called before the results are combined;
        // a short-circuiting || would skip the tap detector.
        boolean b = scaleDetector.onTouchEvent(e);

        boolean c = tapDetector.onTouchEvent(e);

        return b || c || super.onTouchEvent(e);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flash:
                manageFlashButton();
        }
    }

    private void manageFlashButton() {
        // the camera source does not exist until the camera permission is granted
        if (cameraControl == null) {
            return;
        }

        // With no flash mode set yet, the first press selects "on", not the torch.
        if (cameraControl.getFlashMode() == null) {
            cameraControl.setFlashMode("on");
            return;
        }

        // After that the button toggles between "off" and "torch"; from "on" it turns the flash off.
        switch (cameraControl.getFlashMode()) {
            case "off":
                cameraControl.setFlashMode("torch");
                break;
            case "on":
            case "torch":
                cameraControl.setFlashMode("off");
                break;
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps that hit no barcode fall back to the default handling.
            return handleTapAt(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector's starting span, so the factor read in onScaleEnd
            // covers the whole gesture.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Must return true, or the gesture is not tracked at all.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraControl != null) {
                // Zoom is applied once per gesture, when the gesture ends.
                cameraControl.doZoom(detector.getScaleFactor());
            }
        }
    }
}
