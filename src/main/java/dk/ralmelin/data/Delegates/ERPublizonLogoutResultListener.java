/*
 * Callback for logout: bare success, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

public interface ERPublizonLogoutResultListener {
    void getLogout();

    void getError(int errorCode, String errorMessage);
}
