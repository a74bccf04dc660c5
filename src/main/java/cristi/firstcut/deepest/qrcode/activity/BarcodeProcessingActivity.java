/*
 * Runs the scan-and-validate flow without a screen of its own. On creation it starts the barcode
 * scanner for a result. It then sends the scanned raw value, together with the saved user, to the
 * QR code client. If validation succeeds, it forwards this activity's intent, which now carries
 * the QR code, to FixareFilmActivity. Every failure shows a non-cancelable retry dialog, where a
 * retry restarts the scanner and a dismissal returns home.
 */
package cristi.firstcut.deepest.qrcode.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import cristi.firstcut.deepest.cut.activity.FixareFilmActivity;
import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.qrcode.QrCallback;
import cristi.firstcut.deepest.qrcode.QrCodeClient;
import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.usb2.IntentFactory;

public class BarcodeProcessingActivity extends AppCompatActivity implements BarcodeReadingFailedDialog.RetryListener {

    private void launchBarcodeScan() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);

        // This request code must match the check in onActivityResult, otherwise the scan result is
        // passed to the superclass and dropped.
        startActivityForResult(intent, 9001);
    }

    private void returnToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP brings an existing HomeActivity to the front and clears the activities above
        // it. finish() also removes this activity in case it is not among them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showNoQrCodeDialog(String message) {
        Log.d("BarCodeProcessing","showNoQRCodeDialog message: " + message);
        // A null message marks a scan that produced no usable result. A non-null message is the
        // text mapped from a validation failure status.
        final BarcodeReadingFailedDialog dialog = new BarcodeReadingFailedDialog();
        // Since the dialog cannot be cancelled, the user has to leave through either retry or
        // dismiss.
        dialog.setCancelable(false);
        final Bundle args = new Bundle();
        args.putString("errorMessageKey", message);
        dialog.setArguments(args);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        dialog.show(fragmentManager, "BarcodeReadingFailedDialogFragment");
    }

    @Override
    public void onDismissToHome() {
        returnToHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BarCodeProcessing","onActivityResult");
        if (requestCode == 9001) {
            // The scanner signals success with CommonStatusCodes.SUCCESS. Any other code counts as
            // a failed read.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.d("BarCodeProcessing","Barcode read: " + barcode.rawValue);
                    final QrCodeClient qrCodeClient = ServiceLocator.getQrCodeClient();
                    final String savedUser = ServiceLocator.getRegistrationService().getSavedUser(this);
                    // The code is stored on this activity's own intent before validation, so
                    // onSuccess can forward it together with the extras this activity was started
                    // with.
                    getIntent().putExtra("qrCode", barcode.rawValue);
                    qrCodeClient.validate(barcode.rawValue, savedUser, 23260L, new QrCallback() {
                        @Override
                        public void onSuccess() {
                            startActivity(IntentFactory.newIntent(BarcodeProcessingActivity.this, FixareFilmActivity.class, getIntent()));
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            // ScanErrorMapper turns the failure status into the message the retry
                            // dialog shows.
                            showNoQrCodeDialog(new ScanErrorMapper(BarcodeProcessingActivity.this).getErrorMessage(statusCode));
                        }
                    });

                } else {
                    showNoQrCodeDialog(null);
                }
            } else {
                // Every result code other than SUCCESS counts as a failed read and gets the same
                // dialog as a success that came back without data.
                showNoQrCodeDialog(null);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("BarCodeProcessing","on create");
        // The scanner starts as soon as the activity is created, because this activity only
        // coordinates the scan and its result.
        launchBarcodeScan();
    }

    @Override
    public void onRetry() {
        // A retry starts a fresh scan under the same request code, so its result comes back
        // through the same onActivityResult path.
        launchBarcodeScan();
    }

}
