/*
 * Wraps a CutterConnection call in an AsyncTask. doInBackground applies the first CutCommand with
 * the stored CutSettings on a worker thread. onPostExecute then runs back on the main thread and
 * asks the QrCodeClient to consume the scanned code for the given user and face, but only when the
 * cut returned true. A failed cut leaves the code unconsumed, and the outcome of the consume call
 * is only logged.
 */
package cristi.firstcut.deepest.core.cutter.task;

import android.os.AsyncTask;
import android.util.Log;

import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.cutting.plotter.core.CutterConnection;
import cristi.firstcut.deepest.qrcode.QrCallback;
import cristi.firstcut.deepest.qrcode.QrCodeClient;
import cristi.firstcut.deepest.settings.CutSettings;

/**
 * Runs one cut off the main thread. Once the cut went through, the scanned QR code is consumed.
 */
public class CutTask extends AsyncTask<CutCommand, Void, Boolean> {
    private final CutterConnection connection;
    private final QrCodeClient qrCodeClient;
    private final CutSettings cutSettings;
    private final String qrCode;
    private final String user;
    private final long faceId;

    public CutTask(CutterConnection connection, QrCodeClient qrCodeClient, CutSettings cutSettings,
                   String qrCode, String user, long faceId) {
        this.connection = connection;
        this.qrCodeClient = qrCodeClient;
        this.cutSettings = cutSettings;
        this.qrCode = qrCode;
        this.user = user;
        this.faceId = faceId;
    }

    @Override
    protected Boolean doInBackground(CutCommand... cutCommands) {
        try {
            // Only the first command is used. If none is passed, the index error is also a
            // RuntimeException, so it is caught and counts as a failed cut.
            connection.apply(cutCommands[0], cutSettings);
            return true;
        } catch (RuntimeException e) {
            Log.e("CutTask", "Cut failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean cut) {
        // doInBackground returns only true or false, so unboxing here never meets null.
        if (!cut) {
            return;
        }
        qrCodeClient.consume(qrCode, user, faceId, new QrCallback() {
            @Override
            public void onSuccess() {
                Log.i("CutTask", "QR code consumed: " + qrCode);
            }

            @Override
            public void onFailure(int statusCode) {
                Log.e("CutTask", "QR code " + qrCode + " not consumed, status " + statusCode);
            }
        });
    }
}
