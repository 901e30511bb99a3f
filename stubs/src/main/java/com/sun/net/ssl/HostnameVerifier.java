/*
 * Stand-in for the com.sun.net.ssl API, which JDK 9 and later no longer ship and no registry
 * serves. Only the members that Tart calls; javax.net.ssl does the work.
 */
package com.sun.net.ssl;

public interface HostnameVerifier {
	boolean verify(String urlHostname, String certHostname);
}
