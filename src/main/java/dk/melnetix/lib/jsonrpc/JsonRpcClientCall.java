/*
 * Holds everything one JSON-RPC call needs. It is filled in through setters and then handed to
 * JsonRpcClientCallTask or JsonRpcClientMultiCallTask, which read it on the background thread.
 */
package dk.melnetix.lib.jsonrpc;

import dk.melnetix.lib.jsonrpc.client.JSONRPCSession;

import java.net.URL;

/**
 * Class to wrap call info
 */

public class JsonRpcClientCall {
    /**
     * Sent by the task as the "Melnetix-CMS-Authentication" header. When null, the header is left
     * out.
     */
    private String mAuthenticationToken;
    /**
     * Positional params. The tasks replace org.json JSONObject entries in this same array before
     * sending.
     */
    private Object[] mParams;
    private URL mUrl;
    private String mMethod;
    /**
     * Milliseconds, used for both the connect and read timeouts; if never set it is 0, which
     * HttpURLConnection treats as no limit.
     */
    private int mTimeOut;

    private JsonRpcClientCallResultListener mResultListener;

    /**
     * When set, the tasks send through this session instead of building one from the URL, and they
     * overwrite its token and connection configurator.
     */
    private JSONRPCSession jsonrpcSession = null;

    public int getTimeOut() {
        return mTimeOut;
    }

    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }

    public URL getUrl() {
        return mUrl;
    }

    public void setUrl(URL url) {
        mUrl = url;
    }

    public Object[] getParams() {
        return mParams;
    }

    public void setParams(Object[] params) {
        mParams = params;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getAuthenticationToken() {
        return mAuthenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        mAuthenticationToken = authenticationToken;
    }

    public JsonRpcClientCallResultListener getResultListener() {
        return mResultListener;
    }

    public void setResultListener(JsonRpcClientCallResultListener resultListener) {
        mResultListener = resultListener;
    }

    public JSONRPCSession getJsonrpcSession() {
        return jsonrpcSession;
    }

    public void setJsonrpcSession(JSONRPCSession jsonrpcSession) {
        this.jsonrpcSession = jsonrpcSession;
    }
}
