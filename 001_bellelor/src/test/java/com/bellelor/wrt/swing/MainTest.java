package com.bellelor.wrt.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellelor.wrt.swing.errors.ErrorTableModel;
import com.bellelor.wrt.swing.errors.ErrorsPanel;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real Main window, as a user does, on files and a local HTTP server.
 */
public class MainTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void disposeWindows() throws Exception {
    edt(() -> {
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
      return null;
    });
  }

  static <T> T edt(Callable<T> call) throws Exception {
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Exception> failure = new AtomicReference<Exception>();
    EventQueue.invokeAndWait(() -> {
      try {
        result.set(call.call());
      } catch (Exception ex) {
        failure.set(ex);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object target, String name) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
      } catch (NoSuchFieldException next) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!edt(() -> condition.holds())) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  /** Each diagnostic shown as "line:message", or the message alone when it has no line. */
  static List<String> diagnostics(Main main) throws Exception {
    JTable table = get(get(get(main, "resView"), "errorsTable"), "detailsTable");
    ErrorTableModel model = (ErrorTableModel) table.getModel();
    List<String> result = new ArrayList<String>();
    for (int row = 0; row < model.getRowCount(); row++) {
      Object line = model.getValueAt(row, 0);
      result.add(line != null ? line + ":" + model.getValueAt(row, 2) : String.valueOf(model.getValueAt(row, 2)));
    }
    return result;
  }

  static Main open() throws Exception {
    return edt(() -> {
      Main main = new Main();
      main.setVisible(true);
      return main;
    });
  }

  /** Types the location and presses Enter, then waits for the check to end. */
  static List<String> load(Main main, String location) throws Exception {
    edt(() -> {
      JTextField uri = get(main, "uriTextField");
      uri.setText(location);
      uri.postActionEvent();
      return null;
    });
    waitForCheck(main);
    return diagnostics(main);
  }

  static void waitForCheck(Main main) throws Exception {
    waitFor("the check", () -> {
      List<String> shown = diagnostics(main);
      return !main.isLoading() && !shown.isEmpty() && !shown.get(0).equals("Checking");
    });
    Thread.sleep(200);
  }

  File file(String name, String text) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Clicks the button named text in the next dialog shown, from another thread. */
  static void answer(String text) {
    Thread answerer = new Thread(() -> {
      try {
        waitFor("a dialog with " + text, () -> button(text) != null);
        edt(() -> {
          button(text).doClick();
          return null;
        });
      } catch (Exception ex) {
        throw new AssertionError(ex);
      }
    });
    answerer.setDaemon(true);
    answerer.start();
  }

  static AbstractButton button(String text) {
    for (Window window : Window.getWindows()) {
      if (window instanceof JDialog && window.isShowing()) {
        AbstractButton found = find((Container) window, AbstractButton.class, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static String textOf(Component component) {
    if (component instanceof AbstractButton) {
      return ((AbstractButton) component).getText();
    }
    if (component instanceof JLabel) {
      return ((JLabel) component).getText();
    }
    return null;
  }

  static void menu(Main main, String text) throws Exception {
    later(() -> {
      JMenuBar bar = main.getJMenuBar();
      for (int m = 0; m < bar.getMenuCount(); m++) {
        for (Component item : bar.getMenu(m).getMenuComponents()) {
          if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
            ((JMenuItem) item).doClick();
            return;
          }
        }
      }
      throw new AssertionError("no menu item " + text);
    });
  }

  static void later(Runnable run) {
    EventQueue.invokeLater(run);
  }

  static ResView view(Main main) throws Exception {
    return get(main, "resView");
  }

  static ErrorsPanel errorsPanel(Main main) throws Exception {
    return get(view(main), "errorsTable");
  }

  static List<Main> mains() {
    List<Main> result = new ArrayList<Main>();
    for (Window window : Window.getWindows()) {
      if (window instanceof Main && window.isDisplayable()) {
        result.add((Main) window);
      }
    }
    return result;
  }

  static Main newestOtherThan(Main main) throws Exception {
    waitFor("another window", () -> mains().size() > 1);
    List<Main> all = mains();
    all.remove(main);
    return all.get(all.size() - 1);
  }

  static final String HTML = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n"
      + "<html><head><title>t</title></head>\n"
      + "<body>\n"
      + "<p><blink>x</blink></p>\n"
      + "<p style=\"color: nonsense\"><a href=\"other.html\">other</a></p>\n"
      + "</body></html>\n";

  static final String BLINK = "4:tag name \"blink\"";

  @Test
  public void startShowsAnUntitledWindowWithItsControls() throws Exception {
    Main main = open();
    assertTrue(main.getTitle(), main.getTitle().matches("Untitled \\d+"));
    for (String label : new String[] {"Location", "Charset", "Content Type", "CSS", "DTD/Schema", "Links", "Diagnostics", "Categories"}) {
      assertNotNull(label, find(main.getContentPane(), JLabel.class, label));
    }
    assertNotNull(get(view(main), "sourceTextArea"));
  }

  @Test
  public void loadsAFileChecksItAndClickingAnErrorPutsTheCaretThere() throws Exception {
    Main main = open();
    File page = file("page.html", HTML);
    List<String> shown = load(main, page.getPath());
    assertEquals(2, shown.size());
    assertTrue(shown.get(0), shown.get(0).startsWith(BLINK));
    assertTrue(shown.get(1), shown.get(1).startsWith("5:“nonsense”"));
    assertEquals(HTML, edt(() -> view(main).getSource()));
    assertEquals("* text/html", edt(() -> ((JComboBox) get(main, "contentTypeComboBox")).getItemAt(0).toString()));
    assertEquals(page.toURI().toURL().toExternalForm(), edt(() -> main.getURI()));
    assertEquals("UTF-8", edt(() -> main.getEncoding()));
    edt(() -> {
      JTable table = get(errorsPanel(main), "detailsTable");
      Rectangle cell = table.getCellRect(1, 2, true);
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 1, false));
      return null;
    });
    assertEquals(HTML.indexOf("<p style"), (int) edt(() -> ((JTextArea) get(view(main), "sourceTextArea")).getCaretPosition()));

    assertEquals(Arrays.asList("No errors."), load(main, file("good.html", HTML.replace("blink", "em").replace("nonsense", "red")).toURI().toString()));
  }

  @Test
  public void emptyOrMissingLocationCannotLoad() throws Exception {
    Main main = open();
    List<String> shown = load(main, new File(folder.getRoot(), "missing.html").toURI().toString());
    assertTrue(shown.toString(), shown.get(0).contains("missing.html"));
    assertTrue(edt(() -> view(main).getSource()), edt(() -> view(main).getSource()).startsWith("Cannot load"));
    load(main, "");
    assertTrue(edt(() -> view(main).getSource()), edt(() -> view(main).getSource()).startsWith("Cannot load"));
  }

  static HttpServer serve() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = (path.equals("/missing.html") ? "gone" : HTML).getBytes(StandardCharsets.UTF_8);
      if (path.equals("/moved.html")) {
        exchange.getResponseHeaders().add("Location", "/page.html");
        exchange.sendResponseHeaders(302, -1);
      } else {
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(path.equals("/missing.html") ? 404 : 200, body.length);
        if (path.equals("/slow.html")) {
          exchange.getResponseBody().write(body, 0, 10);
          exchange.getResponseBody().flush();
          try {
            Thread.sleep(3000);
          } catch (InterruptedException ex) {
            // end the response early
          }
        }
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  static String base(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Test
  public void httpRedirectIsFollowedAndA404IsReported() throws Exception {
    HttpServer server = serve();
    try {
      Main main = open();
      List<String> shown = load(main, base(server) + "/moved.html");
      assertEquals(base(server) + "/page.html", edt(() -> main.getURI()));
      assertTrue(shown.toString(), shown.get(0).startsWith(BLINK));
      shown = load(main, base(server) + "/missing.html");
      assertEquals(Arrays.asList("404 Not Found"), shown);
      assertTrue(edt(() -> view(main).getSource()), edt(() -> view(main).getSource()).contains("404 Not Found"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void stopDuringASlowLoadCancels() throws Exception {
    HttpServer server = serve();
    try {
      Main main = open();
      edt(() -> {
        main.loadURI(base(server) + "/slow.html");
        return null;
      });
      waitFor("the stop button", () -> ((JButton) get(main, "stopButton")).isEnabled());
      Thread.sleep(500);
      edt(() -> {
        ((JButton) get(main, "stopButton")).doClick();
        return null;
      });
      waitForCheck(main);
      assertEquals(Arrays.asList("Cancelled"), diagnostics(main));
    } finally {
      server.stop(0);
    }
  }
}
