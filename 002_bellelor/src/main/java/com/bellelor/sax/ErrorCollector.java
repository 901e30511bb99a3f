/*
 * Collects warnings, errors and fatal errors into three separate lists, each in arrival order.
 * None of the handler methods throws, so every report is stored. The getParseExceptions methods
 * merge the three lists for display.
 */
package com.bellelor.sax;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This error handler collects the warnings, errors and fatal errors
 * reported while parsing.
 * 
 */
public class ErrorCollector implements ErrorHandler {
    /**
     * The raw collection is filled only through warning(), so the array cast in getWarnings holds.
     */
    private Collection warningList = new LinkedList();
    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException exception) throws SAXException {
        warningList.add(exception);
    }
    public SAXParseException[] getWarnings(){
        return (SAXParseException[])warningList.toArray( new SAXParseException[0]);
    }
    /**
     * contains uses equals, which Throwable does not override. The check is therefore by identity,
     * and an equal-looking exception created separately is not found.
     */
    public boolean isWarning(SAXParseException exception){
        return exception != null && warningList.contains( exception );
    }
    
    private Collection errorList = new LinkedList();
    public void error(SAXParseException exception) throws SAXException {
        errorList.add(exception);
    }
    public SAXParseException[] getErrors(){
        return (SAXParseException[])errorList.toArray( new SAXParseException[0]);
    }
    public boolean isError(SAXParseException exception){
        return exception != null && errorList.contains( exception );
    }
    
    private Collection fatalList = new LinkedList();
    /**
     * This lets failures that did not come from the parser, such as I/O or runtime errors, be
     * recorded alongside the parser's own fatal errors.
     */
    public void addFatalError( Throwable thrown,String message, String uri ){
        SAXParseException spe = toSAXParseException(thrown, message, uri);
        addFatalError(spe);
    }
    public static SAXParseException toSAXParseException(Throwable thrown, String message, String uri){
        // A given message takes priority; otherwise the cause's localized message is used.
        String msg = message != null ? message : thrown.getLocalizedMessage();
        Exception exception;
        if ( thrown instanceof Exception ){
            exception = (Exception)thrown;
        } else {
            // SAXParseException accepts only an Exception as its cause, so an Error or other
            // Throwable is wrapped.
            exception = new Exception( thrown );
        }
        // Line and column are -1 because nothing is known about the position, and publicId is left
        // null.
        SAXParseException parseException = new SAXParseException(msg, null, uri, -1, -1, exception);
        return parseException;
    }
    public void addFatalError( SAXParseException exception){
        fatalList.add(exception);
    }
    public void fatalError(SAXParseException exception) throws SAXException {
        addFatalError( exception );
    }
    public SAXParseException[] getFatalErrors(){
        return (SAXParseException[])fatalList.toArray( new SAXParseException[0]);
    }
    public boolean isFatalError(SAXParseException exception){
        return exception != null && fatalList.contains( exception );
    }
    public SAXParseException[] getParseExceptions() {
        // A HashSet gives no defined order and removes only the same object seen twice.
        HashSet returns = new HashSet();
        returns.addAll( warningList );
        returns.addAll( errorList );
        returns.addAll( fatalList );
        return (SAXParseException[])returns.toArray( new SAXParseException[0]);
        
    }
    public SAXParseException[] getParseExceptions(Comparator comparator) {
        // The TreeSet keeps only one of any entries the comparator rates 0. For example, with
        // SAXParseExceptionComparator, a warning and an error with the same location and message
        // come out as a single entry.
        TreeSet returns = new TreeSet(comparator);
        returns.addAll( warningList );
        returns.addAll( errorList );
        returns.addAll( fatalList );
        return (SAXParseException[])returns.toArray( new SAXParseException[0]);
        
    }
}
