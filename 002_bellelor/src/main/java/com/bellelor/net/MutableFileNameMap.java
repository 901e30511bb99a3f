/*
 * Maps file names to content types, first checking extension overrides set through
 * setContentTypeForExtension and otherwise falling back to the map URLConnection held when this
 * class loaded. Calling install makes URLConnection route its lookups through this instance.
 * Lookups lower-case the extension, so overrides stored with upper-case keys never match.
 */
package com.bellelor.net;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MutableFileNameMap implements FileNameMap {
    private static Logger LOGGER = Logger.getLogger(MutableFileNameMap.class.getName());

    /**
     * The default file name map as installed when this class was loaded.
     */
    protected static FileNameMap DEFAULT_MAP = URLConnection.getFileNameMap();

    private Properties properties = new Properties();

    public void setContentTypeForExtension(String extension, String type) {
        properties.put(extension, type);
    }

    /**
     * @see java.net.FileNameMap#getContentTypeFor(java.lang.String)
     */
    public String getContentTypeFor(String fileName) {
        String returns = null;
        // For example "Report.PDF" yields "pdf" and "archive.tar.gz" yields "gz".
        String ext = getExtension(fileName);
        if (ext != null) {
            returns = properties.getProperty(ext);
        }
        // DEFAULT_MAP was captured before any install, so this fallback never loops back into this
        // map.
        if (returns == null) {
            returns = DEFAULT_MAP.getContentTypeFor(fileName);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Content Type for " + fileName + " is " + returns);
        }
        return returns;
    }

    public void install() {
        URLConnection.setFileNameMap(this);
    }

    /**
     * @return the lower-cased text after the last dot, or null if there is no dot.
     */
    protected String getExtension(String fileName) {
        String returns = null;
        int dotIndex;
        if (fileName != null) {
            dotIndex = fileName.lastIndexOf('.');
            // The upper bound is always true, so a trailing dot still reaches the substring.
            if (dotIndex >= 0 && dotIndex < fileName.length()) {
                returns = fileName.substring(dotIndex + 1).toLowerCase();
            }
        }
        return returns;

    }


}
