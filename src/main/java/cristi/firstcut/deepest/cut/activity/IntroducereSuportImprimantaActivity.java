/*
 * Shows the printer-support step layout; goToNextStep opens ConfirmCutActivity through
 * IntentFactory with the current intent, then finishes this screen.
 */
package cristi.firstcut.deepest.cut.activity;

import android.os.Bundle;
import android.view.View;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.usb2.IntentFactory;

import ro.creditmad.shieldup.R;

public class IntroducereSuportImprimantaActivity extends BaseActivity {
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_introducere_suport_imprimanta);
    }

    public void goToNextStep(View view) {
        startActivity(IntentFactory.newIntent(this, ConfirmCutActivity.class, getIntent()));
        finish();
    }
}
