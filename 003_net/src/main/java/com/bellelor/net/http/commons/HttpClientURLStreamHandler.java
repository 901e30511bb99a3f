/*
 * Serves URLs by running each request through a Commons HttpClient that is shared by every
 * Connection the handler opens. A Connection collects request properties until connect() runs,
 * which happens when the response code, headers or body are first read. connect() builds a GET or
 * HEAD method, copies the properties into headers, and applies proxy settings read from system
 * properties on each call. It also applies the connection's timeouts to the shared client before
 * executing. URL equality and hashing treat the protocol and host case-insensitively, and treat an
 * unset port as the scheme's default.
 */
package com.bellelor.net.http.commons;

import com.bellelor.net.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.logging.Log;

public class HttpClientURLStreamHandler extends URLStreamHandler {
	
	public static final String USER_AGENT_HEADER_KEY = "User-Agent";

	private static final Log LOG = LogFactory.getJCLog(HttpClientURLStreamHandler.class);

	private HttpClient client;

	/**
	 * These are the pool limits for the default client: 10 connections per host and 40 in total.
	 */
	private static final int MAX_HOST_CONNECTIONS = 10;

	private static final int MAX_CONNECTIONS = 40;

	/**
	 * Formats the If-Modified-Since header. Locale.US keeps day and month names in English, and
	 * the static block sets GMT, falling back to the default zone if the lookup yields null.
	 */
	protected static DateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	static {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		httpDateFormat.setTimeZone(tz);
	}

	/**
	 * Each scheme keeps the last proxy-port property string seen and the port parsed from it, so
	 * an unchanged property is not parsed again. When no property has been seen, the port is 80.
	 */
	private String httpProxyPortCache = null;

	private int httpProxyPort = 80;

	private String httpsProxyPortCache = null;

	private int httpsProxyPort = 80;

	public HttpClientURLStreamHandler() {
		this(createDefaultHttpClient());
	}

	public HttpClientURLStreamHandler(HttpClient client) {
		this.client = client;
	}

	/**
	 * Stale checking makes the pool test a pooled connection before reusing it.
	 */
	public static HttpClient createDefaultHttpClient() {
		MultiThreadedHttpConnectionManager cm = new MultiThreadedHttpConnectionManager();
		cm.setMaxConnectionsPerHost(MAX_HOST_CONNECTIONS);
		cm.setMaxTotalConnections(MAX_CONNECTIONS);
		cm.setConnectionStaleCheckingEnabled(true);
		return new HttpClient(cm);
	}

	protected URLConnection openConnection(URL url) throws IOException {
		return new Connection(url);
	}
	
	/**
	 * samePort relies on this value as the default for every scheme except https.
	 */
	public int getDefaultPort() {
		return 80;
	}

	/**
	 * Only http and https map to proxy properties. Any other scheme gets null, and the host is not
	 * consulted.
	 */
	protected String getProxyHost(String scheme, String host) {
		if ("http".equalsIgnoreCase(scheme)) {
			return System.getProperty("http.proxyHost");
		} else {
			if ("https".equalsIgnoreCase(scheme)) {
				return System.getProperty("https.proxyHost");
			}
		}
		return null;
	}

	/**
	 * Example: if http.proxyPort is " 8080", the first call parses 8080 and caches both values,
	 * and a repeat call returns 8080 without parsing. If the property is later cleared, the last
	 * parsed port is still returned. A non-numeric value throws before either cache field changes.
	 */
	protected int getProxyPort(String scheme, String host) throws NumberFormatException {
		boolean isSecure = "https".equalsIgnoreCase(scheme);
		String prop;
		String cache;
		int returns;
		if (isSecure) {
			prop = System.getProperty("https.proxyPort");
			cache = httpsProxyPortCache;
			returns = httpsProxyPort;
		} else {
			prop = System.getProperty("http.proxyPort");
			cache = httpProxyPortCache;
			returns = httpProxyPort;
		}
		if (prop != null && !prop.equals(cache)) {
			returns = Integer.parseInt(prop.trim());
		}
		if (!isSecure) {
			httpProxyPort = returns;
			httpProxyPortCache = prop;
		} else {
			httpsProxyPort = returns;
			httpsProxyPortCache = prop;
		}
		return returns;
	}

