/*
 * Callback delivering a list of ERPublizonTopic, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonTopic;

import java.util.List;

public interface ERPublizonFetchTopicFeedResultListener {

    void getResult(List<ERPublizonTopic> result);

    void getError(int errorCode, String errorMessage);
}
