/*
 * Stand-in for the com.sun.net.ssl API, which JDK 9 and later no longer ship and no registry
 * serves. A key manager is a javax.net.ssl.KeyManager.
 */
package com.sun.net.ssl;

public interface KeyManager extends javax.net.ssl.KeyManager {
}
