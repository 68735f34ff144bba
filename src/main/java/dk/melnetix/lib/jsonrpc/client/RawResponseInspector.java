package dk.melnetix.lib.jsonrpc.client;

/**
 * This interface is implemented by classes wanting to inspect raw JSON-RPC
 * responses before they are actually parsed.
 */
public interface RawResponseInspector
{
	/**
	 * This method is called after the response is fully loaded, but before it
	 * is parsed. The 'response' object passed to the method can be inspected
	 * to determine if the HTTP status code indicated success and if a valid
	 * content-type was returned.
	 * 
	 * @param response
	 *            The raw response containing HTTP status code and the raw
	 *            response as a byte[].
	 */
	public void inspect(RawResponse response);

}
