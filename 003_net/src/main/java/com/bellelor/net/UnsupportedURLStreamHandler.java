/*
 * Shared handler that URLFactory gives to known schemas with no real handler: opening a connection
 * throws UnsupportedURISchemaException, while equality and hashing use only the URL's string
 * parts.
 */
package com.bellelor.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Instances will throw an {@link UnsupportedURISchemaException} on {@link #openConnection(URL)}.
 */
public class UnsupportedURLStreamHandler extends URLStreamHandler {
	private static final UnsupportedURLStreamHandler myInstance=new UnsupportedURLStreamHandler();
	
	public static URLStreamHandler getInstance() {
		return myInstance;
	}
	
	protected URLConnection openConnection(URL url) throws IOException {
		throw UnsupportedURISchemaException.getUnsupportedURISchemaException(url.getProtocol());
	}
	
	/**
	 * Hosts compare as strings ignoring case, with no name lookup; two null URLs or two null hosts
	 * count as equal.
	 */
	protected boolean hostsEqual(URL url1,URL url2) {
        if (url1 == null)
            return url2 == null;
        if (url2 == null)
            return false;

        String h1 = url1.getHost();
        String h2 = url2.getHost();

        if (h1 == null)
            return h2 == null;
        if (h2 == null)
            return false;
        
        return h1.equalsIgnoreCase(h2);
    }
	
    /**
     * Shifts the hashes of the protocol, lowercased host, file, port and ref left by 0 to 4 bits
     * before XOR, so hosts that differ only in case hash alike, matching hostsEqual.
     */
    protected int hashCode(URL u) {
        int h = 0;

        // Generate the protocol part.
        String protocol = u.getProtocol();
        if (protocol != null)
            h = h ^ protocol.hashCode();

        // Generate the host part.
        String host = u.getHost();
        if (host != null)
        	h = h ^ host.toLowerCase().hashCode() << 1;

        String file = u.getFile();
        if (file != null) 
            h = h ^ file.hashCode() << 2;
        
		int port=u.getPort();
		// An unset port (-1) is replaced by this handler's default port before hashing.
		if (port==-1) {
			port=getDefaultPort();
		} 
		h = h ^ port << 3;
        // Generate the ref part.
        String ref = u.getRef();
        if (ref != null)
        	h = h ^ ref.hashCode() << 4;
        return h;
    }

}
