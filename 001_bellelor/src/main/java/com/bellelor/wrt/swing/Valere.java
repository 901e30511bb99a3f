/*
 * Starts a Swing Application Framework program that loads a stored Context from local storage,
 * sets up URL handling and content types, and opens Main document windows whose layout is restored
 * from and saved to session storage. Where the platform's application event handlers exist,
 * requests to open a file or URL, quit, show About or show preferences are routed to handlers
 * here, and an undecorated off-screen frame carries the menu bar. MainWindowConfig is handed to
 * the Context as a window listener and shows or hides that frame as the window count changes.
 * Quitting sends closing events to every window and exits only if all of them closed, and shutdown
 * writes the context back under the same file name that createContext read.
 */
package com.bellelor.wrt.swing;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.LocalStorage;

import com.bellelor.net.DefaultURLStreamHandlerFactory;
import com.bellelor.net.MutableFileNameMap;
import com.bellelor.swing.action.BaseAction;
import com.bellelor.swing.filechooser.FileChooser;
import com.bellelor.swing.osx.FileEvent;
import com.bellelor.swing.osx.FileEventHandler;
import com.bellelor.swing.osx.OSXSupport;
import com.bellelor.swing.osx.URLEvent;
import com.bellelor.swing.osx.URLEventHandler;
import com.bellelor.wrt.swing.errors.ErrorCategory;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Swing application that opens documents in {@link Main} windows and keeps
 * the error categories in a stored context.
 */
public class Valere extends Application {

    /**
     * Loads the stored context, installs the URL stream handler and content
     * types and opens the first window with the stored layout from
     * <code>layout.xml</code>.
     */
    @Override
    protected void startup() {

        logger.fine("startup");

        // appContext must be assigned before createContext runs, because createContext reads local
        // storage through it; swapping these two lines would dereference a null field.
        appContext = getContext();
        context = createContext();

        // These properties are set before any frame exists so the runtime sees them; the first
        // moves menu bars into the macOS screen menu bar.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.window.position.forceSafeProgrammaticPositioning", "false");
        System.setProperty("apple.awt.window.position.forceSafeCreation", "false");
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        MutableFileNameMap fileNameMap = new MutableFileNameMap();
        fileNameMap.install();
        // Registers content types for the css and xml extensions on the file name map installed
        // just above.
        fileNameMap.setContentTypeForExtension("css", "text/css");
        fileNameMap.setContentTypeForExtension("xml", "application/xml");

        // Without the event handler API, hiddenFrame stays null; every later hiddenFrame check
        // relies on this, so dialogs then get no owner and showing or hiding the frame does
        // nothing.
        if (OSXSupport.isApplicationEventHandlerAvailable()) {
            OSXSupport.setURLOpener(urlOpener);
            OSXSupport.setQuitHandler(quitListener);
            OSXSupport.setAboutHandler(aboutHandler);
            OSXSupport.setFileOpener(fileOpener);
            OSXSupport.setPreferencesHandler(new PreferencesAction());

            // Off-screen frame carrying the menu bar while no main window is open
            hiddenFrame = new JFrame();
            hiddenFrame.setUndecorated(true);
            hiddenFrame.setJMenuBar(createJMenuBar());
            hiddenFrame.pack();
            // With zero size and coordinates far outside any display, the frame can be shown
            // without anything appearing on screen.
            hiddenFrame.setBounds(-30000, -30000, 0, 0);
        }

        // layout runs before setVisible so the first window appears at its stored bounds rather
        // than moving after it is shown.
        Main main = new Main(context);
        layout(main);
        main.setVisible(true);
    }

    private void showHiddenFrame() {
        if (hiddenFrame != null) {
            hiddenFrame.setVisible(true);
        }
    }

    private void hideHiddenFrame() {
        if (hiddenFrame != null) {
            hiddenFrame.setVisible(false);
        }
    }
    
    private JFrame hiddenFrame = null;
    private Context context;

    /**
     * Restores the state saved in layout.xml into the given window; an IOException only logs a
     * warning, and the window keeps its own defaults.
     */
    protected void layout(Main main) {
        try {
            appContext.getSessionStorage().restore(main, MAIN_WINDOW_CONFIG_FILE);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Cannot restore settings from " + MAIN_WINDOW_CONFIG_FILE, ex);
        }
    }
    
