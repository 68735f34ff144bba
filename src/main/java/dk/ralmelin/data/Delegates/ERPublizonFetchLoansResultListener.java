package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonLoan;

import java.util.HashMap;

/**
 * Success carries two maps: current loans and returned loans.
 */
public interface ERPublizonFetchLoansResultListener {

    void getResult(HashMap<String, ERPublizonLoan> loansHashMap, HashMap<String, ERPublizonLoan> returnedLoansHashMap);

    void getError(int errorCode, String errorMessage);
}
