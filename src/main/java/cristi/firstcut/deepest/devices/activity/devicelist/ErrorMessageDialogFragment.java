/*
 * Shows an alert with a message and one button, both taken from fragment arguments or default
 * strings. When the button is pressed, it tells the host activity. The host must implement
 * ErrorDialogListener; onAttach casts the context and fails at once if it does not.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ro.creditmad.shieldup.R;

public class ErrorMessageDialogFragment extends DialogFragment {

    ErrorDialogListener listener;

    public interface ErrorDialogListener {
        void onErrorDialogDismissed(DialogFragment dialog);
    }

    /**
     * Returns the named string argument. It falls back to the resource text when there are no
     * arguments or the value is null. An empty string is kept as is.
     */
    private String getArgumentOrDefault(String argName, int defaultMessageResourceId) {
        Bundle args = this.getArguments();
        String message = this.getResources().getString(defaultMessageResourceId);
        if (args != null && args.getString(argName) != null) {
            message = args.getString(argName);
        }
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this.getActivity(), R.style.DarkTheme);
        builder.setMessage(
                this.getArgumentOrDefault("errorMessage",
                        R.string.default_error_message));
        builder.setPositiveButton(this.getArgumentOrDefault("buttonMessage",
                R.string.ok),
                (dialog, id) -> listener.onErrorDialogDismissed(ErrorMessageDialogFragment.this));
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ErrorDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ErrorMessageDialogListener");
        }
    }
}
