/*
 * Offers file and directory dialogs through static methods that delegate to one shared
 * FileChooser, created lazily on the first call. That instance is the class named by a system
 * property, if it can be instantiated; otherwise OsxFileChooser on Mac OS X; otherwise this base
 * class. Every instance method builds a fresh JFileChooser per call and returns the chosen file,
 * or null when the user cancels. Saving runs chooseOutputFile, which then calls confirmOutputFile
 * to ask before replacing an existing file.
 */
package com.bellelor.swing.filechooser;

import com.bellelor.swing.MessagePane;

import java.awt.Component;
import java.beans.Beans;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FileChooser {
    /**
     * The key is this class's full name plus ".class". It is read only when the shared instance is
     * created.
     */
    public static final String IMPLEMENTATION_PROPERTY_NAME = FileChooser.class.getName() + ".class";
    /**
     * Lower-cased so the operating system test compares against a lower-case prefix; "UnknownOS"
     * stands in when the property is missing.
     */
    protected static final String OS_NAME = System.getProperty("os.name", "UnknownOS").toLowerCase();

    public static File selectOutputFile(Component parent, File file, String title) {
        return getDefaultImplemenation().chooseOutputFile(parent, file, title);
    }

    public static boolean confirmOutput(Component parent, File file) {
        return getDefaultImplemenation().confirmOutputFile(parent, file);
    }

    public static File selectExistingFile(Component parent, FileFilter filter, String title) {
        return getDefaultImplemenation().chooseExistingFile(parent, filter, title);
    }

    public static File selectExistingFile(Component parent, FileFilter filter) {
        return getDefaultImplemenation().chooseExistingFile(parent, filter, null);
    }

    public static File selectExistingFile(Component parent) {
        return getDefaultImplemenation().chooseExistingFile(parent, null, null);
    }

    public static File selectDirectory(Component parent, File file, String title, boolean save) {
        return getDefaultImplemenation().chooseDirectory(parent, file, title, save);
    }

    /**
     * Shared by every static method; it stays null until the first call or setFileChooser.
     */
    private static FileChooser implementation = null;

    /**
     * The default implementation of the FileChooser can be set by the property named by {@link FileChooser#IMPLEMENTATION_PROPERTY_NAME}
     * @return The implementation of the FileChooser class.
     */
    protected static FileChooser getDefaultImplemenation() {
        // Created only once, so the implementation property must be set before the first static
        // call.
        if (implementation == null) {
            implementation = createDefaultImplemenation();
        }
        return implementation;
    }

    /**
     * Create a new default implementation of the {@link FileChooser} class.
     * @return An implementation of the {@link FileChooser} object.
     */
    public static FileChooser createDefaultImplemenation() {
        String name = System.getProperty(IMPLEMENTATION_PROPERTY_NAME);

        if (name != null) {
            try {
                // The class is loaded with this class's loader. A named class that is not a
                // FileChooser fails at the cast, and that failure is caught below with every other
                // Throwable.
                return (FileChooser) Beans.instantiate(FileChooser.class.getClassLoader(), name);
            } catch (Throwable thrown) {
                // A failed custom implementation is reported on standard error. It then falls
                // through to the platform default instead of throwing.
                System.err.print("FileChooser '" + name + "' could not be created");
                thrown.printStackTrace(System.err);
            }
        }

        if (OS_NAME.startsWith("mac os x")) {
            return new OsxFileChooser();
        }

        return new FileChooser();
    }

    /**
     * Although an instance method, it replaces the static shared instance that every static call
     * uses.
     */
    public void setFileChooser(FileChooser chooser) {
        implementation = chooser;
    }

    /**
     * Protected, so instances come from createDefaultImplemenation or subclasses.
     */
    protected FileChooser() {
    }

    public File chooseExistingFile(Component parent, FileFilter filter, String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);

        // The filter is added to the choosable list and also selected, so it is active when the
        // dialog opens.
        if (filter != null) {
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
        }

        if (title != null) {
            chooser.setDialogTitle(title);
        }

        // Any result other than approval, such as cancel or an error, gives null.
        int opt = chooser.showOpenDialog(parent);
        if (opt == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    public File chooseOutputFile(Component parent, File file, String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);

        if (title != null) {
            chooser.setDialogTitle(title);
        }

        if (file != null) {
            chooser.setSelectedFile(file);
        }

        int opt = chooser.showSaveDialog(parent);
        if (opt == JFileChooser.APPROVE_OPTION) {
            File returns = chooser.getSelectedFile();
            // Declining to replace an existing file gives null, just as cancelling the dialog
            // does.
            if (confirmOutputFile(parent, returns)) {
                return returns;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    public boolean confirmOutputFile(Component parent, File file) {
        // Only an existing, writable file triggers the prompt. A null, new or read-only file is
        // accepted without asking.
        if ((file != null) && (file.exists()) && (file.canWrite())) {
            JComponent message = MessagePane.createMessagePane(file.getName() + " already exists.", "Do you want to replace " + file.toString() + "?");
            String replaceOption = "Replace";
            String[] options = {replaceOption, "Cancel"};
            int overwriteOpt = JOptionPane.showOptionDialog(parent, message,
                    "Replace " + file.getName() + "?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, replaceOption);
            // showOptionDialog returns the index of the chosen option. Replace sits at index 0,
            // which equals YES_OPTION, so it gives true. Cancel (1) or closing the dialog (-1)
            // gives false.
            return overwriteOpt == JOptionPane.YES_OPTION;
        } else {
            return true;
        }
    }

    public File chooseDirectory(Component parent, File directory, String title, boolean save) {
        if (title == null) {
            title = "Select Directory";
        }

        JFileChooser dirChooser = new JFileChooser();
        dirChooser.setMultiSelectionEnabled(false);
        dirChooser.setDialogTitle(title);
        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The save flag picks both the dialog type and the show method. Unlike files, directories
        // get no replace confirmation.
        dirChooser.setDialogType(save ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
        if (directory != null) {
            dirChooser.setSelectedFile(directory);
        }

        File returns = null;
        int opt = save ? dirChooser.showSaveDialog(parent) : dirChooser.showOpenDialog(parent);
        if (opt == JFileChooser.APPROVE_OPTION) {
            returns = dirChooser.getSelectedFile();
        }

        return returns;
    }
}
