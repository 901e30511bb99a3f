package com.bellelor.wrt.validator.css;

import com.bellelor.wrt.validator.DefaultURLFactory;
import com.bellelor.wrt.validator.StyleSheetRef;
import com.bellelor.wrt.validator.URLFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.css.css.StyleSheet;
import org.w3c.css.css.StyleSheetParser;
import org.w3c.css.media.AtRuleMedia;
import org.w3c.css.media.Media;
import org.w3c.css.parser.CssError;
import org.w3c.css.parser.CssParseException;
import org.w3c.css.parser.Errors;
import org.w3c.css.parser.analyzer.TokenMgrError;
import org.w3c.css.util.ApplContext;
import org.w3c.css.util.InvalidParamException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * A generic CSSHandler that can be used by either a SAX event based parser or
 * programatically build SAX events. This class expects setDocumentLocator to
 * get called prior to the parsing. This handler works best with a namespace
 * aware parser (SAX http://xml.org/sax/features/namespaces = true) but can work
 * without a namespace aware parser (the namespace is ignored and then it tries
 * to match what is expected based on the local name). However, a namespace
 * aware parser should always be used as it is more correct and can prevent
 * issues with other namespaces.
 *
 */
public class CSSHandler implements ContentHandler, LexicalHandler {

  /** Loggers */
  private static Logger LOGGER;

  /** Parser that collects the style sheet and the errors */
  private StyleSheetParser styleParser;

  /** SAX Locator */
  private Locator locator;

  /** CSS Version */
  public static final String CSS_VERSION_1 = "css1";
  public static final String CSS_VERSION_2 = "css2";
  public static final String CSS_VERSION_2_1 = "css21";
  public static final String CSS_VERSION_3 = "css3";
  public static final String CSS_VERSION_SVG = "svg";
  public static final String CSS_VERSION_SVG_BASIC = "svgbasic";
  public static final String CSS_VERSION_SVG_TINY = "svgtiny";
  public static final String[] CSS_VERSIONS = new String[] {
      CSS_VERSION_1,
      CSS_VERSION_2,
      CSS_VERSION_2_1,
      CSS_VERSION_3,
      CSS_VERSION_SVG,
      CSS_VERSION_SVG_BASIC,
      CSS_VERSION_SVG_TINY,
  };

  static {
    LOGGER = Logger.getLogger(CSSHandler.class.getName());
  }

  /**
   * Grab the stylesheet parser, creating a default one if none was set.
   * 
   * @return
   */
  public StyleSheetParser getStyleSheetParser() {
    // Created lazily with warning level None. A parser set later replaces it, but errors already
    // reported stay with this one.
    if (styleParser == null) {
      LOGGER.warning("styleSheetParser is not set. Creating default parser.");
      styleParser = CSSParserFactory.createStyleSheetParser(WarningLevel.None
          .getCssValidatorWarningLevel());
    }

    return styleParser;
  }

  /**
   * the StyleSheetParser to report errors. This method should be called before
   * the parse starts
   */
  public void setStyleSheetParser(StyleSheetParser styleSheetParser) {
    this.styleParser = styleSheetParser;
  }

  /** CDATA and comment section */
  private boolean inStyle = false;
  private StringBuffer text = new StringBuffer();

  public void comment(char[] ch, int start, int length) throws SAXException {
    if (inStyle) {
      // Comment text inside a style element is kept in the buffer, without its delimiters, and
      // parsed with the rest.
      text.append(ch, start, length);
    }
  }

  /**
   * Implementation of ContentHandler.setDocumentLocator .
   */
  public void setDocumentLocator(Locator locator) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("documentLocator=" + locator);
    }
    this.locator = locator;
  }

  /**
   * The Locator site will reflect the last element that was parsed.
   * 
   * @return
   */
  public Locator getDocumentLocator() {
    return this.locator;
  }

  /**
   * SAX startDocument event.
   */
  public void startDocument() throws SAXException {
    LOGGER.fine("startDocument");
  }

  /**
   * Grab the CSS Style Sheet - Should only have one
   * 
   * @return
   */
  public StyleSheet getStyleSheet() {
    return getStyleSheetParser().getStyleSheet();
  }

  /**
   * Implementation of ContentHandler.endDocument .
   */
  public void endDocument() throws SAXException {
    StyleSheet styleSheet = getStyleSheet();
    // Conflicts can only be checked once every style element and attribute has been parsed, so
    // this runs at the end of the document.
    styleSheet.findConflicts(getCssContext());
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // namespace mappings are not used
  }

  /** End Namespace */
  public void endPrefixMapping(String prefix) throws SAXException {
    // namespace mappings are not used
  }

  /** Is HTML Namespace */
  protected boolean isNamespaceHTML(String namespaceURI) {
    // A null or empty namespace counts as HTML so parsers without namespace support still work.
    // Elements are then matched by local name only.
    return namespaceURI == null || namespaceURI.length() == 0 || XHTML_NS.equalsIgnoreCase(namespaceURI);
  }

  /**
   * For the XHTML tag parsing
   */
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {

    if (isNamespaceHTML(namespaceURI)) {
      // Support HTML Only
      // Look for <base>
      if ("base".equals(localName)) {
        String href = atts.getValue("href");

        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("BASE href=\"" + href + "\"");
        }

        if (href != null) {
          // The base only affects references added after this element; earlier ones keep the
          // source as their base.
          setBaseHref(href);
        }
      }

      // Look for <style>
      else if ("style".equals(localName)) {
        String media = atts.getValue("media");
        String type = atts.getValue("type");
        String title = atts.getValue("title");

        //
        // Add in the media audio as all (default)
        //
        if (media == null) {
          media = "all";
        }

        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("style media=\"" + media + "\" type=\"" + type + "\""
              + "   title=\"" + title + "\"");
        }

        // A style element without a type is treated as CSS. With a type other than text/css, its
        // content is not collected.
        if (type == null) {
          startStyle(media, title);
        } else if (isMimeTypeTextCSS(type)) {
          startStyle(media, title);
        }
      }

      else {
        // look for a style attribute
        if (atts.getValue("style") != null) {
          String value = atts.getValue("style");
          if (value != null) {
            String id = atts.getValue("id");
            handleStyleAttribute(value, id);
          }
        }

      }
    } else {
      // Outside the HTML namespace, only style and id attributes qualified with the XHTML
      // namespace are read.
      String value = atts.getValue( XHTML_NS, "style");
      if (value != null) {
        String id = atts.getValue(XHTML_NS, "id");
        handleStyleAttribute(value, id);
      }

    }
  }

  /**
   * SAX endElement event.
   */
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    int line = getLine();
    if (line == LINE_UNKNOWN) {
      line = 0;
    }

    if (isNamespaceHTML(namespaceURI)) {

      // Check if an end style
      if ("style".equals(localName)) {
        endStyle();
      }
    }
  }
  
  /**
   * Auto id stuff
   */
  private long autoIdCount = 0;

  /**
   * Parse the value of an inline style attribute.
   * An id is generated when none is given.
   * @param value the style attribute value
   * @param id the id of the element, may be null
   */

  public void handleStyleAttribute(String value, String id) {
    if (id == null) {
      // The counter is appended twice, so the first generated id is "#autoXML00", the second
      // "#autoXML11" and the third "#autoXML22". It advances once per generated id.
      id = "#autoXML" + autoIdCount;
      id+= ""+autoIdCount++; // For the extra "1" in #autoXML11
    }

   
    // A missing locator gives -1, which is reported as line 0.
    int line = getLine();
    if (line == LINE_UNKNOWN) {
      line = 0;
    }

    try {
      // The value is parsed as an inline declaration block under the element's id.
      ByteArrayInputStream input = new ByteArrayInputStream(value.getBytes());
      getStyleSheetParser().parseStyleAttribute(getCssContext(), input, id, getSourceURL(), line);
      try{
        input.close();
      }catch (IOException ex) {
        LOGGER.log(Level.FINE,"Error closing style attribute input",ex);
      }
    } catch (MalformedURLException ex) {
      LOGGER.log(Level.INFO,"Unrecognized URL "+getSource(),ex );
      CssError er = new CssError(getSource(), line, ex);
      addError(er);
    } catch (RuntimeException re) {
      CssError er = new CssError(getSource(), line, new CssParseException(re));
      addError(er);
    } catch (Error err) {
      // VirtualMachineError, such as OutOfMemoryError, is rethrown. Any other Error becomes a CSS
      // error so the rest of the document is still handled.
      if( err instanceof VirtualMachineError ) {
        throw (VirtualMachineError)err;
      }
      CssError er = new CssError(getSource(), line, new CssParseException(new Exception(err)));
      addError(er);

    }

  }

  /**
   * Implementation of ContentHandler.characters .
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text is collected only between startStyle and endStyle, and may arrive in several chunks.
    if (inStyle) {
      text.append(ch, start, length);
    }
  }

  public void ignorableWhitespace(char[] ws, int start, int len)
      throws SAXException {
  }

  /**
   * SAX processingInstruction event.
   */
  public void processingInstruction(String target, String data)
      throws SAXException {
    if ("xml-stylesheet".equals(target)) {
      Map atts = getPIAttrs(data);

      String rel = (String) atts.get("alternate");
      String type = (String) atts.get("type");
      String href = (String) atts.get("href");

      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("<?xml-stylesheet alternate=\"" + rel + "\" type=\"" + type
            + "\"" + "   href=\"" + href + "\"?>");
      }

      // A missing type, or any type other than text/css in any case, makes the instruction be
      // ignored.
      if (isMimeTypeTextCSS(type)) {
        // Not supported inline yet... just in case this is the case ignore
        // this

        if (href != null && href.startsWith("#")) {
          return;
        }

        // The "alternate" pseudo attribute holds yes or no; only "yes", in any case, marks an
        // alternate sheet.
        if ("yes".equalsIgnoreCase(rel)) {
          rel = "alternate stylesheet";
        } else {
          rel = "stylesheet";
        }

        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("xml " + getSource() + " processing instruction includes "
              + href);
        }
        String media = (String) atts.get("media");
        String title = (String) atts.get("title");
        addStyleSheetRef(href, media, rel, title);
      }
    }
  }

  protected void addStyleSheetRef(String href, String media, String rel,
      String title) {

    // An instruction without href reports an "unrecognized.link" error instead of adding a
    // reference.
    if (href == null) {
      this.missingHref();
    } else {
      StyleSheetRef ref = new StyleSheetRef();

      ref.setSource(this.getSource());
      ref.setBase(this.getRefBase());
      ref.setHref(href);

      //
      // Add in the media audio as all (default)
      //
      if (media == null) {
        media = "all";
      }

      ref.setMedia(media);

      // set origin of stylesheet
      ref.setOriginAuthor();
      ref.setRel(rel);
      // Line and column come from the locator at this instruction; without a locator they are left
      // unset.
      if (locator != null) {
        ref.setLineNumber(locator.getLineNumber());
        ref.setCharacterNumber(locator.getColumnNumber());
      }
      addStyleSheetRef(ref);
    }

  }

  protected void missingHref() {
    // Stays LINE_UNKNOWN when no locator is set.
    int line = LINE_UNKNOWN;
    String source = getSource();

    if (locator != null) {
      line = locator.getLineNumber();
    }

    CssError er = new CssError(source, line, new InvalidParamException(
        "unrecognized.link", getCssContext()));
    addError(er);
  }

  /**
   * Source empty
   */
  private static String SOURCE_UNKNOWN = "Unknown";

  /**
   * Return source URL - or Unknown if not supported
   * 
   * @return
   */
  protected String getSource() {
    String returns = null;

    // The locator's system id names the document; without a locator, or with a null id, "Unknown"
    // is used.
    if (locator != null) {
      returns = locator.getSystemId();
    }

    if (returns == null) {
      returns = SOURCE_UNKNOWN;
    }

    return returns;
  }

  /*
   * Get the pseudo attributes from a processing instruction. The return value
   * is a map with the attribute names as keys and the attribute values as
   * strings.
   * 
   * <P>A syntax error in the pseudo attribute syntax causes this method to stop
   * walking the given input and return the attributes collected so far.
   * 
   * @param data is the data of the processing instruction, without the
   * leading &lt;? or trailing ?&gt;.
   * 
   * @return the attributes found before the end of the data or the first
   * syntax error.
   */
  private Map getPIAttrs(String data) {
    // For example, the data type="text/css" href="a.css" gives {type=text/css, href=a.css}, while
    // href="a.css"media="all" gives only {href=a.css}.
    int length = data.length();
    StringBuffer name = new StringBuffer(10);
    StringBuffer value = new StringBuffer(128);
    StringBuffer entity_name = new StringBuffer(16);

    /*
     * States are as follows:
     * 
     * 0 = seeking att name
     * 
     * 1 = in att name, seeking '='
     * 
     * 2 = seeking '=' after whitespace
     * 
     * 3 = seeking the opening quote of the value
     * 
     * 4 = value in ""s, 5 = value in ''s
     * 
     * 6 = value done, store it and seek whitespace
     * 
     * 14, 15 = entity inside a value of state 4 or 5
     * 
     * Note that this isn't intended to be pedantic about the well-formedness of
     * the attributes ... but rather is about distinguishing between which ones
     * will be accepted (or have their representative Strings extracted) and
     * which ones will not.
     */
    int state = 0;
    HashMap table = new HashMap();

    for (int current = 0; current < length; current++) {
      char c = data.charAt(current);

      switch (state) {

      // 0 = seeking att name
      case 0:
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
          continue;

        // Only names starting with one of these letters are read; any other first character ends
        // parsing.
        case 'a':
        case 'c':
        case 'h':
        case 'm':
        case 'r':
        case 't':
          name.setLength(0);
          value.setLength(0);
          name.append(c);
          state = 1;
          continue;

        case '\'':
        case '"':
        default:
          return table;
        }

        // 1 = seeking '='
        // a-z = name
      case 1:
        if (c >= 'a' && c <= 'z') {
          name.append(c);
          break;
        }
        if (c == ' ' || c == '\t' || c == '\n') {
          state = 2;
          break;
        }
        if (c == '=') {
          state = 3;
          break;
        }

        // Any other character abandons the name and is itself dropped. Scanning resumes in state 0
        // at the next character.
        state = 0;
        break;

      // 2 = seeking '='
      case 2:
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
          continue;

        case '=':
          state = 3;
          continue;

        default:
          return table;
        }

      // 3 = seeking the opening quote
      case 3:
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
          continue;

        case '"':
          state = 4;
          continue;

        case '\'':
          state = 5;
          continue;

        default:
          return table;
        }

      // 4 = "value in ""s
      // 5 = 'value in ''s
      case 4:
      case 5:
        switch (c) {
        // A quote of the other kind is ordinary value text.
        case '\'':
          if (state == 5) {
            state = 6;
            break;

          } else {
            value.append(c);
            break;
          }

        case '"':
          if (state == 4) {
            state = 6;
            break;
          } else {
            value.append(c);
            break;
          }

        // A '<' inside a value stops parsing, and the value in progress is not stored.
        case '<':
          return table;

        case '&':
          entity_name.setLength(0);
          // Adding 10 keeps the quote kind, so subtracting 10 after ';' returns to the same state
          // 4 or 5.
          state += 10;
          continue;

        default:
          value.append(c);
          break;
        }
        break;
      // store results
      case 6:
        // A value is stored only when the character after its closing quote is read. Whitespace
        // goes on to the next name, and anything else stops with what is stored so far. A repeated
        // name replaces the earlier value.
        table.put(name.toString(), value.toString());
        name.setLength(0);
        value.setLength(0);
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
          state = 0;
          break;
        default:
          return table;
        }
        break;

      case 14:
      case 15: // entity
        // Only the listed entity names are decoded, and only these letters may appear in one.
        // Anything else stops parsing and loses the value in progress.
        switch (c) {
        case ';': // end of entity
          String entity = entity_name.toString();
          if ("amp".equals(entity)) {
            value.append('&');
          } else if ("lt".equals(entity)) {
            value.append('<');
          } else if ("gt".equals(entity)) {
            value.append('>');
          } else if ("quot".equals(entity)) {
            value.append('"');
          } else if ("apos".equals(entity)) {
            value.append('\'');
          } else {
            return table;
          }
          state -= 10;
          continue;
        case 'a':
        case 'g':
        case 'l':
        case 'm':
        case 'o':
        case 'p':
        case 'q':
        case 's':
        case 't':
        case 'u':
          entity_name.append(c);
          break;
        default:
          return table;
        }
        break;
      }
    }

    // The last attribute has no character after its closing quote, so it is stored here, but only
    // if both name and value are non-empty. A trailing href="" is dropped, while a value left open
    // at the end of the data is still kept.
    if (name.length() != 0 && value.length() != 0) {
      table.put(name.toString(), value.toString());
    }

    return table;
  }

  public void skippedEntity(String name) throws SAXException {
  }

  // Implementation of the LexicalHandler methods.

  /**
   * Report the start of DTD declarations.
   */
  public void startDTD(String name, String publicId, String systemId)
      throws SAXException {
  }

  /**
   * Report the end of DTD declarations.
   */
  public void endDTD() throws SAXException {
  }

  /**
   * Begin the scope of a general entity. Does nothing - registered in case
   * someone wants it overridden.
   * 
   * @param name
   *          Name of the entity.
   * 
   * @see #endEntity
   * 
   * @exception SAXException
   *              The application may choose to throw this exception
   */
  public void startEntity(String name) throws SAXException {
  }

  /**
   * End the scope of a general entity. Does nothing - registered in case
   * someone wants it overridden.
   * 
   * @param name
   *          Name of the entity.
   * 
   * @see #startEntity
   * 
   * @exception SAXException
   *              The application may choose to throw this exception
   */
  public void endEntity(String name) throws SAXException {
  }

  /**
   * Begin the scope of a CDATA section. Does nothing - registered in case
   * someone wants it overridden.
   * 
   * @see #endCDATA
   * 
   * @exception SAXException
   *              The application may choose to throw this exception
   */
  public void startCDATA() throws SAXException {
  }

  /**
   * End the scope of a CDATA section. Does nothing - registered in case someone
   * wants it overridden.
   * 
   * @see #startCDATA
   * 
   * @exception SAXException
   *              The application may choose to throw this exception
   */
  public void endCDATA() throws SAXException {
  }

  // ---------------------------
  // Non SAX implementation
  // ---------------------------

  private void addError(CssError er) {
    // Each error reaches the parser in its own Errors batch.
    Errors ers = new Errors();
    ers.addError(er);
    getStyleSheetParser().notifyErrors(ers);
  }

  /** Check whether the given type is the CSS MIME type. */
  protected boolean isMimeTypeTextCSS(String type) {
    return MIME_TYPE_TEXT_CSS.equalsIgnoreCase(type);
  }

  // Conversion of Base HREF --------------------
  private String baseHref;

  /** Set the Base Href */
  protected void setBaseHref(String ref) {
    this.baseHref = ref;
  }

  /**
   * Return base for reference resolution.
   * 
   * @return the Base HREF if there is one, if not the current source
   */
  public String getRefBase() {
    // The last base href seen so far wins; without one, references resolve against the source id.
    return (baseHref != null ? baseHref : getSource());
  }

  /**
   * CSS Style sheets being referenced in this HTML input.
   */
  private LinkedList styleSheetRefs = new LinkedList();

  protected void addStyleSheetRef(StyleSheetRef ref) {
    styleSheetRefs.add(ref);
  }

  /**
   * Return the list of Style sheet refs that was found in this HTML input.
   */
  public synchronized StyleSheetRef[] getStyleSheetRefs() {
    // Returns a new array each time, so later additions do not change arrays already returned.
    return (StyleSheetRef[]) styleSheetRefs
        .toArray(new StyleSheetRef[styleSheetRefs.size()]);
  }

  /**
   * Check if this value of the "rel" attribute of a link element allows cascade
   * sheets. If there is a stylesheet in the value of the rel attribute, it
   * returns true.
   */
  protected boolean isRelStylesheet(String rel) {
    // Look for the substring "stylesheet" in the "rel" attribute on
    // the "link" element.
    return (rel != null && rel.toLowerCase().indexOf("stylesheet") != -1);
  }

  /** Line Unknown */
  public static final int LINE_UNKNOWN = -1;

  /**
   * Return the current line.
   * 
   * @return
   */
  protected int getLine() {
    int returns = LINE_UNKNOWN;

    if (locator != null) {
      returns = locator.getLineNumber();
    }

    return returns;
  }

  /** Start STYLE tag. */
  protected void startStyle(String media, String title) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("startStyle @" + getSource() + ":" + getLine() + " inStyle="
          + inStyle);
    }

    // Starting a style discards any text collected since an earlier start.
    text.setLength(0);
    this.inStyle = true;

    // The start tag's line is kept so the parser can place errors relative to where the style
    // content begins.
    setStyleLine(getLine());
    setStyleMedia(media);
    setStyleTitle(title);
  }

  /**
   * End STYLE tag.
   * 
   * <P>Parse the accumulated buffer. This includes all the characters between
   * the start and the end STYLE element tags.
   */
  protected void endStyle() {
    if (this.inStyle) {
      this.inStyle = false;

      // An empty style element is not parsed and reports nothing.
      if (text.length() != 0) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("endStyle @" + getSource() + ":" + getLine() + " text{"
              + text + "}");
        }

        try {
          ByteArrayInputStream input = new ByteArrayInputStream(text.toString()
              .getBytes());
          parseStyleElement(input, getStyleTitle(), getStyleMedia(),
              getSourceURL(), getStyleLine());
          try{
            input.close();
          } catch (IOException ex) {
            LOGGER.log(Level.FINE,"Error closing style element input", ex);
          }
        } catch (MalformedURLException ex) {
          LOGGER.log(Level.INFO,"Unrecognized URL "+getSource(), ex);
          CssError er = new CssError(getSource(), getLine(), ex);
          addError(er);
        }

      }
    } else {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("endStyle @" + getSource() + ":" + getLine() + " inStyle="
            + inStyle);
      }
    }
  }

  /**
   * Lets the caller set the context.
   * 
   * @param context
   *          Config data used to guide by the CSS parser.
   */
  private ApplContext cssContext;

  public ApplContext getCssContext() {
    return this.cssContext;
  }

  public void setCssContext(ApplContext context) {
    this.cssContext = context;
  }

  /** Cached URL of the current source */
  private URL sourceURL = null;

  protected URL getSourceURL() throws MalformedURLException {
    // The URL is built once from the source id on first use and reused for the rest of the
    // handler's life. A MalformedURLException is not cached, so the next call tries again.
    if (sourceURL == null) {
      sourceURL = getURL(getSource());
    }

    return sourceURL;
  }

  /** When a style has been read and concatenated this is the first line */
  private int styleLine;

  public int getStyleLine() {
    return styleLine;
  }

  protected void setStyleLine(int lineNumber) {
    this.styleLine = lineNumber;
  }

  /** When a style has been read and concatenated this is the media value */
  private String styleMedia;

  public String getStyleMedia() {
    return styleMedia;
  }

  protected void setStyleMedia(String media) {
    this.styleMedia = media;
  }

  /** When a style has been concatenated this is the title value (if any) */
  private String styleTitle;

  public String getStyleTitle() {
    return styleTitle;
  }

  /** Sets the style title */
  protected void setStyleTitle(String styleTitle) {
    this.styleTitle = styleTitle;
  }

  /** URL Factory - default is the "default" implementation */
  private URLFactory urlFactory;

  /** URL Factory - gets the URL Factory */
  public URLFactory getUrlFactory() {
    return urlFactory;
  }

  /** URL Factory - sets the URL Factory */
  public void setUrlFactory(URLFactory urlFactory) {
    this.urlFactory = urlFactory;
  }

  /** Generate a new URL - must use the Factory */
  protected URL getURL(String uri) throws MalformedURLException {
    URLFactory factory = this.urlFactory;

    // The default factory is used whenever none is set, and setting one later affects only later
    // calls.
    if (this.urlFactory == null) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("Using defaultURLFactory");
      }

      factory = DefaultURLFactory.getInstance();
    }

    return factory.getURL(uri);
  }

  /** Generate a new URL - must use the Factory */
  protected URL getURL(URL base, String uri) throws MalformedURLException {
    URLFactory factory = this.urlFactory;

    if (this.urlFactory == null) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("Using defaultURLFactory");
      }

      factory = DefaultURLFactory.getInstance();
    }

    return factory.getURL(base, uri);
  }

  /**
   * Parse a style element.
   * 
   * <P>Verify CSS Style. Parse and check a CSS Style as specified in a block of
   * HTML (such as the body of an &lt;STYLE&gt; &lt;/STYLE&gt; element) with a
   * CSSVerifier, report its errors and collect the style sheet references it
   * found.
   * 
   * @see CSSVerifier
   * 
   * @param input
   *          The style data.
   * 
   * @param title
   *          Title from the &lt;STYLE&gt; element, if present.
   * 
   * @param media
   *          Media from &lt;STYLE&gt; element, if present.
   * 
   * @param url
   *          The resolveable URL of the style data, if there is one.
   * 
   * @param lineno
   *          the first line of the input stream element.
   */
  public void parseStyleElement(InputStream input, String title, String media,
      URL url, int lineno) {
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.finer("parseStyleElement(" + title + ", " + media + ", " + url
          + "," + lineno + ")");
    }

    CSSVerifier verifier = null;

    try {

      // Requires setCssContext beforehand; the context's CSS version selects the media at-rule.
      verifier = new CSSVerifier(cssContext, input, url, lineno);
      verifier.addListener(getStyleSheetParser());

      AtRuleMedia m = AtRuleMedia.getInstance(cssContext.getCssVersion());
      m.addMedia(new Media("all"));
      verifier.setAtRule(m);
      verifier.parseStyle();

    } catch (IOException e) {
      // Errors of the style element are reported, not thrown, so the
      // rest of the document is still handled.
      LOGGER.log(Level.FINE,"Unable to parse style element I/O Error", e);
      Errors er = new Errors();
      // The url must be non-null here, since the error source is its string form.
      er.addError(new CssError(url.toString(), LINE_UNKNOWN, e));
      notifyErrors(er);

    } catch (TokenMgrError e) {
      LOGGER.log(Level.FINE,"Unable to parse style element token mgr error", e);
      Errors er = new Errors();
      CssParseException cpe = new CssParseException(new Exception(e));
      er.addError(new CssError(url.toString(), LINE_UNKNOWN, cpe));
      notifyErrors(er);

    } catch (RuntimeException e) {
      LOGGER.log(Level.FINE,"Unable to parse style element unexected error", e);
      Errors er = new Errors();

      // The verifier's current line is used when the verifier exists; otherwise the line is
      // unknown.
      int line = (verifier != null ? verifier.getLine() : LINE_UNKNOWN);

      er.addError(new CssError(url.toString(), line, new CssParseException(e)));
      notifyErrors(er);

    }

    // References found before a parse failure are still collected, as long as the verifier was
    // created.
    if (verifier != null) {
      StyleSheetRef[] refs = verifier.getStyleSheetRefs();

      for (int i = 0; i < refs.length; i++) {
        addStyleSheetRef(refs[i]);
      }
    }
  }

  //
  // callbacks to pass on warnings, errors, spot errors
  //
  public void notifyErrors(Errors er) {
    getStyleSheetParser().notifyErrors(er);
  }

  
  // Private constants
  private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";
  
  /** MIME type of CSS style sheets */
  private static final String MIME_TYPE_TEXT_CSS = "text/css";
}
