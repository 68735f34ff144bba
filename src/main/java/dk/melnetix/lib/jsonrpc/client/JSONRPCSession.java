package dk.melnetix.lib.jsonrpc.client;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client session for communication with a JSON-RPC 2.0 server.
 *
 * <p>Usually used to send a request, receive a response (synchronous mode):
 *
 * <pre>
 * JSONRPCSession client = new JSONRPCSession(new URL("http://server.example/"));
 *
 * String method = "getBalance";
 * 
 * Map&lt;String,Object&gt; params = new HashMap&lt;String,Object&gt;();
 * params.put("currency", "USD");
 * params.put("account", 123);
 *
 * JSONRPC2Request request = new JSONRPC2Request(method, params, 1);
 *
 * JSONRPC2Response response = client.send(request);
 *
 * String balance = response.getResult().toString();
 * </pre>
 */
public class JSONRPCSession {

    /**
     * The log tag.
     */
    public static final String TAG = JSONRPCSession.class.getName();

	private URL url;
	
	private JSONRPCSessionOptions options;
	
	private ConnectionConfigurator connectionConfigurator;
	
	private RawResponseInspector responseInspector;
	
	
	/**
	 * Creates a new JSON-RPC client for the specified URL.
	 *
	 * @param url The JSON-RPC server URL (required). Must be of HTTP or HTTPS
	 *            type pointing to a JSON-RPC endpoint.
	 */
	public JSONRPCSession(final URL url) {

        // Only http and https are accepted, in any case. url is dereferenced here, so it must not
        // be null.
        if (! url.getProtocol().equalsIgnoreCase("http") && ! url.getProtocol().equalsIgnoreCase("https")) {

            throw new IllegalArgumentException("The URL protocol must be HTTP or HTTPS");
        }

        this.url = url;

		options = new JSONRPCSessionOptions();

		connectionConfigurator = null;
	}
	
	
	/**
	 * Cached SSL socket factory.
	 */
	private static SSLSocketFactory trustAllSocketFactory = createTrustAllSocketFactory();
	
	
	/**
	 * Creates an SSL socket factory backed by the platform's default
	 * trust managers.
	 *
	 * @return The SSL socket factory, {@code null} on exception.
	 */
	public static SSLSocketFactory createTrustAllSocketFactory() {

		// This runs once when the class loads. The result is null if any step fails, and HTTPS
		// connections with trustsAllCerts then fail in createURLConnection.
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			return sc.getSocketFactory();
		} catch (Exception e) {
			return null;
		}
	}
	

	/**
	 * Posts the specified string to an output stream of a HTTP URL
	 * connection.
	 *
	 * @param con     The URL connection.
	 * @param message The message to post.
	 *
	 * @throws JSONRPCSessionException An I/O exception ocurred.
	 * @throws UnsupportedOperationException Cannot pass output, unchangeable method
	 */
	private static void postString(final URLConnection con, final String message)
		throws JSONRPCSessionException {
		
		try {			
			// The body is always UTF-8. Closing the writer ends the request body before the
			// response is read.
			OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
			wr.write(message);
			wr.flush();
			wr.close();

		} catch (IOException e ) {

			// Code 1 marks network errors in this class, 2 a rejected content type and 3 an
			// invalid response.
			throw new JSONRPCSessionException("Network exception: " + e.getMessage(),
			                           JSONRPCSessionException.NETWORK_EXCEPTION, e);
		}
	}


    private String authenticationToken;

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }


    /**
	 * Gets the URL of the JSON-RPC server this client uses.
	 *
	 * @return The JSON-RPC server URL.
	 */
	public URL getURL() {

        return url;
    }


	/**
	 * Sets the URL of the JSON-RPC server this client uses.
	 *
	 * @param url The JSON-RPC server URL (required). Must be of HTTP or HTTPS
	 *            type pointing to a JSON-RPC endpoint.
	 */
	public void setURL(final URL url) {

        // Only null is checked here; the constructor's protocol check is not repeated.
        if (url == null) {
            throw new IllegalArgumentException("The server URL must not be null");
        }

        this.url = url;
    }


	/**
	 * Gets the current options for the client session.
	 *
	 * @return The client session options.
	 */
	public JSONRPCSessionOptions getOptions() {

        return options;
    }


	/**
	 * Sets new options for the client session.
	 *
	 * @param options The client session options. Must not be {@code null}.
	 */
	public void setOptions(final JSONRPCSessionOptions options) {

        if (options == null) {
            throw new IllegalArgumentException("The client session options must not be null");
        }

        this.options = options;
    }


	/**
	 * Gets the currently set HTTP connection configurator.
	 *
	 * @return The HTTP connection configurator, {@code null} if none is
	 *         specified.
	 */
	public ConnectionConfigurator getConnectionConfigurator() {

        return connectionConfigurator;
    }
	
	
	/**
	 * Sets a HTTP connection configurator to customise connection parameters 
	 * of the {@link java.net.HttpURLConnection} instances before JSON-RPC 
	 * requests are made with them. Strong enough to allow addition of custom 
	 * HTTP headers, modification of standard headers, setting a custom user 
	 * agent, connect and read timeouts, even SSL works.
	 * 
	 * <p>The HttpURLConnection instance passed to the
	 * {@link ConnectionConfigurator#configure} method should not be
	 * modified directly.
	 * 
	 * @param configurator The HTTP configurator.
	 */
	public void setConnectionConfigurator(final ConnectionConfigurator configurator) {
	
		connectionConfigurator = configurator;
	}
	
	
	/**
	 * Gets the currently set raw HTTP response inspector.
	 * 
	 * @return The raw HTTP response inspector, {@code null} if none is 
	 *         specified.
	 */
	public RawResponseInspector getRawResponseInspector() {
	
		return responseInspector;
	}
	
	
	/**
	 * Sets a raw HTTP response inspector for analysing the HTTP status codes, 
	 * headers and entity before any JSON-RPC parsing is attempted.
	 * 
	 * @param inspector The raw HTTP response inspector.
	 */
	public void setRawResponseInspector(final RawResponseInspector inspector) {
	
		responseInspector = inspector;
	}
	
	
	/**
	 * Sets the standard headers (as host and charset).
	 *
	 * @param con The URL connection to apply the headers to.
	 * 
	 * @throws JSONRPCSessionException Invalid header set.
	 */
	private void applyHeaders(final URLConnection con)
		throws JSONRPCSessionException {

		// Headers are set before the configurator runs, so a configurator can override any of
		// them.
		con.setRequestProperty("Accept-Charset", "UTF-8");

		if (options.getRequestContentType() != null) {
			con.setRequestProperty("Content-Type", options.getRequestContentType());
		}

		if (options.getOrigin() != null) {
			con.setRequestProperty("Origin", options.getOrigin());
		}

		if (options.enableCompression()) {
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");
		}

		// Set authentication token
		if(authenticationToken != null) {
			con.setRequestProperty("Melnetix-CMS-Authentication", authenticationToken);
		}
	}
	
	
	/**
	 * Creates a URL connection.
	 *
	 * @return The URL connection.
	 *
	 * @throws JSONRPCSessionException An I/O exception ocurred.
	 */
    private URLConnection createURLConnection()
	    throws JSONRPCSessionException {

	    URLConnection con;

        try {
            // Without a proxy in the options the system default is used.
            if (options.getProxy() != null)
		        con = url.openConnection(options.getProxy());
            else
                con = url.openConnection();

	    } catch (IOException e) {

		    throw new JSONRPCSessionException("Network exception: " + e.getMessage(),
			    JSONRPCSessionException.NETWORK_EXCEPTION, e);
	    }

	    
	    // These option timeouts are applied first. A configurator such as the call task's replaces
	    // them.
	    con.setConnectTimeout(options.getConnectTimeout());
	    con.setReadTimeout(options.getReadTimeout());
	    
	    // Set the appropriate HTTP parameters
	    applyHeaders(con);
	    
	    // Start the output
	    con.setDoOutput(true);
	    
	    // If HTTPS connection and option for trusting all certs use the 
	    // cached socket factory
	    if (con instanceof HttpsURLConnection && options.trustsAllCerts()) {
		
		    // One factory shared by all sessions and connections.
		    SSLSocketFactory factory = trustAllSocketFactory;
	    
		    if (factory == null) {
			    throw new JSONRPCSessionException("Couldn't obtain SSL socket factory");
		    }
	    
		    ((HttpsURLConnection)con).setSSLSocketFactory(factory);
	    }
	    
	    // Apply custom HTTP settings if any
	    if (connectionConfigurator != null) {
		    
		    // The cast relies on the constructor's http/https check.
		    connectionConfigurator.configure((HttpURLConnection)con);
	    }
	        
	    return con;
    }
    

    /**
     * Reads a raw HTTP response from the specified URL connection.
     *
     * @param con The URL connection.
     *
     * @return The raw response.
     *
     * @throws JSONRPCSessionException Network exception while reading the
     *                           response.
     */
    private RawResponse readRawResponse(final URLConnection con)
	    throws JSONRPCSessionException {

	    RawResponse rawResponse;

	    try {
		    // A failure while reading the response becomes a network error, code 1.
		    rawResponse = RawResponse.parse((HttpURLConnection) con);

	    } catch (IOException e) {

		    throw new JSONRPCSessionException("Network exception: " + e.getMessage(),
			    JSONRPCSessionException.NETWORK_EXCEPTION, e);
	    }

        // Got it, call inspector if set
        if (responseInspector != null)
	        responseInspector.inspect(rawResponse);

        return rawResponse;
    }

    
	/**
	 * Sends a JSON-RPC 2.0 request and waits for the response. Notifications
	 * are not supported here.
	 * 
	 * @param request The outgoing JSON-RPC 2.0 request. Must not be 
	 *                {@code null} or a JSON-RPC 2.0 notification.
	 *                                  
	 * @return The incoming JSON-RPC 2.0 response.
	 * 
	 * @throws JSONRPCSessionException Network exception.
	 */
	public JSONRPC2Response send(JSONRPC2Request request)
		throws JSONRPCSessionException {

		// Each send opens a new connection. No connection state carries over between calls.
		URLConnection con = createURLConnection();

        try {
            // An UnsupportedOperationException from posting is rethrown as JSONRPCSessionException
            // without a code.
            postString(con, request.toString());
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            throw new JSONRPCSessionException(e.getMessage());
        }

        RawResponse rawResponse = readRawResponse(con);
	    
        String contentType = rawResponse.getContentType();

	    // Make sure the response's content-type is accepted
	    if (! options.isAllowedResponseContentType(contentType)) {

		    String msg;

		    if (contentType == null)
			    msg = "Missing Content-Type header in the HTTP response";
		    else
			    msg = "Unexpected \"" + contentType + "\" content type of the HTTP response";

		    throw new JSONRPCSessionException(msg,
			    JSONRPCSessionException.UNEXPECTED_CONTENT_TYPE);
	    }

	    JSONRPC2Response response;

	    try {
		    // A body that is not a valid JSON-RPC 2.0 response throws with code 3.
		    response = JSONRPC2Response.parse(rawResponse.getContent(),
			    options.preservesParseOrder(),
			    options.ignoresVersion(),
			    options.parsesNonStdAttributes());

	    } catch (JSONRPC2ParseException e) {

		    throw new JSONRPCSessionException("Invalid JSON-RPC 2.0 response",
			    JSONRPCSessionException.BAD_RESPONSE,
			    e);
	    }

	    // Check the ID, do NOT allow null id if error is null
	    Object requestID = request.getID();
	    Object responseID = response.getID();

	    // IDs match by string form, so "1" and 1 count as equal. Both null also matches. Parse
	    // error, invalid request and internal error responses are accepted with any ID, because
	    // the server may not know the request ID then. Anything else throws with code 3.
	    if ((requestID != null && responseID != null && requestID.toString().equals(responseID.toString()))
		    || (requestID == null && responseID == null)
		    || ( ! response.indicatesSuccess()
		         && (response.getError().getCode() == JSONRPC2Error.PARSE_ERROR.getCode() ||
		             response.getError().getCode() == JSONRPC2Error.INVALID_REQUEST.getCode() ||
		             response.getError().getCode() == JSONRPC2Error.INTERNAL_ERROR.getCode())))
	    {
            // All is well
	    } else {

		    throw new JSONRPCSessionException("Invalid JSON-RPC 2.0 response: " +
		                               "ID mismatch: Returned " + responseID + ", expected " + requestID,
		                               JSONRPCSessionException.BAD_RESPONSE);
	    }

	    return response;
    }

    /**
     * Every element must be a JSONRPC2Request, or toArray throws ArrayStoreException. An empty
     * list posts "[]".
     */
    public List<JSONRPC2Response> send(List<Object> requests)
            throws JSONRPCSessionException {

        URLConnection con = createURLConnection();

        JSONRPC2Request[] parsedRequests = requests.toArray(new JSONRPC2Request[requests.size()]);
        // Two requests r0 and r1 give "[r0,r1]": a comma after every element but the last.
        String jsonString = "[";
        for(int i = 0; i < parsedRequests.length;i++) {
            if(i != parsedRequests.length - 1) {
                jsonString += parsedRequests[i].toString() + ",";
            } else {
                jsonString += parsedRequests[i].toString();
            }
        }

        jsonString += "]";
        postString(con, jsonString);

        RawResponse rawResponse = readRawResponse(con);

        String contentType = rawResponse.getContentType();

        // Make sure the response's content-type is accepted
        if (! options.isAllowedResponseContentType(contentType)) {

            String msg;

            if (contentType == null)
                msg = "Missing Content-Type header in the HTTP response";
            else
                msg = "Unexpected \"" + contentType + "\" content type of the HTTP response";

            throw new JSONRPCSessionException(msg,
                    JSONRPCSessionException.UNEXPECTED_CONTENT_TYPE);
        }

        JSONRPC2Response response;
        List<JSONRPC2Response> responses = null;

        try {

            // Response i is checked against request i, so the server must answer in request order.
            JSONArray array = new JSONArray(rawResponse.getContent());
            responses = new ArrayList<>();
            for(int i = 0; i < array.length();i++) {
                response = JSONRPC2Response.parse(array.get(i).toString(),
                        options.preservesParseOrder(),
                        options.ignoresVersion(),
                        options.parsesNonStdAttributes());

                // Check the ID, do NOT allow null id if error is null
                Object requestID = parsedRequests[i].getID();
                Object responseID = response.getID();

                if ((requestID != null && responseID != null && requestID.toString().equals(responseID.toString()))
                        || (requestID == null && responseID == null)
                        || ( ! response.indicatesSuccess()
                        && (response.getError().getCode() == JSONRPC2Error.PARSE_ERROR.getCode() ||
                        response.getError().getCode() == JSONRPC2Error.INVALID_REQUEST.getCode() ||
                        response.getError().getCode() == JSONRPC2Error.INTERNAL_ERROR.getCode()))) {

                    responses.add(response);
                    // All is well

                } else {
                    // A JSONRPCSessionException here is not caught below. One mismatched ID fails
                    // the whole batch.
                    throw new JSONRPCSessionException("Invalid JSON-RPC 2.0 response: " +
                            "ID mismatch: Returned " + responseID + ", expected " + requestID,
                            JSONRPCSessionException.BAD_RESPONSE);
                }

            }
        } catch (JSONException | JSONRPC2ParseException e) {
            // A body that is not a JSON array of valid JSON-RPC 2.0 responses throws with code 3.
            throw new JSONRPCSessionException("Invalid JSON-RPC 2.0 response",
                    JSONRPCSessionException.BAD_RESPONSE,
                    e);
        }

        return responses;
    }

	
	/**
	 * Sends a JSON-RPC 2.0 notification. Batch and empty notifications are not 
	 * supported.
	 * 
	 * @param notification The notification to send. Must not be 
	 *                     {@code null}. 
	 *                                  
	 * @throws JSONRPCSessionException Network exception.
	 */
	public void send(final JSONRPC2Notification notification)
		throws JSONRPCSessionException {
		
		// The response is read, which sends the request, but not checked for a notification.
		URLConnection con = createURLConnection();
		postString(con, notification.toString());
		readRawResponse(con);
	}
}
