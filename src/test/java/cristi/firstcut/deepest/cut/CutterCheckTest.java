/*
 * Checks how the app decides whether an attached or bonded cutter can cut the chosen face:
 * UsbCutterCheckActivity shows the verdict and gates its validate button, while the configurator
 * behind it turns a USB product id or a Bluetooth name, plus the face's size, into a DeviceType
 * kept in the CutSettings singleton. Faces and USB devices come from CutTest's helpers, so the
 * faces are those in stubs/server/data/devices.json. The chosen type is read back by reflection
 * and reset after each test. The last test walks the screens that follow a validated check.
 */
package cristi.firstcut.deepest.cut;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static cristi.firstcut.deepest.cut.CutTest.face;
import static cristi.firstcut.deepest.cut.CutTest.usbDevice;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import cristi.firstcut.deepest.cut.activity.*;
import cristi.firstcut.deepest.cut.service.bluetooth.*;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.qrcode.activity.BarcodeProcessingActivity;
import cristi.firstcut.deepest.service.*;
import cristi.firstcut.deepest.settings.CutSettings;
import cristi.firstcut.deepest.settings.CutSettings.DeviceType;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import ro.creditmad.shieldup.R;

@RunWith(RobolectricTestRunner.class)
public class CutterCheckTest {

    /**
     * server() starts StubServer on its first call and hands back the same one afterwards, so
     * every test here shares it.
     */
    @Before
    public void setUp() {
        server();
    }

    @After
    public void tearDown() {
        // CutSettings keeps its type between tests; without this reset, a type chosen in one test
        // would leak into the next test's expectations.
        CutSettings.getInstance().setDeviceType(DeviceType.UNKNOWN);
    }

    @Test
    public void usbCheckConfiguresTheAttachedCutterAndFollowsAttachAndDetach() throws Exception {
        // Product id 4407 with the large Orbit X face is the pairing expected to give
        // LARGE_TO_CAMEO4; the device is registered with the manager, with permission granted,
        // before launch so that the screen finds it at once.
        UsbDevice cameo = usbDevice(4407);
        usbManager().addOrUpdateUsbDevice(cameo, true);
        UsbCutterCheckActivity check = launch(UsbCutterCheckActivity.class, checkIntent("Orbit X back"));
        TextView status = check.findViewById(R.id.usb_device_status_message);
        Button validate = check.findViewById(R.id.validate_cut);
        assertEquals(check.getString(R.string.usb_device_status_message_connected), status.getText().toString());
        assertTrue(validate.isEnabled());
        assertEquals(DeviceType.LARGE_TO_CAMEO4, deviceType());

        // The device leaves the manager before the detach broadcast, so when the screen handles
        // the broadcast the manager no longer lists it either.
        usbManager().removeUsbDevice(cameo);
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, cameo);
        assertEquals(check.getString(R.string.usb_device_status_message_not_connected), status.getText().toString());
        assertFalse(validate.isEnabled());

