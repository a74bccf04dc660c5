/*
 * Collects a whole cut job in memory and sends it over a Bluetooth connection in one write. It
 * reuses the command sequence of GraphtecCommandWriter but replaces every step that would touch
 * the USB transport, which it sets to null: begin skips connecting, sendSetup skips both status
 * checks, end skips disconnecting, and sendBytes appends to a byte buffer. Callers run begin, then
 * the inherited moveTo and lineTo, then end, and only then flushToDevice.
 */
package cristi.firstcut.deepest.graphtec;

import android.util.Log;

import cristi.firstcut.deepest.settings.CutSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import me.aflak.bluetooth.Bluetooth;

public class BufferedGraphtecDriver extends GraphtecCommandWriter {
    private static final String LOG_TAG = "";
    private final Bluetooth connection;
    /**
     * Created by begin, so a sendBytes call before begin meets a null buffer.
     */
    ByteArrayOutputStream buffer;

    public BufferedGraphtecDriver(Bluetooth connection) {
        super(null);
        this.connection = connection;
    }

    /**
     * Each byte becomes two lowercase hex digits and a space; the mask after the shift drops
     * sign-extended bits, so byte -1 gives "ff " and 0x03 gives "03 ".
     */
    private static String toHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();

        char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        for (byte aByte : bytes) {
            hex.append(hexChars[aByte >> 4 & 15]);
            hex.append(hexChars[aByte & 15]);
            hex.append(" ");
        }

        return hex.toString();
    }

    @Override
    public void begin(CutSettings cutSettings) {
        buffer = new ByteArrayOutputStream();
        sendSetup(cutSettings);
        sendPadding();
        int x = Math.round(cutSettings.getHeight());
        int y = Math.round(cutSettings.getWidth());

        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));

        // With a width of 300.4 and a top margin of 10, y rounds to 300 and the offset written is
        // 290.
        sendOffset(y - cutSettings.getMarginTop());

        appendPosition(x, y);
    }

    @Override
    public void end() {
        commands.append("");
        Log.d(LOG_TAG, String.format("Commands sent to cutter: %s", commands.toString()));
        sendBytes(withTerminator(commands.toString().getBytes(), (byte) 0x03));
        sendTerminator();
        sendEmptyRaw();
    }

    @Override
    protected void sendEmptyRaw() {
        super.sendEmptyRaw();
    }

    @Override
    protected void sendSetup(CutSettings cutSettings) {
        sendClear();

        sendTestHeader();
        sendMedia(cutSettings.getMedia());
        sendSpeed(cutSettings.getSpeed());
        sendForce(cutSettings.getPressure());
        sendFooter();
        sendBlank();
        sendEndMarker();
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
        sendBytes(withTerminator("".getBytes(), (byte) 0x03));
    }

    @Override
    protected void sendBytes(byte[] bytes) {
        Log.d(LOG_TAG, String.format("Sending command to cutter: %s ==> %s", new String(bytes), toHex(bytes)));
        try {
            // ByteArrayOutputStream.write(byte[]) is declared through OutputStream to throw
            // IOException, hence the catch.
            buffer.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the buffered bytes as one block, then flushes the socket stream. The buffer is kept
     * afterwards, so only the next begin starts a fresh job. With no connection nothing is sent.
     */
    public void flushToDevice() {
        if (connection != null) {
            try {
                byte[] data = buffer.toByteArray();
                connection.send(data);
                connection.getSocket().getOutputStream().flush();

            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception " + e.getMessage(), e);
                // The caller must not take the cut as delivered.
                throw new RuntimeException(e);
            }
        }
    }
}
