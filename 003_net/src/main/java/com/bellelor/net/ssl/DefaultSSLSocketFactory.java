/*
 * Wraps a TLS socket factory taken from an SSLContext and forwards every socket creation and
 * cipher-suite query to it. The constructor builds that context once per instance, and
 * createSSLURLStreamHandler installs a new instance, together with the case-insensitive host
 * verifier, as the HttpsURLConnection defaults before returning an https handler. All forwarding
 * methods rely on the constructor having set instance.
 */
package com.bellelor.net.ssl;

import com.bellelor.net.LogFactory;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.internal.www.protocol.https.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLStreamHandler;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;

@SuppressWarnings("restriction")
public class DefaultSSLSocketFactory extends SSLSocketFactory {
	private static Log LOG = LogFactory.getJCLog(DefaultSSLSocketFactory.class);
	private SSLSocketFactory instance;
	/**
	 * These three stay null, and passing null for each to init selects the installed default key
	 * managers, trust managers and random source.
	 */
	private TrustManager[] trustManagers = null;
	private KeyManager[] keyManagers = null;
	private SecureRandom random = null;

	public DefaultSSLSocketFactory() {
		super();
		try {
			// getInstance throws if no provider supplies TLS, and the catch below absorbs that.
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(keyManagers, trustManagers, random);
			instance = sslcontext.getSocketFactory();
		} catch (Exception ex) {
			// Failure is only logged, so instance stays null and the forwarding methods below then
			// have no factory to call.
			LOG.debug("Cannot create context and socketFactory", ex);
		}
	}

	/**
	 * Each call builds a new factory with its own SSLContext rather than sharing one.
	 */
	public static SocketFactory getDefault() {
		return new DefaultSSLSocketFactory();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		System.out.println("DummySocketFactory.createSocket()");
		return instance.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort)
			throws IOException {
		return instance.createSocket(address, port, clientAddress, clientPort);
	}

	public Socket createSocket(InetAddress address, int port) throws IOException {
		return instance.createSocket(address, port);
	}

	public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
		return instance.createSocket(host, port, clientAddress, clientPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return instance.createSocket(host, port);
	}

	public String[] getDefaultCipherSuites() {
		return instance.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return instance.getSupportedCipherSuites();
	}

	/**
	 * Makes secure SSL connection possible, verifying the remote side
	 * against the platform's trusted certificates.
	 */
	public static URLStreamHandler createSSLURLStreamHandler() {
		// These defaults are static, so they apply to HttpsURLConnection objects created after
		// this call.
		HttpsURLConnection.setDefaultSSLSocketFactory(new DefaultSSLSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(DefaultHostnameVerifier.getDefaultInstance());
		return new Handler();
	}
}
