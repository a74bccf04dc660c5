package cristi.firstcut.deepest.qrcode.activity;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import cristi.firstcut.deepest.qrcode.activity.camera.ui.GraphicOverlay;

/**
 * Makes a graphic and a tracker for each new barcode the detector finds.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final Context context;

    /**
     * @param context passed to each tracker, which tells it of new barcodes if it is a
     *                {@link BarcodeCallbacks.BarcodeListener}
     */
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeCallbacks(overlay, graphic, context);
    }
}
