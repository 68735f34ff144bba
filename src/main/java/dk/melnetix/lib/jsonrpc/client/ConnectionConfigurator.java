package dk.melnetix.lib.jsonrpc.client;

import java.net.HttpURLConnection;

/**
 * HTTP connection configurator. Allows setting of custom socket factories,
 * host name verifiers, connection and read timeouts, or even addition of
 * custom headers to include in all JSON-RPC requests.
 */
public interface ConnectionConfigurator {


	/**
	 * Allows configuration and setup of a client-side HTTP connection.
	 *
	 * <p>Example 1:
	 *
	 * <pre>
	 * class MyConfigurator implements ConnectionConfigurator {
	 *
	 * 	public void configure(HttpURLConnection con) {
	 *  
	 * 		con.setConnectTimeout(5000);
	 *  
	 * 		// Specify custom user agent:
	 * 		con.setRequestProperty("User-Agent", "My-own-araent");
	 *  
	 * 		// Pass a cookie:
	 * 		con.setRequestProperty("Cookie", "foo_id_amo_u=13e@j@o#mclh*b27700; expires=Tue, 4-Nov-2")
	 *  
	 * 		// Include a custom HTTP header:
	 * 		con.setRequestProperty("X-My-Header", "X-Header-Value");
	 *
	 * 		// Set a socket factory to bypass certificate checks:
	 * 		if (con instanceof HttpsURLConnection) {
	 * 			((HttpsURLConnection)con).setSSLSocketFactory(someFactory);
	 * 		}
	 * 	}
	 * }
	 * 
	 * // Create a JSON-RPC session and a client:
	 * JSONRPCSession client = new JSONRPCSession(serverURL);
	 *
	 * // Apply an instance of the above custom configurator:
	 * client.setConnectionConfigurator(new MyConfigurator());
	 *
	 * // Use the client, all request include the set parameters, headers and cookie
	 * </pre>
	 *
	 * <p>Example 2 - supplying instantiated object (no class needed)
	 *
	 * <pre>
	 * // Create a JSON-RPC session and a client:
	 * JSONRPCSession client = new JSONRPCSesson(serverURL);
	 *
	 * // Set custom configurator:
	 * client.setConnectionConfigurator(new ConnectionConfigurator() {
	 *
	 * 	public void configure(HttpURLConnection con) {
	 *		con.setConnectTimeout(5000);
	 *		con.setRequestProperty("User-Agent", "My-own-araent");
	 *		con.setRequestProperty("Cookie", "foo_id_amo_u=13e@j@o#mclh*b27700; expires=Tue, 4-Nov-2")
	 *		con.setRequestProperty("X-My-Header", "X-Header-Value");
	 *
	 * 		// Set a socket factory to bypass certificate checks:
	 * 		if (con instanceof HttpsURLConnection) {
	 * 			((HttpsURLConnection)con).setSSLSocketFactory(someFactory);
	 * 		}
	 *
	 *   }
	 * });
	 *
	 * // Use the client, all request include the set parameters, headers and cookie
	 * </pre>
	 *
	 * @param con the HTTP connection (unopened). This will be a
	 *            {@link java.net.HttpURLConnection} object for HTTP/1.0 or
	 *            {@link javax.net.ssl.HttpsURLConnection} for HTTPS.
	 */
	void configure(HttpURLConnection con);
}
