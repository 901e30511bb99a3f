/*
 * Converts CSS validator errors and warnings into SAX parse exceptions that carry a message,
 * source file and line, with the column always -1. getMessage builds the text by checking the type
 * of the error's wrapped exception and hands parser exceptions to appendParseException.
 */
package com.bellelor.wrt.validator.css;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.css.parser.CssError;
import org.w3c.css.parser.CssErrorToken;
import org.w3c.css.parser.CssParseException;
import org.w3c.css.util.InvalidParamException;
import org.w3c.css.util.Warning;
import org.xml.sax.SAXParseException;

public class CSSAXParseException extends SAXParseException {
	private static Logger LOGGER = Logger.getLogger(CSSAXParseException.class.getName());

	protected CSSAXParseException(String message, String systemId, int lineNumber) {
		// No public id is known and only a line is reported, so the column is -1.
		super(message, null, systemId, lineNumber, -1);
	}

	public static CSSAXParseException toCSSParseException(CssError cssError) {
		String message = getMessage(cssError);
		return new CSSAXParseException(message, cssError.getSourceFile(), cssError.getLine());
	}

	protected static String getMessage(CssError cssError) {

		StringBuffer ret = new StringBuffer();
		Throwable ex = cssError.getException();
		// FileNotFoundException is a subtype of IOException, so it must be tested before the
		// IOException branch or it would lose its prefix.
		if (ex instanceof FileNotFoundException) {
			ret.append("File not found ");
			ret.append(ex.getMessage());
		} else if (ex instanceof CssParseException) {
			CSSAXParseException.appendParseException((CssParseException) ex, ret);
		} else if (ex instanceof InvalidParamException) {
			ret.append(queryReplace(ex.getMessage()));
		} else if (ex instanceof IOException) {
			ret.append(ex.getMessage());
		} else if (cssError instanceof CssErrorToken) {

			// Reached only when the wrapped exception matches none of the types above, including
			// when it is null.
			CssErrorToken terror = (CssErrorToken) cssError;
			ret.append(terror.getErrorToken());

		} else {
			// no details
			ret.append(ex);
			// Only NullPointerException is logged, at FINE level; other unexpected types appear
			// only in the message.
			if (ex instanceof NullPointerException) {
				LOGGER.log(Level.FINE, "Handled unexpected exception", ex);
			}
		}
		return ret.toString();
	}

	private static String queryReplace(String s) {
		if (s == null) {
			// A null message becomes two quote characters, so the output shows "" instead of null.
			return "\"\"";
		}
		return s;
	}

	protected static void appendParseException(CssParseException error, StringBuffer ret) {
		appendContext(error, ret);


		// Without a cause or message, the output is "Unrecognized  - " followed by the skipped
		// text.
		if (error.getException() == null || error.getMessage() == null) {
			ret.append("Unrecognized ");
			ret.append(" - ");
			ret.append(queryReplace(error.getSkippedString()));
		} else {
			if (error.isParseException()) {
				ret.append(error.getMessage());
			} else {
				Exception ex = error.getException();
				if (ex instanceof NumberFormatException) {
					ret.append("Invalid number");
				} else {
					//report the innermost nested exception
					Throwable t;
					// Walks the cause chain to its last link: for A caused by B caused by C, C's
					// message is reported.
					for (t = ex; t.getCause() != null; t = t.getCause());
					ret.append(t.getMessage());
				}
			}
		}

	}

	/**
	 * Adds nothing, but it runs before the message is appended, so any context text would come
	 * first.
	 */
	protected static void appendContext(CssParseException error, StringBuffer ret) {
	}

	public static CSSAXParseException toCSSParseException(Warning warning) {
		return new CSSAXParseException(warning.getWarningMessage(),
				warning.getSourceFile(),
				warning.getLine());
	}
}
