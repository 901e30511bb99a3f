/*
 * Receives each URL that the platform asks the application to open.
 */
package com.bellelor.swing.osx;

public interface URLEventHandler {
    void openURL(URLEvent e);
}
