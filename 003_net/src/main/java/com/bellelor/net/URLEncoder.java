package com.bellelor.net;

import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.apache.commons.logging.Log;

/**
 * URL encoding helper that uses java.net.URLEncoder.encode(String, String) through
 * reflection when it is available and falls back to the single-argument form.
 */
public class URLEncoder {
  private static Log LOG = LogFactory.getJCLog(URLEncoder.class);
  /**
   * Stays null when the two-argument encode is missing, and then the single-argument form is used.
   */
  private static Method encodeStringString = null;

  static {
    try {
      encodeStringString = java.net.URLEncoder.class.getMethod("encode", new Class[] {
                                                               String.class, String.class});
    } catch (Exception ex) {
      LOG.debug("encode(String, String) not available", ex);
    }
  }

  public static final String URL_ENCODING_CHARSET = "UTF-8";

  public static String urlEncode(String toEncode) {
    if (null != encodeStringString) {
      try {
        // Static method, so the receiver is null; failures come back wrapped and fall through to
        // the default form.
        Object ret = encodeStringString.invoke(null, new Object[] {toEncode, URL_ENCODING_CHARSET});
        return (String) ret;
      } catch (Exception ex) {
        LOG.debug("encodeStringString failed", ex);
        // This form uses the platform default charset, so non-ASCII output may differ from UTF-8.
        return java.net.URLEncoder.encode(toEncode);
      }
    }
    return java.net.URLEncoder.encode(toEncode);
  }

  public static String urlDecode(String toDecode) {
    String ret = null;
    // Null in gives null out. Decoding uses UTF-8, the charset urlEncode encodes with.
    if (null != toDecode) {
      ret = URLDecoder.decode(toDecode, java.nio.charset.StandardCharsets.UTF_8);
    }
    return ret;
  }

  protected URLEncoder() {}
}
