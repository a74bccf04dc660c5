package cristi.firstcut.deepest.qrcode.activity.camera.ui;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera through the old android.hardware.Camera API and hands its preview
 * frames to a detector. Frames are passed on by one worker thread, which always takes the latest
 * frame and drops the ones that came in while the detector was busy.
 * <p>
 * Built with {@link CameraBuilder}. The camera is opened by {@link #start(SurfaceHolder)} and
 * closed again by {@link #stop()}.
 */
@SuppressWarnings("deprecation")
public class CameraControl {

    private final Detector<?> detector;
    private final Object cameraLock = new Object();

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private Size previewSize;
    private FrameWorker frameWorker;
    private Thread workerThread;

    private CameraControl(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * Opens the camera with the requested facing, applies the requested settings and starts the
     * preview on the given holder. Does nothing if the camera is already open.
     *
     * @throws IOException if there is no camera with the requested facing, or the preview display
     *                     cannot be set
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }
            int cameraId = findCameraId(facing);
            if (cameraId == -1) {
                throw new IOException("No camera with facing " + facing);
            }
            camera = Camera.open(cameraId);
            applyParameters(camera);

            final FrameWorker worker = new FrameWorker();
            frameWorker = worker;
            workerThread = new Thread(worker, "CameraControl frames");
            workerThread.start();

            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    worker.setNextFrame(data);
                }
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
    }

    /**
     * Stops the preview and the frame worker and releases the camera, so another app can use it.
     * The camera can be started again afterwards.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;

            frameWorker.finish();
            try {
                workerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            frameWorker = null;
            workerThread = null;
        }
    }

    /**
     * Stops the camera and releases the detector. Not to be started again afterwards.
     */
    public void release() {
        stop();
        detector.release();
    }

    /**
     * Returns the preview size chosen for the camera, or null while it has not been started.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Returns the last flash mode set, which may be one the camera does not support, or null.
     */
    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Remembers the flash mode, and applies it to the open camera if the camera supports it.
     */
    public void setFlashMode(String mode) {
        synchronized (cameraLock) {
            flashMode = mode;
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (isSupported(parameters.getSupportedFlashModes(), mode)) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                }
            }
        }
    }

    /**
     * Multiplies the camera's zoom by the pinch scale. Zoom levels are counted from 1 here, so
     * level 0 can grow too. The result is clamped to 0..max zoom.
     *
     * @return the new zoom index, or 0 if the camera is not open or does not support zoom
     */
    public int doZoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            }
            int maxZoom = parameters.getMaxZoom();
            int zoom = Math.round((parameters.getZoom() + 1) * scale) - 1;
            zoom = Math.max(0, Math.min(zoom, maxZoom));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            return zoom;
        }
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    private void applyParameters(Camera cam) {
        Camera.Parameters parameters = cam.getParameters();

        Camera.Size size = closestPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(size.width, size.height);
        previewSize = new Size(size.width, size.height);

        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        parameters.setPreviewFormat(ImageFormat.NV21);

        if (isSupported(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (isSupported(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        cam.setParameters(parameters);
    }

    /**
     * Picks the supported size whose width and height differ least, together, from the request.
     */
    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedPreviewWidth)
                    + Math.abs(size.height - requestedPreviewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Picks the supported range whose ends are closest, together, to the requested fps. Ranges are
     * in frames per second times 1000.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static boolean isSupported(List<String> supported, String mode) {
        return mode != null && supported != null && supported.contains(mode);
    }

    /**
     * Waits for preview frames and runs the detector on the latest one, off the main thread.
     */
    private class FrameWorker implements Runnable {
        private final Object lock = new Object();
        private boolean active = true;
        private byte[] pendingData;

        void setNextFrame(byte[] data) {
            synchronized (lock) {
                pendingData = data;
                lock.notifyAll();
            }
        }

        void finish() {
            synchronized (lock) {
                active = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (lock) {
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    pendingData = null;
                }
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(),
                                previewSize.getHeight(), ImageFormat.NV21)
                        .build();
                detector.receiveFrame(frame);
            }
        }
    }

    /**
     * Collects the camera settings. Anything not set keeps its default: back camera, 1024x768,
     * 30 fps, no focus or flash mode.
     */
    public static class CameraBuilder {
        private final CameraControl cameraControl;

        /**
         * @param context  the caller's context; the camera API itself does not need it
         * @param detector receives every preview frame
         */
        public CameraBuilder(Context context, Detector<?> detector) {
            cameraControl = new CameraControl(detector);
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public CameraBuilder setFacing(int facing) {
            cameraControl.facing = facing;
            return this;
        }

        /**
         * The supported preview size closest to this one is used.
         */
        public CameraBuilder setRequestedPreviewSize(int width, int height) {
            cameraControl.requestedPreviewWidth = width;
            cameraControl.requestedPreviewHeight = height;
            return this;
        }

        /**
         * The supported fps range closest to this rate is used.
         */
        public CameraBuilder setRequestedFps(float fps) {
            cameraControl.requestedFps = fps;
            return this;
        }

        /**
         * Applied only if the camera supports it; null leaves the camera's own mode.
         */
        public CameraBuilder setFocusMode(String mode) {
            cameraControl.focusMode = mode;
            return this;
        }

        /**
         * Applied only if the camera supports it; null leaves the camera's own mode.
         */
        public CameraBuilder setFlashMode(String mode) {
            cameraControl.flashMode = mode;
            return this;
        }

        public CameraControl build() {
            return cameraControl;
        }
    }
}
