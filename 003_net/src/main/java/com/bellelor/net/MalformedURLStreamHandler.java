package com.bellelor.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** concrete implementation of the URLStreamHandler class that throws
 *  MalformedURLException when openConnection() is called. Specs the default
 *  parser rejects are kept as a plain path and reference.
 */

public class MalformedURLStreamHandler extends URLStreamHandler {
  private static final MalformedURLStreamHandler myInstance = new MalformedURLStreamHandler();
  /**
   * Only fills the port of URLs rebuilt after a parse failure.
   */
  static final int DEFAULT_PORT = 13; // placeholder, this handler never connects

  public static URLStreamHandler getInstance() {
    return myInstance;
  }

  protected URLConnection openConnection(URL url) throws
      IOException {
    throw new MalformedURLException("The format of \"" + url + "\" is not recognized.");
  }

  protected void parseURL(URL u, String spec, int start, int limit) {
    try {
      super.parseURL(u, spec, start, limit);
    } catch (Exception ex) {
      if (spec != null && limit - start > 0) {
        // we only care about non-null non-empty specs here
        String newPath = null;
        // An existing reference is kept unless the spec carries its own '#'.
        String newRef = u.getRef();
        // For example, "abc#top" with start 0 and limit 7 gives reference "top" and path "abc".
        int ind = spec.indexOf('#', start);
        if (ind >= 0 && ind < limit) {
          newRef = spec.substring(ind + 1, limit);
          limit = ind;
        }
        newPath = spec.substring(start, limit);
        // Host, authority, user info and query are cleared.
        setURL(u, u.getProtocol(), null, DEFAULT_PORT, null, null, newPath, null, newRef);
      }
    }
  }

  protected int getDefaultPort() {
    return DEFAULT_PORT;
  }

}
