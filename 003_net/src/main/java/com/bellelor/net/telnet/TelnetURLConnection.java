/*
 * Opens a plain TCP socket to the URL's host and port on the first connect and hands out that
 * socket's streams as the connection's streams. Both stream getters call connect first, so either
 * can be used without an explicit connect.
 */
package com.bellelor.net.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class TelnetURLConnection extends URLConnection {

	protected TelnetURLConnection() {
		this(null);
	}

	public TelnetURLConnection(URL url) {
		super(url);
	}

	/**
	 * Stays null until connect succeeds, and the stream getters return null while it is.
	 */
	Socket socket = null;

	public void connect() throws IOException {
		if (!connected) {
			URL u = getURL();
			try {
				int port = u.getPort();
				if (port < 1) {
					port = Handler.PORT_DEFAULT;
				}
				socket = new Socket(u.getHost(), port);
				// Set only after the Socket constructor returns, so a connect that throws
				// IOException leaves this false and can be tried again.
				connected = true;
			} catch (NullPointerException ne) {
				throw new MalformedURLException(u.toString());
			}
		}
	}

	public OutputStream getOutputStream() throws IOException {
		// Connects first, as callers that open the stream directly expect.
		connect();
		return (socket == null) ? null : (socket.getOutputStream());
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return (socket == null) ? null : (socket.getInputStream());
	}
}
