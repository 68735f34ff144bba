/*
 * Generic callback: success with no data, or error with a code and message.
 */
package dk.ralmelin.data.Delegates;

public interface ERPublizonSimpleResultListener {

    void success();

    void error(int errorCode, String errorMessage);
}
