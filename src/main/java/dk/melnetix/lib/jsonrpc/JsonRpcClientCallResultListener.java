package dk.melnetix.lib.jsonrpc;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.util.List;

/**
 * Listener for asynchronous JsonRplClient calls
 */

public interface JsonRpcClientCallResultListener {
    /**
     * Callback when call has completed
     * @param result    The result from service
     */
    void callCompleted(JSONRPC2Response result);
    /**
     * Used by the multi-call task. It gets one response per call, in call order.
     */
    void callCompleted(List<JSONRPC2Response> result);
    /**
     * Only the single-call task calls this. The message is prefixed with the method name.
     */
    void callFailed(String message);
}
