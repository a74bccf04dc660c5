/*
 * Robolectric tests for the settings screen. They open it from the home menu, move its seek bars
 * so that the speed and pressure reach the cut settings held by ServiceLocator, refuse change
 * values that are not Integers, and log out. Logging out empties the preferences and restarts
 * MainActivity in a cleared task. The cut settings are reached statically, so resetCutSettings
 * puts back speed 10 and pressure 33 after each test; the third test relies on those exact
 * starting values. Logout starts nothing until the server answers, so the tests wait with waitFor.
 */
package cristi.firstcut.deepest.settings;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import cristi.firstcut.deepest.MainActivity;
import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.registration.activity.RegistrationActivity;
import cristi.firstcut.deepest.service.ServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ro.creditmad.shieldup.R;

/** The settings screen: opened from the action bar, cut speed and pressure, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        server();
    }

    @After
    public void resetCutSettings() {
        // The first test moves speed to 9 and pressure to 31. The third test expects 10 and 33 to
        // be untouched, so these values must be restored after every test.
        ServiceLocator.getCutSettings().setSpeed(10);
        ServiceLocator.getCutSettings().setPressure(33);
    }

    @Test
    public void openedFromActionBarSeekBarsSetTheNextCut() {
        saveUser("known.user");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // clickMenuItem returns true only when the activity handled the settings item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        Intent next = nextStarted(home);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = follow(next);

        // One DPAD_LEFT press lowers the bar by one step: speed goes from 10 to 9.
        press(seekBar(settings, "speed_key"), KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(9, ServiceLocator.getCutSettings().getSpeed());
        press(seekBar(settings, "pressure_key"), KeyEvent.KEYCODE_DPAD_LEFT); // a step of 2 on 1..33
        // Pressure starts at 33 after the reset, so one step down gives 31.
        assertEquals(31, ServiceLocator.getCutSettings().getPressure());

        // The list binds the info row and the seek bars again, as after a change.
        RecyclerView list = fragment(settings).getListView();
        // The first three rows are bound again with no assert; the case passes as long as binding
        // throws nothing.
        for (int position = 0; position < 3; position++) {
            ((PreferenceGroupAdapter) list.getAdapter()).onBindViewHolder(
                    (PreferenceViewHolder) list.findViewHolderForAdapterPosition(position), position);
        }
    }

    @Test
    public void logoutChecksUserClearsRegistrationAndRestarts() {
        saveUser("known.user");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        Intent restart = logout(settings);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking keeps only these two flags, so any other flag set on the intent cannot fail the
        // check.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        // Logout empties every preference, not just the saved user.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(settings.isFinishing());

        MainActivity main = follow(restart);
        // The preferences are now empty, so MainActivity sends the user on to registration.
        assertEquals(RegistrationActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /**
     * Rules: a value that is not an Integer is refused; logout goes on when the server refuses,
     * and when the screen was left before the answer.
     */
    @Test
    public void nonIntegerRefusedAndLogoutWhateverTheAnswer() {
        // A user name the server does not hold, so the logout check is refused.
        saveUser("nobody.known");
        // Built with an ActivityController rather than launch, so the test can pause, stop and
        // destroy the screen before the answer comes.
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(left.get().findViewById(R.id.logout_button).performClick());
        left.pause().stop().destroy();
        // The restart must still be started even though the activity was destroyed before the
        // server answered.
        waitFor(() -> shadowOf(left.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(left.get()).getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());

        saveUser("nobody.known");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        SeekBarPreference speed = fragment(settings).findPreference("speed_key");
        // A String and a Long are both refused. callChangeListener returns false, and the cut
        // settings keep 10 and 33.
        assertFalse(speed.callChangeListener("5"));
        SeekBarPreference pressure = fragment(settings).findPreference("pressure_key");
        assertFalse(pressure.callChangeListener(5L));
        assertEquals(10, ServiceLocator.getCutSettings().getSpeed());
        assertEquals(33, ServiceLocator.getCutSettings().getPressure());

        assertEquals(MainActivity.class.getName(), logout(settings).getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());
    }

    private static Intent logout(SettingsActivity settings) {
        View button = settings.findViewById(R.id.logout_button);
        assertTrue(button.performClick());
        // The restart waits for the server's answer.
        assertNull(shadowOf(settings).peekNextStartedActivity());
        // waitFor polls until the server's answer lets the restart intent appear.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        return nextStarted(settings);
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        // The preference fragment is the one placed in the content_view container.
        return (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_view);
    }

    private static SeekBar seekBar(SettingsActivity settings, String key) {
        RecyclerView list = fragment(settings).getListView();
        // The adapter maps a preference key to its row. findViewHolderForAdapterPosition gives
        // null for a row that is not laid out, so this needs the row on screen.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.seekbar);
    }

    private static void press(SeekBar seekBar, int keyCode) {
        // Down and up are sent as a pair, the way a real key press arrives.
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