	/**
	 * An absent or blank proxy host returns early, which leaves any proxy already set on config in
	 * place.
	 */
	protected void setProxy(String scheme, HostConfiguration config) throws IOException {
		String proxyHost = getProxyHost(scheme, config.getHost());
		if (proxyHost == null) {
			return;
		}
		proxyHost = proxyHost.trim();
		if (proxyHost.length() == 0) {
			return;
		}

		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("setProxy("+ proxyHost + ":" + getProxyPort(scheme, config.getHost()));
			}
			// When debug is on, getProxyPort runs twice; the second call hits the cache. A
			// NumberFormatException is rethrown as an IOException.
			config.setProxy(proxyHost, getProxyPort(scheme, config.getHost()));
		} catch (NumberFormatException nfe) {
			throw new IOException("Unrecognized proxyPort \"" + httpProxyPortCache);
		}
	}

	protected String toExternalForm(URL url) {
		if (LOG.isTraceEnabled()) {
		LOG.trace("toExternalForm()");
		}
		return super.toExternalForm(url);
	}
	
	protected boolean hostsEqual(URL url, URL other) {
		if (LOG.isTraceEnabled()) {
		LOG.trace("hostsEqual(" + url + ", " + other + ")"); 
		}
		return equalsIgnoreCase(url.getHost(), other.getHost());
	}

	protected int hashCode(URL u) {
		int h = 0;

		// Generate the protocol part.
		String protocol = u.getProtocol();
		if (protocol != null)
			h ^= protocol.hashCode();

		// Generate the host part.
		String host = u.getHost();
		if (host != null)
			h ^= host.toLowerCase().hashCode() << 1;
		
		
		// Generate the file part.
		String file = u.getFile();
		if (file != null)
			h ^= file.hashCode() << 2;
		
		// If the port isn't set, it defaults to the default port which
		// we derive from the protocol
		int port = u.getPort();
		if (port == -1) {
			port = "https".equals(protocol) ? 443 : 80;
		}

		h ^= port << 3;

		// Generate the ref part.
		String ref = u.getRef();
		if (ref != null)
			h ^= ref.hashCode() << 4;
		
		return h;
	}

	protected InetAddress getHostAddress(URL url) {
		if (LOG.isTraceEnabled()) {
		LOG.trace("getHostAddress(" + url + ")"); 
		}
		return super.getHostAddress(url);
	}

	protected boolean equalsIgnoreCase(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		if (s2 == null) {
			return false;
		}
		return s1.equalsIgnoreCase(s2);
	}
	
	protected boolean equals(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		if (s2 == null) {
			return false;
		}
		return s1.equals(s2);
	}

	/**
	 * Identity short-circuits. Otherwise the URLs must be the same file and have exactly equal
	 * refs, with null only equal to null.
	 */
	protected boolean equals(URL url, URL other) {
		if (LOG.isTraceEnabled()) {
		LOG.trace("equals(" + url + ", " + other + ")"); 
		}		
		boolean retValue = url == other;
		if(!retValue){
			retValue = sameFile(url, other) && equals(url.getRef(), other.getRef());
		}
		return retValue;
	}


    /**
     * Lowercasing the protocol stores "HTTPS" as "https", which the case-sensitive "https" checks
     * in hashCode and samePort depend on.
     */
    protected void setURL(URL url, String protocol, String host, int port,
                                           String authority, String userInfo, String path,
                                           String query, String ref) {
		if (LOG.isTraceEnabled()) {
        LOG.trace("-->setURL8(" + url + ")");
		}
        super.setURL(url,
            protocol !=null ? protocol.toLowerCase() : null,
            host, port, authority, userInfo, path, query, ref);
		if (LOG.isTraceEnabled()) {
        LOG.trace("<--setURL8(" + url + ")");
		}
    }

    protected void setURL(URL url, String protocol, String host, int port, String file, String ref) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("setURL5(" + url + ")");
		}
		super.setURL(url, protocol, host, port, file, ref);
	}


    /**
     * The protocol is compared case-insensitively and the file and user info exactly. Ports go
     * through samePort and hosts through hostsEqual. Two null URLs are the same; a null and a
     * non-null are not.
     */
    protected boolean sameFile(URL url, URL other) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("sameFile(" + url + ", " + other + ")");
		}

		boolean retValue = url == other;
		if(!retValue){
			if (url == null) {
				return other == null;
			} else if (other == null) {
				return false;
			}
			retValue = equalsIgnoreCase(url.getProtocol(), other.getProtocol()) &&
							equals(url.getFile(), other.getFile()) &&
							equals(url.getUserInfo(), other.getUserInfo()) &&
							samePort(url, other) &&
							hostsEqual(url, other);

		}
		return retValue;
    }

	
	protected boolean samePort(URL url, URL other) {
		int port = url.getPort();
		int port1 = other.getPort();
		
		if (port == port1) {
			return true;
		}
		// An unset port (-1) counts as the scheme's default, 443 for https and 80 otherwise, as in
		// hashCode.
		if (port == -1) {
			port = "https".equals(url.getProtocol()) ? 443 : getDefaultPort();
		}
		if (port1 == -1) {
			port1 = "https".equals(other.getProtocol()) ? 443 : getDefaultPort();
		}
		return port == port1;
	}		

    protected void parseURL(URL u, String spec, int start, int limit) {
		if (LOG.isTraceEnabled()) {
				LOG.trace("-->parseURL(" + u + " " + spec + " " + start + " " + limit + ")");
		}
		super.parseURL(u, spec, start, limit);
		if (LOG.isTraceEnabled()) {
				LOG.trace("<--parseURL(" + u + " " + spec + " " + start + " " + limit + ")");
		}
	}

	public class Connection extends HttpURLConnection {
		public Connection(URL url) {
			super(url);

			// The new connection starts with the class-wide redirect setting, and connect() later
			// passes it on to the HttpClient method.
			setInstanceFollowRedirects(getFollowRedirects());
		}

		/**
		 * Timeouts are kept per connection but written onto the shared client on every connect. 0
		 * is the default.
		 */
		private int connectionTimeout = 0;

		public void setConnectionTimeout(int timeout) {
			this.connectionTimeout = timeout;
		}

		public int getConnectionTimeout() {
			return connectionTimeout;
		}

		private int readTimeout = 0;

		public void setReadTimeout(int timeout) {
			this.readTimeout = timeout;
		}

		public int getReadTimeout() {
			return this.readTimeout;
		}

		private HttpMethod httpMethod = null;

		private Map requestProperties;
		
		private InputStream inputStream;

		private OutputStream outputStream;

		/**
		 * Once connected, new properties are silently ignored because the headers have already
		 * been sent. The map is created on first use.
		 */
		public void setRequestProperty(String key, String value) {
			LOG.trace("enter HttpURLConnection.setRequestProperty()");
			if (connected) {
				return;
			}

			if (requestProperties == null) {
				requestProperties = new HashMap();
			}

			requestProperties.put(key, value);
		}

		public String getRequestProperty(String key) {
			LOG.trace("enter HttpURLConnection.getRequestProperty()");
			if (requestProperties == null) {
				return null;
			}
			return (String) requestProperties.get(key);
		}

		public void setIfModifiedSince(long modificationDate) {
			LOG.trace("enter HttpURLConnection.setIfModifiedSince(long)");
			super.setIfModifiedSince(modificationDate);
		}

		public void connect() throws IOException {
			LOG.trace("enter connect()");
			if (connected) {
				return;
			}

			LOG.debug(method + " - " + url);

			try {
				URI uri = null;
				// The external form is read as escaped text, so escapes such as %26 keep their
				// meaning. Text that is not escaped, such as a typed space, is escaped instead.
				if ("http".equalsIgnoreCase(url.getProtocol())) {
					try {
						uri = new HttpURL(url.toExternalForm().toCharArray());
					} catch (URIException notEscaped) {
						uri = new HttpURL(url.toExternalForm());
					}
				} else if ("https".equalsIgnoreCase(url.getProtocol())) {
					try {
						uri = new HttpsURL(url.toExternalForm().toCharArray());
					} catch (URIException notEscaped) {
						uri = new HttpsURL(url.toExternalForm());
					}
				} else {
					throw new UnknownServiceException("Unknown scheme/protocol " + url.getProtocol());
				}

				// Only GET and HEAD are built; any other method, such as POST, fails with a
				// ProtocolException.
				if ("GET".equalsIgnoreCase(method)) {
					httpMethod = new GetMethod(uri.toString());
				} else if ("HEAD".equalsIgnoreCase(method)) {
					httpMethod = new HeadMethod(uri.toString());
				} 

				if (httpMethod == null) {
					throw new ProtocolException("Unknown method - " + method);
				}
				
				setHeaders(httpMethod);
				
				// Authentication handling is turned off for the request.
				httpMethod.setDoAuthentication(false);
				httpMethod.setFollowRedirects(getInstanceFollowRedirects());

				// A missing host configuration is created and stored on the shared client, so
				// setProxy always has one to change.
				HostConfiguration hostConfig = client.getHostConfiguration();
				if (hostConfig == null) {
					hostConfig = new HostConfiguration(HostConfiguration.ANY_HOST_CONFIGURATION);
					client.setHostConfiguration(hostConfig);
				} 

				setProxy(url.getProtocol(), hostConfig);

				LOG.debug("connect(" + url + ") proxy=" + hostConfig.getProxyHost() + ":" + hostConfig.getProxyPort());

				client.setConnectionTimeout(getConnectionTimeout());

				client.setTimeout(getReadTimeout());

				// connected is set only after the method runs. A failed attempt leaves the
				// connection unconnected, and the next call that needs a response tries again with
				// a new method.
				client.executeMethod(httpMethod);

				inputStream = httpMethod.getResponseBodyAsStream();

				connected = true;
			} catch (IOException ioe) {
				LOG.debug((httpMethod != null ? httpMethod.getName() : method) + " " + url, ioe);
				// An unknown host is rethrown with a "Cannot find" prefix and keeps any cause.
				// Other IOExceptions pass through unchanged, including the ProtocolException and
				// UnknownServiceException raised above. Any other Throwable is wrapped in a
				// ProtocolException.
				if (ioe instanceof UnknownHostException) {
					UnknownHostException uhe = new UnknownHostException("Cannot find " + ioe.getMessage());
					if (ioe.getCause() != null) {
						uhe.initCause(ioe.getCause());
					}
					throw uhe;
				} else {
					throw ioe;
				}
			} catch (Throwable re) {
				String message = "Cannot " + (httpMethod != null ? httpMethod.getName() : method) + " " + url;
				ProtocolException exception = new ProtocolException(message);
				exception.initCause(re);
				throw exception;
			}
		}

		/**
		 * Entries with a null name or null value are skipped. Each name and value is converted
		 * with toString.
		 */
		protected void setHeaders(HttpMethod httpMethod) {
			if (requestProperties != null) {
				Iterator entries = requestProperties.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry nv = (Map.Entry) entries.next();
					Object name = nv.getKey();
					Object value = nv.getValue();
					if (name != null && value != null) {
						httpMethod.setRequestHeader(name.toString(), value.toString());
					}
				}
			}

			if (ifModifiedSince != 0) {
				// The shared format is not thread safe, so connections take turns with it.
				synchronized (httpDateFormat) {
					httpMethod.setRequestHeader("if-modified-since", httpDateFormat.format(new Date(ifModifiedSince)));
				}
			}
		}
		
		/**
		 * HEAD is rejected before connecting because it has no body.
		 */
		public InputStream getInputStream() throws IOException {
			if ("HEAD".equalsIgnoreCase(method)) {
				throw new UnknownServiceException(method + " " + url  + " does not support input");
			}
			
			connect();
			// return input
			if(inputStream == null) {
				throw new IOException(method + " " + url + " does not provide input");
			}
			
			return inputStream;
		}

		/**
		 * Output is never offered, whatever the method.
		 */
		public OutputStream getOutputStream() throws IOException {
			throw new UnknownServiceException("HTTP Method-" + method + " does not support output");
		}

		public void disconnect() {
			LOG.trace("enter Connection.disconnect()" + url);
			reset();
		}

		/**
		 * Unread bytes reported by available() are skipped. The stream is closed, and the
		 * properties cleared, only when that count is positive. The method is then recycled and
		 * the connection marked unconnected.
		 */
		public void reset() {
			if (connected) {

				if (inputStream != null) {
					try {
						// skip any unread data before closing the stream
						int toRead = inputStream.available();
						if (toRead > 0) {
							inputStream.skip(toRead);
							inputStream.close();
							inputStream = null;
							requestProperties = null;
						}
					} catch (IOException ioe) {
					}
				}

				httpMethod.recycle();
				connected = false;
			}
		}

		/**
		 * The result depends only on whether the scheme's proxy-host property exists.
		 */
		public boolean usingProxy() {
			return url != null && getProxyHost(url.getProtocol(), url.getHost()) != null;
		}

		/**
		 * Reading the code sends the request first if it has not been sent.
		 */
		public int getResponseCode() throws IOException {
			LOG.trace("enter HttpURLConnection.getResponseCode()");
			connect();
			return httpMethod.getStatusCode();
		}
		
		public String getResponseMessage() throws IOException {
			LOG.trace("enter HttpURLConnection.getResponseMessage()");
			connect();
			return httpMethod.getStatusText();
		}

		/**
		 * Headers are scanned from last to first, so with repeated names the last value wins. The
		 * match ignores case, and a failed connect gives null.
		 */
		public String getHeaderField(String name) {
			LOG.trace("enter HttpURLConnection.getHeaderField(String)");
			try {
				connect();
				Header[] headers = httpMethod.getResponseHeaders();
				for (int i = headers.length - 1; i >= 0; i--) {
					if (headers[i].getName().equalsIgnoreCase(name)) {
						return headers[i].getValue();
					}
				}
				return null;
			} catch (IOException ioe) {
				LOG.warn("Cannot get header field", ioe);
				return null;
			}
		}

		/**
		 * Positions are 1-based. Position 0 has no key because getHeaderField(0) is the status
		 * line. Example: with headers [Date, Server], 2 gives "Server" and 3 gives null.
		 */
		public String getHeaderFieldKey(int keyPosition) {
			LOG.trace("enter HttpURLConnection.getHeaderFieldKey(int)");
			if (keyPosition == 0) {
				return null;
			}

			try {
				connect();
				Header[] headers = httpMethod.getResponseHeaders();
				if (keyPosition < 0 || keyPosition > headers.length) {
					return null;
				}

				return headers[keyPosition - 1].getName();
			} catch (IOException ioe) {
				LOG.warn("Cannot get header field", ioe);
				return null;
			}
		}

		public String getHeaderField(int position) {
			LOG.trace("enter HttpURLConnection.getHeaderField(int)");
			try {
				connect();

				// Position 0 returns the whole status line instead of a header value.
				if (position == 0) {
					return httpMethod.getStatusLine().toString();
				}

				Header[] headers = httpMethod.getResponseHeaders();

				if (position < 0 || position > headers.length) {
					return null;
				} else {
					return headers[position - 1].getValue();
				}
			} catch (IOException ioe) {
				LOG.warn("Cannot get header field", ioe);
				return null;
			}
		}

	}
	
}
