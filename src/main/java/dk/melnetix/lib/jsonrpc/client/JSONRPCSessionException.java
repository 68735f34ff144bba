package dk.melnetix.lib.jsonrpc.client;

/**
 * Thrown by JSONRPCSession when a call fails before a valid JSON-RPC 2.0 response is read. The
 * cause type tells network errors, rejected content types and invalid responses apart.
 */
public class JSONRPCSessionException extends Exception {

	// No cause type given.
	public static final int UNSPECIFIED = 0;

	// The request could not be sent or the response could not be read.
	public static final int NETWORK_EXCEPTION = 1;

	// The response had a missing or unexpected Content-Type.
	public static final int UNEXPECTED_CONTENT_TYPE = 2;

	// The response was not a valid JSON-RPC 2.0 response, or its id did not match.
	public static final int BAD_RESPONSE = 3;

	private final int causeType;

	public JSONRPCSessionException(final String message) {
		this(message, UNSPECIFIED, null);
	}

	public JSONRPCSessionException(final String message, final int causeType) {
		this(message, causeType, null);
	}

	public JSONRPCSessionException(final String message, final int causeType, final Throwable cause) {
		super(message, cause);
		this.causeType = causeType;
	}

	public int getCauseType() {
		return causeType;
	}
}
