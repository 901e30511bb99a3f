/*
 * Stand-in for the com.sun.net.ssl API, which JDK 9 and later no longer ship and no registry
 * serves. A trust manager is a javax.net.ssl.TrustManager.
 */
package com.sun.net.ssl;

public interface TrustManager extends javax.net.ssl.TrustManager {
}
