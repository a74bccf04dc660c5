package cristi.firstcut.deepest.qrcode.activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import cristi.firstcut.deepest.qrcode.activity.camera.ui.GraphicOverlay;

/**
 * Draws the bounding box of the latest detection of one barcode.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Paint rectPaint;
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay<?> overlay) {
        super(overlay);
        rectPaint = new Paint();
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);
    }

    /**
     * Returns the latest barcode, or null before the first update.
     */
    public Barcode getBarcode() {
        return barcode;
    }

    /**
     * Keeps the latest detection and asks the overlay to redraw.
     */
    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode current = barcode;
        if (current == null) {
            return;
        }
        RectF rect = new RectF(current.getBoundingBox());
        rect.left = scaleX(rect.left);
        rect.top = scaleY(rect.top);
        rect.right = scaleX(rect.right);
        rect.bottom = scaleY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
    }
}
