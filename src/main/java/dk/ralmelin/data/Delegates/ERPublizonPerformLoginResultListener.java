/*
 * Callback delivering an ERPublizonLogin on success, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ERPublizonLogin;

public interface ERPublizonPerformLoginResultListener {

    void getLogin(ERPublizonLogin login);

    void getError(final int errorCode, final String errorMessage);
}
