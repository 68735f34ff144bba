/*
 * Callback delivering one ERPublizonProduct, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonProduct;

public interface ERPublizonFetchProductResultListener {

    void getResult(ERPublizonProduct result);

    void getError(int errorCode, String errorMessage);
}
