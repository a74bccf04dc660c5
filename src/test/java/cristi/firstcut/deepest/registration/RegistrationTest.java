/*
 * Robolectric tests drive the registration screen, which the test reaches by launching
 * MainActivity with no saved user. They fill its ten form fields, then check three things: the
 * validation done on the screen, a registration that succeeds and moves on to the home screen, and
 * how server refusals are shown. Every case has to tick the terms checkbox before the register
 * button works. Each case opens a new activity and waits with waitFor for results that arrive from
 * the server.
 */
package cristi.firstcut.deepest.registration;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cristi.firstcut.deepest.MainActivity;
import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.registration.activity.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ro.creditmad.shieldup.R;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The order of these fields must match the values array in fill, because fill gives FIELDS[i]
     * the value values[i]. Reordering one list without the other puts wrong values in the fields.
     */
    private static final int[] FIELDS = {R.id.registrationUsernameText,
            R.id.registrationRetailerCodeText, R.id.registrationPhoneText,
            R.id.registrationEmailText, R.id.registrationStreetText,
            R.id.registrationStreetNumberText, R.id.registrationZipCodeText,
            R.id.registrationCityText, R.id.registrationCountyText, R.id.registrationCountryText};
    /**
     * A field rather than a local, because the waitFor lambda assigns it and a lambda cannot
     * assign a local variable.
     */
    private Intent next;

    @Before
    public void setUp() {
        server();
        clearUser();
    }

    @After
    public void tearDown() {
        // Removes the user that the success case registers, so a later case can submit "new.shop"
        // again without being told the name is taken.
        server().users().remove("new.shop");
    }

    @Test
    public void registerWaitsForTermsAndRejectsBadFieldsLocally() {
        RegistrationActivity reg = open();
        // The register button stays disabled until the terms checkbox is clicked.
        assertFalse(reg.findViewById(R.id.registerButton).isEnabled());
        reg.findViewById(R.id.checkboxTOS).performClick();
        assertTrue(reg.findViewById(R.id.registerButton).isEnabled());
        // The count is taken before any submit, so the last assert can prove that no rejected form
        // added a user.
        int users = server().users().size();

        // The email value has no "@", and the screen is expected to mark it with the
        // field-required message while leaving the valid user name unmarked.
        fill(reg, "new.shop", "RET-1001", "shop.example.com");
        reg.findViewById(R.id.registerButton).performClick();
        assertEquals(context().getString(R.string.registration_field_required),
                field(reg, R.id.registrationEmailText).getError().toString());
        assertNull(field(reg, R.id.registrationUsernameText).getError());

        // An empty user name makes fill blank all ten fields, so each id in FIELDS must now carry
        // an error.
        fill(reg, "", "", "");
        reg.findViewById(R.id.registerButton).performClick();
        for (int id : FIELDS) {
            assertNotNull(field(reg, id).getError());
        }
        // No dialog and an unchanged user count show that the form was stopped on the screen and
        // never reached the server's error handling.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(users, server().users().size());
    }

    @Test
    public void goodFormRegistersSavesUserAndGoesHome() throws Exception {
        RegistrationActivity reg = submit("RET-1001", "new.shop", "new.shop@example.com");
        // Registration answers asynchronously, so waitFor polls until the activity starts another
        // one and keeps that intent in next.
        waitFor(() -> (next = nextStarted(reg)) != null);
        // Checks that the escaped non-ASCII city letter from fill reaches the stored addressModel
        // unchanged.
        assertEquals("Bra\u0219ov", server().users().get("new.shop")
                .getJSONObject("addressModel").getString("city"));
        assertEquals("new.shop", prefs().getString("user", null));
        // After registering, the app goes back to MainActivity, which then forwards to
        // HomeActivity because a user is now saved.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(),
                nextStarted(follow(next)).getComponent().getClassName());
    }

    @Test
    public void serverErrorsShowDialogAndMarkField() {
        int users = server().users().size();
        // Retailer "RET-9999" is unknown to the server. The dialog and the field carry different
        // strings here.
        check("RET-9999", "new.shop", "new.shop@example.com", R.string.retailer_not_found_error,
                R.id.registrationRetailerCodeText, R.string.registration_retailer_invalid);
        // "known.user" is already taken, so the same duplicate message appears in the dialog and
        // on the user name field.
        check("RET-1001", "known.user", "new.shop@example.com", R.string.duplicate_username_error,
                R.id.registrationUsernameText, R.string.duplicate_username_error);
        // The retailer is valid, but the email belongs to known.user, so the server reports the
        // outlet as already existing and the email field is marked.
        check("RET-2002", "new.shop", "known.user@example.com", R.string.outlet_already_exists_error,
                R.id.registrationEmailText, R.string.registration_email_invalid);
        assertEquals(users, server().users().size());
    }

    private static void check(String retailer, String user, String email, int message,
                              int fieldId, int fieldError) {
        // Each call opens a new activity, so a field error from the previous call cannot leak into
        // this one.
        RegistrationActivity reg = submit(retailer, user, email);
        assertEquals(context().getString(message), dialogMessage(reg));
        assertEquals(context().getString(fieldError), field(reg, fieldId).getError().toString());
    }

    private static RegistrationActivity submit(String retailer, String user, String email) {
        RegistrationActivity reg = open();
        // The checkbox starts unchecked on a new screen, so one click checks it.
        reg.findViewById(R.id.checkboxTOS).performClick();
        fill(reg, user, retailer, email);
        reg.findViewById(R.id.registerButton).performClick();
        return reg;
    }

    private static RegistrationActivity open() {
        // setUp cleared the user, so MainActivity is expected to start the registration screen,
        // and follow opens that started intent.
        return follow(nextStarted(launch(MainActivity.class, new Intent())));
    }

    private static String dialogMessage(RegistrationActivity reg) {
        // The error dialog fragment is added only after the server answers, so this waits for its
        // tag before reading the dialog.
        waitFor(() -> reg.getSupportFragmentManager()
                .findFragmentByTag("ErrorMessageDialogFragment") != null);
        Dialog dialog = ((DialogFragment) reg.getSupportFragmentManager()
                .findFragmentByTag("ErrorMessageDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static EditText field(RegistrationActivity reg, int id) {
        return reg.findViewById(id);
    }

    /** An empty user name empties every field. */
    private static void fill(RegistrationActivity reg, String user, String retailer, String email) {
        // These are in FIELDS order. Phone, street, number, zip code, city, county and country are
        // fixed; only user name, retailer and email vary between cases.
        String[] values = {user, retailer, "0712345678", email, "Main Street", "12", "01234",
                "Bra\u0219ov", "Bra\u0219ov", "Romania"};
        for (int i = 0; i < FIELDS.length; i++) {
            field(reg, FIELDS[i]).setText(user.isEmpty() ? "" : values[i]);
        }
    }
}
