/*
 * Runs the Valere application object inside the test JVM and calls its platform handlers directly,
 * as the platform would. start builds the instance through the framework's non-public
 * Application.create and runs startup on the event dispatch thread, which opens the first window.
 * Before each test, user.home points at the test's temporary folder, so stored files land in a dot
 * directory named after TestValere, which storage resolves. TestValere overrides end so that
 * quitting only records the fact. All windows are disposed after each test through MainTest.
 */
package com.bellelor.wrt.swing;

import static com.bellelor.wrt.swing.MainTest.answer;
import static com.bellelor.wrt.swing.MainTest.edit;
import static com.bellelor.wrt.swing.MainTest.edt;
import static com.bellelor.wrt.swing.MainTest.get;
import static com.bellelor.wrt.swing.MainTest.load;
import static com.bellelor.wrt.swing.MainTest.mains;
import static com.bellelor.wrt.swing.MainTest.menu;
import static com.bellelor.wrt.swing.MainTest.view;
import static com.bellelor.wrt.swing.MainTest.waitFor;
import static com.bellelor.wrt.swing.MainTest.waitForCheck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellelor.net.http.commons.HttpClientURLStreamHandler;
import com.bellelor.swing.ViewInBrowserAction;
import com.bellelor.swing.osx.FileEvent;
import com.bellelor.swing.osx.FileEventHandler;
import com.bellelor.swing.osx.URLEvent;
import com.bellelor.swing.osx.URLEventHandler;
import com.bellelor.wrt.swing.errors.ErrorCategory;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Valere as its launcher does, and calls the handlers it gives the platform as the
 * platform would.
 */
