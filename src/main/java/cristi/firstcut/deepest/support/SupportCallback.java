/*
 * Receives whether the running app version is supported, as SupportCheck reports it.
 */
package cristi.firstcut.deepest.support;

public interface SupportCallback {
    void onUnsupported();

    void onSupported();
}
