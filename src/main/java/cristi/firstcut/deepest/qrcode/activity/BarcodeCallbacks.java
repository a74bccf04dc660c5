package cristi.firstcut.deepest.qrcode.activity;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import cristi.firstcut.deepest.qrcode.activity.camera.ui.GraphicOverlay;

/**
 * Follows one barcode across frames and keeps its graphic on the overlay while it is seen.
 * Its methods are called on the detector's thread.
 */
public class BarcodeCallbacks extends Tracker<Barcode> {

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final BarcodeListener listener;

    /**
     * Told of each barcode when it is first detected.
     */
    public interface BarcodeListener {
        void onBarcodeDetected(Barcode barcode);
    }

    /**
     * @param context told of new barcodes if it is a {@link BarcodeListener}
     */
    public BarcodeCallbacks(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic,
                            Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.listener = context instanceof BarcodeListener ? (BarcodeListener) context : null;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.updateItem(item);
        if (listener != null) {
            listener.onBarcodeDetected(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    /**
     * The barcode was not seen in this frame; its graphic is hidden until it shows up again.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    /**
     * The barcode is gone for good.
     */
    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