public class ValereTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Valere whose end leaves the test's JVM running. */
  public static class TestValere extends Valere {
    /**
     * Set by end, so a test can tell whether a quit went all the way through.
     */
    boolean ended;

    @Override
    protected void end() {
      ended = true;
    }
  }

  @Before
  public void home() {
    // Each test's stored categories and layout go to its own folder, and only a later start within
    // the same test reads them.
    System.setProperty("user.home", folder.getRoot().getPath());
  }

  @After
  public void disposeWindows() throws Exception {
    new MainTest().disposeWindows();
  }

  /**
   * Calls the non-public Application.create by reflection with TestValere, which yields an
   * instance whose end is overridden. Each call makes a new instance, so a second start reads what
   * the first one stored.
   */
  static TestValere start() throws Exception {
    Method create = Application.class.getDeclaredMethod("create", Class.class);
    create.setAccessible(true);
    TestValere valere = (TestValere) create.invoke(null, TestValere.class);
    edt(() -> {
      valere.startup();
      return null;
    });
    return valere;
  }

  /**
   * Takes the last displayable Main that Window.getWindows lists.
   */
  static Main window() {
    List<Main> all = mains();
    return all.get(all.size() - 1);
  }

  /**
   * The handler fields hold ActionListeners; the event's command is simply the field name.
   */
  static void handle(Valere valere, String handler) throws Exception {
    edt(() -> {
      ((ActionListener) get(valere, handler)).actionPerformed(new ActionEvent(valere, ActionEvent.ACTION_PERFORMED, handler));
      return null;
    });
  }

  File storage(String name) {
    return new File(new File(folder.getRoot(), "." + TestValere.class.getSimpleName()), name);
  }

  @Test
  public void startOpensAWindowAndHttpGoesThroughHttpClient() throws Exception {
    // After startup, http URLs open HttpClientURLStreamHandler connections. Port 1 is never
    // contacted because openConnection does not connect.
    start();
    assertEquals(1, mains().size());
    assertTrue(new URL("http://127.0.0.1:1/").openConnection() instanceof HttpClientURLStreamHandler.Connection);
  }

  @Test
  public void quitStoresTheCategoriesThatTheNextStartShows() throws Exception {
    // Quit writes categories.xml. The next start restores the stored categories after Errors and
    // Trash, so Mine comes back third with its one message.
    TestValere valere = start();
    Context context = get(valere, "context");
    ErrorCategory mine = new ErrorCategory("Mine");
    mine.add("a message");
    edt(() -> context.getCategories().add(mine));
    handle(valere, "quitListener");
    assertTrue(valere.ended);
    assertTrue(storage("categories.xml").exists());

    start();
    Context stored = window().getContext();
    assertEquals(3, stored.getCategories().size());
    ErrorCategory restored = stored.getCategories().get(2);
    assertEquals("Mine", restored.getName());
    assertEquals(Arrays.asList("a message"), restored.getAll());
    assertEquals("Trash", stored.getTrashErrorCategory().getName());
  }

  @Test
  public void unreadableCategoriesStartWithTheDefaults() throws Exception {
    // A categories.xml that does not parse still lets start finish, with only the default Errors
    // and Trash.
    storage("").mkdirs();
    Files.write(storage("categories.xml").toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
    start();
    List<String> names = new ArrayList<String>();
    for (ErrorCategory category : window().getContext().getCategories()) {
      names.add(category.getName());
    }
    assertEquals(Arrays.asList("Errors", "Trash"), names);
  }

  @Test
  public void aClosedWindowsLayoutIsTheNextWindows() throws Exception {
    // Closing a window stores its bounds in layout.xml, and the next window opened takes those
    // bounds.
    TestValere valere = start();
    Main main = window();
    edt(() -> {
      main.setBounds(40, 50, 700, 520);
      return null;
    });
    menu(main, "Close");
    waitFor("layout.xml", () -> storage("layout.xml").exists());
    Main next = edt(() -> valere.openNewWindow());
    assertEquals(new Rectangle(40, 50, 700, 520), edt(() -> next.getBounds()));
  }

  @Test
  public void preferencesShowAndStoreTheDefaultsThatEveryWindowSelects() throws Exception {
    // The dialog opens with the context's defaults. Closing it stores the changes in the context,
    // and the open window's charset and CSS boxes switch to them.
    TestValere valere = start();
    Main main = window();
    edt(() -> {
      valere.new PreferencesAction().actionPerformed(new ActionEvent(valere, ActionEvent.ACTION_PERFORMED, "preferences"));
      return null;
    });
    JDialog dialog = get(valere, "preferencesDialog");
    FilePreferences preferences = (FilePreferences) dialog.getContentPane();
    assertEquals("UTF-8", edt(() -> preferences.getDefaultCharset()));
    assertEquals(MainTest.<Context>get(valere, "context").getCssVersionDefault(), edt(() -> preferences.getDefaultCssVersion()));
    edt(() -> {
      preferences.setDefaultCharset("ISO-8859-1");
      preferences.setDefaultCssVersion("css3");
      dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
      return null;
    });
    Context context = get(valere, "context");
    assertEquals("ISO-8859-1", context.getCharsetDefault());
    assertEquals("css3", context.getCssVersionDefault());
    assertEquals("ISO-8859-1", edt(() -> ((JComboBox) get(main, "charsetComboBox")).getSelectedItem().toString()));
    assertEquals("css3", edt(() -> ((JComboBox) get(main, "cssVersionComboBox")).getSelectedItem()));
  }

  @Test
  public void aboutShowsThePageWhoseLinkOutOpensInTheBrowser() throws Exception {
    TestValere valere = start();
    handle(valere, "aboutHandler");
    JDialog about = get(valere, "aboutDialog");
    assertTrue(edt(() -> about.isShowing()));
    JEditorPane page = get(about.getContentPane(), "textPane");
    assertTrue(edt(() -> page.getDocument().getText(0, page.getDocument().getLength())).contains("Tart"));
    List<String> opened = new ArrayList<String>();
    // Collects the messages ViewInBrowserAction logs, so the test can see what activating the link
    // did. It is removed in finally so that later logging is unaffected.
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        opened.add(record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    Logger.getLogger(ViewInBrowserAction.class.getName()).addHandler(handler);
    try {
      edt(() -> {
        page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, new URL("http://www.vendor.example/")));
        return null;
      });
    } finally {
      Logger.getLogger(ViewInBrowserAction.class.getName()).removeHandler(handler);
    }
    // Activating the about page's link goes through ViewInBrowserAction. The expected outcome is
    // its single "Cannot open" message for that URL.
    assertEquals(Arrays.asList("Cannot open http://www.vendor.example/ in a browser"), opened);
  }

  @Test
  public void openFileAndOpenURLEventsLoadInNewWindows() throws Exception {
    TestValere valere = start();
    File page = new File(folder.getRoot(), "page.html");
    Files.write(page.toPath(), MainTest.HTML.getBytes(StandardCharsets.UTF_8));
    // Each event opens a window of its own and loads the page there. Waiting until there are three
    // windows keeps the URL window from being confused with the two earlier ones.
    edt(() -> {
      ((FileEventHandler) get(valere, "fileOpener")).openFile(new FileEvent(valere, page.getPath()));
      return null;
    });
    Main opened = window();
    waitForCheck(opened);
    assertEquals(MainTest.HTML, edt(() -> view(opened).getSource()));
    edt(() -> {
      ((URLEventHandler) get(valere, "urlOpener")).openURL(new URLEvent(valere, page.toURI().toString()));
      return null;
    });
    waitFor("a third window", () -> mains().size() == 3);
    Main viaUrl = window();
    waitForCheck(viaUrl);
    assertEquals(MainTest.HTML, edt(() -> view(viaUrl).getSource()));
  }

  @Test
  public void quitWithAnEditedWindowAsksAndCancelKeepsRunning() throws Exception {
    TestValere valere = start();
    Main main = window();
    File page = new File(folder.getRoot(), "page.html");
    Files.write(page.toPath(), MainTest.HTML.getBytes(StandardCharsets.UTF_8));
    load(main, page.getPath());
    edit(main, "blink", "em");
    // With an unsaved edit, quit asks first. Cancel leaves the application running and the window
    // open, and no categories are stored.
    answer("Cancel");
    handle(valere, "quitListener");
    assertFalse(valere.ended);
    assertTrue(edt(() -> main.isDisplayable()));
    assertFalse(storage("categories.xml").exists());
  }
}
