/*
 * Callback delivering a list of ERPublizonProductLoanStatus, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonProductLoanStatus;

import java.util.List;

public interface ERPublizonGetProductLoanStatusListResultListener {

    void getResult(List<ERPublizonProductLoanStatus> list);

    void getError(int errorCode, String errorMessage);
}
