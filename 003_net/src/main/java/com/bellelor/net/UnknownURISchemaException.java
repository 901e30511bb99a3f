package com.bellelor.net;

import java.net.UnknownServiceException;

/**
 * An {@link UnknownServiceException} thrown for those schemas in a {@link #getUnknownURISchemaException(String)} call.
 */
public class UnknownURISchemaException extends UnknownServiceException {

	/**
	 * Usually built by {@link #getUnknownURISchemaException(String)}.
	 */
	public UnknownURISchemaException() {
	}

	/**
	 * Callers outside subclasses and the package build instances through
	 * getUnknownURISchemaException.
	 */
	protected UnknownURISchemaException(String msg) {
		super(msg);
	}
	
	/**
	 * @param schema The unknown schema of a URI.
	 * @return A new {@link UnknownURISchemaException} for <tt>schema</tt>.
	 */
	public static UnknownURISchemaException getUnknownURISchemaException(String schema) {
		// For example, "foo" gives "foo is not a recognized URI schema.".
		return new UnknownURISchemaException(new StringBuffer().append(schema).append(" is not a recognized URI schema.").toString());
	}
}
