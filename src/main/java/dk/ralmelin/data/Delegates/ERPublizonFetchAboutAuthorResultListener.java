/*
 * Callback delivering an ERPublizonAuthor on success, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonAuthor;

public interface ERPublizonFetchAboutAuthorResultListener {

    void getAboutAuthor(ERPublizonAuthor author);

    void getError(int errorCode, String errorMessage);
}
