package cristi.firstcut.deepest.cut;

import static android.os.Looper.getMainLooper;
import static cristi.firstcut.deepest.AppTestSupport.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.TextView;

import cristi.firstcut.deepest.cut.activity.CutActivity;
import cristi.firstcut.deepest.cut.service.bluetooth.BluetoothDeviceItem;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand.Point;
import cristi.firstcut.deepest.cutting.plotter.core.CutterDriver;
import cristi.firstcut.deepest.graphtec.GraphtecDriverFactory;
import cristi.firstcut.deepest.model.Face;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.settings.CutSettings;
import cristi.firstcut.deepest.usb.UsbService;

import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import ro.creditmad.shieldup.R;

@RunWith(RobolectricTestRunner.class)
public class CutTest {
    private static final String CODE = "QR-0002";

    /**
     * The cutter at the other end of the USB cable, registered for every test in
     * robolectric.properties: keeps what the app writes on the OUT endpoint and answers reads on
     * the IN endpoint with queued replies, or else with the cutter's ready statuses.
     */
    @Implements(UsbDeviceConnection.class)
    public static class CutterUsbShadow extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        static final Deque<byte[]> replies = new ArrayDeque<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (written) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    written.write(buffer, offset, length);
                    return length;
                }
                byte[] reply = replies.isEmpty() ? null : replies.poll();
                if (reply == null) {
                    reply = length == 2 ? new byte[]{0x30, 0x03} : "    0,    0\u0003".getBytes(ISO_8859_1);
                }
                System.arraycopy(reply, 0, buffer, offset, Math.min(length, reply.length));
                return Math.min(length, reply.length);
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        static String text() {
            synchronized (written) {
                return new String(written.toByteArray(), ISO_8859_1);
            }
        }
    }

    @Before
    public void setUp() {
        server();
        saveUser("known.user");
        synchronized (CutterUsbShadow.written) {
            CutterUsbShadow.written.reset();
            CutterUsbShadow.replies.clear();
        }
    }

    @After
    public void tearDown() {
        server().consumedQrCodes().remove(CODE);
        CutSettings.getInstance().setDeviceType(CutSettings.DeviceType.UNKNOWN);
    }

    @Test
    public void cutOverUsbWritesTheScaledFaceAndConsumesTheCode() throws Exception {
        UsbDevice device = usbDevice(4402);
        shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        Intent intent = new Intent(context(), CutActivity.class).putExtra("device", device)
                .putExtra("face", face("N5 Pro front")).putExtra("qrCode", CODE);
        CutActivity activity = launch(CutActivity.class, intent);
        Button ok = activity.findViewById(R.id.okButton);
        assertFalse(ok.isEnabled());
        assertTrue(secondsLeft(ok) >= 30);

        waitFor(() -> server().consumedQrCodes().contains(CODE));
        String written = CutterUsbShadow.text();
        // The portrait's small viewport is twice the face: the position, then the shortest path
        // (the camera ring, 477 long) from its start in 95 steps of 5 and its end, then the slot,
        // and the outline's straight top edge every 15.
        assertTrue(written.startsWith("TT\u0003300\u0003!10\u000333\u0003"));
        assertTrue(written.contains("4800\u00034200,5500422.0,380.0"));
        String ring = written.substring(written.indexOf("4200,5500") + 9, written.indexOf("2100.0,950.0"));
        assertEquals(96, ring.length() - ring.replace(",", "").length());
        assertTrue(written.contains("344.0,114.0374.0,114.0404.0,114.0"));
        assertTrue(written.endsWith("344.0,114.0\u0003\u0003"));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ok.isEnabled());
        assertTrue(secondsLeft(ok) < 30);
    }

    /** The seconds the OK button's label counts down, as in "Done (42)". */
    private static int secondsLeft(Button ok) {
        String label = ok.getText().toString();
        String prefix = ok.getContext().getString(R.string.taiereButton) + " (";
        assertTrue(label, label.startsWith(prefix) && label.endsWith(")"));
        return Integer.parseInt(label.substring(prefix.length(), label.length() - 1));
    }

    @Test
    public void cutOverBluetoothSendsTheCommandsOnceTheCutterIsReady() throws Exception {
        BluetoothSocket socket = bondedCutter("CAMEO 4 0815");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<CutActivity> controller = Robolectric.buildActivity(CutActivity.class,
                bluetoothCutIntent("CAMEO 4 0815")).setup();
        TextView info = controller.get().findViewById(R.id.printInfo);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> drain(sink, sent).length == 2);
        assertArrayEquals(new byte[]{0x1B, 0x05}, sent.toByteArray());

        reply(socket, 0x31, 0x03); // busy: asked again
        waitFor(() -> drain(sink, sent).length == 4);
        reply(socket, 0x30, 0x03); // ready: the whole command list follows
        waitFor(() -> drain(sink, sent).length > 4 && server().consumedQrCodes().contains(CODE));
        String text = new String(drain(sink, sent), ISO_8859_1);
        assertTrue(text.startsWith("\u001B\u0005\u001B\u0005TT\u0003"));
        assertEquals(text.indexOf("TT"), text.lastIndexOf("TT"));
        assertTrue(text.contains("6300,8250422.0,380.0"));
        assertEquals("", info.getText().toString());

        reply(socket, 0x32, 0x03);
        waitFor(() -> info.getText().toString().equals(controller.get().getString(R.string.cutter_finish)));
        assertTrue(controller.get().<Button>findViewById(R.id.okButton).isEnabled());
        controller.pause().stop().destroy();
        // The keep-alive's timer thread ends with the activity.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    @Test
    public void bluetoothConnectErrorOrClosedLinkShowsNotConnected() throws Exception {
        BluetoothSocket socket = bondedCutter("CAMEO 4 0815");
        CutActivity connected = launch(CutActivity.class, bluetoothCutIntent("CAMEO 4 0815"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        waitFor(() -> drain(sink, new ByteArrayOutputStream()).length == 2);
        shadowOf(socket).getInputStreamFeeder().close(); // the cutter closes the link
        TextView connectedInfo = connected.findViewById(R.id.printInfo);
        waitFor(() -> connectedInfo.getText().toString().equals(
                connected.getString(R.string.usb_device_status_message_not_connected)));

        socket = bondedCutter("CAMEO 4 0815");
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        CutActivity activity = launch(CutActivity.class, bluetoothCutIntent("CAMEO 4 0815"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView info = activity.findViewById(R.id.printInfo);
        waitFor(() -> info.getText().toString().equals(
                activity.getString(R.string.usb_device_status_message_not_connected)));
    }

    /** Rules: one wrong byte of either status stops the cut; a reply shorter than asked is read. */
    @Test
    public void writerRejectsAnUnexpectedStatusAndReadsShortReplies() {
        UsbDevice device = usbDevice(4402);
        UsbManager manager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        String[][] statuses = {{"1\u0003"}, {"0\u0000"}, {"0\u0003", "    1,    0\u0003"},
                {"0\u0003", "    0,    0\u0000"}};
        for (String[] replies : statuses) {
            CutterDriver driver = new GraphtecDriverFactory().create(new UsbService(device, manager));
            for (String reply : replies) {
                CutterUsbShadow.replies.add(reply.getBytes(ISO_8859_1));
            }
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> driver.begin(CutSettings.getInstance()));
            assertTrue(e.getMessage().startsWith("Unexpected status received from cutter"));
            CutterUsbShadow.replies.clear();
        }

        UsbService usb = new UsbService(device, manager);
        usb.connect();
        CutterUsbShadow.replies.add(new byte[]{0x30, 0x03});
        byte[] reply = new byte[12];
        usb.readResponse(reply);
        assertEquals(0x30, reply[0]);
    }

    @Test
    public void cutCommandMovesToEachPathStartThenDrawsTheRestAndEndsOnce() {
        StringBuilder calls = new StringBuilder();
        CutterDriver recorder = new CutterDriver() {
            public void begin(CutSettings cutSettings) {
            }

            public void end() {
                calls.append("end");
            }

            public void lineTo(double x, double y) {
                calls.append("L" + x + "," + y + " ");
            }

            public void moveTo(double x, double y) {
                calls.append("M" + x + "," + y + " ");
            }
        };
        new CutCommand(new Point[][]{{new Point(1, 2), new Point(3, 4), new Point(5, 6)},
                {new Point(7, 8), new Point(9, 10)}}).execute(CutSettings.getInstance(), recorder);
        assertEquals("M1.0,2.0 L3.0,4.0 L5.0,6.0 M7.0,8.0 L9.0,10.0 end", calls.toString());

        // An outline with a hole in one SVG path is cut as two contours, each from its own start.
        Face face = new Face();
        face.setName("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\" "
                + "viewBox=\"0 0 100 100\"><path d=\"M10 10H90V90H10Z M30 30H70V70H30Z\" "
                + "fill=\"none\" stroke=\"#000\"/></svg>");
        calls.setLength(0);
        ServiceLocator.getSvgSampler().sample(face).execute(CutSettings.getInstance(), recorder);
        assertEquals(2, calls.toString().split("M", -1).length - 1);
    }

    private static final String ADDRESS = "00:11:22:33:44:55";

    /** A bonded classic device with that name; returns the socket the app will connect. */
    private static BluetoothSocket bondedCutter(String name) throws Exception {
        shadowOf((Application) context()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    private static Intent bluetoothCutIntent(String name) throws Exception {
        return new Intent(context(), CutActivity.class)
                .putExtra("bluetooth_device", new BluetoothDeviceItem(name, ADDRESS, 0))
                .putExtra("face", face("N5 Pro front")).putExtra("qrCode", CODE);
    }

    private static void reply(BluetoothSocket socket, int first, int second) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{(byte) first, (byte) second});
    }

    /** Adds what the app has sent so far to sent, without waiting; returns all sent. */
    private static byte[] drain(InputStream sink, ByteArrayOutputStream sent) {
        try {
            byte[] buffer = new byte[4096];
            int n;
            while (sink.available() > 0 && (n = sink.read(buffer)) > 0) {
                sent.write(buffer, 0, n);
            }
            synchronized (sink) {
                sink.notifyAll(); // a writer waiting for room in the pipe goes on at once
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return sent.toByteArray();
    }

    static UsbDevice usbDevice(int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "cutter", 255, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cutter", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1, productId, 0, 0, 0, "maker", "cutter",
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** The stand-in's face with that svgFile, as the face list hands it on. */
    static FaceParcel face(String svgFile) throws Exception {
        JSONArray devices = new JSONArray(new String(
                Files.readAllBytes(Paths.get("stubs/server/data/devices.json")), UTF_8));
        for (int i = 0; i < devices.length(); i++) {
            JSONArray faces = devices.getJSONObject(i).getJSONArray("faces");
            for (int j = 0; j < faces.length(); j++) {
                JSONObject json = faces.getJSONObject(j);
                if (json.getString("svgFile").equals(svgFile)) {
                    Face face = new Face();
                    face.setId(json.getLong("id"));
                    face.setSvgFile(svgFile);
                    face.setName(json.getString("name"));
                    return new FaceParcel(face);
                }
            }
        }
        throw new AssertionError("no face " + svgFile);
    }
}
