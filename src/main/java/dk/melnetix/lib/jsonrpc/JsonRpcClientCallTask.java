/*
 * Runs one JSON-RPC request off the main thread and reports the outcome to the call's listener on
 * the main thread. doInBackground copies the listener and timeout from the JsonRpcClientCall into
 * fields, then builds or reuses a JSONRPCSession and keeps any session exception in mException.
 * onPostExecute reads those fields to choose between callFailed and callCompleted. The inner
 * configurator reads mTimeOut, so the timeout has to be copied before send opens the connection.
 */
package dk.melnetix.lib.jsonrpc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import dk.melnetix.lib.jsonrpc.client.ConnectionConfigurator;
import dk.melnetix.lib.jsonrpc.client.JSONRPCSession;
import dk.melnetix.lib.jsonrpc.client.JSONRPCSessionException;
import dk.melnetix.lib.jsonrpc.processing.ManagedAsyncTask;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.UUID;

import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.json.JSONObject;

/**
 * Async background task to make calls using JsonRplClient
 */

public class JsonRpcClientCallTask extends ManagedAsyncTask<JsonRpcClientCall, Void, JSONRPC2Response> {
    public static final String TAG = JsonRpcClientCallTask.class.getName();

    private JSONRPCSessionException mException = null;

    private JsonRpcClientCall mCall;
    /**
     * Default that holds only until doInBackground copies the call's own timeout over it.
     */
    private int mTimeOut                        = 60000;
    private JsonRpcClientCallResultListener mResultListener;

    /**
     * Post the call using JsonRpcClient
     *
     * @param jsonRpcClientCalls JsonRpcClientCall object to use posting
     * @return JSONRPC2Response object (a wrapped jsonobject)
     */
    @Nullable
    @Override
    protected JSONRPC2Response doInBackground(@Nullable JsonRpcClientCall... jsonRpcClientCalls) {

        // On a missing call, mResultListener is never assigned, so onPostExecute can only log
        // "call null gave exception: Call empty or null".
        if (jsonRpcClientCalls == null || jsonRpcClientCalls.length <= 0 || jsonRpcClientCalls[0] == null) {
            mException = new JSONRPCSessionException("Call empty or null");
            return null;
        }
        JSONRPC2Response response = null;
        try {
            mCall = jsonRpcClientCalls[0];
            mResultListener = mCall.getResultListener();
            mTimeOut = mCall.getTimeOut();

            JSONRPCSession jsonRpcClient        = null;

            if (mCall.getJsonrpcSession() != null) {
                jsonRpcClient = mCall.getJsonrpcSession();
            } else {
                jsonRpcClient = new JSONRPCSession(mCall.getUrl());
            }

            // These setters also overwrite the token and configurator on a reused session, and a
            // null token drops the header. The configurator runs after the session applies its
            // option timeouts, so mTimeOut replaces them.
            jsonRpcClient.setAuthenticationToken(mCall.getAuthenticationToken());
            jsonRpcClient.setConnectionConfigurator(new MyConnectionConfigurator());

            JSONRPC2Request request                 = null;
            if (mCall.getParams() == null || mCall.getParams().length == 0) {
                request = new JSONRPC2Request(mCall.getMethod(), UUID.randomUUID().toString());
            } else if(jsonRpcClient.getURL().toString().equals("https://backend.example/v5/endoflife-android.php")) {
                request = new JSONRPC2Request(mCall.getMethod(), UUID.randomUUID().toString());
            } else {
                // org.json parameters are converted in place
                Object[] parameters                 = mCall.getParams();
                for (int i = 0; i < parameters.length; i++) {
                    if (parameters[i] instanceof JSONObject)
                        parameters[i] = convertFromOrgJson((JSONObject) parameters[i]);
                }
                // Arrays.asList wraps the same array, so the converted values go out positionally
                // as a JSON array.
                request = new JSONRPC2Request(mCall.getMethod(), Arrays.asList(parameters), UUID.randomUUID().toString());
            }

            response = jsonRpcClient.send(request);

        } catch (JSONRPCSessionException e) {
            mException = e;
            return null;
        }

        return response;
    }

    /**
     * Convert an org.json JSONObject into a net.minidev.json JSONObject that can be used for parameter creation
     * in client.
     *
     * @param orgJsonParameter  org.json JSONObject to convert
     * @return converted net.minidev.json JSONObject
     */
    @NonNull
    static net.minidev.json.JSONObject convertFromOrgJson(@NonNull JSONObject orgJsonParameter) {
        JSONParser parser                               = new JSONParser(1984);
        net.minidev.json.JSONObject modifiedParameter   = new net.minidev.json.JSONObject();

        // On a ParseException the stack trace is printed and the empty object created above is
        // returned instead.
        try {
            modifiedParameter = (net.minidev.json.JSONObject) parser.parse(orgJsonParameter.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return modifiedParameter;
    }

    /**
     * Task completed - return result to listener
     * @param jsonrpc2Response  The result of JSON-call wrapped as JSONRPC2Response
     */
    @Override
    protected void onPostExecute(@Nullable JSONRPC2Response jsonrpc2Response) {
        super.onPostExecute(jsonrpc2Response);

        // With no listener there is nowhere to report, so any stored exception is only logged
        // together with the method name.
        if (mResultListener == null) {
            if(mException != null) {
                Log.e(TAG, "JsonRpcClientResultListener is null and call " + (mCall != null ? mCall.getMethod() : null) + " gave exception: " + mException.getMessage());
            } else {
                Log.e(TAG, "JsonRpcClientResultListener is null");
            }
            return;
        }

        // The failure message is prefixed with the method, for example "getBalance: Network
        // exception: ...".
        if (mException != null){
            mResultListener.callFailed(mCall.getMethod() + ": " + mException.getMessage());
            return;
        }

        if (jsonrpc2Response == null) {
            mResultListener.callFailed(mCall.getMethod() + ": result is null");
            return;
        }

        // An IllegalStateException thrown by the listener is logged instead of propagating on the
        // main thread.
        try {
            mResultListener.callCompleted(jsonrpc2Response);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException for call " + mCall.getMethod() + " caught: " + ex.getMessage());
        }
    }

    /**
     * Sets both the connect and read timeouts to mTimeOut when the session opens its connection
     * inside send.
     */
    private class MyConnectionConfigurator implements ConnectionConfigurator {
        @Override
        public void configure(@NonNull HttpURLConnection connection) {
            connection.setConnectTimeout(mTimeOut);
            connection.setReadTimeout(mTimeOut);
        }
    }
}
