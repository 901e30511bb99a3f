/*
 * Chooses files through an AWT FileDialog owned by the frame that holds the parent component. Both
 * public methods build a dialog, fill it in and pass it to show, which returns the chosen file, or
 * null on cancel.
 */
package com.bellelor.swing.filechooser;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Uses the native file dialog of Mac OS X, which asks itself before a file is replaced.
 */
public class OsxFileChooser extends FileChooser {

    public File chooseExistingFile(Component parent, FileFilter filter, String title) {
        FileDialog dialog = createDialog(parent, title, FileDialog.LOAD);
        if (filter != null) {
            // Adapts the Swing FileFilter to the FilenameFilter the dialog uses.
            dialog.setFilenameFilter(new FilenameFilterAdapter(filter));
        }
        return show(dialog);
    }

    public File chooseOutputFile(Component parent, File file, String title) {
        FileDialog dialog = createDialog(parent, title, FileDialog.SAVE);
        if (file != null) {
            // Preselects the current file's directory and name.
            dialog.setDirectory(file.getParent());
            dialog.setFile(file.getName());
        }
        return show(dialog);
    }

    private FileDialog createDialog(Component parent, String title, int mode) {
        // The search starts above parent, so null comes back when parent is itself a Frame or lies
        // in none.
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
        return new FileDialog(frame, title, mode);
    }

    /**
     * Returns null when the dialog is cancelled.
     */
    private File show(FileDialog dialog) {
        // FileDialog is modal, so this call blocks until the user picks a file or cancels.
        dialog.setVisible(true);
        return dialog.getFile() == null ? null : new File(dialog.getDirectory(), dialog.getFile());
    }
}
