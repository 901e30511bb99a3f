/*
 * Installs itself once as the JVM-wide URL stream handler factory and picks a handler for each
 * protocol, caching each choice in a map so later lookups for that protocol return it. http always
 * gets the shared HttpClient handler. For https it first loads an SSL provider, then tries to
 * register an HttpClient https protocol, and falls back to an SSL handler from
 * DefaultSSLSocketFactory if that fails. Other protocols get null, so the JVM uses its own
 * handlers for them.
 */
package com.bellelor.net;

import com.bellelor.net.http.commons.HttpClientURLStreamHandler;

import com.bellelor.net.ssl.DefaultSSLSocketFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;

/**
 * URLStreamHandlerFactory that prefers the HttpClient based handler for http and https.
 * For https it falls back to the SSL handler of DefaultSSLSocketFactory when the
 * HttpClient protocol cannot be registered, and yields no handler when the SSL
 * provider is not available.
 */
public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory, Serializable {

  private static Log LOG = LogFactory.getJCLog(DefaultURLStreamHandlerFactory.class);

  private static DefaultURLStreamHandlerFactory myInstance = new DefaultURLStreamHandlerFactory();

  /**
   * Set only after URL.setURLStreamHandlerFactory succeeds; if another factory got there first it
   * stays false, and registerHandler then quietly drops custom handlers.
   */
  private static boolean registered = false;

  private HttpClientURLStreamHandler httpClientURLStreamHandler = new HttpClientURLStreamHandler();
  /**
   * Keys are the protocol strings exactly as asked, so "HTTP" and "http" become separate entries
   * that point to the same shared handler.
   */
  private HashMap handlers = new HashMap();

  public static URLStreamHandlerFactory getInstance() {
    return myInstance;
  }

  public static void setURLStreamHandlerFactory() {
    // Locking the singleton stops two threads from both calling URL.setURLStreamHandlerFactory,
    // which the JVM allows only once per process.
    synchronized (myInstance) {
      if (!registered) {
        try {
          URL.setURLStreamHandlerFactory(getInstance());
          registered = true;
        } catch (Error e) {
          // a factory has already been set for this JVM
          LOG.debug("setURLStreamHandlerFactory", e);
        }
      }
    }
  }

  public static void registerHandler(String protocol, URLStreamHandler handler) {
    if (!registered) {
      setURLStreamHandlerFactory();
    }
    // Checked again because the call above may have failed, and a handler stored in a factory the
    // JVM never uses would have no effect.
    if (registered) {
      myInstance.register(protocol, handler);
    }
  }

  public void register(String protocol, URLStreamHandler handler) {
    handlers.put(protocol, handler);
  }

  public URLStreamHandler createURLStreamHandler(String protocol) {
    // A handler set through register, or chosen earlier, wins over the built-in choice below.
    Object cached = handlers.get(protocol);
    if (cached instanceof URLStreamHandler) {
      return (URLStreamHandler) cached;
    }

    if ("http".equalsIgnoreCase(protocol)) {
      URLStreamHandler urlStreamHandler = httpClientURLStreamHandler;
      register(protocol, urlStreamHandler);
      return urlStreamHandler;
    }
    if ("https".equalsIgnoreCase(protocol)) {
      try {
        Class clazz = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
        Provider provider = (Provider) clazz.newInstance();

        // The provider is added before the HttpClient protocol is built, so SSL sockets can be
        // created over it; if the class cannot be loaded, the outer catch returns null.
        Security.addProvider(provider);
        try {
          // Port 443 becomes the default for https URLs that name no port.
          Protocol.registerProtocol("https", new Protocol("https", new SSLProtocolSocketFactory(), 443));
          URLStreamHandler handler = httpClientURLStreamHandler;
          register(protocol, handler);
          return handler;
        } catch (Exception ex) {

          LOG.debug("createURLStreamHandler cannot register https", ex);
          URLStreamHandler urlStreamHandler = DefaultSSLSocketFactory.createSSLURLStreamHandler();
          register(protocol, urlStreamHandler);
          return urlStreamHandler;
        }
      } catch (Exception ex) {
        // SSL provider not available, https cannot be handled
        return null;
      }
    }
    return null;

  }

  public static void main(String[] args) throws Exception {
    try {
      long startTime = System.currentTimeMillis();
      URL.setURLStreamHandlerFactory(getInstance());
      System.err.println("set url handler factory in " + (System.currentTimeMillis() - startTime) + "ms");
      // Each argument is fetched in turn, with its body on stdout and its timing on stderr.
      for (int argsIndex = 0; argsIndex < args.length; argsIndex++) {
        String url = args[argsIndex];
        startTime = System.currentTimeMillis();
        URL fetched = new URL(url);
        BufferedReader in = new BufferedReader(new InputStreamReader(fetched.openStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
          System.out.println(inputLine);
        }
        in.close();
        System.err.println("fetched " + url +
                           " in " + (System.currentTimeMillis() - startTime) + "ms");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
