/*
 * Exception thrown by UnsupportedURLStreamHandler when a URL with a known but unhandled schema is
 * opened; the factory method builds the message from the schema.
 */
package com.bellelor.net;

public class UnsupportedURISchemaException extends
		java.net.UnknownServiceException {

	public UnsupportedURISchemaException() {
		super();
	}

	protected UnsupportedURISchemaException(String msg) {
		super(msg);
	}
	
	public static UnsupportedURISchemaException getUnsupportedURISchemaException(String schema) {
		return new UnsupportedURISchemaException(new StringBuffer().append(schema).append(" URIs cannot be checked.").toString());
	}

}
