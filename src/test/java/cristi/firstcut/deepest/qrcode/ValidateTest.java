/*
 * Checks how BarcodeProcessingActivity handles the result of the scan it starts. A valid code,
 * checked with the server for the saved user, leads to FixareFilmActivity with the code and the
 * face passed on. Codes the server rejects show a tagged failure dialog: its positive button
 * starts another scan, and its negative button returns home. A cancelled scan, or a result with an
 * unexpected result code, shows the default failure text. Results are injected with Robolectric's
 * receiveResult against the request the activity actually started, and each dialog is waited for
 * by its tag.
 */
package cristi.firstcut.deepest.qrcode;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.vision.barcode.Barcode;

import cristi.firstcut.deepest.cut.activity.FixareFilmActivity;
import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.model.Face;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.qrcode.activity.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ro.creditmad.shieldup.R;

/** Validating a scanned code with the stand-in server, and the failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class ValidateTest {
    private static final String DIALOG_TAG = "BarcodeReadingFailedDialogFragment";

    @Before
    public void setUp() {
        server();
        saveUser("known.user");
    }

    @Test
    public void unusedCodeIsValidatedAndOpensFixareFilm() {
        Face face = new Face();
        face.setId(7);
        // The face given at launch must reach FixareFilmActivity unchanged, as id 7 shows.
        Intent start = new Intent().putExtra("face", new FaceParcel(face));
        BarcodeProcessingActivity processing = launch(BarcodeProcessingActivity.class, start);

        // Result code 0 with a code is what the capture screen returns on a successful scan.
        shadowOf(processing).receiveResult(scanStarted(processing), 0, scanned("QR-0001"));
        // Validation with the server completes asynchronously, so the next activity appears only
        // after polling.
        waitFor(() -> shadowOf(processing).peekNextStartedActivity() != null);

        Intent next = nextStarted(processing);
        assertEquals(FixareFilmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("QR-0001", next.getStringExtra("qrCode"));
        assertEquals(7, ((FaceParcel) next.getParcelableExtra("face")).getFace().getId());
        assertTrue(processing.isFinishing());
        // Launching the next screen checks that FixareFilmActivity can start with the extras it
        // was given.
        follow(next);
    }

    @Test
    public void unknownOrUsedCodeShowsReasonRetryScansAgainHomeGoesHome() {
        BarcodeProcessingActivity processing = launch(BarcodeProcessingActivity.class, new Intent());
        shadowOf(processing).receiveResult(scanStarted(processing), 0, scanned("QR-9999"));
        DialogFragment unknown = waitForDialog(processing, null);
        assertEquals(processing.getString(R.string.qr_code_unknown), message(unknown));

        // Retry starts a new scan, which scanStarted on the next line consumes and answers.
        click(unknown, DialogInterface.BUTTON_POSITIVE);
        shadowOf(processing).receiveResult(scanStarted(processing), 0, scanned("QR-USED-0005"));
        // Passing the previous fragment stops the wait from returning the old dialog still
        // registered under the tag.
        DialogFragment used = waitForDialog(processing, unknown);
        assertEquals(processing.getString(R.string.qr_code_already_used), message(used));

        click(used, DialogInterface.BUTTON_NEGATIVE);
        Intent home = nextStarted(processing);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(processing.isFinishing());
    }

    /** Rules: other statuses (404 and 409 are above); a scan with no code, or another result code. */
    @Test
    public void failureMessages() {
        // A status with no specific message, such as 500, maps to the generic validation failure
        // text.
        assertEquals(context().getString(R.string.qr_code_validation_failed),
                new ScanErrorMapper(context()).getErrorMessage(500));

        BarcodeProcessingActivity processing = launch(BarcodeProcessingActivity.class, new Intent());
        String fallback = processing.getString(R.string.barcode_failure_default);
        // A cancelled scan with no data must still show a dialog, with the default text.
        shadowOf(processing).receiveResult(scanStarted(processing), Activity.RESULT_CANCELED, null);
        DialogFragment closed = waitForDialog(processing, null);
        assertEquals(fallback, message(closed));

        click(closed, DialogInterface.BUTTON_POSITIVE);
        // Even with a valid code, RESULT_OK (-1) gives the default text: only result code 0 is
        // treated as a scan.
        shadowOf(processing).receiveResult(scanStarted(processing), Activity.RESULT_OK, scanned("QR-0001"));
        assertEquals(fallback, message(waitForDialog(processing, closed)));
    }

    private static Intent scanStarted(Activity processing) {
        // The for-result start is also recorded in the plain started list. Both are taken off
        // here, so a later nextStarted returns the intent that follows, such as the home intent.
        IntentForResult scan = shadowOf(processing).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // receiveResult matches results by the request intent, and the activity's own request code
        // must be the one expected here.
        assertEquals(9001, scan.requestCode);
        nextStarted(processing); // the same start, in the plain list
        return scan.intent;
    }

    private static Intent scanned(String code) {
        Barcode barcode = new Barcode();
        barcode.rawValue = code;
        // The key "Barcode" is the one the capture screen uses for its result.
        return new Intent().putExtra("Barcode", barcode);
    }

    private static DialogFragment waitForDialog(BarcodeProcessingActivity activity, DialogFragment previous) {
        waitFor(() -> {
            DialogFragment f =
                    (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            // Accepts only a new fragment whose dialog has been created and is showing, since add
            // and show do not happen at once.
            return f != null && f != previous && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    private static String message(DialogFragment dialog) {
        // AlertDialog puts its message text in android.R.id.message.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Runs the work the button posted, such as dismissal, a new scan or navigation, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
