/*
 * A parser frame whose line is the frame's begin line plus the line of the parser's current token.
 */
package com.bellelor.wrt.validator.css;

import org.w3c.css.parser.Frame;
import org.w3c.css.parser.analyzer.CssParser;

public class CSSFrame extends Frame {

	private CssParser cssParser;

	public CSSFrame(CssParser parser, String sourceFile, int beginLine, int warningLevel) {
		super(null, sourceFile, beginLine, warningLevel);
		this.cssParser = parser;
		getWarnings().setWarningLevel(warningLevel);
	}

	@Override
	public int getLine() {
		// Needs a parser whose current token is set; the constructor passes null to the
		// superclass.
		return getBeginLine() + cssParser.token.beginLine;
	}

	public CssParser getCssParser() {
		return cssParser;
	}

	public void setCssParser(CssParser cssParser) {
		this.cssParser = cssParser;
	}
}
