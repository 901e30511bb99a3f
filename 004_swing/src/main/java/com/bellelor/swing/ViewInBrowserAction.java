package com.bellelor.swing;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/**
 * Opens its URL in the desktop's browser.
 */
public class ViewInBrowserAction extends AbstractAction {

    private static final Logger LOGGER = Logger.getLogger(ViewInBrowserAction.class.getName());

    private final URL url;

    public ViewInBrowserAction(URL url) {
        super(url.toExternalForm());
        this.url = url;
    }

    /**
     * Failures, such as a desktop without a browser, are logged.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot open " + url + " in a browser", ex);
        }
    }

    private static final long serialVersionUID = 1L;
}
