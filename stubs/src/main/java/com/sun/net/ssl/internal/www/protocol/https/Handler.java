/*
 * Stand-in for the com.sun.net.ssl https handler, which JDK 9 and later no longer ship and no
 * registry serves. Its connections are javax.net.ssl.HttpsURLConnections whose requests the JDK's
 * java.net.http client sends over the default TLS context.
 */
package com.sun.net.ssl.internal.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		return new Connection(url);
	}

	protected int getDefaultPort() {
		return 443;
	}

	private static class Connection extends HttpsURLConnection {
		private HttpResponse<InputStream> response;

		Connection(URL url) {
			super(url);
		}

		public void connect() throws IOException {
			if (response != null) {
				return;
			}
			try {
				HttpRequest.Builder request = HttpRequest.newBuilder(url.toURI())
						.method(getRequestMethod(), HttpRequest.BodyPublishers.noBody());
				for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
					for (String value : property.getValue()) {
						request.header(property.getKey(), value);
					}
				}
				// Each connection builds its own client on the default TLS context. Defaults set
				// through HttpsURLConnection's setters, such as the socket factory or hostname
				// verifier, do not reach it here, unlike the JDK's https connections, which use
				// them.
				HttpClient client = HttpClient.newBuilder().followRedirects(getInstanceFollowRedirects()
						? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER).build();
				response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
				responseCode = response.statusCode();
				connected = true;
			} catch (URISyntaxException | InterruptedException ex) {
				throw new IOException(ex);
			}
		}

		public InputStream getInputStream() throws IOException {
			connect();
			if (responseCode >= 400) {
				throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
			}
			return response.body();
		}

		public InputStream getErrorStream() {
			return response != null && responseCode >= 400 ? response.body() : null;
		}

		public int getResponseCode() throws IOException {
			connect();
			return responseCode;
		}

		public Map<String, List<String>> getHeaderFields() {
			try {
				connect();
				return response.headers().map();
			} catch (IOException ex) {
				return Map.of();
			}
		}

		public String getHeaderField(String name) {
			return getHeaderFields().isEmpty() ? null : response.headers().firstValue(name).orElse(null);
		}

		/**
		 * Does nothing in this stub, whereas the JDK's connections release their connection here.
		 */
		public void disconnect() {
		}

		public boolean usingProxy() {
			return false;
		}

		private SSLSession session() {
			if (response == null || response.sslSession().isEmpty()) {
				throw new IllegalStateException("not connected");
			}
			return response.sslSession().get();
		}

		public String getCipherSuite() {
			return session().getCipherSuite();
		}

		public Certificate[] getLocalCertificates() {
			return session().getLocalCertificates();
		}

		public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
			return session().getPeerCertificates();
		}
	}
}
