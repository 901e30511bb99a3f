package com.bellelor.net.mailto;

import com.bellelor.net.UnsupportedURLStreamHandler;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Handler for mailto URLs of the form user@host?query; a mailto URL has no file path, so the user
 * part is stored in the URL's path field.
 */
public class Handler extends UnsupportedURLStreamHandler {
	public static final String PROTOCOL_NAME = "mailto";
	/**
	 * Used by getDefaultPort.
	 */
	public static final int PORT_DEFAULT = 25;

	/**
	 * Get a <code>InetAddress</code> object representing the host portion.
	 * Falls back to the local host if the host cannot be resolved.
	 */
	protected InetAddress getHostAddress(URL u) {
		try {
			return InetAddress.getByName(u.getHost());
		} catch (UnknownHostException uhe) {
			// If the host cannot be resolved, the local host address is used instead. hostsEqual
			// compares host names and does not use this.
			try {
				return InetAddress.getLocalHost();
			} catch (UnknownHostException ulhe) {
				// Null only when the local host cannot be resolved either.
				return null;
			}
		} catch (NullPointerException ne) {
			return null;
		}
	}

	/**
	 * Get the <code>String</code> to use as the "external" form of this URL,
	 * built as <code>protocol:user@host?query</code>.
	 */
	protected String toExternalForm(URL u) {
		StringBuffer returns = new StringBuffer();

		returns.append(u.getProtocol()).append(':');
		if (u.getPath() != null) {
			returns.append(u.getPath());
		}
		if (u.getHost() != null) {
			returns.append("@").append(u.getHost());
		}
		if (u.getQuery() != null) {
			returns.append("?").append(u.getQuery());
		}
		return returns.toString();
	}

	protected int getDefaultPort() {
		return PORT_DEFAULT;
	}

	protected String getProtocolName() {
		return PROTOCOL_NAME;
	}

	protected void parseURL(URL u, String spec, int start, int limit) {
		String user = null;
		String host = null;
		String query = null;

		String protocol = u.getProtocol();
		if (protocol == null) {
			protocol = getProtocolName();
		}

		// An '@' found beyond limit belongs to another part of the spec and is not used.
		int endToken = spec.indexOf('@', start);
		int startToken = start;
		if ((endToken < 0) || (endToken > limit)) {
			// no host part: the whole spec is the user
			endToken = limit;
		}
		user = spec.substring(startToken, endToken);
		// '?' is searched for only after an '@'. "joe?x" with no '@' gives user "joe?x" and no
		// query.
		if (endToken < limit) {
			startToken = endToken + 1;
			endToken = spec.indexOf('?', startToken);
			if ((endToken >= 0) && (endToken <= limit)) {
				query = spec.substring(endToken + 1, limit);
			} else {
				endToken = limit;
			}
			host = spec.substring(startToken, endToken);
		}

		// Port, authority, user info and ref are kept from u; the user goes in as the path.
		setURL(u, protocol, host, u.getPort(), u.getAuthority(), u.getUserInfo(), user, query, u.getRef());
	}

	/**
	 * Provides the default equals calculation. May be overidden by handlers
	 * for other protocols that have different requirements for equals().
	 *
	 * @param   url1
	 *                   an URL object
	 * @param    url2
	 *                   an URL object
	 * @return    <code>true</code>   if the two urls are the same;
	 *            <code>false</code>  otherwise.
	 * @see java.net.URL
	 */
	protected boolean equals(URL url1, URL url2) {
		boolean retValue = super.equals(url1, url2);
		if (retValue) {
			return retValue;
		} else {
			// This check ignores ref. Any exception counts as not equal.
			try {
				if (!sameFile(url1, url2)) {
					return false;
				}
				if (!hostsEqual(url1, url2)) {
					return false;
				}
				String q = url1.getQuery();
				// Unlike sameFile, the query is compared with case.
				return (q == null) ? (url2.getQuery() == null) : q.equals(url2.getQuery());
			} catch (Exception ignored) {
			}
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

		// getFile includes the query, so user and query are compared here with case.
		return ((file1 == null) ? (file2 == null) : file1.equals(file2)) && super.sameFile(url1, url2);
	}
}
