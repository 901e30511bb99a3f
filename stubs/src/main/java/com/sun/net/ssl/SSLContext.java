/*
 * Stand-in for the com.sun.net.ssl API, which JDK 9 and later no longer ship and no registry
 * serves. Only the members that Tart calls, each handing on to javax.net.ssl.SSLContext.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
	private final javax.net.ssl.SSLContext context;

	protected SSLContext(javax.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
			throws KeyManagementException {
		context.init(keyManagers, trustManagers, random);
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}
