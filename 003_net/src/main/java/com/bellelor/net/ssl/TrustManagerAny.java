package com.bellelor.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This trust manager checks certificates of SSL connection against the
 * platform's default trusted certificates.
 */
public class TrustManagerAny implements X509TrustManager {
	/**
	 * Checks the client certificate chain with the platform's trust manager.
	 * @param chain Is the certificate chain.
	 * @param authType Is a key exchange algorithm.
	 */
	public void checkClientTrusted(X509Certificate chain[], String authType)
			throws CertificateException {
		platformTrustManager().checkClientTrusted(chain, authType);
	}

	/**
	 * Checks the server certificate chain with the platform's trust manager.
	 * @param chain is the peer certificate chain.
	 * @param authType is the key exchange algorithm used.
	 */
	public void checkServerTrusted(X509Certificate chain[], String authType)
			throws CertificateException {
		platformTrustManager().checkServerTrusted(chain, authType);
	}

	/**
	 * Return an array of certificate authority certificates which are trusted
	 * for authenticating peers.
	 * @return The certificates accepted by the platform's trust manager.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return platformTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// getAcceptedIssuers cannot throw, so a failed setup reports no accepted issuers.
			return new X509Certificate[0];
		}
	}

	/**
	 * A new factory is created and set up on every call. The null KeyStore makes it load the
	 * platform's default trust store.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// The first X509 trust manager found is used.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			// Setup failures become CertificateException, so the check methods reject the chain
			// rather than accept it.
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}
}
