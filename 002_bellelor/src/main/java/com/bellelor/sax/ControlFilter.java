/*
 * Wraps a parent XMLReader so that a running parse can be halted on request. The event methods
 * check the stop flag in preHandler and then forward the event to the delegate handler. When
 * stopped, they throw StoppedException instead, which ends the parse. parse calls preParse, which
 * resets the flag and the locator and makes this filter the parent's content handler. When
 * setDocumentLocator arrives and a content handler is set, the parent is rewired straight to that
 * handler, which takes this filter out of the event path. stop() puts the filter back into the
 * path, so the next event fails.
 */
package com.bellelor.sax;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class is not thread safe.
 * 
 */
public class ControlFilter extends XMLFilterImpl {

    /** Set by stop(); reset at the start of each parse */
    private boolean stop = false;
    public boolean isStopped() {
        return stop;
    }
    /**
     * Points the parent back at this filter, so that the next event that reaches it throws
     * StoppedException in preHandler.
     */
    public void stop(){
        this.stop = true;
        XMLReader parent = getParent();
        if ( parent != null ){
            parent.setContentHandler( this );
        }
    }
    private String stoppedMessage = "Stopped";

    private Locator locator;

    /**
     * The exception takes the current locator, so its line and column show where the parse was
     * when it stopped.
     */
    protected void terminateIfStopped() throws SAXException {
        if ( isStopped()){
            throw new StoppedException( getStoppedMessage(), getLocator());
        }
    }
    /**
     * preHandler and postHandler are hooks that run around each forwarded event. Overriding
     * preHandler without calling super removes the stop check.
     */
    protected void preHandler() throws SAXException {
        terminateIfStopped();
    }
    protected void postHandler() throws SAXException { }

    /**
     * A SAX parser calls setDocumentLocator before startDocument. With a content handler set, the
     * later events therefore go straight from the parent to that handler until stop() is called.
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        if ( contentHandler != null ){
            contentHandler.setDocumentLocator( locator );
            XMLReader parent = getParent();
            parent.setContentHandler( contentHandler );
        }
    }

    private ContentHandler contentHandler;
    /**
     * When no handler is set, this DefaultHandler receives the events and drops them.
     */
    private ContentHandler delegateContentHandler = new DefaultHandler();
    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
        if ( handler != null ){
            delegateContentHandler = handler;
        } else {
            delegateContentHandler = new DefaultHandler();
        }
        XMLReader parent = getParent();
        // A non-null locator shows that the current parse has already rewired the parent. Only in
        // that case is the new handler connected directly, and never once the parse has been
        // stopped.
        if ( parent != null && locator != null && !isStopped() ){
            parent.setContentHandler( handler );
        }
    }
    public ContentHandler getContentHandler() {
        return contentHandler;
    }
    /**
     * The event methods below share one pattern: preHandler, then the delegate, then postHandler.
     * If preHandler throws, the delegate never sees the event.
     */
    public void endPrefixMapping(String prefix) throws SAXException {
        preHandler();
        delegateContentHandler.endPrefixMapping(prefix);
        postHandler();
    }
    protected void preParse(){
        stop = false;
        locator = null;
        // This sets only the handler field kept by XMLFilterImpl. The contentHandler and
        // delegateContentHandler fields of this class keep their values.
        super.setContentHandler( this );
        XMLReader parent = getParent();
        parent.setContentHandler( this );
    }
    public void parse(String systemId) throws SAXException, IOException {
        preParse();
        super.parse(systemId);
    }
    public void parse(InputSource input) throws SAXException, IOException {
        preParse();
        super.parse(input);
    }
    public void skippedEntity(String name) throws SAXException {
        preHandler();
        delegateContentHandler.skippedEntity(name);
        postHandler();
    }
    public void characters(char[] ch, int start, int length) throws SAXException {
        preHandler();
        delegateContentHandler.characters(ch, start, length);
        postHandler();
    }
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        preHandler();
        delegateContentHandler.ignorableWhitespace(ch, start, length);
        postHandler();
    }
    /**
     * This goes to XMLFilterImpl, which passes DTD events to its DTD handler rather than to
     * delegateContentHandler.
     */
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        preHandler();
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
        postHandler();
    }
    public void endElement(String uri, String localName, String qName) throws SAXException {
        preHandler();
        delegateContentHandler.endElement(uri, localName, qName);
        postHandler();
    }
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        preHandler();
        super.notationDecl(name, publicId, systemId);
        postHandler();
    }
    public void processingInstruction(String target, String data) throws SAXException {
        preHandler();
        delegateContentHandler.processingInstruction(target, data);
        postHandler();
    }
    /**
     * The stop check also applies to entity resolution, so a stopped filter fails here before any
     * resolver is asked.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        preHandler();
        InputSource retValue = super.resolveEntity(publicId, systemId);
        postHandler();
        return retValue;
    }
    public void startDocument() throws SAXException {
        preHandler();
        delegateContentHandler.startDocument();
        postHandler();
    }
    public void endDocument() throws SAXException {
        preHandler();
        delegateContentHandler.endDocument();
        postHandler();
    }
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        preHandler();
        delegateContentHandler.startElement(uri, localName, qName, atts);
        postHandler();
    }
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        preHandler();
        delegateContentHandler.startPrefixMapping(prefix, uri);
        postHandler();
    }
    public String getStoppedMessage() {
        return stoppedMessage;
    }
    public void setStoppedMessage(String stoppedMessage) {
        this.stoppedMessage = stoppedMessage;
    }
    public Locator getLocator() {
        return locator;
    }
}
