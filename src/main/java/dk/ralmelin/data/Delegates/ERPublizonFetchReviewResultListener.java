/*
 * Callback delivering one ERPublizonReview, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonReview;

public interface ERPublizonFetchReviewResultListener {

    void getResult(ERPublizonReview result);

    void getError(int errorCode, String errorMessage);
}
