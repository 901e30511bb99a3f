package com.bellelor.wrt.validator.html;

/**
 * Title of an HTML page.
 *
 */
public class Title extends Meta {
	/**
	 * Schema for HTML Titles. A JavaDoc compatible unique identifier for this
	 * type of Meta.
	 */
	public static final String	SCHEMA	= Title.class.getPackage().getName();
	/** Name for Title Meta. */
	public static final String	NAME	= "title";

	/**
	 * Scheme and name are set here and are not touched by setI18n in MetaHandler, so isTitle holds
	 * for titles built that way.
	 */
	public Title() {
		super();
		setScheme(SCHEMA);
		setName(NAME);
	}

	public void setText(String text) {
		setContent(text);
	}

	public String getText() {
		return getContent();
	}

	/**
	 * Both scheme and name must match, so a meta element named "title" with another scheme is not
	 * a title.
	 */
	public static boolean isTitle(Meta meta) {
		return (meta != null) && SCHEMA.equals(meta.getScheme())
				&& NAME.equals(meta.getName());
	}

}
