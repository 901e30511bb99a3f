/*
 * Stand-in for the com.sun.net.ssl API, which JDK 9 and later no longer ship and no registry
 * serves. Only the defaults that Tart sets, handed on to javax.net.ssl.HttpsURLConnection.
 */
package com.sun.net.ssl;

import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public abstract class HttpsURLConnection extends javax.net.ssl.HttpsURLConnection {

	protected HttpsURLConnection(URL url) {
		super(url);
	}

	public static void setDefaultSSLSocketFactory(SSLSocketFactory factory) {
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(factory);
	}

	public static void setDefaultHostnameVerifier(final HostnameVerifier verifier) {
		javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
				(host, session) -> verifier.verify(host, session.getPeerHost()));
	}
}
