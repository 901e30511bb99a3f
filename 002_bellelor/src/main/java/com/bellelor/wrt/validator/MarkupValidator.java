/*
 * Runs one SAX parse of an XML or HTML document and hands each event to the caller's content
 * handler, to a DTD verifier and to a CSS handler. parse makes a fresh CSS handler and picks
 * Xerces or NekoHTML by the html-compatible feature. It plugs in a Dispatcher as content and
 * lexical handler and a Resolver as entity resolver, then gives the CSS handler's errors and
 * warnings to the error handler. The Dispatcher creates the verifier at the root element, from the
 * public id seen in startDTD or from the override. The DTD catalog is static, loaded on first use
 * and shared by every instance; parseStyleSheet runs the CSS check alone on a standalone sheet.
 */
package com.bellelor.wrt.validator;

import com.bellelor.sax.resolver.CatalogEx;
import com.bellelor.wrt.validator.css.CSSAXParseException;
import com.bellelor.wrt.validator.css.CSSHandler;
import com.bellelor.wrt.validator.css.CSSParserFactory;
import com.bellelor.wrt.validator.jarv.AnyVerifierFactory;
import com.bellelor.wrt.validator.jarv.GrammarLoader;
import com.bellelor.wrt.validator.neko.AttributeValueFilter;
import com.bellelor.wrt.validator.neko.NekoSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.resolver.CatalogManager;
import org.w3c.css.css.StyleSheet;
import org.w3c.css.parser.CssError;
import org.w3c.css.util.ApplContext;
import org.w3c.css.util.Warning;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Checks a document in one parse: well-formedness (XML) or HTML syntax (NekoHTML), validity
 * against the DTD that the catalog gives for its DOCTYPE, and its CSS. Every problem reaches
 * the error handler; the content handler receives the document's events.
 */
public class MarkupValidator implements XMLReader {

  private static final Logger LOGGER = Logger.getLogger(MarkupValidator.class.getName());

  /** True: the source is HTML, parsed by NekoHTML. False (default): the source is XML. */
  public static final String FEATURE_HTML_COMPATIBLE = "http://www.bellelor.com/wrt/features/html-compatible";

  public static final String CSS_VERSION_DEFAULT = CSSHandler.CSS_VERSION_2_1;

  private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

  /**
   * Standard SAX property through which the reader reports startDTD and comments; the Dispatcher
   * needs startDTD to learn the DOCTYPE's public id.
   */
  private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

  /** The program's catalog of DTDs, read once. */
  private static CatalogEx catalog;

  /**
   * Synchronized so that concurrent first calls build a single catalog. If the catalog file cannot
   * be read, the warning is logged and the catalog object is still kept, so later calls do not try
   * again.
   */
  protected static synchronized CatalogEx getCatalog() {
    if (catalog == null) {
      CatalogManager manager = new CatalogManager();
      // No warning when the catalog manager's properties file is absent, and a private catalog is
      // built instead of the manager's shared static one.
      manager.setIgnoreMissingProperties(true);
      manager.setUseStaticCatalog(false);
      catalog = new CatalogEx(manager);
      catalog.setupReaders();
      try {
        // Resolved relative to this class's package, so the catalog ships beside the class.
        catalog.parseCatalog(MarkupValidator.class.getResource("dtd/catalog.xml"));
      } catch (IOException ex) {
        LOGGER.log(Level.WARNING, "Cannot read the DTD catalog", ex);
      }
    }
    return catalog;
  }

  /** The public ids of the DTDs that documents can be checked against. */
  public static String[] getDefaultPublicIds() {
    return getCatalog().getPublicIds();
  }

  public static String[] getCssVersions() {
    // A clone, so callers cannot change the shared array of versions.
    return CSSHandler.CSS_VERSIONS.clone();
  }

  private ContentHandler contentHandler;
  private DTDHandler dtdHandler;
  private EntityResolver entityResolver;
  private ErrorHandler errorHandler;

