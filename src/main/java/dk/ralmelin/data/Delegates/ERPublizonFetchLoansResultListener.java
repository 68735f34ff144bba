package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonLoan;

import java.util.HashMap;

/**
 * Success carries two maps: regular loans and subscription loans.
 */
public interface ERPublizonFetchLoansResultListener {

    void getResult(HashMap<String, ERPublizonLoan> regularLoans, HashMap<String, ERPublizonLoan> subscriptionLoans);

    void getError(int errorCode, String errorMessage);
}
