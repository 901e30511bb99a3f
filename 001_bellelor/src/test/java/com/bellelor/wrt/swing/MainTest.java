/*
 * Drives the Main window end to end from the test thread and checks what it shows. Each test opens
 * a window, works its fields, menus, buttons and drop targets, waits for the check to finish, and
 * then reads the diagnostics table. Every Swing access goes through edt, which runs the work on
 * the event dispatch thread and rethrows its exception on the caller. Private components are
 * reached by field name through get. waitFor polls a condition on that thread, and answer clicks a
 * dialog button from a separate thread, started before the action that opens the dialog. Files
 * live in a per-test temporary folder, the HTTP cases use an in-process server on a free loopback
 * port, and every window is disposed after each test.
 */
package com.bellelor.wrt.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellelor.swing.charset.CharsetListModel;
import com.bellelor.swing.ToFrontWindowAction;
import com.bellelor.swing.list.editor.EditableList;
import com.bellelor.wrt.swing.errors.ErrorCategoryTableModel;
import com.bellelor.wrt.swing.errors.ErrorTableModel;
import com.bellelor.wrt.swing.errors.ErrorsPanel;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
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
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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

  /**
   * A fresh directory for each test, deleted afterwards; file() and the save tests write into it,
   * so no test sees another's files.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Disposes every window, dialogs and choosers included, so no window or open dialog carries into
   * the next test; ValereTest reuses this method.
   */
  @After
  public void disposeWindows() throws Exception {
    edt(() -> {
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
      return null;
    });
  }

  /**
   * Runs call on the event dispatch thread and blocks until it ends. An Exception thrown there is
   * caught into failure and rethrown here, so it reaches the test as thrown. An Error such as a
   * failed assertion is not caught and comes back from invokeAndWait wrapped in
   * InvocationTargetException. Must not be called from the event dispatch thread itself, since
   * invokeAndWait refuses that.
   */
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

  /**
   * Looks up the field starting at the runtime class and walking up the superclasses, so inherited
   * private fields are found. The nearest declaring class wins when names repeat, and an unknown
   * name ends in NoSuchFieldException. The cast to T is unchecked, so a wrong type fails with
   * ClassCastException where the caller uses the value.
   */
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

  /**
   * Like Callable<Boolean> but with a primitive result, so a condition can throw the reflective
   * exceptions of get.
   */
  interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * Evaluates the condition on the event dispatch thread, so it may read Swing state, and retries
   * every 50 ms. The deadline is checked only after a false result; after 30 seconds it fails with
   * an AssertionError naming what. A condition that throws ends the wait at once with that
   * exception.
   */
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

  /**
   * Builds and shows a new Main on the event dispatch thread; it stays open until a Close or
   * disposeWindows.
   */
  static Main open() throws Exception {
    return edt(() -> {
      Main main = new Main();
      main.setVisible(true);
      return main;
    });
  }

  /** Types the location and presses Enter, then waits for the check to end. */
  static List<String> load(Main main, String location) throws Exception {
    // postActionEvent fires the field's action listeners as Enter would. The load and check then
    // run on their own, so the table is read only after waitForCheck.
    edt(() -> {
      JTextField uri = get(main, "uriTextField");
      uri.setText(location);
      uri.postActionEvent();
      return null;
    });
    waitForCheck(main);
    return diagnostics(main);
  }

  /**
   * The check counts as finished when the window is not loading and the table's first row is
   * something other than the Checking placeholder. An empty table keeps the wait going. The extra
   * 200 ms lets events queued at that moment settle before the caller reads the rows.
   */
  static void waitForCheck(Main main) throws Exception {
    waitFor("the check", () -> {
      List<String> shown = diagnostics(main);
      return !main.isLoading() && !shown.isEmpty() && !shown.get(0).equals("Checking");
    });
    Thread.sleep(200);
  }

  /**
   * Writes text as UTF-8 under name in the temporary folder, replacing any earlier file of that
   * name, and returns the file.
   */
  File file(String name, String text) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Clicks the button named text in the next dialog shown, from another thread. */
  static void answer(String text) {
    // The caller opens the dialog next, and that call may not return until the dialog closes, so
    // the wait and the click run on their own thread. As a daemon, the thread cannot keep the JVM
    // alive if no such dialog ever appears.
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

  /**
   * Any AbstractButton counts, so menu items and toggle buttons match too, when their text equals
   * text exactly.
   */
  static AbstractButton button(String text) {
    return inDialog(AbstractButton.class, text);
  }

  /** The component of the type, with the text unless that is null, in a dialog shown. */
  static <T extends Component> T inDialog(Class<T> type, String text) {
    // Dialogs that are disposed or hidden are skipped. The first match wins, in the order
    // Window.getWindows lists the windows.
    for (Window window : Window.getWindows()) {
      if (window instanceof JDialog && window.isShowing()) {
        T found = find((Container) window, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Searches depth first: each child is tested before its own children, and the first match in
   * component order is returned. A null text matches any component of the type, which chooser()
   * relies on.
   */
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

  /**
   * Only buttons and labels give text. Any other component yields null, so it can match only when
   * the search text is null.
   */
  static String textOf(Component component) {
    if (component instanceof AbstractButton) {
      return ((AbstractButton) component).getText();
    }
    if (component instanceof JLabel) {
      return ((JLabel) component).getText();
    }
    return null;
  }

  /**
   * Queued with invokeLater rather than run through edt, so an action that opens a dialog cannot
   * block the test thread. The click therefore happens after this method returns. A missing item
   * throws on the event dispatch thread, not in the test. Only the direct items of each top-level
   * menu are searched.
   */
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

  /**
   * resView's errorsTable field holds the ErrorsPanel, the owner of the categories list and the
   * details table.
   */
  static ErrorsPanel errorsPanel(Main main) throws Exception {
    return get(view(main), "errorsTable");
  }

  /**
   * isDisplayable leaves out disposed frames, which Window.getWindows can still list.
   */
  static List<Main> mains() {
    List<Main> result = new ArrayList<Main>();
    for (Window window : Window.getWindows()) {
      if (window instanceof Main && window.isDisplayable()) {
        result.add((Main) window);
      }
    }
    return result;
  }

  /**
   * Waits until a second Main exists, then returns the last one listed other than main; with two
   * windows that is simply the other one.
   */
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

  /**
   * The prefix of the first diagnostic for HTML, formatted as diagnostics formats it: the line,
   * then the message.
   */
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

    // With both faults replaced the page is clean, shown as the single row "No errors.". This time
    // the location is given as a file URI rather than a path.
    assertEquals(Arrays.asList("No errors."), load(main, file("good.html", HTML.replace("blink", "em").replace("nonsense", "red")).toURI().toString()));
  }

  @Test
  public void emptyOrMissingLocationCannotLoad() throws Exception {
    Main main = open();
    // An absent file gives a first row naming it and a "Cannot load" text in the source view; an
    // empty location puts the same text there.
    List<String> shown = load(main, new File(folder.getRoot(), "missing.html").toURI().toString());
    assertTrue(shown.toString(), shown.get(0).contains("missing.html"));
    assertTrue(edt(() -> view(main).getSource()), edt(() -> view(main).getSource()).startsWith("Cannot load"));
    load(main, "");
    assertTrue(edt(() -> view(main).getSource()), edt(() -> view(main).getSource()).startsWith("Cannot load"));
  }

  /**
   * Port 0 lets the system pick a free loopback port, which base reads back; the caller must stop
   * the server.
   */
  static HttpServer serve() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // moved.html answers 302 to page.html with no body. missing.html answers 404 with the body
    // "gone". Every other path answers 200 with HTML as UTF-8 text/html.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = (path.equals("/missing.html") ? "gone" : HTML).getBytes(StandardCharsets.UTF_8);
      if (path.equals("/moved.html")) {
        exchange.getResponseHeaders().add("Location", "/page.html");
        exchange.sendResponseHeaders(302, -1);
      } else {
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(path.equals("/missing.html") ? 404 : 200, body.length);
        // slow.html sends its first 10 bytes at once and holds the rest for 3 seconds. The load is
        // then visibly underway long enough for the stop test to press Stop.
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

  /**
   * After the redirect the window reports the final URL, not moved.html. A 404 shows as its status
   * line both in the diagnostics and in the source view.
   */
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

  /**
   * Waiting for the stop button to become enabled shows the load has begun. The extra 500 ms lands
   * inside the 3 second stall of slow.html, and a stopped load ends with the single row
   * "Cancelled".
   */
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

  /**
   * Sets the named combo box's selection as a user would, so its listeners update the window's
   * check settings.
   */
  static void select(Main main, String comboBox, Object item) throws Exception {
    edt(() -> {
      ((JComboBox) get(main, comboBox)).setSelectedItem(item);
      return null;
    });
  }

  /**
   * The enabled check comes first because the menu click is queued, and a disabled item would do
   * nothing. The 200 ms pause lets the queued recheck begin before waitForCheck runs, which could
   * otherwise accept the previous results.
   */
  static List<String> recheck(Main main) throws Exception {
    assertTrue("Recheck enabled", edt(() -> ((Action) get(main, "refreshAction")).isEnabled()));
    menu(main, "Recheck");
    Thread.sleep(200);
    waitForCheck(main);
    return diagnostics(main);
  }

  @Test
  public void xhtmlCssAndOtherTypesAreCheckedAndSettingsEnableRecheck() throws Exception {
    Main main = open();
    String xhtml = "<?xml version=\"1.0\"?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"x.dtd\">\n"
        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>\n<body>\n<p>open\n</body></html>\n";
    List<String> shown = load(main, file("page.xhtml", xhtml).getPath());
    assertTrue(shown.toString(), shown.get(0).startsWith("6:"));
    assertEquals("* application/xml", edt(() -> ((JComboBox) get(main, "contentTypeComboBox")).getItemAt(0).toString()));
    shown = load(main, file("site.css", "p { color: red }\nh1 { colr: blue }\n").getPath());
    assertTrue(shown.toString(), shown.size() == 1 && shown.get(0).startsWith("2:"));
    shown = load(main, file("notes.txt", "<p>text</p>\n").getPath());
    assertEquals(Arrays.asList("No testing is performed on content type text/plain"), shown);

    // The settings now apply to the last text loaded, "<p>text</p>". Choosing another charset
    // marks them modified. Forced to text/html the text passes, and against the XHTML 1.0 Strict
    // DTD it fails on its only line.
    assertFalse(main.isCheckSettingsModified());
    edt(() -> {
      ((CharsetListModel) get(main, "charsetListModel")).selectCharsetByName("ISO-8859-1");
      return null;
    });
    assertTrue(main.isCheckSettingsModified());
    select(main, "contentTypeComboBox", "text/html");
    assertEquals(Arrays.asList("No errors."), recheck(main));
    select(main, "schemaComboBox", "-//W3C//DTD XHTML 1.0 Strict//EN");
    shown = recheck(main);
    assertTrue(shown.toString(), shown.get(0).startsWith("1:"));
  }

  @Test
  public void recheckChecksTheEditedSourceAndUndoRedoWork() throws Exception {
    Main main = open();
    load(main, file("page.html", HTML).getPath());
    JTextArea source = get(view(main), "sourceTextArea");
    edt(() -> {
      // Replaces the opening blink, then the closing one. The first replacement shortens the text
      // by 3, so "/blink" now starts 3 earlier. Adding 1 skips the slash, and the next 5
      // characters are "blink".
      source.replaceRange("em", HTML.indexOf("blink"), HTML.indexOf("blink") + 5);
      source.replaceRange("em", HTML.indexOf("/blink") - 3 + 1, HTML.indexOf("/blink") - 3 + 6);
      return null;
    });
    // Recheck checks the edited text in the view, not the file, so only the color diagnostic
    // remains.
    assertEquals(Arrays.asList("5:“nonsense” is not a “color” value"), recheck(main));
    // each replacement is a removal and an insertion
    menu(main, "Undo");
    menu(main, "Undo");
    // The two undos revert only the second replacement, so the closing tag reads blink again while
    // the opening one stays em.
    waitFor("undo", () -> source.getText().contains("<em>x</blink>"));
    menu(main, "Redo");
    menu(main, "Redo");
    waitFor("redo", () -> source.getText().contains("<em>x</em>"));
  }

  /** Chooses file in the next file chooser shown. */
  static void choose(File file) throws Exception {
    // setSelectedFile and then approveSelection close the chooser as an Approve click would,
    // handing the file to the code that opened it.
    waitFor("a file chooser", () -> chooser() != null);
    edt(() -> {
      JFileChooser chooser = chooser();
      chooser.setSelectedFile(file);
      chooser.approveSelection();
      return null;
    });
  }

  static JFileChooser chooser() {
    return inDialog(JFileChooser.class, null);
  }

  /**
   * Replaces the first occurrence of from in the source area. from must be present, since
   * indexOf's -1 would make replaceRange throw.
   */
  static void edit(Main main, String from, String to) throws Exception {
    edt(() -> {
      JTextArea source = get(view(main), "sourceTextArea");
      int at = source.getText().indexOf(from);
      source.replaceRange(to, at, at + from.length());
      return null;
    });
  }

  @Test
  public void saveKeepsTheCharsetAndABackupOpenLoadsAndEditedWindowsAskFirst() throws Exception {
    Main main = open();
    File page = new File(folder.getRoot(), "page.html");
    // The page is stored as ISO-8859-1 with é in it, and the same charset is chosen before
    // loading, so the text reads back intact.
    Files.write(page.toPath(), HTML.replace("x", "\u00e9").getBytes(StandardCharsets.ISO_8859_1));
    select(main, "charsetComboBox", java.nio.charset.Charset.forName("ISO-8859-1"));
    load(main, page.getPath());
    edit(main, "blink>\u00e9</blink", "em>\u00e9</em");
    // Save writes the edit in the loaded charset and keeps the previous content beside it, under
    // the same name ending in ~.
    menu(main, "Save");
    waitFor("the save", () -> new File(page.getPath() + "~").exists() && !view(main).isModified() || new String(Files.readAllBytes(page.toPath()), StandardCharsets.ISO_8859_1).contains("<em>"));
    assertEquals(HTML.replace("x", "\u00e9").replace("blink", "em"), new String(Files.readAllBytes(page.toPath()), StandardCharsets.ISO_8859_1));
    assertEquals(HTML.replace("x", "\u00e9"), new String(Files.readAllBytes(new File(page.getPath() + "~").toPath()), StandardCharsets.ISO_8859_1));

    File copy = new File(folder.getRoot(), "copy.html");
    menu(main, "Save As");
    choose(copy);
    waitFor("the copy", () -> copy.exists() && copy.length() == page.length());

    // An unsaved edit makes reload and close ask first. Cancel keeps both the edit and the window,
    // while Don't Save lets the window close.
    edit(main, "<em>", "<em >");
    answer("Cancel");
    edt(() -> {
      ((JButton) get(main, "refreshButton")).doClick();
      return null;
    });
    Thread.sleep(500);
    assertTrue(edt(() -> view(main).getSource().contains("<em >")));
    answer("Cancel");
    menu(main, "Close");
    Thread.sleep(500);
    assertTrue(edt(() -> main.isDisplayable()));
    answer("Don't Save");
    menu(main, "Close");
    waitFor("the close", () -> !main.isDisplayable());

    // Open in a fresh window loads the chosen file and checks it like a typed location.
    Main other = open();
    menu(other, "Open");
    choose(file("opened.html", HTML));
    waitForCheck(other);
    assertTrue(edt(() -> other.getURI()).endsWith("opened.html"));
    assertEquals(HTML, edt(() -> view(other).getSource()));
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Save writes to the file the window last loaded: b, not a. After Save As, reloading the
   * window's URI makes c the target. A page loaded over HTTP has no file, so Save opens a chooser,
   * and cancelling it writes nothing anywhere.
   */
  @Test
  public void aTypedLocationTakesItsOwnFileOrNoneAndAReloadKeepsTheFile() throws Exception {
    HttpServer server = serve();
    try {
      Main main = open();
      File a = file("a.html", HTML);
      File b = file("b.html", HTML);
      load(main, a.getPath());
      load(main, b.getPath());
      edit(main, "blink>x</blink", "em>x</em");
      menu(main, "Save");
      waitFor("the save", () -> read(b).contains("<em>"));
      assertEquals(HTML, read(a));

      File c = new File(folder.getRoot(), "c.html");
      menu(main, "Save As");
      choose(c);
      waitFor("the copy", () -> c.exists());
      answer("Don't Save");
      load(main, edt(() -> main.getURI()));
      edit(main, "<em>", "<em >");
      menu(main, "Save");
      waitFor("the save", () -> read(c).contains("<em >"));
      assertEquals(HTML.replace("blink", "em"), read(b));

      answer("Don't Save");
      load(main, base(server) + "/page.html");
      menu(main, "Save");
      waitFor("a file chooser", () -> chooser() != null);
      edt(() -> {
        chooser().cancelSelection();
        return null;
      });
      Thread.sleep(500);
      assertEquals(HTML, read(a));
      assertEquals(HTML.replace("blink", "em"), read(b));
      assertTrue(read(c).contains("<em >"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void theSourceIsWrittenWithItsOwnLineEndsAndEachEditForwardedOnce() throws Exception {
    // load must return normally even when its reader throws IOException. One appendSource must
    // reach the edit listener as exactly one event. write must give back exactly the text
    // setSource set, line ends included.
    ResView view = view(open());
    List<UndoableEditEvent> edits = new ArrayList<UndoableEditEvent>();
    assertEquals(Arrays.asList("1", "p\nq\n"), edt(() -> {
      view.addUndoableEditListner(edits::add);
      view.load(new Reader() {
        public int read(char[] buffer, int offset, int length) throws IOException {
          throw new IOException("unreadable");
        }
        public void close() {
        }
      }, "broken");
      // Events from the failed load are dropped here, so that once counts only the append.
      edits.clear();
      view.appendSource("x");
      int once = edits.size();
      view.clear();
      view.setSource("p\nq\n");
      StringWriter set = new StringWriter();
      view.write(set);
      return Arrays.asList(String.valueOf(once), set.toString());
    }));
  }

  @Test
  public void clickingALinkOpensItInANewWindow() throws Exception {
    Main main = open();
    File page = file("page.html", HTML);
    load(main, page.getPath());
    // The page's one link appears in the links list. Clicking it opens other.html, resolved beside
    // the page, in a new window that checks it.
    JList links = get(view(main), "refsList");
    assertEquals(1, (int) edt(() -> links.getModel().getSize()));
    edt(() -> {
      Rectangle cell = links.getCellBounds(0, 0);
      links.dispatchEvent(new MouseEvent(links, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 1, false));
      return null;
    });
    Main other = newestOtherThan(main);
    waitForCheck(other);
    assertEquals(new File(folder.getRoot(), "other.html").toURI().toURL().toExternalForm(), edt(() -> other.getURI()));
  }

  /**
   * A drop of transferable at the component's point, as the platform delivers it from another
   * program: the data can be read once the drop is accepted, and it is completed once answered.
   */
  static DropTargetDropEvent drop(Component target, Point at, Transferable transferable, int actions) {
    // Flavors come straight from transferable. getTransferable throws until acceptDrop is called,
    // and dropComplete throws unless acceptDrop or rejectDrop came first. A drop handler that
    // reads before accepting, or completes without answering, therefore fails here.
    return new DropTargetDropEvent(target.getDropTarget().getDropTargetContext(), at, DnDConstants.ACTION_COPY, actions) {
      boolean accepted;
      boolean answered;
      public DataFlavor[] getCurrentDataFlavors() {
        return transferable.getTransferDataFlavors();
      }
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return transferable.isDataFlavorSupported(flavor);
      }
      public Transferable getTransferable() {
        if (!accepted) {
          throw new InvalidDnDOperationException("No drop current");
        }
        return transferable;
      }
      public void acceptDrop(int action) {
        accepted = answered = true;
      }
      public void rejectDrop() {
        answered = true;
      }
      public void dropComplete(boolean success) {
        if (!answered) {
          throw new InvalidDnDOperationException("No drop pending");
        }
      }
    };
  }

  /**
   * Returns the row count of the category with that name, or -1 when there is none; the list's
   * elements are ErrorCategoryTableModel instances.
   */
  static int count(ErrorsPanel panel, String category) throws Exception {
    ListModel categories = ((JList) get(panel, "categoriesList")).getModel();
    for (int index = 0; index < categories.getSize(); index++) {
      ErrorCategoryTableModel model = (ErrorCategoryTableModel) categories.getElementAt(index);
      if (category.equals(model.getName())) {
        return model.getRowCount();
      }
    }
    return -1;
  }

  /**
   * Selects the matching category, the last one if several share the name. An absent name leaves
   * the selection unchanged.
   */
  static void selectCategory(ErrorsPanel panel, String category) throws Exception {
    edt(() -> {
      JList list = get(panel, "categoriesList");
      for (int index = 0; index < list.getModel().getSize(); index++) {
        if (category.equals(((ErrorCategoryTableModel) list.getModel().getElementAt(index)).getName())) {
          list.setSelectedIndex(index);
        }
      }
      return null;
    });
  }

  /**
   * A synthetic click in the message column of the row. getCellRect already gives the table's own
   * coordinates, which the event needs.
   */
  static void selectError(ErrorsPanel panel, int row) throws Exception {
    edt(() -> {
      JTable table = get(panel, "detailsTable");
      Rectangle cell = table.getCellRect(row, 2, true);
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 1, false));
      return null;
    });
  }

  static void click(Object panel, String button) throws Exception {
    edt(() -> {
      ((JButton) get(panel, button)).doClick();
      return null;
    });
  }

  /**
   * Picks a point 20 pixels into the area, or half its width if narrower, at half its height, then
   * converts it to screen coordinates for Robot. For a 100 by 16 area at 0,32 that is 20,40 before
   * conversion.
   */
  static Point center(Component component, Rectangle area) {
    Point point = new Point(area.x + Math.min(20, area.width / 2), area.y + area.height / 2);
    SwingUtilities.convertPointToScreen(point, component);
    return point;
  }

  /** Drags the first message of the table to the point with the mouse. */
  static void drag(JTable table, Point to) throws Exception {
    Point from = edt(() -> center(table, table.getCellRect(0, 2, true)));
    // Robot moves the real pointer, so the table and the target must be on screen and uncovered.
    Robot robot = new Robot();
    robot.setAutoDelay(30);
    robot.mouseMove(from.x, from.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Twenty steps of integer interpolation give the drag gesture intermediate motion events to
    // recognise. For a move from 0 to 100 the x values run 5, 10, … 100.
    for (int step = 1; step <= 20; step++) {
      robot.mouseMove(from.x + (to.x - from.x) * step / 20, from.y + (to.y - from.y) * step / 20);
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    Thread.sleep(500);
  }

  @Test
  public void categoriesFileCopyDeleteAndRemove() throws Exception {
    Main main = open();
    load(main, file("page.html", HTML).getPath());
    ErrorsPanel panel = errorsPanel(main);
    EditableList categories = get(panel, "categoriesList");
    // Adding a category starts editing it under the default name; Enter commits "Mine" as a new,
    // empty category.
    click(panel, "addCategoryButton");
    assertTrue(edt(() -> categories.isEditing()));
    edt(() -> {
      JTextField field = find(categories, JTextField.class, null);
      assertEquals("New Category", field.getText());
      field.setText("Mine");
      field.postActionEvent();
      return null;
    });
    assertFalse(edt(() -> categories.isEditing()));
    assertEquals(0, count(panel, "Mine"));

    selectError(panel, 0);
    // The third list cell, index 2, is Mine, which follows Errors and Trash.
    drag(get(panel, "detailsTable"), edt(() -> center(categories, categories.getCellBounds(2, 2))));
    assertEquals(1, count(panel, "Mine"));
    assertEquals(1, count(panel, "Errors"));

    selectError(panel, 0);
    // Copy puts the selected message on the system clipboard. Delete then moves it from Errors
    // into Trash rather than discarding it.
    click(panel, "copyButton");
    String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(copied, copied.contains("nonsense"));
    click(panel, "deleteButton");
    assertEquals(0, count(panel, "Errors"));
    assertEquals(1, count(panel, "Trash"));

    // Deleting Mine removes it outright, deleting Errors empties it into Trash, and deleting Trash
    // leaves it in place.
    selectCategory(panel, "Mine");
    click(panel, "deleteCategoryButton");
    assertEquals(-1, count(panel, "Mine"));
    selectCategory(panel, "Errors");
    click(panel, "deleteCategoryButton");
    selectCategory(panel, "Trash");
    click(panel, "deleteCategoryButton");
    assertEquals(0, count(panel, "Errors"));
    assertEquals(2, count(panel, "Trash"));
    // The message comes from Trash, the selected category. Dropping it as plain text on the first
    // cell, Errors, adds it there.
    edt(() -> {
      String message = (String) ((JTable) get(panel, "detailsTable")).getValueAt(0, 2);
      Rectangle errors = categories.getCellBounds(0, 0);
      categories.getDropTarget().drop(drop(categories, new Point(errors.x + 5, errors.y + 5), new StringSelection(message), DnDConstants.ACTION_COPY));
      return null;
    });
    assertEquals(1, count(panel, "Errors"));
  }

  @Test
  public void newWindowsAreListedInTheWindowMenuAndClose() throws Exception {
    Main main = open();
    menu(main, "New");
    Main other = newestOtherThan(main);
    assertTrue(other.getTitle(), other.getTitle().matches("Untitled \\d+"));
    List<String> items = edt(() -> {
      JMenu windowMenu = get(main, "windowMenu");
      // The window menu's items are filled in by its first menu listener, called directly here.
      // They should be Bring All to Front, then one entry per window in opening order, each
      // holding a ToFrontWindowAction for that window.
      windowMenu.getMenuListeners()[0].menuSelected(new MenuEvent(windowMenu));
      List<String> labels = new ArrayList<String>();
      for (Component item : windowMenu.getMenuComponents()) {
        if (item instanceof JMenuItem) {
          labels.add(((JMenuItem) item).getText());
          if (((JMenuItem) item).getAction() instanceof ToFrontWindowAction) {
            assertTrue(((ToFrontWindowAction) ((JMenuItem) item).getAction()).isForWindow(labels.size() == 2 ? main : other));
          }
        }
      }
      return labels;
    });
    assertEquals(Arrays.asList("Bring All to Front", main.getTitle(), other.getTitle()), items);
    menu(main, "Bring All to Front");
    menu(other, "Close");
    waitFor("the close", () -> !other.isDisplayable());
  }

  @Test
  public void droppingAFileOrAURLLoadsIt() throws Exception {
    // A file list dropped on the control panel loads the file, and a string holding a file URI
    // loads as a location. The 300 ms pauses let each drop start loading before waitForCheck, so
    // the previous result is not taken for the new one.
    Main main = open();
    File page = file("page.html", HTML);
    JPanel controls = get(main, "controlPanel");
    edt(() -> {
      Transferable files = new Transferable() {
        public DataFlavor[] getTransferDataFlavors() {
          return new DataFlavor[] {DataFlavor.javaFileListFlavor};
        }
        public boolean isDataFlavorSupported(DataFlavor flavor) {
          return DataFlavor.javaFileListFlavor.equals(flavor);
        }
        public Object getTransferData(DataFlavor flavor) {
          return Arrays.asList(page);
        }
      };
      controls.getDropTarget().drop(drop(controls, new Point(5, 5), files, DnDConstants.ACTION_COPY));
      return null;
    });
    Thread.sleep(300);
    waitForCheck(main);
    assertEquals(HTML, edt(() -> view(main).getSource()));
    File good = file("good.html", HTML.replace("blink", "em").replace("nonsense", "red"));
    edt(() -> {
      controls.getDropTarget().drop(drop(controls, new Point(5, 5), new StringSelection(good.toURI().toString()), DnDConstants.ACTION_COPY));
      return null;
    });
    Thread.sleep(300);
    waitForCheck(main);
    assertEquals(Arrays.asList("No errors."), diagnostics(main));
  }
}
