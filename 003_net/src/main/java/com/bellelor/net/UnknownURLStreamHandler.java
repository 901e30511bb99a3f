/*
 * Singleton stream handler that refuses to open connections: any attempt throws an
 * UnknownURISchemaException naming the URL's protocol, so URLs with unrecognized schemas can be
 * built but never opened.
 */
package com.bellelor.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Instances will throw an {@link UnknownURISchemaException} on {@link #openConnection(URL)}
 * 
 */
public class UnknownURLStreamHandler extends URLStreamHandler {
	private static final UnknownURLStreamHandler myInstance=new UnknownURLStreamHandler();
	
	public static URLStreamHandler getInstance() {
		return myInstance;
	}
	protected URLConnection openConnection(URL url) throws IOException {
		throw UnknownURISchemaException.getUnknownURISchemaException(url.getProtocol());
	}

}
