/*
 * Callback for a read-later add: bare success, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

public interface ERPublizonAddToReadLaterListResultListener {

    void getResult();

    void getError(int errorCode, String errorMessage);
}
