package com.bellelor.swing.osx;

import java.util.EventObject;

/**
 * The platform asks the application to open a file.
 */
public class FileEvent extends EventObject {

    private final String fileName;

    public FileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    private static final long serialVersionUID = 1L;
}
