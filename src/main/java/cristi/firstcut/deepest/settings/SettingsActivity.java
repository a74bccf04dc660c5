/*
 * Hosts the settings: sets the layout and toolbar, then places a new SettingsFragment in the
 * content container.
 */
package cristi.firstcut.deepest.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import ro.creditmad.shieldup.R;

public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    setSupportActionBar(findViewById(R.id.toolbar));
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Runs on every onCreate, so any restored fragment is replaced by a fresh one.
    transaction.replace(R.id.content_view, new SettingsFragment());
    transaction.commit();
  }
}
