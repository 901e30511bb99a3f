/*
 * Extends the NekoHTML configuration with one extra on/off feature, FEATURE_XHTML_MODE, and
 * installs an inner error reporter that drops selected message keys before they are reported.
 * Switching the feature through setFeature records the mode and swaps which static set of ignored
 * keys the reporter consults. The reporter also reads the mode for one HTML-only exception on key
 * HTML2001. The XNI handler passed to setErrorHandler is kept in fErrorHandler and returned by
 * getErrorHandler.
 */
package com.bellelor.wrt.validator.neko;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.xni.parser.XMLConfigurationException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.cyberneko.html.HTMLConfiguration;

/*
 * Adds an xhtml compatibility feature and hooks in our
 * filtering error reporter.
 */
public class NekoConfiguration extends HTMLConfiguration {

  private static Logger LOGGER = Logger.getLogger(NekoConfiguration.class.getName());
  
  public static final String FEATURE_XHTML_MODE = "http://www.bellelor.com/wrt/neko/features/xhtml-compatible";

  protected static String ERROR_HANDLER = "http://apache.org/xml/properties/internal/error-reporter";

  protected FilteredErrorReporter filteredErrorReporter = new  FilteredErrorReporter();

  public NekoConfiguration() {
    // Add recognized properties
    String[] recognizedProperties = { ERROR_HANDLER };
    // The property is declared recognized first so the following setProperty call accepts it. The
    // cyberneko error-reporter property is then pointed at the filtering reporter.
    addRecognizedProperties(recognizedProperties);

    setProperty(ERROR_HANDLER, fErrorHandler);
    setProperty("http://cyberneko.org/html/properties/error-reporter", filteredErrorReporter);

    // Declare one extra feature
    addRecognizedFeatures(new String[] {NekoConfiguration.FEATURE_XHTML_MODE });
  }

  /*
   * Update the error handler to use to report errors to the user.
   */
  @Override
  public void setErrorHandler(XMLErrorHandler errorHandler) {
    if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("new error handler " + errorHandler);
    // Only the field is replaced; the inherited setErrorHandler is not called.
    fErrorHandler = errorHandler;
  }

  public XMLErrorHandler getErrorHandler() {
    return fErrorHandler;
  }

  // Used in xhtml mode?
  private boolean xhtmlMode = false; 

  @Override
  public void setFeature(String featureId, boolean state) throws XMLConfigurationException {
    // The mode is recorded and the ignored set swapped before super.setFeature stores the state,
    // so the reporter follows every call, including a later call with false.
    if (NekoConfiguration.FEATURE_XHTML_MODE.equals(featureId)) {
      this.xhtmlMode = state; 
      if (state) {
        filteredErrorReporter.setIgnoredMessages(ignoredMessagesXhtml);
      } else {
        filteredErrorReporter.setIgnoredMessages(ignoredMessagesHtml);
      }
    }
    super.setFeature(featureId, state);
  }

  // message ids not reported in xhtml mode
  protected static Set<String> ignoredMessagesXhtml;
  static {
    ignoredMessagesXhtml = new HashSet<String>();
    ignoredMessagesXhtml.add("HTML1008");
    ignoredMessagesXhtml.add("HTML1011");
  }

  // message ids not reported in html mode
  protected static Set<String> ignoredMessagesHtml = new HashSet<String>();
  static {
    ignoredMessagesHtml.add("HTML1008");
    ignoredMessagesHtml.add("HTML2005");
    ignoredMessagesHtml.add("HTML2007");
    ignoredMessagesHtml.add("HTML2004");
    ignoredMessagesHtml.add("HTML2002");
  }

  protected class FilteredErrorReporter extends ErrorReporter  {

    /**
     * Starts with the HTML set, matching xhtmlMode's default of false. setIgnoredMessages swaps in
     * a reference to one of the static sets, and these are shared by every configuration.
     */
    private Set<String> ignoredMessages = ignoredMessagesHtml;
    
    protected FilteredErrorReporter() {
    }

    public Set<String> getIgnoredMessages() {
      return this.ignoredMessages;
    }
      
    public void setIgnoredMessages(Set<String> ignoredMessages) {
      this.ignoredMessages = ignoredMessages;
    }

    public boolean isIgnoredMessage(String key) {
      return this.ignoredMessages.contains(key);
    }

    /**
     * Checks the current ignored set first. Then, only in HTML mode, it also drops key HTML2001
     * when its single String argument is html, body or p. For example, args {"p"} returns true in
     * HTML mode and false in xhtml mode.
     */
    public boolean isIgnoredMessage(String key, Object[] args) {
      if (this.isIgnoredMessage(key)) {
        return true;
      } 
      if (! xhtmlMode) {
        // in html mode some elements may be left unclosed
        if ("HTML2001".equals(key) && args != null && args.length == 1 && args[0] instanceof String) {
          String tagName = (String) args[0];
          if ("html".equals(tagName) || "body".equals(tagName) || "p".equals(tagName)) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public void reportError(String key, Object[] args) throws XMLParseException {
      // An ignored key stops here and never reaches the inherited reporting; warnings below follow
      // the same rule.
      if (! this.isIgnoredMessage(key, args)) {
        super.reportError(key, args);
      }
    }

    @Override
    public void reportWarning(String key, Object[] args) throws XMLParseException {
      if (! this.isIgnoredMessage(key, args)) {
        super.reportWarning(key, args);
      }
    }

  }

}
