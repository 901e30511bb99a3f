package com.bellelor.net.telnet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for telnet URLs; parsing and external form are those of URLStreamHandler.
 */
public class Handler extends URLStreamHandler {
	public static final String PROTOCOL_NAME = "telnet";
	/**
	 * Used when the URL gives no port, both here and in TelnetURLConnection.
	 */
	public static final int PORT_DEFAULT = 23;

	protected int getDefaultPort() {
		return PORT_DEFAULT;
	}

	/**
	 * Get the <code>String</code> to use as the "external" form of this URL,
	 * as produced by the parent handler.
	 */
	protected String toExternalForm(URL u) {
		return super.toExternalForm(u);
	}

	protected String getProtocolName() {
		return PROTOCOL_NAME;
	}

	protected void parseURL(URL u, String spec, int start, int limit) {
		super.parseURL(u, spec, start, limit);
	}

	protected URLConnection openConnection(URL url) throws IOException {
		return new TelnetURLConnection(url);
	}

	/**
	 * Uses the parent equals first, then compares file, host and query.
	 */
	protected boolean equals(URL url1, URL url2) {
		boolean retValue = super.equals(url1, url2);
		if (retValue) {
			return retValue;
		} else {
			// Compares file, with protocol, port and host, then host and exact query. Ref is not
			// checked, and any exception gives false.
			try {
				if (!sameFile(url1, url2)) {
					return false;
				}
				if (!hostsEqual(url1, url2)) {
					return false;
				}
				String q = url1.getQuery();
				return (q == null) ? (url2.getQuery() == null) : q.equals(url2.getQuery());
			} catch (Exception ignored) {}
			return false;
		}
	}

	/**
	 * Two URL objects refer to the same file if their files are equal and so are their protocols,
	 * ports and hosts, as hashCode takes them.
	 * @param    url1   a URL object
	 * @param    url2   a URL object
	 * @return   true if url1 and url2 refer to the same file
	 */
	protected boolean sameFile(URL url1, URL url2) {
		String file1 = (url1 == null) ? null : url1.getFile();
		String file2 = (url2 == null) ? null : url2.getFile();

		return ((file1 == null) ? (file2 == null) : file1.equals(file2)) && super.sameFile(url1, url2);
	}
}
