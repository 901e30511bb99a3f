package com.bellelor.wrt.validator.jarv;

import com.bellelor.wrt.validator.VerifierContentHandlerFactory;
import com.sun.msv.grammar.Grammar;
import com.sun.msv.reader.GrammarReaderController;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.resolver.Catalog;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Reads a grammar (DTD, W3C XML Schema, RELAX NG, TREX or RELAX) with MSV and makes a
 * VerifierContentHandlerFactory over it. Entities that the controller does not resolve are
 * looked up in the catalog.
 */
public class GrammarLoader extends com.sun.msv.reader.util.GrammarLoader {

	private final Catalog catalog;

	public GrammarLoader(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public void setController(final GrammarReaderController controller) {
		super.setController(new GrammarReaderController() {

			public void warning(Locator[] locs, String errorMessage) {
				controller.warning(locs, errorMessage);
			}

			public void error(Locator[] locs, String errorMessage, Exception nestedException) {
				controller.error(locs, errorMessage, nestedException);
			}

			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				InputSource source = controller.resolveEntity(publicId, systemId);
				if (source == null && catalog != null) {
					source = resolve(catalog, publicId, systemId);
				}
				return source;
			}
		});
	}

	/**
	 * The catalog's source for the entity, or null when the catalog has none.
	 */
	public static InputSource resolve(Catalog catalog, String publicId, String systemId) throws IOException {
		String resolved = publicId != null ? catalog.resolvePublic(publicId, systemId)
				: catalog.resolveSystem(systemId);
		if (resolved == null) {
			return null;
		}
		InputSource source = new InputSource(resolved);
		source.setPublicId(publicId);
		return source;
	}

	/**
	 * Returns null when no grammar could be read from source.
	 */
	public VerifierContentHandlerFactory loadVerifierFactory(InputSource source)
			throws SAXException, ParserConfigurationException, IOException {
		Grammar grammar = parse(source);
		if (grammar == null) {
			return null;
		}
		return new JarvSchemaVerifierContentHandlerFactory(new MsvSchema(grammar, getSAXParserFactory()));
	}
}
