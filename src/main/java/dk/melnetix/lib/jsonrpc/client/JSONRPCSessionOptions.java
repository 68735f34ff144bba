package dk.melnetix.lib.jsonrpc.client;

import java.net.Proxy;
import java.util.regex.Pattern;

/**
 * Container object representing a set of client preferences.
 */
public class JSONRPCSessionOptions {
	// The default Content-Type of requests.
	public static final String DEFAULT_CONTENT_TYPE = "application/json";
	// The default allowed Content-Types of responses
	public static final String[] DEFAULT_ALLOWED_RESPONSE_CONTENT_TYPES = {
			"application/json", "text/plain" };
	// The default Origin header (only non-null for cross domain AJAX)
	public static final String DEFAULT_ORIGIN = null;
	// Default preservation of object member order
	public static final boolean DEFAULT_PRESERVE_OBJECT_MEMBER_ORDER = false;
	// Default ignore version
	public static final boolean DEFAULT_IGNORE_VERSION = false;
	// Default parsing of non std paramaters
	public static final boolean DEFAULT_PARSE_NON_STD_ATTRIBUTES = false;
	// Default connection timeout - zero means infinity.
	public static final int DEFAULT_CONNECT_TIMEOUT = 0;
	// Default read timeout - zero means infinity.
	public static final int DEFAULT_READ_TIMEOUT = 0;
	// Is cookie acceptance enabled
	public static final boolean DEFAULT_ACCEPT_COOKIES = false;
	// Is gzip/deflate compression enabled
	public static final boolean DEFAULT_ENABLE_COMPRESSION = false;
	// Are all certs trusted - for testing only
	public static final boolean DEFAULT_TRUST_ALL = false;

	/**
	 * Settings are read by sessions created from this object, so changing a field after a session
	 * exists may not affect that session.
	 */
	private String requestContentType = DEFAULT_CONTENT_TYPE;
	/**
	 * Instances keep a reference to the shared default array, so writing into the array returned
	 * by the getter changes the default for every instance that still holds it.
	 */
	private String[] allowedResponseContentTypes = DEFAULT_ALLOWED_RESPONSE_CONTENT_TYPES;
	/**
	 * A null Origin means no Origin header is configured.
	 */
	private String origin = DEFAULT_ORIGIN;
	private boolean preserveObjectMemberOrder = DEFAULT_PRESERVE_OBJECT_MEMBER_ORDER;
	private boolean ignoreVersion = DEFAULT_IGNORE_VERSION;
	private boolean parseNonStdAttributes = DEFAULT_PARSE_NON_STD_ATTRIBUTES;
	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	/**
	 * A null proxy means no proxy is configured.
	 */
	private Proxy proxy = null;
	private boolean enableCompression = DEFAULT_ENABLE_COMPRESSION;
	private boolean trustAll = DEFAULT_TRUST_ALL;

	/** Get the Content-Type sent with requests. Defaults to application/json. */
	public String getRequestContentType() {
		return requestContentType;
	}

	/** Set the Content-Type sent with requests (rarely needed). */
	public void setRequestContentType(String requestContentType) {
		this.requestContentType = requestContentType;
	}

	/**
	 * Get the current Origin header. Only required for some cross domain AJAX
	 * requests.
	 */
	public String getOrigin() {
		return this.origin;
	}

	/**
	 * Set the 'Origin' header that is sent with requests.
	 */
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * Get the list of allowed values for the 'Content-Type' header in JSON-RPC
	 * responses.
	 */
	public String[] getAllowedResponseContentTypes() {
		return allowedResponseContentTypes;
	}

	/**
	 * Set the list of allowed values for the 'Content-Type' header of responses
	 * received from the server.
	 */
	public void setAllowedResponseContentTypes(
			String[] allowedResponseContentTypes) {
		this.allowedResponseContentTypes = allowedResponseContentTypes;
	}

	/**
	 * Checks a response Content-Type against the allowed list. A null list accepts every type,
	 * even a null one. With a list set, a null type is rejected and an empty list rejects
	 * everything.
	 */
	public boolean isAllowedResponseContentType(String contentType) {
		if (allowedResponseContentTypes == null)
			return true;
		if (contentType == null)
			return false;

		for (String allowed : allowedResponseContentTypes) {
			// Pattern.quote makes characters such as '+' or '.' in an entry match literally. The
			// entry must be followed by whitespace, ';' or the end. For example,
			// "application/json; charset=utf-8" passes for "application/json", but
			// "application/jsonp" does not. The match is case-sensitive.
			if (contentType.matches("^" + Pattern.quote(allowed)
					+ "(\\s|;|$).*"))
				return true;

		}
		return false;
	}

