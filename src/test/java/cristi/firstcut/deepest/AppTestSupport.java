package cristi.firstcut.deepest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Shared by the tests: one stand-in server for the whole run, a clean registration store, and
 * following the activities the app starts.
 */
public final class AppTestSupport {
    private static StubServer server;

    private AppTestSupport() {
    }

    public static StubServer server() {
        if (server == null) {
            server = StubServer.start();
        }
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void saveUser(String user) {
        prefs().edit().clear().putString("user", user).commit();
    }

    public static void clearUser() {
        prefs().edit().clear().commit();
    }

    public static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("registration_preferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, while loopj's threads answer. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent the activity started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would, and brings it to resume. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent intent) {
        try {
            return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