    /**
     * Sends a WINDOW_CLOSING event directly to each window's listeners and treats a window that is
     * still visible afterwards as a refusal, which ends the loop and makes the result false.
     * Windows without listeners are disposed and count as closed. Example: with three windows
     * where the second stays visible, the third is never asked and the method returns false.
     */
    protected boolean closeAllWindows() {
        boolean returns = true;
        Iterator<Window> windowIterator = context.windows();
        while (returns && windowIterator.hasNext()) {
            Window window = windowIterator.next();
            WindowListener[] listeners = window.getWindowListeners();
            if (listeners.length > 0) {
                WindowEvent e = new WindowEvent(window, WindowEvent.WINDOW_CLOSING);
                for (WindowListener listener : listeners) {
                    listener.windowClosing(e);
                }
                returns = returns && !window.isVisible();
            }  else {
                window.dispose();
            }
        }
        return returns;
    }

    /**
     * Exits only when every window closed; otherwise the quit request is dropped and the
     * application keeps running.
     */
    private ActionListener quitListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (closeAllWindows()) {
                exit();
            }
        }
    };

    private ActionListener preferencesHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JDialog about = getAboutDialog();
            about.setVisible(true);
            about.toFront();
        }
    };

    private ActionListener aboutHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JDialog about = getAboutDialog();
            about.setVisible(true);
            about.toFront();
        }
    };

    /**
     * Each opened file gets a new window; layout and setVisible happen before loadURI, and the
     * file is passed both as a URI string and as the File itself.
     */
    private FileEventHandler fileOpener = new FileEventHandler() {
        public void openFile(FileEvent e) {
            Main window = new Main(context);
            layout(window);
            window.setVisible(true);
            File file = new File(e.getFileName());
            window.loadURI(file.toURI().toString(), file);
        }
    };
    /**
     * Same sequence as the file handler, but only the URL string is passed to loadURI.
     */
    private URLEventHandler urlOpener = new URLEventHandler() {
        public void openURL(URLEvent e) {
            logger.fine("openURL(" + e.getUrl() + ")");
            Main window = new Main(context);
            layout(window);
            window.setVisible(true);
            window.loadURI(e.getUrl());
        }
    };
    
    @Override
    public void addExitListener(ExitListener listener) {
    }
    private JDialog aboutDialog = null;

    /**
     * Builds one dialog lazily and reuses it; later calls reset its AboutPanel instead of
     * rebuilding it. The hidden frame is the owner when it exists, and pack plus centering on the
     * screen run on every call.
     */
    private JDialog getAboutDialog() {
        if (aboutDialog == null) {
            if (hiddenFrame != null) {
                aboutDialog = new JDialog(hiddenFrame);
            } else {
                aboutDialog = new JDialog();
            }
            aboutDialog.setTitle("About - Tart");
            aboutDialog.setContentPane(new AboutPanel());
            aboutDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        } else {
            // If the content pane is not an AboutPanel, the reset is skipped and logged at FINE
            // rather than throwing.
            try {
                ((AboutPanel)aboutDialog.getContentPane()).reset();
            } catch (ClassCastException cce) {
                logger.log(Level.FINE, "Cannot reset about dialog " + aboutDialog.getContentPane(), cce);
            }
        }
        aboutDialog.pack();
        aboutDialog.setLocationRelativeTo(null);
        return aboutDialog;
    }

    private JDialog preferencesDialog;

    /**
     * Creates the preferences dialog once and keeps it in preferencesDialog until the user closes
     * it; while it is open, further calls only recenter and raise it. It is seeded from the
     * context's charset and CSS version defaults, and edits are copied back only on close.
     */
    private void showPreferences() {
        JDialog dialog;
        if (preferencesDialog == null) {
            if (hiddenFrame != null) {
                dialog = new JDialog(hiddenFrame);
            } else {
                dialog = new JDialog();
            }
            dialog.setTitle("Preferences - Tart");
            FilePreferences filePreferences = new FilePreferences();
            filePreferences.setDefaultCharset(context.getCharsetDefault());
            filePreferences.setDefaultCssVersion(context.getCssVersionDefault());
            filePreferences.setBorder(BorderFactory.createEmptyBorder(14, 20, 20, 20));
            dialog.setContentPane(filePreferences);
            // DO_NOTHING_ON_CLOSE leaves closing to the listener below, so the edited values reach
            // the context before the dialog is disposed.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Clearing the field makes the next showPreferences build a fresh dialog
                    // seeded from the just-updated context defaults.
                    preferencesDialog = null;
                    context.setCharsetDefault(filePreferences.getDefaultCharset());
                    context.setCssVersionDefault(filePreferences.getDefaultCssVersion());
                    e.getWindow().dispose();
                }
            
            });
            dialog.pack();
            preferencesDialog = dialog;
        } else {
            dialog = preferencesDialog;
        }
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.toFront();
    }

    /**
     * Action given to the macOS preferences hook; triggering it opens or raises the preferences
     * dialog.
     */
    public class PreferencesAction extends BaseAction {
        private static final long serialVersionUID = 1L;

        public PreferencesAction() {
            super("Preferences");
            setEnabled(true);
            setDescription("Set Preferences");
        }

        public void actionPerformed(ActionEvent e) {
            showPreferences();
        }
    }

    /**
     * Store the context to the application's local storage.
     */
    @Override
    protected void shutdown() {
        storeContext();
    }

    /**
     * Entry point of the application.
     * @param args The command line arguments
     */
    public static void main(String[] args) {
        launch(Valere.class, args);
    }

    private ApplicationContext appContext = null;
    private String categoriesFileName = "categories.xml";

    /**
     * With FINEST logging on, the context is first written as XML to standard output. It is then
     * saved to local storage under categoriesFileName, which createContext reads back. An
     * IOException is logged as a warning, so a failed save does not stop shutdown.
     */
    private void storeContext() {
        logger.fine("Storing context " + context);

        if (logger.isLoggable(Level.FINEST)) {
            // Closing the encoder closes its stream, so standard output is wrapped to stay open.
            XMLEncoder encoder = new XMLEncoder(new FilterOutputStream(System.out) {
                public void close() throws IOException {
                    flush();
                }
            });
            encoder.writeObject(context);
            encoder.flush();
            encoder.close();
        }

        LocalStorage storage = appContext.getLocalStorage();
        try {
            storage.save(context, categoriesFileName);
            logger.fine("Saved context to " + new File(storage.getDirectory(), categoriesFileName));
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Cannot save context to " + new File(storage.getDirectory(), categoriesFileName), ioe);
        }
    }

    /**
     * Loads the context saved by storeContext. A null result (nothing stored), an IOException, or
     * any other Throwable, such as a ClassCastException when the stored object is not a Context,
     * each fall back to a new Context. mainWindowConfig is attached in every case.
     */
    private Context createContext() {
        LocalStorage storage = appContext.getLocalStorage();
        Context returns;
        try {
            returns = (Context) storage.load(categoriesFileName);
            logger.finer("Loaded context " + returns);
            if (returns == null) {
                logger.fine("New context created");
                returns = new Context();
            }
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Cannot load context from " + new File(storage.getDirectory(), categoriesFileName), ioe);
            returns = new Context();
        } catch (Throwable cce) {
            logger.log(Level.WARNING, "Stored context is unusable", cce);
            returns = new Context();
        }
        // mainWindowConfig is set by its field initializer during construction, which happens
        // before startup, so it is non-null here.
        returns.addWindowListener(mainWindowConfig);
        return returns;
    }

    /**
     * The event source parents the input dialog when it is a Component. Cancel returns null, so
     * nothing is added; an empty name is added as it is.
     */
    @Action
    public void newErrorCategory(ActionEvent e) {
        Component parent = null;
        if (e.getSource() instanceof Component) {
            parent = (Component) e.getSource();
        }
        String name = JOptionPane.showInputDialog(parent, "Enter name of new category", "Tart - New Error Category", JOptionPane.PLAIN_MESSAGE);
        if (name != null) {
            context.getCategories().add(new ErrorCategory(name));
        }
    }

    private static final Logger logger = Logger.getLogger(Valere.class.getName());
    private static final String MAIN_WINDOW_CONFIG_FILE = "layout.xml";
    private MainWindowConfig mainWindowConfig = new MainWindowConfig();

    /**
     * Listener attached to the Context. When a window closes, it shows the hidden frame once the
     * context reports no windows, and it saves each closing Main's state to layout.xml. The last
     * window closed wins: closing A and then B leaves B's bounds for the next window.
     */
    public class MainWindowConfig extends WindowAdapter {
        
        @Override
        public void windowClosed(WindowEvent e) {
            if (hiddenFrame != null && context.getWindowCount() < 1) {
                showHiddenFrame();
            }
            Window window = e.getWindow();
            if (window instanceof Main) {
                try {
                    appContext.getSessionStorage().save(window, MAIN_WINDOW_CONFIG_FILE);
                } catch (IOException ioe) {
                    logger.log(Level.WARNING, "Cannot save window layout to " + MAIN_WINDOW_CONFIG_FILE, ioe);
                }
            }
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // Once any window is counted, the hidden frame is hidden, so it only stands in while
            // no window is open.
            if (hiddenFrame != null && context.getWindowCount() > 0) {
                hideHiddenFrame();
            }
        }
        
    }

    /**
     * Builds the File, Edit, View and Window menus for the hidden frame. Only New and Open use
     * action classes defined here; the other items are BaseAction instances given just a name and
     * sometimes an accelerator.
     */
    private JMenuBar createJMenuBar() {
        JMenuBar returns = new JMenuBar();
        
        JMenu fileMenu = new JMenu("File");
        returns.add(fileMenu);

        BaseAction newAction = new NewWindowAction("New");
        JMenuItem newMenuItem = new JMenuItem(newAction);
        fileMenu.add(newMenuItem);

        BaseAction openAction = new OpenAction("Open");
        JMenuItem openMenuItem = new JMenuItem(openAction);
        fileMenu.add(openMenuItem);

        BaseAction saveAction = new BaseAction("Save");
        saveAction.setAcceleratorKey(KeyEvent.VK_S);
        JMenuItem saveMenuItem = new JMenuItem(saveAction);
        fileMenu.add(saveMenuItem);

        BaseAction saveAsAction = new BaseAction("Save As");
        saveAsAction.setAcceleratorKey(KeyEvent.VK_S, true, false);
        JMenuItem saveAsMenuItem = new JMenuItem(saveAsAction);
        fileMenu.add(saveAsMenuItem);

        // The Preferences item is added only when not running on macOS.
        if (!OSXSupport.isOSX()) {
            BaseAction preferencesAction = new BaseAction("Preferences");
            JMenuItem preferencesMenuItem = new JMenuItem(preferencesAction);
            fileMenu.add(preferencesMenuItem);
        }

        BaseAction closeAction = new BaseAction("Close");
        closeAction.setAcceleratorKey(KeyEvent.VK_W);
        JMenuItem closeMenuItem = new JMenuItem(closeAction);
        fileMenu.add(closeMenuItem);

        JMenu editMenu = new JMenu("Edit");
        returns.add(editMenu);

        BaseAction undoAction = new BaseAction("Undo");
        undoAction.setAcceleratorKey(KeyEvent.VK_Z);
        JMenuItem undoMenuItem = new JMenuItem(undoAction);
        editMenu.add(undoMenuItem);
        
        BaseAction redoAction = new BaseAction("Redo");
        redoAction.setAcceleratorKey(KeyEvent.VK_Z, true, false);
        JMenuItem redoMenuItem = new JMenuItem(redoAction);
        editMenu.add(redoMenuItem);

        JMenu viewMenu = new JMenu("View");
        returns.add(viewMenu);

        BaseAction refreshAction = new BaseAction("Recheck");
        refreshAction.setAcceleratorKey(KeyEvent.VK_R);
        JMenuItem refreshMenuItem = new JMenuItem(refreshAction);
        viewMenu.add(refreshMenuItem);

        JMenu windowMenu = new JMenu("Window");
        returns.add(windowMenu);

        BaseAction toFrontAction = new BaseAction("Bring All to Front");
        windowMenu.add(new JMenuItem(toFrontAction));
        
        return returns;
    }

    /**
     * Uses the same create, restore and show order as startup, and returns the window so callers
     * such as OpenAction can load a document into it.
     */
    protected Main openNewWindow() {
        Main main = new Main(context);
        layout(main);
        main.setVisible(true);
        return main;
    }

    public class NewWindowAction extends BaseAction {
        private static final long serialVersionUID = 1L;

        public NewWindowAction(String name) {
            super(name);
            setEnabled(true);
            setAcceleratorKey(KeyEvent.VK_N);
            setDescription("Open New Window");
        }

        public void actionPerformed(ActionEvent e) {
            openNewWindow();
        }
    }

    public class OpenAction extends BaseAction {
        private static final long serialVersionUID = 1L;

        public OpenAction(String name) {
            super(name);
            setAcceleratorKey(KeyEvent.VK_O);
            setDescription("Open File");
            setEnabled(true);
        }

        /**
         * The chooser returns null on cancel, so no window is opened; otherwise the file is loaded
         * only after the new window is visible.
         */
        public void actionPerformed(ActionEvent e) {
            Component parent = null;
            Object source = e.getSource();
            if (source instanceof Component) {
                parent = (Component) source;
            }
            File file = FileChooser.selectExistingFile(parent, null, "Open File - Tart");
            if (file != null) {
                Main main = openNewWindow();
                main.loadURI(file.toURI().toString(), file);
            }
        }
    }

    /**
     * Makes any window it is attached to unable to take focus once it has opened.
     */
    public class HiddenWindowListener extends WindowAdapter {
        
        @Override
        public void windowOpened(WindowEvent e) {
            e.getWindow().setFocusableWindowState(false);
        }
        
    }
}
