/*
 * Subclasses put their setup in onCreateActivity instead of overriding onCreate. The base runs it
 * right after the framework's own onCreate. It also adds one options menu to every screen; the
 * Settings item is handled here, and every other item is passed on to the default handling.
 */
package cristi.firstcut.deepest.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import cristi.firstcut.deepest.settings.SettingsActivity;

import ro.creditmad.shieldup.R;

/**
 * Shared base of the app's screens: each builds its content in onCreateActivity, and the action
 * bar's Settings item opens SettingsActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void onCreateActivity(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the subclass sees an initialised activity and any restored
        // state.
        onCreateActivity(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true makes the inflated menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Items other than Settings go to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }
}
