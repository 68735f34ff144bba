/*
 * Callback delivering a single String result, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

public interface ERPublizonGetLinkForFacebookResultListener {

    void getResult(String result);

    void getError(int errorCode, String errorMessage);
}
