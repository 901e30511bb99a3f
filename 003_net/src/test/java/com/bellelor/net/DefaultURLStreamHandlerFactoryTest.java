/*
 * Tests URL handling against local servers on system-chosen loopback ports. The first test runs
 * DefaultURLStreamHandlerFactory.main over a JDK HttpServer while capturing standard output and
 * error. The other tests check dot-segment removal by URLFactory, equality of mailto and telnet
 * URLs, and reading a telnet greeting through the handler's stream.
 */
package com.bellelor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DefaultURLStreamHandlerFactoryTest {

  @Test
  public void mainFetchesEachPageThroughHttpClientAndStopsAtAMalformedURL() throws Exception {
    // Synchronized because the server's thread adds to it and the test thread reads it afterwards.
    List<String> agents = Collections.synchronizedList(new ArrayList<String>());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (String page : new String[] {"one", "two"}) {
      // Each context answers with "page" and its name, plus the raw query when there is one. For
      // example, /two?q=a%26b gives "page two q=a%26b".
      server.createContext("/" + page, exchange -> {
        agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = ("page " + page + (query != null ? " " + query : "") + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
    }
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream oldOut = System.out;
    PrintStream oldErr = System.err;
    // Auto-flushing streams capture what main prints. The finally block restores the real streams
    // and stops the server even if main throws.
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try {
      // The fourth argument has no scheme. The expected output shows that main fetches the first
      // three and stops there, so the fifth is never requested.
      DefaultURLStreamHandlerFactory.main(new String[] {base + "one", base + "two", base + "two?q=a%26b", "no-scheme", base + "one"});
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
      server.stop(0);
    }
    // Carriage returns are stripped so the match holds with either line separator. The query stays
    // encoded as %26.
    assertEquals("page one\npage two\npage two q=a%26b\n", out.toString().replace("\r", ""));
    assertTrue(err.toString(), err.toString().contains("java.net.MalformedURLException"));
    // The server received nothing for the malformed URL or for the one after it.
    assertEquals(3, agents.size());
    // The User-Agent shows that the request went through Commons HttpClient.
    assertTrue(agents.get(0), agents.get(0).startsWith("Jakarta Commons-HttpClient"));
  }

  @Test
  public void dotSegmentsLeaveOneSeparator() throws Exception {
    // b/.. removes b and ./ is dropped, leaving one slash between a and c.
    assertEquals("http://127.0.0.1/a/c/d.html", URLFactory.getInstance().getSupportedURL("http://127.0.0.1/a/b/../c/./d.html").toExternalForm());
  }

  @Test
  public void mailtoAndTelnetAddressesDifferByHostAndPortAndTelnetOpensItsStream() throws Exception {
    URLStreamHandler mailto = new com.bellelor.net.mailto.Handler();
    // Addresses that differ only in their host part must be unequal.
    assertNotEquals(new URL(null, "mailto:joe@a.example", mailto), new URL(null, "mailto:joe@b.example", mailto));
    URLStreamHandler telnet = new com.bellelor.net.telnet.Handler();
    // Telnet URLs that differ only in their port must be unequal.
    assertNotEquals(new URL(null, "telnet://127.0.0.1:23/", telnet), new URL(null, "telnet://127.0.0.1:2323/", telnet));
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      // The greeter accepts one client, sends a prompt line and closes. An IOException is rethrown
      // only in its own thread, which does not by itself fail the test.
      Thread greeter = new Thread(() -> {
        try (Socket client = server.accept()) {
          client.getOutputStream().write("login:\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ex) {
          throw new AssertionError(ex);
        }
      });
      greeter.start();
      URL session = new URL(null, "telnet://127.0.0.1:" + server.getLocalPort() + "/", telnet);
      // openStream connects to the URL's host and port and returns the socket's input.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(session.openStream(), StandardCharsets.US_ASCII))) {
        assertEquals("login:", in.readLine());
      }
      // Waits for the greeter before try-with-resources closes the server socket.
      greeter.join();
    }
  }
}
