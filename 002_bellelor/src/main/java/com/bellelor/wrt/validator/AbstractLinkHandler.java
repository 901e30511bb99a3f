package com.bellelor.wrt.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base SAX handler that collects links found in a document.
 */
public abstract class AbstractLinkHandler implements ContentHandler
{
  /**
   * Locator for the document.
   */
  private Locator locator;

  /**
   * Set an object that can be used to obtain the source document location
   * corresponding to a given SAX event.
   * @param aLocator the document locator.
   */
  @Override
  public void setDocumentLocator(Locator aLocator) {
    this.locator = aLocator;
  }

  /**
   * @return the locator
   */
  public Locator getDocumentLocator() {
    return locator;
  }

  /**
   * Signals the start of the document.
   */
  @Override
  public void startDocument() throws SAXException {
    // Resets per-document state so one handler instance can parse several documents in turn.
    clearLinks();
    clearText();
  }

  /**
   * Signals the end of the document.
   */
  @Override
  public void endDocument() throws SAXException {
  }

  /**
   * Signals the start of a namespace prefix mapping.
   */
  @Override
  public void startPrefixMapping(String prefix,
      String uri) throws SAXException {
  }

  /**
   * Signals the end of a namespace prefix mapping.
   */
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  /**
   * Signals whitespace that can safely be ignored during parsing.
   */
  @Override
  public void ignorableWhitespace(char[] ch,
      int start,
      int len) throws SAXException {
  }

  /**
   * Signals a processing instruction.
   */
  @Override
  public void processingInstruction(String target,
      String data) throws SAXException {
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  /**
   * Get the current document base URI.
   * @return the base URI for the current document as specified
   * at this moment through the document locator.
   * @see #setDocumentLocator
   */
  protected String getBaseURI() {
    // Null when the parser supplied no locator; links then carry a null base.
    return (locator != null) ? locator.getSystemId() : null;
  }

  /**
   * Filled by addLink in document order and cleared at each startDocument.
   */
  private ArrayList<WebLink> links = new ArrayList<WebLink>();
  private ErrorHandler errorHandler;

  public void clearLinks() {
    links.clear();
  }

  public Collection<WebLink> getLinks() {
    // Read-only view of the live list, so it changes as links are added or cleared.
    return Collections.unmodifiableCollection(links);
  }

  /**
   * Add a link to our list of links, using the locator's position if available.
   * @param uri the href attribute of the a tag.
   * @return the Link that was created.
   */
  @SuppressWarnings("boxing")
  protected WebLink addLink(String uri) throws SAXException {
    WebLink link;
    // SAX locators report -1 for an unknown line or column, and WebLink stores such values as
    // null.
    if (locator != null) {
      link = addLink(uri, locator.getLineNumber(),
          locator.getColumnNumber());
    }
    else {
      // Without a locator the line and column are passed on as -1 and end up null.
      link = addLink(uri, null, null, null);
    }
    return link;
  }

  /**
   * Add an html link to our list of links.
   * @param uri the href attribute of the a tag.
   * @param line the line number of this link.
   * @param col the character number of this link.
   * @return the Link that was created.
   */
  protected WebLink addLink(String uri,
      int line,
      int col) throws SAXException {
    return addLink(uri, null, null, null, line, col);
  }

  /**
   * Add an link to our list of links.
   * @param uri the href attribute of the link tag.
   * @param rel the rel attribute of the link tag.
   * @param title the title attribute of the link tag.
   * @return the Link that was created.
   */
  protected WebLink addLink(String uri,
      String rel,
      String title) throws SAXException {
    return addLink(uri, rel, title, null);
  }

  /**
   * Add an link to our list of links.
   * @param uri the href attribute of the link tag.
   * @param rel the rel attribute of the link tag.
   * @param title the title attribute of the link tag.
   * @param line the line number of this link.
   * @param col the character number of this link.
   * @return the Link that was created.
   */
  @SuppressWarnings("boxing")
  protected WebLink addLink(String uri,
      String rel,
      String title,
      int line,
      int col) throws SAXException {
    return addLink(uri, rel, title, null, line, col);
  }

  /**
   * Add an link to our list of links.
   * @param uri the href attribute of the a tag.
   * @param rel the rel attribute of the link tag.
   * @param title the title attribute of the link tag.
   * @param media the media attribute of the link tag.
   * @return the Link that was created.
   */
  protected WebLink addLink(String uri,
      String rel,
      String title,
      String media) throws SAXException {
    // -1 marks an unknown position and is stored as null.
    return addLink(uri, rel, title, media, -1, -1);
  }

  /**
   * Add an link to our list of links.
   * @param uri the href attribute of the a tag.
   * @param rel the rel attribute of the link tag.
   * @param title the title attribute of the link tag.
   * @param media the media attribute of the link tag.
   * @param line the line number of this link.
   * @param col the character number of this link.
   * @return the Link that was created.
   */
  @SuppressWarnings("boxing")
  protected WebLink addLink(String uri,
      String rel,
      String title,
      String media,
      int line,
      int col) throws SAXException {
    WebLink toAdd = new WebLink();
    toAdd.setBase(getBaseURI());
    toAdd.setHref(uri);
    toAdd.setRel(rel);
    toAdd.setTitle(title);
    toAdd.setMedia(media);
    toAdd.setLineNumber(line);
    toAdd.setCharacterNumber(col);
    // The link is stored before validation, so it stays in the list even if the error handler
    // throws from warning.
    links.add(toAdd);
    validateLink(toAdd);
    return toAdd;
  }

  /**
   * Each problem found in the href is reported as a separate warning; a null href yields none.
   */
  protected void validateLink(WebLink link) throws SAXException {
    Collection<String> diagnostics = URIParser.validateURIReference(link.getHref());
    for (String diagnostic : diagnostics) {
      warning(diagnostic);
    }
  }

  /**
   * @return the errorHandler
   */
  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * @param anErrorHandler the errorHandler to set
   */
  public void setErrorHandler(ErrorHandler anErrorHandler) {
    this.errorHandler = anErrorHandler;
  }

  protected void warning(String message) throws SAXException {
    // Without an error handler, warnings are dropped silently.
    if (errorHandler != null) {
      // The position comes from the locator at the time of the call, which is the element being
      // parsed.
      errorHandler.warning(new SAXParseException(message, locator));
    }
  }

  /**
   * Standard logging instance.
   */
  private static final Logger logger = Logger.getLogger(AbstractLinkHandler.class.getName());

  /**
   * Accumulates character data across calls until clearText; subclasses decide when to clear it.
   */
  protected StringBuffer text = new StringBuffer();

  protected void addText(char[] ch,
      int start,
      int len) {
    text.append(ch, start, len);
  }

  protected String getText() {
    return text.toString();
  }

  protected void clearText() {
    int len = text.length();
    if (len > 0) {
      text.delete(0, len);
    }
  }
}
