package com.bellelor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DefaultURLStreamHandlerFactoryTest {

  @Test
  public void mainFetchesEachPageThroughHttpClientAndStopsAtAMalformedURL() throws Exception {
    List<String> agents = Collections.synchronizedList(new ArrayList<String>());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (String page : new String[] {"one", "two"}) {
      server.createContext("/" + page, exchange -> {
        agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
        byte[] body = ("page " + page + "\n").getBytes(StandardCharsets.UTF_8);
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
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try {
      DefaultURLStreamHandlerFactory.main(new String[] {base + "one", base + "two", "no-scheme", base + "one"});
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
      server.stop(0);
    }
    assertEquals("page one\npage two\n", out.toString().replace("\r", ""));
    assertTrue(err.toString(), err.toString().contains("java.net.MalformedURLException"));
    assertEquals(2, agents.size());
    assertTrue(agents.get(0), agents.get(0).startsWith("Jakarta Commons-HttpClient"));
  }
}
