package dk.melnetix.lib.jsonrpc;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import dk.melnetix.lib.jsonrpc.client.JSONRPCSession;
import dk.melnetix.lib.jsonrpc.client.JSONRPCSessionException;
import dk.melnetix.lib.jsonrpc.client.JSONRPCSessionOptions;
import dk.melnetix.lib.jsonrpc.processing.ManagedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class JsonRpcClientMultiCallTask extends ManagedAsyncTask<JsonRpcClientCall, Void, List<JSONRPC2Response>> {
    public static final String TAG = JsonRpcClientMultiCallTask.class.getName();

    private JsonRpcClientCallResultListener mResultListener;

    /**
     * Post the calls as one batch using JsonRpcClient
     *
     * @param jsonRpcClientCalls JsonRpcClientCall objects to use posting
     * @return list of JSONRPC2Response objects, null unless more than one call was given
     */
    @Override
    protected List<JSONRPC2Response> doInBackground(JsonRpcClientCall... jsonRpcClientCalls) {

        if(jsonRpcClientCalls.length > 0) {
            JsonRpcClientCall call = jsonRpcClientCalls[0];
        }

        try {
            // The listener, URL and session settings come from the first call only. Other calls
            // contribute just their method and params.
            mResultListener = jsonRpcClientCalls[0].getResultListener();

            JSONRPCSession jsonRpcClient = new JSONRPCSession(jsonRpcClientCalls[0].getUrl());
            new JSONRPCSessionOptions();
            // A single call is not sent. null is returned, and onPostExecute turns that into a
            // RuntimeException.
            if(jsonRpcClientCalls.length > 1) {
                JSONRPC2Request request = null;

                // Structure the requests for multiCall
                List<Object> multiCallRequest = new ArrayList<>();
                for(JsonRpcClientCall call : jsonRpcClientCalls) {
                    if(call.getParams() == null || call.getParams().length == 0) {
                        request = new JSONRPC2Request(call.getMethod(), UUID.randomUUID().toString());
                        multiCallRequest.add(request);
                    } else {
                        // Params go out as given. org.json objects are not converted here.
                        request = new JSONRPC2Request(call.getMethod(), Arrays.asList(call.getParams()), UUID.randomUUID().toString());
                        multiCallRequest.add(request);
                    }
                }
                return jsonRpcClient.send(multiCallRequest);
            }
        } catch (JSONRPCSessionException e) {
            // A session failure is only printed, then null is returned.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Task completed - return result to listener
     * @param jsonrpc2Responses  The result of JSON-call wrapped as JSONRPC2Response
     */
    @Override
    protected void onPostExecute(List<JSONRPC2Response> jsonrpc2Responses) {
        super.onPostExecute(jsonrpc2Responses);

        // Failures throw on the main thread instead of calling callFailed.
        if (mResultListener == null)
            throw new RuntimeException("JsonRpcClientResultListener is null");

        if (jsonrpc2Responses == null)
            throw new RuntimeException("result is null");

        mResultListener.callCompleted(jsonrpc2Responses);
    }
}
