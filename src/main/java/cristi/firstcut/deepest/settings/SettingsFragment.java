/*
 * Settings screen built from an XML preference resource. The speed and pressure seek bars write
 * new values into the shared cut settings, and a button logs the user out. Seek-bar changes go
 * through processSetting, which accepts only Integer values and tells the preference whether to
 * keep the change. Logout checks the saved user with the username service; on success or error
 * alike it clears the registration preferences and restarts the app at MainActivity in a new task.
 */
package cristi.firstcut.deepest.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import cristi.firstcut.deepest.MainActivity;
import cristi.firstcut.deepest.registration.RegistrationCallback;
import cristi.firstcut.deepest.apierror.ApiError;
import cristi.firstcut.deepest.usb2.IntentFactory;
import cristi.firstcut.deepest.registration.UsernameService;
import cristi.firstcut.deepest.service.ServiceLocator;

import ro.creditmad.shieldup.R;

public class SettingsFragment extends PreferenceFragmentCompat {
  private static final String TAG = SettingsFragment.class.getSimpleName();

  private void logout() {
    // Captured before the request so that both callbacks can use it.
    final FragmentActivity activity = getActivity();
    ServiceLocator.getUsernameService().checkUsername(
        UsernameService.getSavedUser(activity.getApplicationContext()),
        new RegistrationCallback() {
          @Override
          public void onSuccess() {
            restartApp(activity);
          }

          @Override
          public void onError(ApiError error) {
            // Log out locally even when the request fails
            restartApp(activity);
          }

        }
    );
  }

  /**
   * Callback that receives a setting value once it has been checked to be an Integer.
   */
  private interface ValueConsumer<T> {
    void accept(T value);
  }

  private boolean onSpeedChanged(Preference preference, Object newValue) {
    return processSetting(newValue, (value) -> ServiceLocator.getCutSettings().setSpeed(value));
  }

  private boolean onPressureChanged(Preference preference, Object newValue) {
    return processSetting(newValue, (value) -> ServiceLocator.getCutSettings().setPressure(value));
  }

  /**
   * Returning false makes the preference drop the change, so neither the stored value nor the cut
   * settings move. For example, an Integer 25 is logged, passed to the consumer and accepted,
   * while a String is logged with its class name and rejected.
   */
  private boolean processSetting(Object newValue, ValueConsumer<Integer> valueConsumer) {
    if (newValue instanceof Integer) {

      Integer value = null;
      try {
        value = (Integer) newValue;
      } catch (NumberFormatException nfe) {
        Log.e(TAG, "SeekBarPreference is a Integer, but it caused a NumberFormatException");
        return false;
      }
      Log.d(TAG, "processSetting: " + newValue);
      valueConsumer.accept(value);

      return true;
    }

    final String newClass = newValue.getClass().getName();
    Log.e(TAG, "SeekBarPreference is not a Integer, it is " + newClass);
    return false;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    // Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.preferences);

    // The null checks let the resource leave out either seek bar.
    SeekBarPreference speed = findPreference("speed_key");
    if (speed != null) {
      speed.setShowSeekBarValue(true);
      // Showing the value lets the user see the exact number that reaches the cut settings.
      speed.setOnPreferenceChangeListener(this::onSpeedChanged);
    }

    SeekBarPreference pressure = findPreference("pressure_key");
    if (pressure != null) {
      pressure.setShowSeekBarValue(true);
      pressure.setOnPreferenceChangeListener(this::onPressureChanged);
    }


    // Not null-checked, unlike the seek bars, so the resource must define this key.
    ButtonPreference logout = getPreferenceScreen().findPreference("logout_button_key");

    logout.setClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        logout();
      }
    });
  }

  private void restartApp(FragmentActivity activity) {


    // Clearing this private file removes the registration data saved under it before the restart.
    SharedPreferences settings = activity.getSharedPreferences(
        "registration_preferences", Context.MODE_PRIVATE);

    // commit writes synchronously, so the data is gone before the new task starts.
    settings.edit().clear().commit();

    // restart
    final Intent intent = IntentFactory.newIntent(activity.getApplicationContext(), MainActivity.class, null);
    // NEW_TASK with CLEAR_TASK drops every activity of the existing task, so MainActivity opens as
    // the only one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Started from the activity: the fragment may be detached by the time the answer arrives.
    activity.startActivity(intent);
    // Closes this activity and the ones below it that share its affinity.
    activity.finishAffinity();

  }
}
