package cristi.firstcut.deepest.cut.service.bluetooth;

import android.util.Log;

import me.aflak.bluetooth.reader.SocketReader;

import java.io.IOException;
import java.io.InputStream;

public class BinarySocketReader extends SocketReader {
    public static final String TAG = BinarySocketReader.class.getSimpleName();
    private byte delimiter = 0;
    public BinarySocketReader(InputStream inputStream) {
        super(inputStream);
    }

    @Override public byte[] read() throws IOException {
        byte[] part = new byte[20];
        int read = inputStream.read(part);
        // Returns at most 20 bytes per call, copied into an array sized to what this read
        // delivered. The end of the stream means the remote side closed the link.
        Log.w(TAG, "Read : " + read);
        if (read == -1) {
            throw new IOException("End of stream: the connection was closed");
        }
        byte[] result = new byte[read];
        System.arraycopy(part, 0, result, 0, read);
        return result;
    }

    public void setDelimiter(byte delimiter) {
        this.delimiter = delimiter;
    }
}
