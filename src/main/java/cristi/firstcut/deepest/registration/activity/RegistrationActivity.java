/*
 * Collects a user's registration details from a form, checks them, and sends them to the
 * registration service. On success it opens the main screen. The register button stays disabled
 * until the terms checkbox is ticked. createUser validates every field, shows a blocking progress
 * dialog, and builds the request through readText. Its callback either saves the user name and
 * starts MainActivity, or shows an error dialog and marks the field that the server error key
 * points to. A shared connectivity receiver is registered in onCreate, with a
 * NetworkUnavailableDialog as its listener, and released in onDestroy.
 */
package cristi.firstcut.deepest.registration.activity;

import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import cristi.firstcut.deepest.MainActivity;
import cristi.firstcut.deepest.registration.RegistrationCallback;
import cristi.firstcut.deepest.registration.RegistrationData;
import cristi.firstcut.deepest.registration.RegistrationService;
import cristi.firstcut.deepest.usb2.IntentFactory;
import cristi.firstcut.deepest.apierror.ApiError;
import cristi.firstcut.deepest.network.NetworkStateReceiver;
import cristi.firstcut.deepest.network.NetworkUnavailableDialog;
import cristi.firstcut.deepest.devices.activity.devicelist.ErrorMessageDialogFragment;
import cristi.firstcut.deepest.service.ServiceLocator;

import java.io.UnsupportedEncodingException;

import ro.creditmad.shieldup.R;

/**
 * Implements ErrorDialogListener so the error fragment shown in onError can report its dismissal
 * back here.
 */
public class RegistrationActivity extends AppCompatActivity implements ErrorMessageDialogFragment.ErrorDialogListener {

    /**
     * Comes from ServiceLocator's singleton getter, so the listener added in onCreate stays on it
     * until onDestroy removes it.
     */
    private NetworkStateReceiver connectivityReceiver;
    private NetworkUnavailableDialog connectivityCallback;
    /**
     * Toggling this checkbox enables or disables registerButton through tosCheckedListener.
     */
    private CheckBox tosCheckBox;
    private Button registerButton;

    /**
     * Holds the typed text's UTF-8 bytes one char per byte. The request body is encoded as
     * ISO-8859-1, which writes each such char back as its byte, so the server gets UTF-8. ASCII is
     * unchanged.
     */
    private String readText(int editId) {
        String txt = ((EditText) findViewById(editId)).getText().toString();
        try {
            byte[] bytes = txt.getBytes("UTF-8");
            return new String(bytes, "ISO-8859-1");

        } catch (UnsupportedEncodingException e) {
            return txt;
        }
    }

    /**
     * Reads every form field through readText into a new RegistrationData; createUser calls it
     * only after all fields passed validation.
     */
    private RegistrationData buildRegistrationRequest() {
        RegistrationData request = new RegistrationData();
        request.setUserName(readText(R.id.registrationUsernameText));
        request.setRetailerCode(readText(R.id.registrationRetailerCodeText));
        request.setPhoneNumber(readText(R.id.registrationPhoneText));
        request.setEmail(readText(R.id.registrationEmailText));
        request.setStreet(readText(R.id.registrationStreetText));
        // Street number and zip code are parsed with Integer.valueOf, so their text must be a
        // decimal integer or NumberFormatException is thrown; the readText re-encoding leaves
        // digits as they are, so "12" still parses to 12.
        request.setStreetNumber(Integer.valueOf(readText(R.id.registrationStreetNumberText)));
        request.setZipCode(Integer.valueOf(readText(R.id.registrationZipCodeText)));
        request.setCity(readText(R.id.registrationCityText));
        request.setCounty(readText(R.id.registrationCountyText));
        request.setCountry(readText(R.id.registrationCountryText));
        request.setTos(tosCheckBox.isChecked());

        return request;
    }

    /**
     * Fills the checkbox label with HTML terms from the registration service and makes its links
     * tappable via LinkMovementMethod. The listener reads registerButton only when the box is
     * toggled, so onCreate can assign registerButton after this call.
     */
    private void setupTosText() {
        RegistrationService registrationService = ServiceLocator.getRegistrationService();
        String tosHtml = registrationService.getTermsText(this);
        tosCheckBox.setText(Html.fromHtml(tosHtml));
        tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        tosCheckBox.setOnCheckedChangeListener(tosCheckedListener);
    }

    /**
     * Returns isValidField's verdict and, when it fails, puts the required-field error message on
     * that EditText.
     */
    private boolean validateFieldRequired(int editTextId) {
        EditText editText = findViewById(editTextId);
        boolean isValid = isValidField(editText);
        if (!isValid) {
            editText.setError(getString(R.string.registration_field_required));
        }
        return isValid;
    }

