/*
 * Runs whole checks through MarkupValidator and matches what they report. check makes the
 * validator the parent of a ControlFilter, whose CompoundContentHandler passes events to the HTML,
 * Atom and RSS link handlers. All of these report into one ErrorCollector. After parsing, check
 * gathers the validator's stylesheet references and then each handler's links. problems() renders
 * the collected reports as kind, line and message, which tests match with regexes, and hrefs()
 * lists the link targets. Both fields grow with every call to check, so a test that checks twice
 * sees both results.
 */
package com.bellelor.wrt.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellelor.sax.CompoundContentHandler;
import com.bellelor.sax.ControlFilter;
import com.bellelor.sax.ErrorCollector;
import com.bellelor.sax.SAXParseExceptionComparator;
import com.bellelor.sax.StoppedException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Drives MarkupValidator as Main's TestRunnable does.
 */
public class MarkupValidatorTest {

  private static final String URI = "file:/tmp/page.html";

  /**
   * The validator, filter and every handler share this collector, so problems() sees all their
   * reports together. JUnit makes a new test instance for each test, so tests do not share it.
   */
  private final ErrorCollector errors = new ErrorCollector();
  private final List<WebLink> links = new ArrayList<WebLink>();

  private void check(String source, boolean html, String override) throws Exception {
    MarkupValidator validator = new MarkupValidator();
    com.bellelor.wrt.validator.html.LinkHandler htmlHandler = new com.bellelor.wrt.validator.html.LinkHandler();
    htmlHandler.setErrorHandler(errors);
    com.bellelor.wrt.validator.atom.LinkHandler atomHandler = new com.bellelor.wrt.validator.atom.LinkHandler();
    atomHandler.setErrorHandler(errors);
    com.bellelor.wrt.validator.rss.LinkHandler rssHandler = new com.bellelor.wrt.validator.rss.LinkHandler();
    rssHandler.setErrorHandler(errors);
    CompoundContentHandler contentHandler = new CompoundContentHandler();
    contentHandler.setErrorHandler(errors);
    contentHandler.addContentHandler(htmlHandler);
    contentHandler.addContentHandler(atomHandler);
    contentHandler.addContentHandler(rssHandler);
    ControlFilter filter = new ControlFilter();
    // The filter wraps the validator as its parent reader: parse on the filter drives the
    // validator, and its events reach the compound handler through the filter.
    filter.setParent(validator);
    filter.setContentHandler(contentHandler);
    // The HTML 4.01 tests pass true and the XHTML tests false. With false, an unclosed element is
    // reported as fatal.
    validator.setFeature(MarkupValidator.FEATURE_HTML_COMPATIBLE, html);
    // Null keeps the default schema. pageWithoutDoctypeIsCheckedAgainstTheOverride shows that this
    // default accepts center in a page without a doctype, while the Strict override rejects it.
    if (override != null) {
      validator.setDefaultSchemaOverride(override);
    }
    validator.setCssVersion(MarkupValidator.CSS_VERSION_DEFAULT);
    filter.setErrorHandler(errors);
    InputSource input = new InputSource();
    input.setSystemId(URI);
    // SAX parsers read the character stream when one is set, so this encoding only declares the
    // text's charset and decodes nothing.
    input.setEncoding("UTF-8");
    input.setCharacterStream(new StringReader(source));
    try {
      filter.parse(input);
    } catch (SAXParseException spe) {
      errors.addFatalError(spe);
    }
    // Stylesheet references come first, then the HTML, Atom and RSS handlers' links. The hrefs()
    // assertions depend on this order.
    links.addAll(Arrays.asList(validator.getStyleSheetRefs()));
    links.addAll(htmlHandler.getLinks());
    links.addAll(atomHandler.getLinks());
    links.addAll(rssHandler.getLinks());
  }

  /** Each problem as kind (W, E or F), line and message, one a line, in line order. */
  private String problems() {
    StringBuilder b = new StringBuilder();
    // The comparator orders reports so that the regexes can expect ascending line numbers.
    for (SAXParseException e : errors.getParseExceptions(new SAXParseExceptionComparator())) {
      b.append(errors.isWarning(e) ? "W" : errors.isError(e) ? "E" : "F").append(e.getLineNumber()).append(' ').append(e.getMessage()).append('\n');
    }
    return b.toString();
  }

  private List<String> hrefs() {
    List<String> hrefs = new ArrayList<String>();
    for (WebLink link : links) {
      hrefs.add(link.getHref());
    }
    return hrefs;
  }

  private static final String HTML_PAGE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n"
      + "<html><head><title>t</title>\n"
      + "<link rel=\"stylesheet\" href=\"site.css\">\n"
      + "<style type=\"text/css\">\n"
      + "p { color: red }\n"
      + "</style></head>\n"
      + "<body>\n"
      + "<p>Text <blink>x</blink></p>\n"
      + "<p><img src=\"a.png\"></p>\n"
      + "<p style=\"color: nonsense\"><a href=\"b.html\">b</a></p>\n"
      + "</body></html>\n";

  @Test
  public void htmlPageReportsValidityAndCssErrorsAtTheirLinesAndItsLinks() throws Exception {
    check(HTML_PAGE, true, null);
    String problems = problems();
    // Expects exactly three errors in line order: blink, which HTML 4.01 Strict lacks; img without
    // its required alt; and the bad CSS value. The valid rule in the style block adds nothing.
    assertTrue(problems, problems.matches("E8 [^\\n]*blink[^\\n]*\nE9 [^\\n]*alt[^\\n]*\nE10 [^\\n]*nonsense[^\\n]*\n"));
    // site.css comes from the validator's stylesheet references, ahead of the HTML handler's img
    // and a targets.
    assertEquals(Arrays.asList("site.css", "a.png", "b.html"), hrefs());
  }

