/*
 * Callback delivering a list of ERPublizonCuratedTopic on success, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopic;

import java.util.List;

public interface ERPublizonFetchCuratedFeedResultListener {

    void getResult(List<ERPublizonCuratedTopic> topic);

    void getError(int errorCode, String errorMessage);
}
