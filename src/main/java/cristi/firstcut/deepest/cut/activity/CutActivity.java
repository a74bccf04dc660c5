/*
 * Runs the cut. It reads the face and either a USB device or a Bluetooth device from the launching
 * intent, samples the face into a CutCommand and hands it to a CutTask over the chosen connection.
 * On the Bluetooth path the cutter's replies drive a small state machine: after connecting it
 * sends readyCommand, and a ready reply starts the cut. KeepAliveTask then keeps sending
 * readyCommand, and a ready reply while SENDING marks the cut done. A 60-second countdown and
 * showResult control the OK button and status text, and the lifecycle methods disconnect, cancel
 * timers and release the Bluetooth object.
 */
package cristi.firstcut.deepest.cut.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.pathsampling.SvgSampler;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.core.cutter.task.CutTask;
import cristi.firstcut.deepest.cut.service.bluetooth.BinarySocketReader;
import cristi.firstcut.deepest.cut.service.bluetooth.BluetoothDeviceItem;
import cristi.firstcut.deepest.cut.service.bluetooth.BluetoothDeviceUUID;
import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.usb2.IntentFactory;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.DeviceCallback;

import ro.creditmad.shieldup.R;

public class CutActivity extends BaseActivity {
    private TextView printResultView;
    private TextView printInfoView;

    private ProgressDialog progressDialog;

    private CountDownTimer countDownTimer;

    /**
     * Stays null on the USB path and after releaseCutter; the countdown enables OK early only
     * while it is null.
     */
    private Bluetooth cutter = null;

    /**
     * Sent after connecting, again on each non-ready reply while CONNECTED, and by KeepAliveTask;
     * toHex logs it as "1b 05 ".
     */
    private byte[] readyCommand = new byte[]{
            0x1B, 0x05
    };

    /**
     * Main-looper handler, used to delay the Bluetooth connect by 300 ms.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once per activity; a TimerTask can be scheduled only once, so startTimer must not
     * run twice on this instance.
     */
    private KeepAliveTask keepAlive = new KeepAliveTask();

    /**
     * Remaining re-sends of readyCommand while waiting for a ready reply; onDeviceConnected resets
     * it to 3 for each connection.
     */
    int retries = 3;

    /**
     * Decides how onMessage and onDeviceDisconnected react to the cutter; see CutState.
     */
    private CutState state = CutState.NONE;

    /**
     * With retries at 3, calls one to three each send readyCommand and the fourth calls cutter.disconnect()
     * instead.
     */
    public void sendReadyCommand() {
        if (retries == 0) {
            cutter.disconnect();
        } else {
            retries -= 1;
            Log.d("CutActivity", "waitForCutterReady SEND " + toHex(readyCommand));
            cutter.send(readyCommand);
        }
    }

