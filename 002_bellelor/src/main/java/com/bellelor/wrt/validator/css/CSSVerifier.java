package com.bellelor.wrt.validator.css;

import com.bellelor.wrt.validator.StyleSheetRef;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.css.media.AtRuleMedia;
import org.w3c.css.media.MediaFeature;
import org.w3c.css.parser.AtRule;
import org.w3c.css.parser.CssError;
import org.w3c.css.parser.CssPropertyFactory;
import org.w3c.css.parser.CssSelectors;
import org.w3c.css.parser.CssValidatorListener;
import org.w3c.css.parser.Errors;
import org.w3c.css.parser.analyzer.CssParser;
import org.w3c.css.parser.analyzer.ParseException;
import org.w3c.css.properties.PropertiesLoader;
import org.w3c.css.properties.css.CssProperty;
import org.w3c.css.util.ApplContext;
import org.w3c.css.util.CssVersion;
import org.w3c.css.util.InvalidParamException;
import org.w3c.css.values.CssExpression;

/**
 * Parses one block of CSS and hands the parse events to its listeners, as the W3C validator's
 * own parser does, but lists the style sheets that @import names instead of loading them.
 * Errors and warnings carry the lines of the document that holds the block.
 */
public class CSSVerifier extends CssParser {

	private static final Logger LOGGER = Logger.getLogger(CSSVerifier.class.getName());

	private final ArrayList<CssValidatorListener> listeners = new ArrayList<CssValidatorListener>();

	private final CssPropertyFactory properties;

	private final LinkedList<StyleSheetRef> styleSheetRefs = new LinkedList<StyleSheetRef>();

	/**
	 * @param firstLine the line of the document on which the input's first line stands.
	 */
	public CSSVerifier(ApplContext ac, InputStream input, URL url, int firstLine) throws IOException {
		super(input);
		setApplContext(ac);
		setURL(url);
		properties = new CssPropertyFactory(ac.getPropertyKey());
		// The selectors keep their declarations in the style class of the context's profile.
		String style = PropertiesLoader.config.getProperty(ac.getPropertyKey());
		if (style == null) {
			style = PropertiesLoader.config.getProperty(CssVersion.getDefault().toString());
		}
		try {
			ac.setCssSelectorsStyle(Class.forName(style));
		} catch (ClassNotFoundException ex) {
			throw new IOException("No CSS style class " + style, ex);
		}
		// The frame adds the parser's line within the input to the line before the input.
		ac.setFrame(new CSSFrame(this, url.toString(), firstLine - 1, ac.getWarningLevel()));
	}

	public void addListener(CssValidatorListener listener) {
		listeners.add(listener);
	}

	/**
	 * Parses the whole input, then hands the errors and warnings found to the listeners.
	 */
	public void parseStyle() {
		try {
			parserUnit();
		} catch (ParseException ex) {
			ac.getFrame().addError(new CssError(getSourceFile(), getLine(), ex));
		}
		for (CssValidatorListener listener : listeners) {
			listener.notifyErrors(ac.getFrame().getErrors());
			listener.notifyWarnings(ac.getFrame().getWarnings());
		}
	}

	public StyleSheetRef[] getStyleSheetRefs() {
		return styleSheetRefs.toArray(new StyleSheetRef[styleSheetRefs.size()]);
	}

	public void handleImport(URL url, String file, boolean isURL, AtRuleMedia media) {
		StyleSheetRef ref = new StyleSheetRef();
		ref.setSource(url.toString());
		ref.setBase(url.toString());
		ref.setHref(file);
		ref.setMedia(media == null || media.isEmpty() ? "all" : media.toString().trim());
		ref.setOriginAuthor();
		ref.setRel("stylesheet");
		ref.setLineNumber(getLine());
		styleSheetRefs.add(ref);
	}

	public void handleNamespaceDeclaration(URL url, String prefix, String nsname, boolean isURL) {
		ac.setNamespace(url, prefix, nsname);
	}

	public void handleAtRule(String ident, String string) {
		for (CssValidatorListener listener : listeners) {
			listener.handleAtRule(ac, ident, string);
		}
	}

	public void addCharSet(String charset) {
		for (CssValidatorListener listener : listeners) {
			listener.addCharSet(charset);
		}
	}

	public void newAtRule(AtRule atRule) {
		for (CssValidatorListener listener : listeners) {
			listener.newAtRule(atRule);
		}
	}

	public void endOfAtRule() {
		for (CssValidatorListener listener : listeners) {
			listener.endOfAtRule();
		}
	}

	public void setImportant(boolean important) {
		for (CssValidatorListener listener : listeners) {
			listener.setImportant(important);
		}
	}

	public void setSelectorList(ArrayList<CssSelectors> selectors) {
		for (CssValidatorListener listener : listeners) {
			listener.setSelectorList(selectors);
		}
	}

	public void addProperty(ArrayList<CssProperty> propertyList) {
		for (CssValidatorListener listener : listeners) {
			listener.setProperty(propertyList);
		}
	}

	public void endOfRule() {
		for (CssValidatorListener listener : listeners) {
			listener.endOfRule();
		}
	}

	public void removeThisRule() {
		for (CssValidatorListener listener : listeners) {
			listener.removeThisRule();
		}
	}

	public void removeThisAtRule() {
		for (CssValidatorListener listener : listeners) {
			listener.removeThisAtRule();
		}
	}

	public void handleRule(CssSelectors selector, ArrayList<CssProperty> declarations) {
		for (CssValidatorListener listener : listeners) {
			listener.handleRule(ac, selector, declarations);
		}
	}

	/**
	 * Builds the property that a declaration names; an unknown property or a bad value is an
	 * InvalidParamException, which the parser reports at the declaration's line.
	 */
	public CssProperty handleDeclaration(String property, CssExpression expression, boolean important)
			throws InvalidParamException {
		try {
			CssProperty prop = properties.createProperty(ac, getAtRule(), property, expression);
			if (important) {
				prop.setImportant();
			}
			prop.setOrigin(ac.getOrigin());
			prop.setInfo(getLine(), getSourceFile());
			return prop;
		} catch (InvalidParamException ex) {
			throw ex;
		} catch (Exception ex) {
			LOGGER.log(Level.FINE, "Cannot create property " + property, ex);
			throw new InvalidParamException(ex.getMessage(), ac);
		}
	}

	public MediaFeature handleMediaFeature(AtRuleMedia rule, String feature, CssExpression expression)
			throws InvalidParamException {
		try {
			return properties.createMediaFeature(ac, rule, feature, expression);
		} catch (InvalidParamException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new InvalidParamException(ex.getMessage(), ac);
		}
	}
}
