/*
 * Checks where MainActivity goes on launch: with no saved user it starts RegistrationActivity, and
 * with one it starts HomeActivity.
 */
package cristi.firstcut.deepest;

import static cristi.firstcut.deepest.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.registration.activity.RegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        server();
    }

    @Test
    public void withoutSavedUserStartGoesToRegistration() {
        // clearUser empties the whole registration store, so no user saved by an earlier test
        // remains.
        clearUser();
        MainActivity main = launch(MainActivity.class, new Intent());
        Intent next = nextStarted(main);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // Following the intent launches the target screen too, so the test also fails if that
        // screen throws while starting.
        follow(next);
    }

    @Test
    public void withSavedUserStartGoesHome() {
        saveUser("known.user");
        MainActivity main = launch(MainActivity.class, new Intent());
        Intent next = nextStarted(main);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        follow(next);
    }
}
