package com.bellelor.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.commons.logging.Log;

public class URLConnectionUtilities {
  static Log LOG = LogFactory.getJCLog(URLConnectionUtilities.class);

  /**
   * Zero means no If-Modified-Since was set on the connection.
   */
  public static final long LAST_MODIFIED_NEVER = 0;
  public static final String REQUEST_PROPERTY_KEY_USER_AGENT = "User-Agent";

  /**
   * Protected so the static helpers can be reached through subclasses.
   */
  protected URLConnectionUtilities() {
  }

  /**
   * Convenience method for checking for not modified.
   *
   *
   * @param urlConnection URLConnection
   * @return boolean false for no change
   * @throws IOException Thrown when the response code cannot be read
   */
  public static boolean isModified(URLConnection urlConnection) throws IOException {
    boolean result = true;
    // Reading the response code connects if needed; only 304 counts as unmodified.
    if (urlConnection instanceof java.net.HttpURLConnection) {
      result = HttpURLConnection.HTTP_NOT_MODIFIED !=
          ( (HttpURLConnection) urlConnection).getResponseCode();
      if (LOG.isDebugEnabled()) {
        LOG.debug("isModified responseCode=" +
                        ( (HttpURLConnection) urlConnection).getResponseCode() +
                        " returns=" + result);
      }
    } else {
      // Without If-Modified-Since the resource always counts as modified. Otherwise it must be
      // strictly newer: 1000 against 1000 gives false. An unknown last-modified of 0 gives false
      // whenever a time was set.
      long ifModifiedSince = urlConnection.getIfModifiedSince();
      result = ( (ifModifiedSince == LAST_MODIFIED_NEVER) ||
                (urlConnection.getLastModified() > ifModifiedSince));
      if (LOG.isDebugEnabled()) {
        LOG.debug("isModified IfModifiedSince=" + ifModifiedSince +
                        " LastModified=" + urlConnection.getLastModified() +
                        " returns=" + result);
      }
    }
    return result;
  }

  /**
   * Convenience method for checking proxy authentication.
   *
   * 407 HTTP_PROXY_AUTH
   *
   * @param responseCode int
   * @return boolean
   */
  public static boolean isProxyAuthRequired(int responseCode) {
    return
        HttpURLConnection.HTTP_PROXY_AUTH == responseCode;
  }

  /**
   * Convenience method for checking authentication.
   *
   * 401 HTTP_UNAUTHORIZED
   * @param responseCode int
   * @return boolean
   */
  public static boolean isWWWAuthRequired(int responseCode) {
    return
        HttpURLConnection.HTTP_UNAUTHORIZED == responseCode;
  }

 /**
   * Convenience method for checking authentication.
   *
   * @see #isProxyAuthRequired
   * @see #isWWWAuthRequired
   * @param responseCode int
   * @return boolean
   */
  public static boolean isAuthenticationRequired(int responseCode) {
    // True for 401 and 407 only.
    return isProxyAuthRequired(responseCode) || isWWWAuthRequired(responseCode);
  }

}
