/*
 * Adapts a Swing FileFilter to java.io's FilenameFilter, so a dialog filter can screen directory
 * listings. Its string form is the filter's description.
 */
package com.bellelor.swing.filechooser;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class FilenameFilterAdapter implements FilenameFilter {
    private FileFilter fileFilter;

    protected FilenameFilterAdapter() {
    }

    public FilenameFilterAdapter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public boolean accept(File file, String name) {
        // Joins the directory and name into one File, because FileFilter judges whole files.
        return fileFilter.accept(new File(file, name));
    }

    public String toString() {
        if (fileFilter != null) {
            return fileFilter.getDescription();
        } else {
            return super.toString();
        }
    }
}
