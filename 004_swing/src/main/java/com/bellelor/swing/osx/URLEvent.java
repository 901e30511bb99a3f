package com.bellelor.swing.osx;

import java.util.EventObject;

/**
 * The platform asks the application to open a URL.
 */
public class URLEvent extends EventObject {

    private final String url;

    public URLEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    private static final long serialVersionUID = 1L;
}
