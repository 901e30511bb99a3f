/*
 * An action named by the caller that raises its window. Window menus can find an existing entry
 * with isForWindow, which compares identity, not equality.
 */
package com.bellelor.swing;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Brings its window to the front, restoring it when iconified. Window menus hold one a window.
 */
public class ToFrontWindowAction extends AbstractAction {

    private final Window window;

    public ToFrontWindowAction(Window window, String name) {
        super(name);
        this.window = window;
    }

    public boolean isForWindow(Window other) {
        return window == other;
    }

    public void actionPerformed(ActionEvent e) {
        if (window instanceof Frame) {
            Frame frame = (Frame) window;
            // Clears only the ICONIFIED bit, so a maximized frame comes back maximized.
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
        window.toFront();
        window.requestFocus();
    }

    private static final long serialVersionUID = 1L;
}
