package cristi.firstcut.deepest.qrcode.activity.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that draws a set of graphics. Graphics work in preview
 * coordinates and use the scale factors to map them to this view.
 *
 * @param <T> the kind of graphic drawn
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final Object lock = new Object();
    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a graphic, unless it is already on the overlay.
     */
    public void add(T graphic) {
        synchronized (lock) {
            if (!graphics.contains(graphic)) {
                graphics.add(graphic);
            }
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Returns a copy of the graphics now on the overlay.
     */
    public List<T> getGraphics() {
        synchronized (lock) {
            return new ArrayList<>(graphics);
        }
    }

    /**
     * Sets the size of the camera preview that graphic coordinates refer to.
     */
    public void setCameraInfo(int previewWidth, int previewHeight) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
        postInvalidate();
    }

    /**
     * View width divided by preview width, or 1 while either is unknown.
     */
    public float getWidthScaleFactor() {
        synchronized (lock) {
            if (previewWidth <= 0 || getWidth() <= 0) {
                return 1.0f;
            }
            return (float) getWidth() / previewWidth;
        }
    }

    /**
     * View height divided by preview height, or 1 while either is unknown.
     */
    public float getHeightScaleFactor() {
        synchronized (lock) {
            if (previewHeight <= 0 || getHeight() <= 0) {
                return 1.0f;
            }
            return (float) getHeight() / previewHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (T graphic : getGraphics()) {
            graphic.draw(canvas);
        }
    }

    /**
     * One item drawn on the overlay.
     */
    public abstract static class Graphic {
        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the graphic; use the scale helpers to map preview coordinates.
         */
        public abstract void draw(Canvas canvas);

        /**
         * Maps a horizontal length from preview to view scale.
         */
        public float scaleX(float horizontal) {
            return horizontal * overlay.getWidthScaleFactor();
        }

        /**
         * Maps a vertical length from preview to view scale.
         */
        public float scaleY(float vertical) {
            return vertical * overlay.getHeightScaleFactor();
        }

        /**
         * Asks the overlay to redraw; may be called from any thread.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }
}
