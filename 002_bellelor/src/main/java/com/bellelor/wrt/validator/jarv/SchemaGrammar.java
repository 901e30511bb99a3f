package com.bellelor.wrt.validator.jarv;

import com.sun.msv.grammar.Expression;
import com.sun.msv.grammar.ExpressionPool;
import com.sun.msv.grammar.Grammar;

import org.iso_relax.verifier.Schema;

/**
 * Class is used as native MSV grammar object to bridge JARV implemenations
 * with MSV factory and allows native MSV verifier use validation logic of
 * other verifiers.
 *
 */
public class SchemaGrammar implements Grammar {

	private Schema schema;

	public SchemaGrammar(Schema schema) {
		this.schema = schema;
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * Only the JARV schema is held, with no MSV expression tree, so callers must use getSchema
	 * instead.
	 */
	@Override
	public Expression getTopLevel() {
		return null;
	}

	@Override
	public ExpressionPool getPool() {
		return null;
	}
}
