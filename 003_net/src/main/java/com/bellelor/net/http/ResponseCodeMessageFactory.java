/*
 * Returns a text for an HTTP response code from a resource bundle named after the runtime class
 * plus "Resources", loaded on first use for the default locale. If that bundle is missing, a
 * one-entry placeholder bundle is used instead, so lookups fall through to the generic texts. A
 * static shared instance serves getDefaultMessage.
 */
package com.bellelor.net.http;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *  Generate a description for an HTTP response code.
 */
public class ResponseCodeMessageFactory {
	protected static ResponseCodeMessageFactory defaultInstance = new ResponseCodeMessageFactory();

	public static final int METHOD_NOT_ALLOWED = 405;

	/**
	 * The range is inclusive at both ends, so 300 and 399 both count.
	 */
	public static boolean isHttpResponseCodeRedirect(int code) {
		return code >= HTTPMinRedirect && code <= HTTPMaxRedirect;
	}

	public static String getDefaultMessage(int code) {
		return defaultInstance.getMessage(code);
	}
	
	public static final int HTTPMinRedirect = 300;
	public static final int HTTPMaxRedirect = 399;

	private ResourceBundle resources = null;

	/**
	 *  Return a description for an HTTP response code.
	 */
	public String getMessage(int code) {
		// A missing bundle is reported once and replaced, so later calls skip the reload.
		if (resources == null) {
			try {
				String className = getClass().getName();
				resources = ResourceBundle.getBundle(
				className.replace('.', '/') + "Resources",
					Locale.getDefault(), getClass().getClassLoader());
			} catch (MissingResourceException mre) {
				mre.printStackTrace();
				resources = new NullResourceBundle();
			}
		}

		String key = Integer.toString(code);
		try {
			String returns = null;
			// Positive codes are prefixed with the code, e.g. 404 gives "404 Not Found" when the
			// bundle maps "404".
			if (code > 0) {
				returns = key + " " + resources.getString(key);
			} else {
				returns = resources.getString(key);
			}
			return returns;
		} catch (MissingResourceException mre) {
			try {
				// The fallback key is the hundreds class, e.g. 404 / 100 = 4 gives "4xx". If that
				// key is also absent, the result is "404 Unknown".
				return key + " " + resources.getString(Integer.toString(code / 100) + "xx");
			} catch (MissingResourceException mre2) {
				return key + " " + "Unknown";
			}
		}

	}
	
	/**
	 *  Dummy <code>ResourceBundle</code> implementation used to ensure we handle missing resources.
	 */
	private class NullResourceBundle extends ListResourceBundle {

		private final Object[][] contents = { { "x", "x" } };

		public Object[][] getContents() {
			return contents;
		}

	}
}
