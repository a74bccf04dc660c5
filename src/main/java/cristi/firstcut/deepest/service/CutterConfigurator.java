/*
 * Picks a cutting profile for a connected cutter from the cutter model and the size of the face's
 * SVG, and writes it to the CutSettings it was built with. The USB path keys on the device's
 * product id, and the Bluetooth path on a BluetoothDeviceType looked up by name. Both parse the
 * face SVG and compare its viewBox against three fixed size pairs through matchesSize. Each
 * combination either sets a DeviceType or throws ConfigException with a localized message, and SVG
 * parse failures are wrapped in ConfigException too.
 */
package cristi.firstcut.deepest.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.util.Pair;

import cristi.firstcut.deepest.cut.service.bluetooth.BluetoothDeviceItem;
import cristi.firstcut.deepest.cut.service.bluetooth.BluetoothDeviceType;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.settings.CutSettings;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import ro.creditmad.shieldup.R;

/**
 * The constructor is package-private, so code outside this package obtains an instance through
 * ServiceLocator.getCutterConfigurator.
 */
public final class CutterConfigurator {
    private CutSettings cutSettings;
    private static final String TAG = "CutterConfigurator";

    /**
     * Despite the names, each pair is an exact viewBox size rather than a range: first is the
     * width and second the height.
     */
    public static final Pair<Float, Float> SMALL_SIZE_RANGE = new Pair<>(1150.0f, 1900.0f);
    public static final Pair<Float, Float> MIDDLE_SIZE_RANGE = new Pair<>(1900.0f, 2600.0f);
    public static final Pair<Float, Float> LARGE_SIZE_RANGE = new Pair<>(3000.0f, 4000.0f);

    /**
     * A non-static inner class, so each instance belongs to a CutterConfigurator; the
     * SVGParseException constructor keeps only the message.
     */
    public class ConfigException extends Exception {
        public ConfigException(String msg) {
            super(msg);
        }

        public ConfigException(SVGParseException e) {
            super(e.getMessage());
        }
    }

    CutterConfigurator(CutSettings settings) {
        cutSettings = settings;
    }

    /**
     * True only when the viewBox width equals first and the height equals second, using exact
     * float comparison. A 1150 by 1900 viewBox matches SMALL_SIZE_RANGE, while 1150 by 1899.5
     * matches no pair and ends in the size-unknown error.
     */
    private boolean matchesSize(SVG face, Pair<Float, Float> sizeRange) {
        return ((face.getDocumentViewBox().width() == sizeRange.first) && (face.getDocumentViewBox().height() == sizeRange.second));
    }

    public void configureForUsb(UsbDevice usbDevice, FaceParcel svgParcel, Context context)
            throws ConfigException {
        try {
            // The face's name string is parsed as SVG markup; a parse error leaves through the
            // catch below as a ConfigException.
            SVG face = SVG.getFromString(svgParcel.getFace().getName());
            Log.d(TAG, String.format("Face :W=%5.2f H=%5.2f", face.getDocumentWidth(), face.getDocumentHeight()));
            Log.d(TAG, String.format("Face :right=%5.2f bottom=%5.2f", face.getDocumentViewBox().right, face.getDocumentViewBox().bottom));

            // The first three product ids share the portrait handling, the next id gets the cameo
            // handling, and any other id is rejected as an unknown cutter.
            switch (usbDevice.getProductId()) {
                case 4402:
                case 4387:
                case 4410:
                    // portrait2
                    if (matchesSize(face, SMALL_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.SMALL_TO_PORTRAIT2);
                    } else if (matchesSize(face, MIDDLE_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.MIDDLE_TO_PORTRAIT2);
                    } else if (matchesSize(face, LARGE_SIZE_RANGE)) {
                        // On this cutter group a large face is recognised but refused with the
                        // cameo4-required message instead of the generic size error.
                        throw new ConfigException(context.getResources()
                                .getString(R.string.error_cameo4_required));
                    } else {
                        throw new ConfigException(context.getResources()
                                .getString(R.string.error_svg_size_unknown));
                    }
                    // Reached only after setDeviceType, since every other branch in this case
                    // throws.
                    break;

                // The only USB group that accepts all three sizes, including LARGE_TO_CAMEO4.
                case 4407:
                    // cameo4
                    Log.d(TAG, "Config UsbDevice " + usbDevice.getProductId());
                    if (matchesSize(face, SMALL_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.SMALL_TO_CAMEO4);
                    } else if (matchesSize(face, MIDDLE_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.MIDDLE_TO_CAMEO4);
                    } else if (matchesSize(face, LARGE_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.LARGE_TO_CAMEO4);
                    } else {
                        throw new ConfigException(context.getResources()
                                .getString(R.string.error_svg_size_unknown));
                    }
                    break;

                default:
                    // unknown cutter
                    throw new ConfigException(context.getResources()
                            .getString(R.string.error_cutter_unknown));
            }
        } catch (SVGParseException e) {
            // Wraps the parse failure so that callers handle a single exception type.
            throw new ConfigException(e);
        }
    }

    public void configureForBluetooth(BluetoothDeviceItem bluetoothDevice, FaceParcel svgParcel,
                                      Context context) throws ConfigException {
        try {
            SVG face = SVG.getFromString(svgParcel.getFace().getName());
            Log.d(TAG, String.format("Face :W=%5.2f H=%5.2f", face.getDocumentWidth(), face.getDocumentHeight()));
            Log.d(TAG, String.format("Face :right=%5.2f bottom=%5.2f", face.getDocumentViewBox().right, face.getDocumentViewBox().bottom));

            // A name that lookupByName does not resolve comes back null and is rejected like an
            // unknown cutter before the switch.
            BluetoothDeviceType deviceType = BluetoothDeviceType
                    .lookupByName(bluetoothDevice.getName());
            if (deviceType == null) {
                throw new ConfigException(context.getResources()
                        .getString(R.string.error_cutter_unknown));
            }

            // Repeats configureForUsb's size rules; PORTRAIT1 through PORTRAIT3 all map to the
            // PORTRAIT2 profiles.
            switch (deviceType) {
                case PORTRAIT1:
                case PORTRAIT2:
                case PORTRAIT3:
                    // portrait2
                    if (matchesSize(face, SMALL_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.SMALL_TO_PORTRAIT2);
                    } else if (matchesSize(face, MIDDLE_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.MIDDLE_TO_PORTRAIT2);
                    } else if (matchesSize(face, LARGE_SIZE_RANGE)) {
                        throw new ConfigException(context.getResources()
                                .getString(R.string.error_cameo4_required));
                    } else {
                        throw new ConfigException(context.getResources()
                                .getString(R.string.error_svg_size_unknown));
                    }
                    break;

                case CAMEO4:
                    // cameo4
                    Log.d(TAG, "Config bluetoothDevice " + bluetoothDevice.getName());
                    if (matchesSize(face, SMALL_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.SMALL_TO_CAMEO4);
                    } else if (matchesSize(face, MIDDLE_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.MIDDLE_TO_CAMEO4);
                    } else if (matchesSize(face, LARGE_SIZE_RANGE)) {
                        cutSettings.setDeviceType(CutSettings.DeviceType.LARGE_TO_CAMEO4);
                    } else {
                        throw new ConfigException(context.getResources()
                                .getString(R.string.error_svg_size_unknown));
                    }
                    break;

                // Catches enum values that have no case above.
                default:
                    // unknown cutter
                    throw new ConfigException(context.getResources()
                            .getString(R.string.error_cutter_unknown));
            }
        } catch (SVGParseException e) {
            throw new ConfigException(e);
        }
    }
}