    /**
     * Formats each byte as two lowercase hex digits and a space, so {0x1B, 0x05} becomes "1b 05 ";
     * an empty array gives an empty string.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        for (byte b : bytes) {
            // Masking after the shift drops sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and
            // -1 & 0x0f is 15, giving 'f' and then '0'.
            sb.append(hexChar[(b >> 4) & 0x0f]);
            sb.append(hexChar[b & 0x0f]);
            sb.append(" ");
        }
        return sb.toString();
    }

    private ProgressDialog createConnectingDialog() {
        ProgressDialog progressDlg = new ProgressDialog(this, R.style.DarkTheme);
        progressDlg.setTitle(getString(R.string.connecting_title));
        progressDlg.setMessage(getString(R.string.scanning_wait));
        progressDlg.setIndeterminate(true);
        // Back and outside touches do not close it; the Cancel button is the user's way out, and
        // it calls cancelConnecting.
        progressDlg.setCancelable(false);

        progressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelConnecting();
            }
        });

        return progressDlg;
    }

    /**
     * The state field decides whether a reply starts the cut, finishes it or is ignored.
     */
    private DeviceCallback cutterListener = new DeviceCallback() {

        @Override
        public void onError(int errorCode) {
            // Errors dismiss the dialog and report ERROR but leave state unchanged.
            dismissDialog();
            showResult(CutResult.ERROR, "Error " + errorCode);
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, String error) {
            Log.i("CutActivity", "onDeviceDisconnected: " + error);
            dismissDialog();
            // Only a drop before the cut starts is reported; in SENDING or DONE a disconnect shows
            // nothing here.
            if (state == CutState.CONNECTED) {
                state = CutState.NONE;
                showResult(CutResult.ERROR, error);
            }
        }

        @Override
        public void onMessage(byte[] recvBuf) {
            Log.i("CutActivity", "RECV[" + recvBuf.length + "]:" + toHex(recvBuf));

            if (state == CutState.CONNECTED) {
                // In CONNECTED, a ready reply starts the cut. Any other reply spends one retry,
                // and once retries reach 0 the cutter is disconnected, which reports ERROR through
                // onDeviceDisconnected.
                if (isReadyResponse(recvBuf)) {
                    state = CutState.SENDING;
                    startCut();
                    dismissDialog();

                } else {
                    sendReadyCommand();
                }
            } else if (state == CutState.SENDING) {

                // In SENDING, the first ready reply, such as one answering a keep-alive send, ends
                // the job: the link is dropped and SUCCESS is shown. Other replies are ignored.
                if (isReadyResponse(recvBuf)) {
                    if (cutter != null && cutter.isConnected()) {
                        cutter.disconnect();
                    }
                    // DONE is set before showResult; since onDeviceDisconnected reports only in
                    // CONNECTED, the disconnect above shows no error.
                    state = CutState.DONE;
                    showResult(CutResult.SUCCESS, null);
                }
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
            // Each new connection gets 3 retries before the first ready request is sent.
            retries = 3;
            state = CutState.CONNECTED;
            sendReadyCommand();
        }

        @Override
        public void onConnectError(BluetoothDevice bluetoothDevice, String error) {
            dismissDialog();
            showResult(CutResult.ERROR, error);
        }

    };

    private void stopCountDown() {
        Log.d("CutActivity", "destroyCountDown");

        // With no countdown started, or one already stopped, nothing changes, not even the OK
        // button.
        if (countDownTimer == null) {
            return;
        }

        // OK is enabled first, but a still-connected cutter then gets STILL_CUTTING, which
        // disables it again, so OK stays off while the Bluetooth link is up.
        okButton.setEnabled(true);

        if (cutter != null && cutter.isConnected()) {
            showResult(CutResult.STILL_CUTTING, null);
        }

        countDownTimer.cancel();
        // Nulling after cancel makes a second call return at the guard.
        countDownTimer = null;
    }

    /**
     * Works only while cutter.isConnected() holds. Any exception while configuring or sampling is shown in
     * printResultView, and the countdown and keep-alive are then not started.
     */
    private void startCut() {
        if (cutter != null && cutter.isConnected()) {
            Intent intent = getIntent();
            FaceParcel parcel = intent.getParcelableExtra("face");
            BluetoothDeviceItem device = getBluetoothDevice(intent);
            SvgSampler sampler = ServiceLocator.getSvgSampler();
            try {
                // Configuration runs before sampling and before getCutSettings is read for the log
                // and for the CutTask.
                ServiceLocator.getCutterConfigurator().configureForBluetooth(device, parcel, this);

                Log.d("CutActivity", String.format("Device : %s [%s]", device.getName(), device.getAddress()));
                Log.d("CutActivity", String.format("CutSettings : %s", ServiceLocator.getCutSettings().toString()));

                CutCommand job = sampler.sample(parcel.getFace());
                long faceId = parcel.getFace().getId();
                String user = ServiceLocator.getRegistrationService().getSavedUser(this);
                String qrCode = getIntent().getStringExtra("qrCode");
                Log.d("CutActivity", "FACE faceId=" + faceId + " user= " + user + " qrCode= " + qrCode);

                // OK is disabled before the task starts; stopCountDown or showResult turn it back
                // on.
                okButton.setEnabled(false);
                CutTask task = new CutTask(ServiceLocator.createBluetoothConnection(cutter), ServiceLocator.getQrCodeClient(), ServiceLocator.getCutSettings(), qrCode, user, faceId);
                task.execute(job);

                startCountDown();

                // The keep-alive starts after the task; its first send comes 10 s later, then one
                // every 3 s.
                keepAlive.startTimer();
            } catch (Exception e) {
                Log.d("CutActivity", "Error printing", e);
                // State is already SENDING here, and with no keep-alive running, nothing more from
                // this screen asks the cutter for a ready reply.
                printResultView.setText(e.toString());
            }
        } else {
            printInfoView.setText(R.string.usb_device_status_message_not_connected);
        }
    }

    /**
     * Dismisses the dialog without nulling progressDialog. If the link was up in CONNECTED state,
     * the disconnect also reports ERROR through onDeviceDisconnected.
     */
    private void cancelConnecting() {
        if (cutter != null) {
            try {
                if (cutter.isConnected()) {
                    cutter.disconnect();
                }
            } catch (Exception e) {
                Log.e("CutActivity", "Exception: " + e.getMessage(), e);
            }
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Nulls the field after dismissing, so repeated calls from several callbacks and onDestroy do
     * nothing.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Needs connectBluetoothSocket to have set cutter first. Without an adapter it shows a toast
     * and returns before any connect or dialog.
     */
    private void connectBluetooth(BluetoothDeviceItem device) {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The callback is attached before connecting so connect events reach cutterListener.
            cutter.setDeviceCallback(cutterListener);
            cutter.connectToAddress(device.getAddress(), false, false);
            // The dialog stays up until the first ready reply, an error or a disconnect dismisses
            // it.
            showProgressDialog();

        } catch (Exception e) {
            Log.d("CutActivity", "Error printing", e);
            printResultView.setText(e.toString());
        }
    }

    /**
     * On the USB path there is no handshake or keep-alive: the CutTask starts at once with a USB
     * connection, and cutter stays null.
     */
    private void cutOverUsb(UsbDevice device) {
        Intent intent = getIntent();
        FaceParcel parcel = intent.getParcelableExtra("face");
        SvgSampler sampler = ServiceLocator.getSvgSampler();

        Log.i("CutActivity", "USBCut ");

        try {
            ServiceLocator.getCutterConfigurator().configureForUsb(device, parcel, this);

            Log.d("CutActivity", String.format("Device : %s [%d]", device.getDeviceName(), device.getProductId()));
            Log.d("CutActivity", String.format("CutSettings : %s", ServiceLocator.getCutSettings().toString()));

            CutCommand job = sampler.sample(parcel.getFace());
            long faceId = parcel.getFace().getId();
            String user = ServiceLocator.getRegistrationService().getSavedUser(this);
            String qrCode = getIntent().getStringExtra("qrCode");
            Log.d("CutActivity", "FACE faceId=" + faceId + " user= " + user + " qrCode= " + qrCode);

            // With cutter null, onTick re-enables OK once fewer than 30 s remain.
            startCountDown();

            okButton.setEnabled(false);
            UsbCutterCheckActivity.disableCutterCompatibility();

            CutTask task = new CutTask(ServiceLocator.createUsbConnection(device, (UsbManager) getSystemService(Context.USB_SERVICE)), ServiceLocator.getQrCodeClient(), ServiceLocator.getCutSettings(), qrCode, user, faceId);
            task.execute(job);

        } catch (Exception e) {
            Log.d("CutActivity", "Error printing", e);
            printResultView.setText(e.toString());
        }

    }


    private void showProgressDialog() {
        progressDialog = createConnectingDialog();
        progressDialog.show();
    }

    /**
     * Returns null when the extra is absent, and onCreateActivity relies on that to pick the path.
     */
    private BluetoothDeviceItem getBluetoothDevice(Intent intent) {
        return intent.getParcelableExtra("bluetooth_device");
    }

    /**
     * True only for exactly the two bytes 0x30 0x03 or 0x32 0x03. && binds tighter than ||, so
     * each length check pairs with its own byte pair, and a three-byte reply never matches.
     */
    private boolean isReadyResponse(byte[] buffer) {
        return buffer.length == 2 &&
                buffer[0] == 0x30 &&
                buffer[1] == 0x03 ||

                buffer.length == 2 &&
                        buffer[0] == 0x32 &&
                        buffer[1] == 0x03;
    }

    /**
     * Prepares the link but does not connect: it sets the serial UUID, delivers callbacks on the
     * UI and uses BinarySocketReader as the reader class.
     */
    private void connectBluetoothSocket() {
        cutter = new Bluetooth(this, UUID.fromString(BluetoothDeviceUUID.PORTRAIT_SERIAL_UUID));
        cutter.setCallbackOnUI(this);
        cutter.setReader(BinarySocketReader.class);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cut);
        printResultView = findViewById(R.id.printResult);
        printInfoView = findViewById(R.id.printInfo);
        okButton = findViewById(R.id.okButton);

        Intent intent = getIntent();

        UsbDevice device = intent.getParcelableExtra("device");
        final BluetoothDeviceItem bluetoothDevice = getBluetoothDevice(intent);

        // A USB extra wins if both are present; with neither, the screen only shows its layout.
        if (device != null) {
            cutOverUsb(device);
        } else if (bluetoothDevice != null) {
            connectBluetoothSocket();
            // connectBluetooth runs 300 ms later on the main thread, after cutter has been created
            // above.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBluetooth(bluetoothDevice);
                }
            }, 300);
        }
    }

    /**
     * Clears the callbacks and drops the reference without disconnecting; onStop has already
     * disconnected a connected cutter by the time onDestroy runs.
     */
    private void releaseCutter() {
        if (cutter == null) {
            return;
        }
        cutter.setBluetoothCallback(null);
        cutter.setDiscoveryCallback(null);
        cutter.setCallbackOnUI(null);
        cutter = null;
    }

    // back button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goHome();
    }

    /**
     * Stops the countdown, opens HomeActivity with the activities above it cleared, then finishes
     * this one.
     */
    private void goHome() {
        stopCountDown();

        Intent intent = IntentFactory.newIntent(this, HomeActivity.class, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the keep-alive even if it never started; Timer.cancel and TimerTask.cancel both
        // accept that.
        keepAlive.cancel();
        dismissDialog();
        releaseCutter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (cutter != null) {
            cutter.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cutter != null) {
            // Leaving the screen drops the Bluetooth link; before the cut starts, with state
            // CONNECTED, this reports ERROR through onDeviceDisconnected.
            if (cutter.isConnected()) {
                cutter.disconnect();
            }
            cutter.onStop();
        }
    }

    /**
     * run executes on the Timer's background thread, not the main thread; cancel stops both the
     * timer and the task.
     */
    class KeepAliveTask extends TimerTask {
        Timer timer = new Timer();

        public void startTimer() {
            // The first send comes 10000 ms after the cut starts, then one every 3000 ms at a
            // fixed rate; scheduling this task a second time throws IllegalStateException.
            timer.scheduleAtFixedRate(this, 10000, 3000);
        }

        @Override
        public boolean cancel() {
            timer.cancel();
            return super.cancel();
        }

        @Override
        public void run() {
            // Read once: onDestroy clears the field on the main thread.
            Bluetooth connected = cutter;
            if (connected != null && connected.isConnected()) {
                Log.d("CutActivity", "Thread SEND " + toHex(readyCommand));
                connected.send(readyCommand);
            }
        }
    }

    private Button okButton;

    /**
     * Does the same as the back button: stops the countdown and returns home.
     */
    public void restart(View view) {
        goHome();
    }

    /**
     * SUCCESS and ERROR call stopCountDown first, which may show STILL_CUTTING; the lines after it
     * then set the final button state and text.
     */
    private void showResult(CutResult result, String message) {
        switch (result) {
            case SUCCESS:
                stopCountDown();
                okButton.setEnabled(true);
                printInfoView.setText(R.string.cutter_finish);
                break;
            case STILL_CUTTING:
                okButton.setEnabled(false);
                printInfoView.setText(R.string.waiting_cutter_operation);
                break;
            case ERROR:
                stopCountDown();
                okButton.setEnabled(true);
                printInfoView.setText(R.string.usb_device_status_message_not_connected);
                break;
        }
    }

    private void startCountDown() {
        // The countdown runs 60 s and ticks every second. seconds is millisUntilFinished / 1000,
        // so 59999 ms shows 59, and 29999 ms shows 29, the first value that enables OK on the USB
        // path.
        countDownTimer = new CountDownTimer(60000, 1000) {

            int tickCount = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                tickCount += 1;
                Log.d("CutActivity", "seconds remaining: " + seconds);
                okButton.setText(getResources().getString(R.string.taiereButton) + " (" + seconds + ")");

                if (cutter == null) {
                    if (seconds < 30) {
                        okButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onFinish() {
                Log.d("CutActivity", "done");

                // After 60 s with the link still up, this shows STILL_CUTTING; countDownTimer
                // stays set, so a later stopCountDown still runs its body.
                if (cutter != null && cutter.isConnected()) {
                    showResult(CutResult.STILL_CUTTING, null);
                }
            }
        }.start();
    }


    /**
     * NONE before connecting and after an early drop, CONNECTED while waiting for a ready reply,
     * SENDING during the cut, DONE after the closing ready reply.
     */
    public enum CutState {
        NONE, CONNECTED, READY, SENDING, DONE;
    }


    /**
     * The outcomes that showResult maps to button state and status text.
     */
    public enum CutResult {
        SUCCESS, STILL_CUTTING, ERROR
    }

}
