/*
 * Provides the server URL, user and password through native methods in native-lib, loaded at class
 * initialization.
 */
package cristi.firstcut.deepest.service;

public final class ServerConfig {
    static {
        System.loadLibrary("native-lib");
    }

    public native String getServerUrl();

    public native String getServerUser();

    public native String getServerPassword();
}
