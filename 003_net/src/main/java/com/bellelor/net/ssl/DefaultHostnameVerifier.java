package com.bellelor.net.ssl;

import com.sun.net.ssl.HostnameVerifier;

import java.io.Serializable;

/**
 * Implementation of <code>HostnameVerifier</code> that accepts a host only when
 * it matches the host name of the certificate.
 */
public class DefaultHostnameVerifier implements HostnameVerifier, Serializable {
	/**
	 * Protected so that subclasses can still be created.
	 */
	protected DefaultHostnameVerifier() {
		// prevent instantiation
	}

	/**
	 * This class implements singleton pattern.
	 */
	private static DefaultHostnameVerifier instance = new DefaultHostnameVerifier();

	/**
	 * Obtain the only instance of <code>DefaultHostnameVerifier</code> from here.
	 */
	public static DefaultHostnameVerifier getDefaultInstance() {
		return instance;
	}

	public boolean verify(String urlHostname, String certHostname) {
		// Exact match ignoring case; wildcard names are not expanded. A null URL host is always
		// rejected.
		return (urlHostname != null) && urlHostname.equalsIgnoreCase(certHostname);
	}
}
