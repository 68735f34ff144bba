/*
 * Callback delivering one ERPublizonSearchResult, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;

public interface ERPublizonSearchResultListener {

    void getResult(ERPublizonSearchResult result);

    void getError(int errorCode, String errorMessage);
}
