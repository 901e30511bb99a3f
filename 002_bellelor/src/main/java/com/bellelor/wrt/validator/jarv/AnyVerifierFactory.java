/*
 * Extends MSV's JARV factory so that a schema location can be turned into a
 * VerifierContentHandlerFactory through a GrammarLoader. The loader is given the catalog, a lazily
 * created controller and the inherited SAX parser factory. Errors from the grammar reader become
 * SAXExceptions. They are carried out of the loader inside an unchecked wrapper and unwrapped
 * here, so the caller receives the original exception. Call setCatalog before
 * createVerifierContentHandlerFactory if the catalog should take part in loading.
 */
package com.bellelor.wrt.validator.jarv;

import com.bellelor.wrt.validator.VerifierContentHandlerFactory;
import com.sun.msv.grammar.Grammar;
import com.sun.msv.reader.GrammarReaderController;
import com.sun.msv.verifier.jarv.FactoryImpl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xml.resolver.Catalog;
import org.iso_relax.verifier.VerifierConfigurationException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Factory is used as implemenation of MSV factory to allow native verifier scans XML 
 * using SAX compiled grammar.
 *
 */
public class AnyVerifierFactory extends FactoryImpl {

	//constructors from super-class

	public AnyVerifierFactory(SAXParserFactory factory) {
		super(factory);
	}

	public AnyVerifierFactory() {
	}


	private GrammarReaderController msvController;
	private Catalog catalog;

	/**
	 * Creates the controller on first use and reuses that one instance for every later load from
	 * this factory.
	 */
	private GrammarReaderController getMsvController() {
		if (msvController == null) {
			msvController = new ThrowController();
		}

		return msvController;
	}

	private boolean isPanicMode() {
		try {
			return isFeature("http://www.sun.com/xmlns/msv/features/panicMode");
		} catch (SAXNotRecognizedException ex) {
			Logger.getLogger(AnyVerifierFactory.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SAXNotSupportedException ex) {
			Logger.getLogger(AnyVerifierFactory.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;
	}

	/**
	 * Loads the schema at the given URL through a new GrammarLoader. A null result is turned into
	 * a VerifierConfigurationException, which, like every other exception that is not a
	 * WrapperException, is rethrown wrapped in a SAXException.
	 */
	public VerifierContentHandlerFactory createVerifierContentHandlerFactory(String verifierUrl) throws SAXException {
		InputSource source = new InputSource(verifierUrl);

		try {
			GrammarLoader loader = new GrammarLoader(catalog);
			loader.setController(getMsvController());
			// factory is the inherited SAXParserFactory field, set by the constructor when one is
			// passed in.
			loader.setSAXParserFactory(factory);
			VerifierContentHandlerFactory verifierFactory = loader.loadVerifierFactory(source);

			if (verifierFactory == null) {
				throw new VerifierConfigurationException(
					    "unable to parse the schema");
			}
			
			return verifierFactory;

			//we wrap each exception into SAXException
		} catch (WrapperException we) {
			// Rethrows the SAXException built by ThrowController.error unchanged, keeping its
			// message and locator instead of nesting it again.
			throw we.e;
		} catch (Exception pce) {
			throw new SAXException(pce);
		}
	}

	@Override
	protected Grammar parse(InputSource source, GrammarReaderController controller) throws SAXException, VerifierConfigurationException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Only affects loads started after this call, since the catalog is read each time a
	 * GrammarLoader is created.
	 */
	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Ignores warnings, stops loading at the first error, and resolves entities through the
	 * enclosing factory's EntityResolver.
	 */
	private class ThrowController implements GrammarReaderController {

		public void warning(Locator[] locs, String errorMessage) {
		}

		/**
		 * Builds a SAXParseException from the first non-null locator, or a plain SAXException when
		 * none is non-null. The result is wrapped because this interface method cannot throw
		 * checked exceptions.
		 */
		public void error(Locator[] locs, String errorMessage, Exception nestedException) {
			for (int i = 0; i < locs.length; i++) {
				if (locs[i] != null) {
					throw new WrapperException(new SAXParseException(errorMessage,
						    locs[i], nestedException));
				}
			}
			throw new WrapperException(new SAXException(errorMessage, nestedException));
		}

		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			EntityResolver resolver = getEntityResolver();
			if (resolver == null) {
				return null; // use default
			}
			return resolver.resolveEntity(publicId, systemId);
		}
	}

	/**
	 * Unchecked carrier that lets a SAXException pass out of the grammar reader's callbacks; the
	 * message is copied so it stays visible if the wrapper escapes.
	 */
	private static class WrapperException extends RuntimeException {

		public final SAXException e;

		WrapperException(SAXException e) {
			super(e.getMessage());
			this.e = e;
		}
	}
}
