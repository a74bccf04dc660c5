/*
 * Shows the cut confirmation layout. Its cut handler opens CutActivity through IntentFactory,
 * passing this screen's intent, then finishes so this screen leaves the back stack.
 */
package cristi.firstcut.deepest.cut.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.usb2.IntentFactory;

import ro.creditmad.shieldup.R;

public class ConfirmCutActivity extends BaseActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_confirm_cut);
    }

    public void cut(View view) {
        Intent nextActivity = IntentFactory.newIntent(this, CutActivity.class, getIntent());
        startActivity(nextActivity);

        // Finishing after the start means back navigation from CutActivity does not come back
        // here.
        finish();
    }
}
