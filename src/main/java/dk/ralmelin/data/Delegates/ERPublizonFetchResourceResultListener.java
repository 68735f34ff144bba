/*
 * Callback delivering ERPublizonResource values in a HashMap keyed by String, or an error code and
 * message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonResource;

import java.util.HashMap;

public interface ERPublizonFetchResourceResultListener {

    void getResult(HashMap<String, ERPublizonResource> result);

    void getError(int errorCode, String errorMessage);
}
