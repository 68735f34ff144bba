/*
 * Callback delivering a list of library strings, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import java.util.List;

public interface ERPublizonFetchLibraryListResultListener {

    void getLibraryList(List<String> list);

    void getError(int errorCode, String errorMessage);
}
