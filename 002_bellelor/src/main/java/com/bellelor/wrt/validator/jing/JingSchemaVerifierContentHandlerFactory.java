/*
 * Builds a new Jing validator from the shared compiled Schema on each call and returns its SAX
 * ContentHandler, so the SAX events fed to that handler are validated against the schema. Problems
 * go to the caller's ErrorHandler, wrapped in a JingErrorFilter that first strips namespace
 * clauses from the messages.
 */
package com.bellelor.wrt.validator.jing;

import com.bellelor.wrt.validator.VerifierContentHandlerFactory;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class JingSchemaVerifierContentHandlerFactory implements VerifierContentHandlerFactory {
  
  private Schema schema;
  
  public JingSchemaVerifierContentHandlerFactory(Schema schema) {
    this.schema = schema;
  }

  @Override
  public ContentHandler getContentHandler(ErrorHandler errorHandler) throws SAXException {
    PropertyMapBuilder pmb = new PropertyMapBuilder();
    pmb.put(ValidateProperty.ERROR_HANDLER, new JingErrorFilter(errorHandler));
    return this.schema.createValidator(pmb.toPropertyMap()).getContentHandler();
  }

}
