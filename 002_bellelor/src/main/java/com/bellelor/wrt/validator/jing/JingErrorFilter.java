/*
 * Wraps a SAX ErrorHandler so that each warning, error and fatal error passes through
 * JingMessageFilter before it reaches the ErrorFilter base handling. A new SAXParseException is
 * built only when the message text actually changed; otherwise the original exception goes on
 * untouched.
 */
package com.bellelor.wrt.validator.jing;

import com.bellelor.sax.ErrorFilter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Filter out obscure message from the error
 *
 */
public class JingErrorFilter extends ErrorFilter {
  public JingErrorFilter(ErrorHandler eh) {
    super(eh);
  }

  @Override
  public void error(SAXParseException e) throws SAXException {
    super.error(this.filterException(e));
  }
  @Override
  public void warning(SAXParseException e) throws SAXException {
    super.warning(this.filterException(e));
  }
  @Override
  public void fatalError(SAXParseException e) throws SAXException {
    super.fatalError(this.filterException(e));
  }

  protected SAXParseException filterException(SAXParseException e) {
    String oMessage = e.getMessage(); 
    String message = this.filterMessage(oMessage);
    // Reference comparison is intended here: JingMessageFilter hands back the same String instance
    // when nothing matched, so only an edited message leads to a new exception. A null message
    // also stays null, and the original exception is kept.
    if (oMessage != message) {
      // create a new exception
      e = this.createException(message, e);
    }
    return e;
  }

  protected String filterMessage(String message) {
    return message != null ? JingMessageFilter.filter(message) : null;
  }

  private SAXParseException createException(String message, SAXParseException e) {
    Exception nested = e.getException();
    SAXParseException returns;
    if (nested != null) {
      // The copy keeps the public and system ids, line and column, and also the nested exception
      // when there is one.
      returns = new SAXParseException(message, e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), nested);
    } else {
      returns = new SAXParseException(message, e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
    }
    return returns;
  }
}
