/*
 * A SAXParseException that ControlFilter throws after a stop, carrying the configured message and
 * the position at which the parse halted.
 */
package com.bellelor.sax;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

public class StoppedException extends SAXParseException {
    public StoppedException( Locator locator) {
        this("Stopped",locator);
    }
    public StoppedException(String message, Locator locator) {
        super(message, locator);
    }
}
