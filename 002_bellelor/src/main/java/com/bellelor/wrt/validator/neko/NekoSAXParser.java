package com.bellelor.wrt.validator.neko;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.parsers.AbstractSAXParser;
import org.apache.xerces.util.ErrorHandlerWrapper;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.ErrorHandler;

/*
 * Routes the XNI errors of the configuration to the
 * org.xml.sax.ErrorHandler set on this parser.
*/
public class NekoSAXParser 
extends AbstractSAXParser
implements XMLErrorHandler {

  private static Logger LOGGER = Logger.getLogger(NekoSAXParser.class.getName());
  
  public NekoSAXParser() {
    // The configuration reports its XNI errors back to this parser, which forwards them to the SAX
    // handler.
    super(new NekoConfiguration());
    fConfiguration.setErrorHandler(this);
  }


  /**
   * Without a SAX handler, warnings and errors are only logged at FINE and then dropped.
   */
  public void warning(String domain, String key, XMLParseException ex) throws XNIException {
    // No SAX error handler may have been set on the wrapper yet.
    if (this.getErrorHandler() != null ) {
      errorHandlerWrapper.warning(domain, key, ex);
    } else {
      if (LOGGER.isLoggable(Level.FINE)) 
        LOGGER.log(Level.FINE, "Ignoring warning", ex);
    }
  }

  public void error(String domain, String key, XMLParseException ex) throws XNIException {
    // No SAX error handler may have been set on the wrapper yet.
    if (this.getErrorHandler() != null ) {
      errorHandlerWrapper.error(domain, key, ex);
    } else {
      if (LOGGER.isLoggable(Level.FINE)) 
        LOGGER.log(Level.FINE, "Ignoring error", ex);
    }
  }

  /**
   * Without a SAX handler, fatal errors are rethrown, so parsing still stops.
   */
  public void fatalError(String domain, String key, XMLParseException ex) throws XNIException {
    // No SAX error handler may have been set on the wrapper yet.
    if (this.getErrorHandler() != null ) {
      errorHandlerWrapper.fatalError(domain, key, ex);
    } else {
      if (LOGGER.isLoggable(Level.FINE)) 
        LOGGER.log(Level.FINE, "Fatal error", ex);
      throw ex;
    }
  }


  /*
   * The SAX error handler is kept in our own wrapper instead of the
   * parent's, so that the XNI errors reported to this parser reach it.
   */
  private ErrorHandlerWrapper errorHandlerWrapper = new ErrorHandlerWrapper();

  @Override
  public ErrorHandler getErrorHandler() {
    // Both the getter and the setter use this class's own wrapper, the one the XNI callbacks above
    // forward to.
    return errorHandlerWrapper.getErrorHandler();
  }

  @Override
  public void setErrorHandler(ErrorHandler errorHandler) {
    errorHandlerWrapper.setErrorHandler(errorHandler);
  }

}
