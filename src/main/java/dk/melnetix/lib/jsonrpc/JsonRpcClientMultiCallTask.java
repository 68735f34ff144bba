package dk.melnetix.lib.jsonrpc;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import dk.melnetix.lib.jsonrpc.client.JSONRPCSession;
import dk.melnetix.lib.jsonrpc.client.JSONRPCSessionException;
import dk.melnetix.lib.jsonrpc.processing.ManagedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class JsonRpcClientMultiCallTask extends ManagedAsyncTask<JsonRpcClientCall, Void, List<JSONRPC2Response>> {
    public static final String TAG = JsonRpcClientMultiCallTask.class.getName();

    private JsonRpcClientCallResultListener mResultListener;
    private JSONRPCSessionException mException = null;

    /**
     * Post the calls as one batch using JsonRpcClient
     *
     * @param jsonRpcClientCalls JsonRpcClientCall objects to use posting
     * @return list of JSONRPC2Response objects, null on a session failure
     */
    @Override
    protected List<JSONRPC2Response> doInBackground(JsonRpcClientCall... jsonRpcClientCalls) {

        try {
            // The listener, URL or session, token and timeout come from the first call only, as in
            // the single-call task. Other calls contribute just their method and params.
            mResultListener = jsonRpcClientCalls[0].getResultListener();

            JSONRPCSession jsonRpcClient = jsonRpcClientCalls[0].getJsonrpcSession() != null
                    ? jsonRpcClientCalls[0].getJsonrpcSession() : new JSONRPCSession(jsonRpcClientCalls[0].getUrl());
            jsonRpcClient.setAuthenticationToken(jsonRpcClientCalls[0].getAuthenticationToken());
            jsonRpcClient.setConnectionConfigurator(connection -> {
                connection.setConnectTimeout(jsonRpcClientCalls[0].getTimeOut());
                connection.setReadTimeout(jsonRpcClientCalls[0].getTimeOut());
            });
            // A single call goes out as a batch of one.
            if(jsonRpcClientCalls.length > 0) {
                JSONRPC2Request request = null;

                // Structure the requests for multiCall
                List<Object> multiCallRequest = new ArrayList<>();
                for(JsonRpcClientCall call : jsonRpcClientCalls) {
                    if(call.getParams() == null || call.getParams().length == 0) {
                        request = new JSONRPC2Request(call.getMethod(), UUID.randomUUID().toString());
                        multiCallRequest.add(request);
                    } else {
                        // org.json parameters are converted in place, as in the single-call task.
                        Object[] parameters = call.getParams();
                        for (int i = 0; i < parameters.length; i++) {
                            if (parameters[i] instanceof JSONObject)
                                parameters[i] = JsonRpcClientCallTask.convertFromOrgJson((JSONObject) parameters[i]);
                        }
                        request = new JSONRPC2Request(call.getMethod(), Arrays.asList(parameters), UUID.randomUUID().toString());
                        multiCallRequest.add(request);
                    }
                }
                return jsonRpcClient.send(multiCallRequest);
            }
        } catch (JSONRPCSessionException e) {
            // A session failure is kept for onPostExecute, then null is returned.
            e.printStackTrace();
            mException = e;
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

        // A missing listener throws on the main thread; a session failure goes to callFailed.
        if (mResultListener == null)
            throw new RuntimeException("JsonRpcClientResultListener is null");

        if (mException != null) {
            mResultListener.callFailed(mException.getMessage());
            return;
        }

        if (jsonrpc2Responses == null)
            throw new RuntimeException("result is null");

        mResultListener.callCompleted(jsonrpc2Responses);
    }
}