  @Test
  public void correctedHtmlPageHasNoErrors() throws Exception {
    // Removes all three faults. An empty alt meets the required attribute.
    check(HTML_PAGE.replace("<blink>x</blink>", "<em>x</em>").replace("<img src=\"a.png\">", "<img src=\"a.png\" alt=\"\">")
        .replace("nonsense", "blue"), true, null);
    assertEquals("", problems());
  }

  private static final String XHTML_HEAD = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
      + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>\n";

  @Test
  public void unclosedXhtmlElementIsAFatalErrorAtItsLine() throws Exception {
    check(XHTML_HEAD + "<body>\n<p>&nbsp;<em>open</p>\n</body></html>\n", false, null);
    assertTrue(problems(), problems().startsWith("F5 "));
  }

  @Test
  public void wellFormedXhtmlWithAForbiddenElementIsInvalid() throws Exception {
    check(XHTML_HEAD + "<body>\n<p>x</p>\n<center>y</center>\n<p><a href=\"c.html\">c</a></p>\n</body></html>\n", false, null);
    assertTrue(problems(), problems().matches("E6 [^\\n]*center[^\\n]*\n"));
    assertEquals(Arrays.asList("c.html"), hrefs());
  }

  @Test
  public void pageWithoutDoctypeIsCheckedAgainstTheOverride() throws Exception {
    String page = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>\n<body>\n<center>y</center>\n</body></html>\n";
    // Without a doctype or an override, the page gives no problems, not even for center.
    check(page, false, null);
    assertEquals("", problems());
    // This check adds to the same collector, so matching a single line also proves that the first
    // check reported nothing.
    check(page, false, "-//W3C//DTD XHTML 1.0 Strict//EN");
    assertTrue(problems(), problems().matches("E3 [^\\n]*center[^\\n]*\n"));
  }

  @Test
  public void styleSheetErrorsAtTheirLinesAndItsImports() throws Exception {
    // Checks the stylesheet directly, without the filter, so only the validator reports and only
    // getStyleSheetRefs gives links.
    MarkupValidator validator = new MarkupValidator();
    validator.setErrorHandler(errors);
    String css = "@import url(\"base.css\");\nbody { color: black }\np { colr: red }\n\nh1 { margin: wide }\n";
    validator.parseStyleSheet(new ByteArrayInputStream(css.getBytes(StandardCharsets.UTF_8)),
        new URL("file:/tmp/site.css"), "file:/tmp/site.css", null);
    assertTrue(problems(), problems().matches("E3 [^\\n]*colr[^\\n]*\nE5 [^\\n]*wide[^\\n]*\n"));
    StyleSheetRef[] refs = validator.getStyleSheetRefs();
    assertEquals(1, refs.length);
    // The @import target is kept as written, relative.
    assertEquals("base.css", refs[0].getHref());
  }

  @Test
  public void anEmptyStyleSheetHrefInAProcessingInstructionDoesNotEndTheCheck() throws Exception {
    check(XHTML_HEAD.replace("<!DOCTYPE", "<?xml-stylesheet href=\"\" type=\"text/css\" media=\"screen\"?>\n<!DOCTYPE")
        + "<body>\n<center>y</center>\n</body></html>\n", false, null);
    assertTrue(problems(), problems().matches("E6 [^\\n]*center[^\\n]*\n"));
  }

  @Test
  public void styleBlockErrorIsReportedAtItsLineInThePage() throws Exception {
    check(XHTML_HEAD.replace("</head>", "<style type=\"text/css\">\np { color: red }\n\nem { font-weight: heavy }\n</style></head>")
        + "<body><p>x</p></body></html>\n", false, null);
    assertTrue(problems(), problems().matches("E6 [^\\n]*heavy[^\\n]*\n"));
  }

  @Test
  public void stopHaltsARunningCheck() throws Exception {
    final ControlFilter filter = new ControlFilter();
    final List<String> elements = new ArrayList<String>();
    filter.setParent(new MarkupValidator());
    filter.setContentHandler(new DefaultHandler() {
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        elements.add(localName);
        if ("body".equals(localName)) {
          // stop is called from inside the content handler while parse runs. The filter then
          // throws StoppedException out of parse, so no later element reaches the handler.
          filter.stop();
        }
      }
    });
    try {
      filter.parse(new InputSource(new StringReader(XHTML_HEAD + "<body><p>x</p></body></html>")));
      fail("not stopped");
    } catch (StoppedException expected) {
      // Elements up to and including body were seen, and p was not.
      assertEquals(Arrays.asList("html", "head", "title", "body"), elements);
    }
  }

  @Test
  public void defaultPublicIdsAreTheSixOfTheCatalog() {
    // The six ids are the Strict, Transitional and Frameset variants of XHTML 1.0 and of HTML
    // 4.01.
    assertEquals(6, MarkupValidator.getDefaultPublicIds().length);
    assertTrue(Arrays.asList(MarkupValidator.getDefaultPublicIds()).containsAll(Arrays.asList(
        "-//W3C//DTD XHTML 1.0 Strict//EN", "-//W3C//DTD XHTML 1.0 Transitional//EN", "-//W3C//DTD XHTML 1.0 Frameset//EN",
        "-//W3C//DTD HTML 4.01//EN", "-//W3C//DTD HTML 4.01 Transitional//EN", "-//W3C//DTD HTML 4.01 Frameset//EN")));
  }
}
