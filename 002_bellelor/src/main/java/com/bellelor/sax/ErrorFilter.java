/*
 * Passes each warning, error and fatal error to a replaceable delegate ErrorHandler, and drops
 * reports silently while no delegate is set.
 */
package com.bellelor.sax;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorFilter implements ErrorHandler {
    private ErrorHandler delegate;
    public ErrorFilter(){
        super();
    }
    public ErrorFilter( ErrorHandler delegate ){
        this();
        setDelegate( delegate );
    }
    /**
     * Subclasses can use this to skip work when reports would only be dropped.
     */
    protected boolean isActive(){
        return delegate != null;
    }
    public void warning(SAXParseException exception) throws SAXException {
        if ( delegate != null ){
            delegate.warning(exception);
        }
    }
    public void error(SAXParseException exception) throws SAXException {
        if ( delegate != null ){
            delegate.error(exception);
        }
    }
    public void fatalError(SAXParseException exception) throws SAXException {
        if ( delegate != null ){
            delegate.fatalError(exception);
        }
    }

    public ErrorHandler getDelegate() {
        return delegate;
    }
    public void setDelegate(ErrorHandler delegate) {
        this.delegate = delegate;
    }
}