	/**
	 * This method is used to query if server messages are parsed with
	 * preservation of order of named members.
	 */
	public boolean preservesParseOrder() {
		return preserveObjectMemberOrder;
	}

	/**
	 * This method is used to configure if server messages are parsed with
	 * preservation of order of named members.
	 * 
	 * @param preserve
	 *            True iff name order is preserved.
	 */
	public void preserveParseOrder(boolean preserve) {
		preserveObjectMemberOrder = preserve;
	}

	/**
	 * This methods is used to query if clients ignore server version
	 * information.
	 * 
	 * @return Returns true if clients ignores/skips version information
	 */

	public boolean ignoresVersion() {
		return this.ignoreVersion;
	}

	/**
	 * This methods is used to set whether to ignore server version information.
	 * 
	 * @param skip
	 *            True ignores server side version information
	 */
	public void ignoreVersion(boolean skip) {
		this.ignoreVersion = skip;
	}

	/**
	 * This methods is used to configure if we parse non standard attributes or
	 * not
	 * 
	 * @param parseNonStdAttributes
	 *            If we should parse non standard attributes
	 */

	public void parseNonStdAttributes(boolean parseNonStdAttributes) {
		this.parseNonStdAttributes = parseNonStdAttributes;
	}

	/**
	 * This method is used to query if server messages are parsed for non
	 * standard attributes
	 * 
	 * @return Returns true if clients parse non standard attributes
	 */

	public boolean parsesNonStdAttributes() {
		return parseNonStdAttributes;
	}

	/**
	 * Set the HTTP connection timeout (if any). Default is not set (unlimited
	 * time).
	 * 
	 * @param timeout
	 *            HTTP connect timeout (ms)
	 */
	public void setConnectTimeout(int timeout) {
		// Zero is accepted and means no timeout. A negative value throws before the field changes,
		// so the previous timeout stays in force.
		if (timeout < 0) {
			throw new IllegalArgumentException(
					"The HTTP connect timeout must be zero or positive");
		}
		this.connectTimeout = timeout;
	}

	/**
	 * Get the HTTP connection timeout in milliseconds. Default is 0 which
	 * indicates that timeout is disabled and infinity is used.
	 * 
	 * @return HTTP connect timeout (ms)
	 */
	public int getConnectTimeout() {
		return this.connectTimeout;
	}

	/**
	 * Set the HTTP read timeout (if any). Default is not set (unlimited time).
	 * 
	 * @param timeout
	 *            HTTP read timeout (ms)
	 */
	public void setReadTimeout(int timeout) {
		// Same rule as the connect timeout: zero means no timeout, and a negative value leaves the
		// old value untouched.
		if (timeout < 0) {
			throw new IllegalArgumentException(
					"The HTTP read timeout must be zero or positive");
		}
		this.readTimeout = timeout;
	}

	/**
	 * Get the HTTP read timeout in milliseconds. Default is 0 which indicates
	 * that timeout is disabled and infinity is used.
	 * 
	 * @return HTTP read timeout (ms)
	 */
	public int getReadTimeout() {
		return this.readTimeout;
	}

	/**
	 * Set a proxy for all new JSON-RPC client sessions created using the given
	 * JSON-RPC configuration instance.
	 * 
	 * @param proxy
	 *            Proxy to use
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/** Get the configured proxy. */
	public Proxy getProxy() {
		return this.proxy;
	}

	/**
	 * Set whether JSON-RPC client sessions created using the configuration
	 * should automatically compress request and decompress responses. The
	 * default value is false.
	 * 
	 * @param enabled
	 *            If compression is enabled
	 */
	public void enableCompression(boolean enabled) {
		enableCompression = enabled;
	}

	/**
	 * Get whether JSON-RPC client sessions created using the configuration will
	 * automatically compress request and decompress responses. The default
	 * value is false.
	 * 
	 * @return If compression is enabled
	 */
	public boolean enableCompression() {
		return enableCompression;
	}

	/**
	 * Set if all certificates on all connections by JSON-RPC client sessions
	 * using this configuration should be trusted. For testing ONLY - never
	 * enable this in production environments!
	 */
	public void trustAllCerts(boolean trust) {
		this.trustAll = trust;
	}

	/**
	 * Find out if all certificates on all connections by JSON-RPC client
	 * sessions using this configuration object are trusted. For testing only.
	 * 
	 * @return If uncorrect certificates by all hosts is accepted. Default:
	 *         false
	 */
	public boolean trustsAllCerts() {
		return trustAll;
	}
}
