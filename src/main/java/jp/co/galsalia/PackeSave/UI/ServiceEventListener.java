/*
 * Callbacks a hosted fragment exposes for service events, back presses and its request code.
 * BaseFragment supplies default implementations.
 */
package jp.co.galsalia.PackeSave.UI;

public interface ServiceEventListener {
    void onServiceConnected();

    void onServiceDisconnected();

    void onStatusUpdated();

    void onResultReceived(int statusCode, boolean[] outFlags);

    boolean handleBackPress();

    int getRequestCode();
}