    private boolean isValidField(EditText editText) {
        boolean isValid = !editText.getText().toString().isEmpty();
        if (editText.getId() == R.id.registrationEmailText) {
            isValid = Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString()).matches();
        }
        return isValid;
    }

    public void createUser(View view) {
        boolean isValid = true;
        // Uses &= rather than && so every field is checked and flagged; with both username and
        // email empty, both show an error instead of only the first.
        isValid &= validateFieldRequired(R.id.registrationUsernameText);
        isValid &= validateFieldRequired(R.id.registrationRetailerCodeText);
        isValid &= validateFieldRequired(R.id.registrationPhoneText);
        isValid &= validateFieldRequired(R.id.registrationEmailText);
        isValid &= validateFieldRequired(R.id.registrationStreetText);
        isValid &= validateFieldRequired(R.id.registrationStreetNumberText);
        isValid &= validateFieldRequired(R.id.registrationZipCodeText);
        isValid &= validateFieldRequired(R.id.registrationCityText);
        isValid &= validateFieldRequired(R.id.registrationCountyText);
        isValid &= validateFieldRequired(R.id.registrationCountryText);
        if (!isValid) {
            return;
        }

        // Not cancelable, so it stays up while the request runs; each callback dismisses it before
        // doing anything else.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.DarkTheme);
        progressDialog.setTitle(getString(R.string.loading_title));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final RegistrationService registrationService = ServiceLocator.getRegistrationService();
        final RegistrationData registrationData = buildRegistrationRequest();
        // The callback captures registrationData so onSuccess saves the same user name that was
        // sent.
        registrationService.register(registrationData, new RegistrationCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                registrationService.saveUser(RegistrationActivity.this, registrationData.getUserName());
                // Passes the intent that started this activity to IntentFactory along with the
                // MainActivity target.
                startActivity(IntentFactory.newIntent(RegistrationActivity.this, MainActivity.class, RegistrationActivity.this.getIntent()));
            }

            @Override
            public void onError(ApiError error) {
                progressDialog.dismiss();
                // The message is resolved against the application context, once for the log and
                // again for the dialog arguments.
                Log.d("RegistrationActivity", error.resolveMessage(getApplicationContext()));
                ErrorMessageDialogFragment fragment = new ErrorMessageDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putString("errorMessage", error.resolveMessage(getApplicationContext()));
                fragment.setArguments(arguments);
                fragment.show(RegistrationActivity.this.getSupportFragmentManager(), "ErrorMessageDialogFragment");
                // Only three server error keys also mark a field. An unknown retailer marks the
                // retailer code, and an existing outlet marks the email. A duplicate user name
                // puts the server's own message on the username field. Any other error shows only
                // the dialog.
                if (error.getServerErrorKey().equals(ApiError.ServerErrorKey.RETAILER_NOT_FOUND.getKey())) {
                    EditText retailerCode = findViewById(R.id.registrationRetailerCodeText);
                    retailerCode.setError(getString(R.string.registration_retailer_invalid));
                } else if (error.getServerErrorKey().equals(ApiError.ServerErrorKey.OUTLET_ALREADY_EXISTS.getKey())) {
                    EditText email = findViewById(R.id.registrationEmailText);
                    email.setError(getString(R.string.registration_email_invalid));
                } else if (error.getServerErrorKey().equals(ApiError.ServerErrorKey.USERNAME_DUPLICATE.getKey())) {
                    EditText userName = findViewById(R.id.registrationUsernameText);
                    userName.setError(error.resolveMessage(getApplicationContext()));
                }
            }
        });
    }

    /**
     * Keeps registerButton's enabled state equal to the checkbox state.
     */
    private CompoundButton.OnCheckedChangeListener tosCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                registerButton.setEnabled(true);
            } else {
                registerButton.setEnabled(false);
            }
        }
    };

    /**
     * Only logs the tap; enabling the button is left to tosCheckedListener.
     */
    public void onCheckboxTOSTapped(View view) {
        Log.d("RegistrationActivity", "onCheckboxTOSTapped");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        tosCheckBox = findViewById(R.id.checkboxTOS);
        setupTosText();
        registerButton = findViewById(R.id.registerButton);
        // Disabled at start because tosCheckedListener fires only on later changes of the
        // checkbox.
        registerButton.setEnabled(false);

        // Adds connectivityCallback as a listener on the shared receiver and registers that
        // receiver for CONNECTIVITY_ACTION broadcasts; onDestroy undoes both steps.
        connectivityCallback = new NetworkUnavailableDialog(this);
        connectivityReceiver = ServiceLocator.getConnectivityReceiver();
        connectivityReceiver.addListener(connectivityCallback);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations from onCreate in reverse order.
        connectivityReceiver.removeListener(connectivityCallback);
        unregisterReceiver(connectivityReceiver);
    }
    /**
     * Nothing happens when the error dialog closes; field errors set in onError remain on their
     * fields.
     */
    @Override
    public void onErrorDialogDismissed(DialogFragment dialog) {

    }
}
