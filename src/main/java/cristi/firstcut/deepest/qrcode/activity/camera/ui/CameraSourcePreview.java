/*
 * Ties camera start-up to the surface's life cycle. start records the CameraControl and overlay
 * and marks a start as pending. The surface callback records whether the surface exists.
 * startIfReady runs the camera only when both hold, then clears the pending mark. stop closes the
 * camera but keeps it for a later start, while release also releases the detector and drops the
 * reference.
 */
package cristi.firstcut.deepest.qrcode.activity.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview in a SurfaceView that fills this view. The camera is started only
 * once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared once the camera has started, so a surface created later can carry
     * out a start requested earlier.
     */
    private boolean startRequested;
    /**
     * Tracks whether the SurfaceView's surface exists; the camera needs it as its preview display.
     */
    private boolean surfaceAvailable;
    private CameraControl cameraControl;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera on this view's surface, at once if the surface exists, otherwise when it
     * is created. The overlay is then told the preview size.
     */
    public void start(CameraControl cameraControl, GraphicOverlay<?> overlay) throws IOException {
        this.cameraControl = cameraControl;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraControl != null) {
            cameraControl.stop();
        }
    }

    public void release() {
        if (cameraControl != null) {
            cameraControl.release();
            cameraControl = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // If this throws, the pending mark is not cleared, so the start is tried again the
            // next time the surface is created.
            cameraControl.start(surfaceView.getHolder());
            if (overlay != null) {
                // Read only after start, because the preview size is chosen when the camera opens
                // and is null before that.
                Size size = cameraControl.getPreviewSize();
                overlay.setCameraInfo(size.getWidth(), size.getHeight());
            }
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the SurfaceView included, is laid out to fill this whole view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is not stopped here. A later surfaceCreated starts it only if start has
            // been called again since.
            surfaceAvailable = false;
        }
    }
}
