/*
 * Wraps calls to the server's JSON-RPC interface behind one shared instance obtained from
 * getInstance(). Each public method builds a fresh InfoGalleryJsonRpcClientCall, sets the
 * listener, the remote method name, the token currently held by InfoGalleryManager and the
 * parameters, and then hands it to a new JsonRpcClientCallTask. The methods return at once without
 * a value, and the outcome reaches the caller only through the listener. No state is kept between
 * calls apart from the single instance.
 */
package dk.melnetix.lib.infoobject.jsonrpc;

import android.os.AsyncTask;
import android.os.Build;

import dk.melnetix.lib.infoobject.InfoGalleryManager;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCall;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallResultListener;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallTask;

public class InfoGalleryJsonRpcClient {

	public static final String TAG = "dk.melnetix.lib.infoobject.jsonrpc.InfoGalleryJsonRpcClient";
	
	private static InfoGalleryJsonRpcClient mInstance;
	
	/**
	 * Creates the instance lazily on first use. Because the constructor is private, every caller
	 * shares this one object.
	 */
	public static InfoGalleryJsonRpcClient getInstance() {
		if (mInstance == null) {
			mInstance = new InfoGalleryJsonRpcClient();
		}
		return mInstance;
	}
	
	private InfoGalleryJsonRpcClient() {
		
	}
	
	
	
	/**
	 * The three values go to the server as a positional array in the order customerId, apiKey,
	 * deviceName, so changing that order changes what the server receives. The call still carries
	 * whatever token the manager holds at this moment.
	 */
	public void authenticate(JsonRpcClientCallResultListener listener, String customerId, String apiKey, String deviceName) {
		InfoGalleryJsonRpcClientCall call = new InfoGalleryJsonRpcClientCall();
		call.setResultListener(listener);
		call.setMethod("authenticate");
		call.setAuthenticationToken( InfoGalleryManager.getInstance().getAuthenticationToken() );
		
		Object[] params = new Object[3];
		params[0] = customerId;
		params[1] = apiKey;
		params[2] = deviceName;
	
		
		call.setParams(params);

		JsonRpcClientCallTask task = new JsonRpcClientCallTask();
		task.execute(call);
	}
	
	/**
	 * The caller's array is passed through unchanged, so it must already match the parameters the
	 * remote method expects. The same holds for the other search methods.
	 */
	public void searchInfoObjects(JsonRpcClientCallResultListener listener, Object[] params) {
		InfoGalleryJsonRpcClientCall call = new InfoGalleryJsonRpcClientCall();
		call.setResultListener(listener);
		call.setMethod("searchInfoObjects");
		call.setAuthenticationToken( InfoGalleryManager.getInstance().getAuthenticationToken() );	

		call.setParams(params);

		JsonRpcClientCallTask task = new JsonRpcClientCallTask();
		task.execute(call);
	}
	
	public void searchGalleries(JsonRpcClientCallResultListener listener, Object[] params) {
		InfoGalleryJsonRpcClientCall call = new InfoGalleryJsonRpcClientCall();
		call.setResultListener(listener);
		call.setMethod("searchGalleries");
		call.setAuthenticationToken( InfoGalleryManager.getInstance().getAuthenticationToken() );	

		call.setParams(params);

		JsonRpcClientCallTask task = new JsonRpcClientCallTask();
		task.execute(call);	
	}
	
	public void searchChannels(JsonRpcClientCallResultListener listener, Object[] params) {
		InfoGalleryJsonRpcClientCall call = new InfoGalleryJsonRpcClientCall();
		call.setResultListener(listener);
		call.setMethod("searchChannels");
		call.setAuthenticationToken( InfoGalleryManager.getInstance().getAuthenticationToken() );	

		call.setParams(params);

		JsonRpcClientCallTask task = new JsonRpcClientCallTask();
		task.execute(call);	
	}
	
	public void searchMedia(JsonRpcClientCallResultListener listener, Object[] params) {
		InfoGalleryJsonRpcClientCall call = new InfoGalleryJsonRpcClientCall();
		call.setResultListener(listener);
		call.setMethod("searchMedia");
		call.setAuthenticationToken( InfoGalleryManager.getInstance().getAuthenticationToken() );	

		call.setParams(params);

		JsonRpcClientCallTask task = new JsonRpcClientCallTask();
		
		// From Honeycomb on, AsyncTask.execute runs tasks one after another on a shared serial
		// executor. Media searches use the thread pool so they can run alongside other calls
		// rather than queue behind them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);
		else
			task.execute(call);
	}
	
}
