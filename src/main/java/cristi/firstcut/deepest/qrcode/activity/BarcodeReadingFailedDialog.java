package cristi.firstcut.deepest.qrcode.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ro.creditmad.shieldup.R;

/**
 * Tells the user a scan failed and offers to scan again or go home. The message comes from the
 * "errorMessageKey" argument, or a default text when it is missing. The host activity must
 * implement {@link RetryListener}.
 */
public class BarcodeReadingFailedDialog extends DialogFragment {

    private RetryListener listener;

    public interface RetryListener {
        void onRetry();

        void onDismissToHome();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (RetryListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args != null ? args.getString("errorMessageKey") : null;
        if (message == null) {
            message = getString(R.string.barcode_failure_default);
        }
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.barcode_retry, (dialog, which) -> listener.onRetry())
                .setNegativeButton(R.string.barcode_home,
                        (dialog, which) -> listener.onDismissToHome())
                .create();
    }
}