  private boolean htmlCompatible = false;
  /**
   * Null means the DOCTYPE's own public id chooses the DTD.
   */
  private String schemaOverride;
  private String cssVersion = CSS_VERSION_DEFAULT;
  /**
   * Declared after cssVersion because createCssHandler reads it. It is built at construction so
   * getStyleSheetRefs works before any parse.
   */
  private CSSHandler cssHandler = createCssHandler();

  public boolean getFeature(String name) throws SAXNotRecognizedException {
    if (FEATURE_HTML_COMPATIBLE.equals(name)) {
      return htmlCompatible;
    }
    throw new SAXNotRecognizedException(name);
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException {
    if (!FEATURE_HTML_COMPATIBLE.equals(name)) {
      throw new SAXNotRecognizedException(name);
    }
    // Read at the next parse to choose between NekoHTML and Xerces.
    htmlCompatible = value;
  }

  /**
   * No property name is recognized, so every get or set throws.
   */
  public Object getProperty(String name) throws SAXNotRecognizedException {
    throw new SAXNotRecognizedException(name);
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException {
    throw new SAXNotRecognizedException(name);
  }

  /** Checks the document against the DTD of this public id, whatever its DOCTYPE says. */
  public void setDefaultSchemaOverride(String publicId) {
    schemaOverride = publicId;
  }

  public void setCssVersion(String cssVersion) {
    // Takes effect at the next parse or parseStyleSheet, which rebuild the CSS handler with it.
    this.cssVersion = cssVersion;
  }

  /** The style sheets that the last document or style sheet checked refers to. */
  public StyleSheetRef[] getStyleSheetRefs() {
    // Reads the current CSS handler, which each parse or parseStyleSheet replaces.
    return cssHandler.getStyleSheetRefs();
  }

  public void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public EntityResolver getEntityResolver() {
    return entityResolver;
  }

  public void setDTDHandler(DTDHandler handler) {
    dtdHandler = handler;
  }

  public DTDHandler getDTDHandler() {
    return dtdHandler;
  }

  /** May be called during a parse: the events that follow go to the new handler. */
  public void setContentHandler(ContentHandler handler) {
    contentHandler = handler;
  }

  public ContentHandler getContentHandler() {
    return contentHandler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  public void parse(String systemId) throws IOException, SAXException {
    parse(new InputSource(systemId));
  }

  public void parse(InputSource input) throws IOException, SAXException {
    // A fresh handler per parse keeps errors and refs of an earlier document out, and applies the
    // current cssVersion.
    cssHandler = createCssHandler();
    XMLReader reader = htmlCompatible ? createHtmlReader() : createXmlReader();
    Dispatcher dispatcher = new Dispatcher();
    reader.setContentHandler(dispatcher);
    // The Dispatcher receives both content and lexical events, so the DOCTYPE and comments reach
    // it too.
    reader.setProperty(LEXICAL_HANDLER, dispatcher);
    if (dtdHandler != null) {
      reader.setDTDHandler(dtdHandler);
    }
    // Passed even when null; the reader then reports nothing, while fatal errors still end the
    // parse with an exception.
    reader.setErrorHandler(errorHandler);
    // Always the Resolver, which asks the caller's entity resolver first.
    reader.setEntityResolver(new Resolver());
    reader.parse(input);
    // Runs only when the parse returns; if it throws, CSS problems are not reported.
    reportCssErrors();
  }

  /**
   * Checks a whole style sheet; its errors carry the sheet's lines.
   */
  public void parseStyleSheet(InputStream input, URL url, String uri, String media) throws SAXException {
    cssHandler = createCssHandler();
    // The locator carries only the sheet's uri as system id, so errors name the sheet.
    LocatorImpl locator = new LocatorImpl();
    locator.setSystemId(uri);
    cssHandler.setDocumentLocator(locator);
    cssHandler.parseStyleElement(input, null, media, url, 1);
    // Closes the handler's document as the Dispatcher's endDocument would, before the errors are
    // read.
    cssHandler.endDocument();
    reportCssErrors();
  }

  protected CSSHandler createCssHandler() {
    ApplContext ac = new ApplContext("en");
    ac.setCssVersionAndProfile(cssVersion);
    CSSHandler handler = new CSSHandler();
    handler.setCssContext(ac);
    // The parser takes the warning level that the context holds after the version was set.
    handler.setStyleSheetParser(CSSParserFactory.createStyleSheetParser(ac.getWarningLevel()));
    return handler;
  }

  protected XMLReader createHtmlReader() throws SAXException {
    NekoSAXParser parser = new NekoSAXParser();
    // Neko's syntax errors go to the error handler that parse sets.
    parser.setFeature("http://cyberneko.org/html/features/report-errors", true);
    // Elements get the XHTML namespace and lower-case names, so the verifier and CSS handler see
    // them as in an XHTML document.
    parser.setFeature("http://cyberneko.org/html/features/insert-namespaces", true);
    parser.setProperty("http://cyberneko.org/html/properties/namespaces-uri", XHTML_NS);
    parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
    return parser;
  }

  protected XMLReader createXmlReader() throws SAXException {
    XMLReader parser = new org.apache.xerces.parsers.SAXParser();
    parser.setFeature("http://xml.org/sax/features/namespaces", true);
    return parser;
  }

  private void reportCssErrors() throws SAXException {
    // Without an error handler, CSS problems are dropped.
    if (errorHandler == null) {
      return;
    }
    StyleSheet styleSheet = cssHandler.getStyleSheet();
    // All errors are reported before all warnings, not in document order.
    for (CssError error : styleSheet.getErrors().getErrors()) {
      errorHandler.error(CSSAXParseException.toCSSParseException(error));
    }
    for (Warning warning : styleSheet.getWarnings().getWarnings()) {
      errorHandler.warning(CSSAXParseException.toCSSParseException(warning));
    }
  }

  /**
   * The verifier's content handler for the DTD of the public id, or null when the catalog has
   * no DTD for it.
   */
  protected ContentHandler createVerifier(String publicId) throws SAXException {
    try {
      // Resolved only to learn whether the catalog knows the DTD; the factory reads the DTD from
      // the resolved location.
      String dtd = getCatalog().resolvePublic(publicId, null);
      if (dtd == null) {
        return null;
      }
      AnyVerifierFactory factory = new AnyVerifierFactory();
      // The catalog lets the entities inside the DTD resolve too.
      factory.setCatalog(getCatalog());
      // Validity errors go to the error handler set when the root element is reached.
      return factory.createVerifierContentHandlerFactory(dtd).getContentHandler(errorHandler);
    } catch (IOException ex) {
      throw new SAXException(ex);
    }
  }

  /**
   * Resolves entities through the entity resolver set, then the catalog. Anything else that is
   * not a local file is read as empty, so nothing is fetched from the network.
   */
  private class Resolver implements EntityResolver {

    /**
     * Order: the caller's resolver, then the catalog, then local files, then an empty entity.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
      if (entityResolver != null) {
        InputSource source = entityResolver.resolveEntity(publicId, systemId);
        if (source != null) {
          return source;
        }
      }
      InputSource source = GrammarLoader.resolve(getCatalog(), publicId, systemId);
      if (source != null) {
        return source;
      }
      // A null, file: or jar: system id returns null, so the parser opens it itself.
      if (systemId == null || systemId.startsWith("file:") || systemId.startsWith("jar:")) {
        return null;
      }
      // Any other system id, such as an http: one not in the catalog, becomes an empty entity that
      // keeps its system id for messages.
      InputSource empty = new InputSource(new StringReader(""));
      empty.setSystemId(systemId);
      return empty;
    }
  }

  /**
   * Hands each event of the parse to the content handler, the verifier and the CSS handler.
   */
  private class Dispatcher implements ContentHandler, LexicalHandler {

    private Locator locator;
    private String publicId;
    /**
     * Ensures the verifier is attempted once per parse, even when none results.
     */
    private boolean verifierStarted = false;
    private ContentHandler verifier;

    public void setDocumentLocator(Locator locator) {
      // Kept for the verifier, which only starts at the root element.
      this.locator = locator;
      cssHandler.setDocumentLocator(locator);
      if (contentHandler != null) {
        contentHandler.setDocumentLocator(locator);
      }
    }

    public void startDocument() throws SAXException {
      if (contentHandler != null) {
        contentHandler.startDocument();
      }
      cssHandler.startDocument();
    }

    /**
     * Each target's document is closed in the same order events are handed out.
     */
    public void endDocument() throws SAXException {
      if (contentHandler != null) {
        contentHandler.endDocument();
      }
      if (verifier != null) {
        verifier.endDocument();
      }
      cssHandler.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      if (contentHandler != null) {
        contentHandler.startPrefixMapping(prefix, uri);
      }
      if (verifier != null) {
        verifier.startPrefixMapping(prefix, uri);
      }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
      if (contentHandler != null) {
        contentHandler.endPrefixMapping(prefix);
      }
      if (verifier != null) {
        verifier.endPrefixMapping(prefix);
      }
    }

    /**
     * The verifier starts at the root element, once the DOCTYPE is known.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      if (htmlCompatible) {
        // The filtered attributes reach all three targets alike.
        atts = AttributeValueFilter.getAttributeValueFilter().filterHtmlAttrs(uri, localName, qName, atts);
      }
      if (contentHandler != null) {
        contentHandler.startElement(uri, localName, qName, atts);
      }
      if (!verifierStarted) {
        verifierStarted = true;
        // The override wins; with no DOCTYPE and no override, id stays null and no validity check
        // runs.
        String id = schemaOverride != null ? schemaOverride : publicId;
        if (id != null) {
          verifier = createVerifier(id);
        }
        if (verifier != null) {
          // The verifier missed setDocumentLocator and startDocument, so it gets them here before
          // its first element.
          verifier.setDocumentLocator(locator);
          verifier.startDocument();
        }
      }
      if (verifier != null) {
        verifier.startElement(uri, localName, qName, atts);
      }
      cssHandler.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (contentHandler != null) {
        contentHandler.endElement(uri, localName, qName);
      }
      if (verifier != null) {
        verifier.endElement(uri, localName, qName);
      }
      cssHandler.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      if (contentHandler != null) {
        contentHandler.characters(ch, start, length);
      }
      if (verifier != null) {
        verifier.characters(ch, start, length);
      }
      cssHandler.characters(ch, start, length);
    }

    /**
     * Not passed to the CSS handler, and neither are skipped entities.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      if (contentHandler != null) {
        contentHandler.ignorableWhitespace(ch, start, length);
      }
      if (verifier != null) {
        verifier.ignorableWhitespace(ch, start, length);
      }
    }

    public void processingInstruction(String target, String data) throws SAXException {
      if (contentHandler != null) {
        contentHandler.processingInstruction(target, data);
      }
      if (verifier != null) {
        verifier.processingInstruction(target, data);
      }
      cssHandler.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
      if (contentHandler != null) {
        contentHandler.skippedEntity(name);
      }
      if (verifier != null) {
        verifier.skippedEntity(name);
      }
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
      // Arrives before the root element, so it is set when startElement picks the DTD.
      this.publicId = publicId;
    }

    public void endDTD() throws SAXException {
    }

    public void startEntity(String name) throws SAXException {
    }

    public void endEntity(String name) throws SAXException {
    }

    public void startCDATA() throws SAXException {
    }

    public void endCDATA() throws SAXException {
    }

    /**
     * Comments go only to the CSS handler; the content handler and verifier never see them.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
      cssHandler.comment(ch, start, length);
    }
  }
}
