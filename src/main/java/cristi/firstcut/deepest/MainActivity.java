package cristi.firstcut.deepest;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.registration.activity.RegistrationActivity;
import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.usb2.IntentFactory;

/**
 * Launcher with no layout: a registered shop goes to HomeActivity, anyone else to
 * RegistrationActivity. Registration and logout come back here.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> nextClass = ServiceLocator.getRegistrationService().isRegistered(this)
                ? HomeActivity.class : RegistrationActivity.class;
        startActivity(IntentFactory.newIntent(this, nextClass, null));
        finish();
    }
}
