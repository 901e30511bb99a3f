/*
 * Presents an MSV grammar as a JARV Schema whose verifiers validate with MSV's Schematron-aware
 * RelmesVerifier. Each newVerifier call builds a SchematronVerifier, which wraps the grammar in a
 * REDocumentDeclaration and gives out the resulting RelmesVerifier as its SAX handler.
 */
package com.bellelor.wrt.validator.jarv;

import com.sun.msv.grammar.Grammar;
import com.sun.msv.schematron.verifier.RelmesVerifier;
import com.sun.msv.verifier.regexp.REDocumentDeclaration;

import javax.xml.parsers.ParserConfigurationException;

import org.iso_relax.verifier.Schema;
import org.iso_relax.verifier.Verifier;
import org.iso_relax.verifier.VerifierConfigurationException;
import org.iso_relax.verifier.VerifierHandler;
import org.iso_relax.verifier.impl.VerifierImpl;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class SchematronSchema implements Schema {

	private final Grammar grammar;

	public SchematronSchema(Grammar grammar) {
		this.grammar = grammar;
	}

	@Override
	public Verifier newVerifier() throws VerifierConfigurationException {
		return new SchematronVerifier(grammar);
	}

	public class SchematronVerifier extends VerifierImpl {

		private final RelmesVerifier verifier;

		/**
		 * A ParserConfigurationException is rethrown as VerifierConfigurationException, the
		 * checked type that newVerifier declares.
		 */
		public SchematronVerifier(Grammar grammar) throws VerifierConfigurationException {
			try {
				verifier = new RelmesVerifier(new REDocumentDeclaration(grammar), null);

			} catch (ParserConfigurationException e) {
				throw new VerifierConfigurationException(e);
			}
		}

		/**
		 * Sets the handler on both the JARV base and the inner RelmesVerifier, because the inner
		 * verifier is the handler that actually receives the document.
		 */
		@Override
		public void setErrorHandler(ErrorHandler handler) {
			super.setErrorHandler(handler);
			verifier.setErrorHandler(handler);
		}

		/**
		 * Returns the same RelmesVerifier on every call, so repeated calls on one verifier share
		 * its validation state.
		 */
		@Override
		public VerifierHandler getVerifierHandler() throws SAXException {
			return verifier;
		}
	}
}
