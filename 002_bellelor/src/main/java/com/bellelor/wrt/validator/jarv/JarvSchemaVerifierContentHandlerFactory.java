/*
 * Adapts a JARV Schema to VerifierContentHandlerFactory: each getContentHandler call asks the
 * schema for a new Verifier, attaches the given error handler, and returns that verifier's SAX
 * handler.
 */
package com.bellelor.wrt.validator.jarv;

import com.bellelor.wrt.validator.VerifierContentHandlerFactory;

import org.iso_relax.verifier.Schema;
import org.iso_relax.verifier.Verifier;
import org.iso_relax.verifier.VerifierConfigurationException;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class JarvSchemaVerifierContentHandlerFactory implements VerifierContentHandlerFactory {
	
	private Schema schema;

	public JarvSchemaVerifierContentHandlerFactory(Schema schema) {
		this.schema = schema;
	}

	@Override
	public ContentHandler getContentHandler(ErrorHandler errorHandler) throws SAXException {
		// The error handler is set before the handler is fetched, so problems found during
		// validation go to the caller's handler.
		try {
			Verifier verifier = schema.newVerifier();
			verifier.setErrorHandler(errorHandler);
			return verifier.getVerifierHandler();
		} catch (VerifierConfigurationException ex) {
			throw new SAXException(ex);
		} catch (RuntimeException ex) {
			// runtime failures while creating the verifier are reported as SAXException
			throw new SAXException("Cannot create verifier", ex);
		}
	}
}