        UsbDevice portrait = usbDevice(4402);
        usbManager().addOrUpdateUsbDevice(portrait, true);
        // 4402 is a portrait cutter and cannot take the large face, so the screen reports the
        // error both as its status and in a dialog, and keeps validation off.
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, portrait);
        String tooLarge = check.getString(R.string.error_cameo4_required);
        assertEquals(tooLarge, status.getText().toString());
        assertFalse(validate.isEnabled());
        assertEquals(tooLarge, messageOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void configuratorPicksTheDeviceTypeFromCutterModelOrNameAndFaceSizeOrRefuses() throws Exception {
        String unknownCutter = context().getString(R.string.error_cutter_unknown);
        String unknownSize = context().getString(R.string.error_svg_size_unknown);
        String tooLarge = context().getString(R.string.error_cameo4_required);
        String small = "N5 Pro front";
        String middle = "N5 Pro back";
        String large = "Orbit X back";
        String round = "Round 42 screen";
        // Each row configures one pairing and reads back either the resulting type's name or the
        // refusal message; for example, usb(4402, small) succeeds and names SMALL_TO_PORTRAIT2,
        // while 4410 with the large face throws ConfigException carrying error_cameo4_required. Of
        // the USB ids, only 4407 accepts the large face.
        assertEquals("SMALL_TO_PORTRAIT2", usb(4402, small));
        assertEquals("MIDDLE_TO_PORTRAIT2", usb(4387, middle));
        assertEquals(tooLarge, usb(4410, large));
        assertEquals(unknownSize, usb(4402, round));
        assertEquals("SMALL_TO_CAMEO4", usb(4407, small));
        assertEquals("MIDDLE_TO_CAMEO4", usb(4407, middle));
        assertEquals("LARGE_TO_CAMEO4", usb(4407, large));
        assertEquals(unknownSize, usb(4407, round));
        assertEquals(unknownCutter, usb(4403, small));
        assertEquals(DeviceType.LARGE_TO_CAMEO4, deviceType()); // a refusal keeps the last type

        // Every Bluetooth item uses the same address and 0, so only its name decides which cutter
        // it is.
        assertEquals("MIDDLE_TO_PORTRAIT2", bluetooth("Portrait1 X", middle));
        assertEquals("SMALL_TO_PORTRAIT2", bluetooth("Portrait2-4F", small));
        assertEquals(tooLarge, bluetooth("Portrait 3 ABC", large));
        assertEquals("LARGE_TO_CAMEO4", bluetooth("CAMEO 4 0815", large));
        assertEquals(unknownSize, bluetooth("CAMEO 4 0815", round));
        assertEquals(unknownCutter, bluetooth("Headset", small));
        assertEquals(unknownCutter, bluetooth("My Portrait 3", small)); // names match by prefix
        // A null name is looked up without throwing and matches no type.
        assertNull(BluetoothDeviceType.lookupByName(null));
    }

    @Test
    public void bluetoothCheckAsksForPermissionsAndBluetoothThenKeepsTheBondedCutter() throws Exception {
        // No permissions are granted yet, so the first click on the Bluetooth button only asks for
        // them.
        UsbCutterCheckActivity check = launch(UsbCutterCheckActivity.class, checkIntent("N5 Pro front"));
        View button = check.findViewById(R.id.bluetooth_device);
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        // 10001 is the code the screen uses for this request; the same code is passed back below
        // when the request is answered.
        assertEquals(10001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        shadowOf((Application) context()).grantPermissions(request.requestedPermissions);
        BluetoothAdapter adapter = ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the permissions granted but the adapter off, the click asks the system to turn
        // Bluetooth on through startActivityForResult instead of looking for devices.
        shadowOf(adapter).setEnabled(false);
        button.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(check).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        // A LinkedHashSet keeps insertion order, so the bonded devices are listed in the order
        // they are added here.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(bluetoothDevice(adapter, "00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        shadowOf(adapter).setBondedDevices(bonded);
        // Only a headset is bonded, so no cutter is found and the screen shows the
        // portrait-unavailable dialog.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(check.getString(R.string.alert_dialog_bluetooth_portrait_unavailable_message),
                messageOf(ShadowDialog.getLatestDialog()));

        // The LE device with a portrait name is added ahead of the classic one; since Portrait 3
        // ABC is expected, an LE device must be passed over even though its name would match.
        bonded.add(bluetoothDevice(adapter, "00:11:22:33:44:02", "Portrait 3 LE", BluetoothDevice.DEVICE_TYPE_LE));
        bonded.add(bluetoothDevice(adapter, "00:11:22:33:44:03", "Portrait 3 ABC", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        shadowOf(adapter).setBondedDevices(bonded);
        // The granted answer to the first request goes on to the connection.
        check.onRequestPermissionsResult(10001, request.requestedPermissions, new int[]{0, 0, 0});
        TextView found = check.findViewById(R.id.bluetooth_device_found);
        // waitFor idles the main looper again and again, for up to 20 seconds, until the found
        // label has text.
        waitFor(() -> found.getText().length() > 0);
        assertEquals(check.getString(R.string.bluetooth_device_found, "Portrait 3 ABC"), found.getText().toString());
        // The chosen cutter is kept as an extra on the screen's own intent, carrying the classic
        // device's address ending in 03.
        BluetoothDeviceItem kept = check.getIntent().getParcelableExtra("bluetooth_device");
        assertEquals("00:11:22:33:44:03", kept.getAddress());
        assertEquals(check.getString(R.string.usb_device_status_message_connected),
                check.<TextView>findViewById(R.id.usb_device_status_message).getText().toString());
        assertTrue(check.findViewById(R.id.validate_cut).isEnabled());
        // Portrait 3 ABC with the small N5 Pro front face gives SMALL_TO_PORTRAIT2, in line with
        // the configurator rows above.
        assertEquals(DeviceType.SMALL_TO_PORTRAIT2, deviceType());
    }

    @Test
    public void validatedCutGoesToTheScanAndEachStepPassesTheExtrasOn() throws Exception {
        usbManager().addOrUpdateUsbDevice(usbDevice(4402), true);
        UsbCutterCheckActivity check = launch(UsbCutterCheckActivity.class, checkIntent("N5 Pro front"));
        // With the portrait cutter attached and the small face, validation is enabled, so the
        // click goes on to the scan and closes the check screen.
        check.findViewById(R.id.validate_cut).performClick();
        Intent scan = nextStarted(check);
        assertEquals(BarcodeProcessingActivity.class.getName(), scan.getComponent().getClassName());
        // checkIntent puts only the face, so the device extra with product id 4402 must have been
        // added by the check screen from the attached cutter.
        assertExtras(scan);
        assertTrue(check.isFinishing());

        // The scan screen (not part of these jobs) adds the code and goes on to FixareFilmActivity.
        Intent next = new Intent(scan).setClass(context(), FixareFilmActivity.class).putExtra("qrCode", "QR-0003");
        // Each pass follows the previous intent, clicks the new screen's first button, and expects
        // the next screen in this order, with face, device and the added qrCode carried along and
        // the current step finishing.
        for (Class<?> expected : new Class<?>[]{IntroducereSuportImprimantaActivity.class,
                ConfirmCutActivity.class, CutActivity.class}) {
            Activity step = follow(next);
            // The first Button found depth-first in the decor view is taken as the step's go-on
            // button; a screen without any Button would make this call throw.
            firstButton(step.getWindow().getDecorView()).performClick();
            next = nextStarted(step);
            assertEquals(expected.getName(), next.getComponent().getClassName());
            assertExtras(next);
            assertEquals("QR-0003", next.getStringExtra("qrCode"));
            assertTrue(step.isFinishing());
        }
    }

    /**
     * Both extras come from the check: 101 is the id expected for the N5 Pro front face, and 4402
     * is the attached portrait cutter's product id.
     */
    private static void assertExtras(Intent intent) {
        FaceParcel face = intent.getParcelableExtra("face");
        assertEquals(101, face.getFace().getId());
        assertEquals(4402, intent.<UsbDevice>getParcelableExtra("device").getProductId());
    }

    /**
     * Searches depth-first in child order and returns the first Button, subclasses included, or
     * null when the tree has none.
     */
    private static Button firstButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = firstButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * The check screen starts with only the face extra, built from the devices.json entry with
     * that svgFile.
     */
    private static Intent checkIntent(String face) throws Exception {
        return new Intent(context(), UsbCutterCheckActivity.class).putExtra("face", face(face));
    }

    private static ShadowUsbManager usbManager() {
        return shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE));
    }

    /**
     * Idling the main looper after sending lets the screen's registered receiver run before the
     * test checks the views.
     */
    private static void usbBroadcast(String action, UsbDevice device) {
        context().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothDevice bluetoothDevice(BluetoothAdapter adapter, String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /**
     * Asserts the dialog is still showing, then reads the text view with the platform message id,
     * where an AlertDialog shows its message.
     */
    private static String messageOf(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns the type's name on success or the exception's message on refusal, so a single string
     * can be compared against either outcome.
     */
    private static String usb(int productId, String face) throws Exception {
        try {
            ServiceLocator.getCutterConfigurator().configureForUsb(usbDevice(productId), face(face), context());
            return deviceType().name();
        } catch (CutterConfigurator.ConfigException e) {
            return e.getMessage();
        }
    }

    /**
     * Builds an item with the given name and a fixed address, then reports the result the same way
     * usb does.
     */
    private static String bluetooth(String name, String face) throws Exception {
        try {
            ServiceLocator.getCutterConfigurator().configureForBluetooth(
                    new BluetoothDeviceItem(name, "00:11:22:33:44:55", 0), face(face), context());
            return deviceType().name();
        } catch (CutterConfigurator.ConfigException e) {
            return e.getMessage();
        }
    }

    /**
     * Reads the deviceType field of CutSettings by reflection, with setAccessible so that its
     * access modifier does not matter.
     */
    private static DeviceType deviceType() throws Exception {
        Field field = CutSettings.class.getDeclaredField("deviceType");
        field.setAccessible(true);
        return (DeviceType) field.get(CutSettings.getInstance());
    }
}
