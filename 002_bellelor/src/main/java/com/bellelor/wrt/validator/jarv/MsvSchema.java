package com.bellelor.wrt.validator.jarv;

import com.sun.msv.grammar.Grammar;
import com.sun.msv.verifier.jarv.SchemaImpl;

import javax.xml.parsers.SAXParserFactory;

/**
 * MSV schema built from an already parsed grammar.
 *
 */
public class MsvSchema extends SchemaImpl {

	public MsvSchema(Grammar grammar, SAXParserFactory factory) {
		// The grammar is used as given; nothing is parsed here.
		super(grammar, factory, false);
	}

}
