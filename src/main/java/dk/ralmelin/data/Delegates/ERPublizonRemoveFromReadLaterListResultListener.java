/*
 * Callback for a read-later removal: bare success, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

public interface ERPublizonRemoveFromReadLaterListResultListener {

    void getResult();

    void getError(int errorCode, String errorMessage);
}
