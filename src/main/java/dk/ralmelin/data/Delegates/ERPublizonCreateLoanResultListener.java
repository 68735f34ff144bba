/*
 * Callback for creating a loan: bare success, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

public interface ERPublizonCreateLoanResultListener {

    void getResult();

    void getError(int errorCode, final String errorMessage);
}
