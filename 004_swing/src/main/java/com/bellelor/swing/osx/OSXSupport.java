package com.bellelor.swing.osx;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Hands the platform's application events (about, preferences, quit, open file, open URL), as
 * Mac OS X's application menu and Finder send them, to the application's handlers. The setters may
 * be called only where {@link #isApplicationEventHandlerAvailable()} is true.
 */
public class OSXSupport {

    public static boolean isOSX() {
        return System.getProperty("os.name", "Unknown OS").toLowerCase().startsWith("mac os x");
    }

    /**
     * Does the platform send application events to java.awt.Desktop's handlers?
     */
    public static boolean isApplicationEventHandlerAvailable() {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER);
    }

    public static void setAboutHandler(final ActionListener handler) {
        Desktop.getDesktop().setAboutHandler(e -> handler.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "about")));
    }

    public static void setPreferencesHandler(final ActionListener handler) {
        Desktop.getDesktop().setPreferencesHandler(e -> handler.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "preferences")));
    }

    /**
     * The handler ends the application when it may; otherwise the quit is cancelled.
     */
    public static void setQuitHandler(final ActionListener handler) {
        Desktop.getDesktop().setQuitHandler((e, response) -> {
            handler.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "quit"));
            response.cancelQuit();
        });
    }

    public static void setFileOpener(final FileEventHandler handler) {
        Desktop.getDesktop().setOpenFileHandler(e -> {
            for (File file : e.getFiles()) {
                handler.openFile(new FileEvent(e.getSource(), file.getPath()));
            }
        });
    }

    public static void setURLOpener(final URLEventHandler handler) {
        Desktop.getDesktop().setOpenURIHandler(e -> handler.openURL(new URLEvent(e.getSource(), e.getURI().toString())));
    }

    private OSXSupport() {
    }
}
