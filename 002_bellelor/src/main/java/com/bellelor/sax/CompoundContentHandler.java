/*
 * Sends each SAX content event on to a list of child handlers, in the order they were added, so
 * that one parser can feed several consumers. Each child call is wrapped on its own, and any
 * SAXException it throws goes through handleSAXException. If an error handler is set and the
 * exception is a SAXParseException, it is reported as a warning and the loop goes on to the
 * remaining children. Otherwise the exception is rethrown, and the children after the failing one
 * never see that event. The locator is stored, and it reaches only the children that are
 * registered when the parser calls setDocumentLocator.
 */
package com.bellelor.sax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** 
 * The compound pattern is meant to take the following form
 *<pre>
 *   ContentHandler
 *    |-CompoundContentHandler
 *    |  |-ContentHandler
 *    |  |-ContentHandler
 *    |  |-ContentHandler
 *    |-CompoundContentHandler
 *    |  |-ContentHandler
 *    |  |-ContentHandler
 *    |  |-ContentHandler
 *    |-ContentHandler
 *    |-CompoundContentHandler
 *       |-ContentHandler
 *       |-ContentHandler
 *       |-ContentHandler
 * </pre>
 * Now each of 
 * <code>
 * ContentHandler
 *  |-CompoundContentHandler
 *    |-ContentHandler
 * </code> units can be used to membrane flaky code.
 * 
 */
public class CompoundContentHandler implements ContentHandler {
    private Locator locator;
    public Locator getDocumentLocator() {
        return locator;
    }
    /**
     * Unlike the event methods, this one has no try block, because setDocumentLocator declares no
     * SAXException. A child that is added after this call never receives the locator.
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        // Adding or removing a child from inside a callback during this loop makes the ArrayList
        // iterator throw ConcurrentModificationException.
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            handlerI.next().setDocumentLocator(locator);
        }
    }

    private boolean documentStarted = false; 
    public void startDocument() throws SAXException {
        // The flag is raised before the children are called, so it is already true even if a child
        // rethrows.
        documentStarted = true;
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().startDocument();
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
    }
    /**
     * The flag is cleared first, so it ends up false even when a child's endDocument throws.
     */
    public void endDocument() throws SAXException {
        documentStarted = false;
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().endDocument();
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().startPrefixMapping( prefix, uri );
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }
    public void endPrefixMapping(String prefix) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().endPrefixMapping( prefix);
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }

    /**
     * The same Attributes object is passed to every child in turn. A child that needs the values
     * after its own call returns must copy them.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().startElement( uri, localName, qName, atts);
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().endElement( uri, localName, qName );
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }

    /**
     * All children share one character array and one offset and length, so every child sees the
     * same slice of text.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().characters( ch, start, length);
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().ignorableWhitespace( ch, start, length);
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }

    public void processingInstruction(String target, String data) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().processingInstruction( target, data);
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }

    public void skippedEntity(String name) throws SAXException {
        Iterator<ContentHandler> handlerI = handlers.iterator();
        while( handlerI.hasNext() ){
            try{
                handlerI.next().skippedEntity( name);
            } catch ( SAXException se ){
                handleSAXException( se );
            }
        }
        
    }
    /**
     * The list keeps insertion order, which fixes the order in which the children receive each
     * event.
     */
    private ArrayList<ContentHandler> handlers = new ArrayList<ContentHandler>();
    /**
     * Null is ignored, but duplicates are not checked. A handler added twice receives every event
     * twice.
     */
    public void addContentHandler( ContentHandler handler ){
        if ( handler != null ){
            handlers.add( handler );
        }
    }
    /**
     * ArrayList.remove(Object) takes out only the first match, so a handler that was added twice
     * stays registered once.
     */
    public void removeContentHandler( ContentHandler handler ){
        handlers.remove( handler );
    }

    private static final Logger logger = Logger.getLogger(CompoundContentHandler.class.getName());
    private ErrorHandler errorHandler;
    
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }
    public ErrorHandler getErrorHandler(){
        return errorHandler;
    }
    /**
     * A StoppedException thrown by a child ControlFilter is a SAXParseException. With an error
     * handler set, it is therefore reported as a warning instead of ending the parse. A plain
     * SAXException is always rethrown.
     */
    protected void handleSAXException( SAXException ex ) throws SAXException{
        if ( errorHandler != null && ex instanceof SAXParseException ){
            errorHandler.warning((SAXParseException)ex);
        } else {
            throw ex;
        }
    }
}
