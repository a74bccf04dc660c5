/*
 * Drives a cutter over a UsbService in three phases. begin connects, writes a setup sequence built
 * from CutSettings while checking the cutter's status replies at two points, and then seeds the
 * shared commands text with a position. moveTo and lineTo only append coordinates to that text.
 * end writes the whole text as one 0x03-terminated block, adds closing writes and disconnects.
 * Every outgoing write passes through sendBytes, the single point a subclass overrides to redirect
 * output.
 */
package cristi.firstcut.deepest.graphtec;

import android.util.Log;

import cristi.firstcut.deepest.cutting.plotter.core.CutterDriver;
import cristi.firstcut.deepest.usb.UsbService;
import cristi.firstcut.deepest.settings.CutSettings;

import java.util.Arrays;

class GraphtecCommandWriter implements CutterDriver {
    /**
     * Written by appendPosition, moveTo and lineTo, and read by end.
     */
    protected StringBuilder commands = new StringBuilder();
    private final UsbService transport;

    GraphtecCommandWriter(UsbService transport) {
        this.transport = transport;
    }

    /**
     * Writes a request and then expects an exact two-byte reply; any other bytes throw.
     */
    private void verifyShortStatus() {
        sendBytes(new byte[]{});
        byte[] resp = new byte[2];
        readStatus(resp);
        if(resp[0] != 0x30 || resp[1] != 0x03) {
            throwUnexpectedStatus(resp);
        }
    }

    /**
     * Reads a fixed twelve-byte reply and requires every byte to match; a mismatch throws with the
     * received bytes in the message.
     */
    private void verifyLongStatus() {
        byte[] resp = new byte[12];
        readStatus(resp);
        if(resp[0] != 0x20
                || resp[1] != 0x20
                || resp[2] != 0x20
                || resp[3] != 0x20
                || resp[4] != 0x30
                || resp[5] != 0x2c
                || resp[6] != 0x20
                || resp[7] != 0x20
                || resp[8] != 0x20
                || resp[9] != 0x20
                || resp[10] != 0x30
                || resp[11] != 0x03) {
            throwUnexpectedStatus(resp);
        }
    }

    private void readStatus(byte[] resp) {
        transport.readResponse(resp);
    }

    private void throwUnexpectedStatus(byte[] resp) {
        throw new RuntimeException("Unexpected status received from cutter: " + Arrays.toString(resp));
    }

    @Override
    public void begin(CutSettings cutSettings) {
        // Connecting must come first because sendSetup both writes to the cutter and reads its
        // status.
        transport.connect();
        sendSetup(cutSettings);
        sendPadding();
        int x = Math.round(cutSettings.getHeight());
        int y = Math.round(cutSettings.getWidth());

        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));

        sendOffset(y - cutSettings.getMarginTop());

        appendPosition(x, y);
    }

    @Override
    public void end() {
        commands.append("");
        Log.d("GraphtecDriver", String.format("Commands sent to cutter: %s", commands.toString()));
        // The entire drawing goes out as one terminated block, and disconnect stays last so that
        // every closing write reaches the transport first.
        sendBytes(withTerminator(commands.toString().getBytes(), (byte) 0x03));
        sendTerminator();
        sendEmptyRaw();
        transport.disconnect();
    }

    @Override
    public void lineTo(double x, double y) {
        // Coordinates are written as Java's double text with a comma between them, so lineTo(12.5,
        // 3) adds "12.5,3.0".
        commands.append("").append(x).append(",").append(y);
    }

    @Override
    public void moveTo(double x, double y) {
        commands.append("").append(x).append(",").append(y);
    }

    /**
     * Copies the input and adds one byte, leaving the input untouched: {0x41, 0x42} with 0x03
     * gives {0x41, 0x42, 0x03}.
     */
    protected byte[] withTerminator(byte[] array, byte termChar) {
        byte[] newArray = new byte[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[newArray.length - 1] = termChar;

        return newArray;
    }

    protected void sendPadding() {
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
    }

    protected void sendBlank() {
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
    }

    protected void sendOffset(int offset) {
        sendBytes(withTerminator(("" + offset).getBytes(), (byte) 0x03));
    }

    protected void sendTerminator() {
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
    }

    protected void sendEmptyRaw() {
        sendBytes("".getBytes());
    }

    protected void sendTestHeader() {
        sendBytes(withTerminator("TT".getBytes(), (byte) 0x03));
    }

    /**
     * The order is fixed. The short status check answers the clear, and the long check runs only
     * after the whole setup sequence has been written, so any new setup write belongs before
     * verifyLongStatus.
     */
    protected void sendSetup(CutSettings cutSettings) {
        sendClear();
        verifyShortStatus();

        sendTestHeader();
        sendMedia(cutSettings.getMedia());
        sendSpeed(cutSettings.getSpeed());
        sendForce(cutSettings.getPressure());
        sendFooter();
        sendBlank();
        sendEndMarker();
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
        verifyLongStatus();
    }

    protected void appendPosition(int x, int y) {
        commands.append("").append(x).append(",").append(y).append("");
    }

    /**
     * With a null transport this throws. A subclass built with null must therefore override this
     * method as well as begin, end and sendSetup.
     */
    protected void sendBytes(byte[] bytes) {
        Log.d("GraphtecDriver", String.format("Sending command to cutter: %s", new String(bytes)));

        transport.sendCommand(bytes);
    }

    protected void sendClear() {
        sendBytes(new byte[]{});
    }

    protected void sendMedia(int media) {
        sendBytes(withTerminator(("" + media).getBytes(), (byte) 0x03));
    }

    protected void sendEndMarker() {
        sendBytes(withTerminator(("").getBytes(), (byte) 0x03));
    }

    protected void sendForce(int force) {
        sendBytes(withTerminator(("" + force).getBytes(), (byte) 0x03));
    }

    protected void sendSpeed(int speed) {
        // For speed 5 this writes the bytes of "!5" followed by 0x03.
        sendBytes(withTerminator(("!" + speed).getBytes(), (byte) 0x03));
    }

    protected void sendFooter() {
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
    }
}
