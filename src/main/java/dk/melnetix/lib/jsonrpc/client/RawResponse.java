package dk.melnetix.lib.jsonrpc.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A raw HTTP response: status code, Content-Type and the body decoded as UTF-8. A status that is
 * not 2xx makes getInputStream, and so parse, throw.
 */
public class RawResponse {

	private int statusCode;

	private String contentType;

	private String content;

	/**
	 * Reads the whole response from the connection, inflating a gzip or deflate body when the
	 * Content-Encoding header says so.
	 */
	static RawResponse parse(final HttpURLConnection connection)
		throws IOException {

		RawResponse response = new RawResponse();
		response.statusCode = connection.getResponseCode();
		response.contentType = connection.getContentType();

		InputStream is = connection.getInputStream();
		String encoding = connection.getContentEncoding();

		if ("gzip".equalsIgnoreCase(encoding))
			is = new GZIPInputStream(is);
		else if ("deflate".equalsIgnoreCase(encoding))
			is = new InflaterInputStream(is, new Inflater(true));

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			response.content = out.toString("UTF-8");
		} finally {
			is.close();
		}

		return response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The Content-Type header, null if missing.
	 */
	public String getContentType() {
		return contentType;
	}

	public String getContent() {
		return content;
	}
}
