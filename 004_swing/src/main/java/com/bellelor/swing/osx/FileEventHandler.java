/*
 * Receives each file that the platform asks to open, one event per file.
 */
package com.bellelor.swing.osx;

public interface FileEventHandler {
    void openFile(FileEvent e);
}
