/*
 * Callback delivering one ERPublizonProductLoanStatus, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonProductLoanStatus;

public interface ERPublizonGetProductLoanStatusResultListener {

    void getResult(ERPublizonProductLoanStatus result);

    void getError(int errorCode, String errorMessage);
}
