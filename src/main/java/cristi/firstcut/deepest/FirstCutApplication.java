package cristi.firstcut.deepest;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application class. appContext lets code without a Context, such as
 * ApiErrorParser, read resources.
 */
public class FirstCutApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
