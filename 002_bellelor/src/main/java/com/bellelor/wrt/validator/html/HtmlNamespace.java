/*
 * Decides whether a SAX namespace URI counts as HTML and whether an element has a given name. A
 * null or empty URI is treated as HTML, so documents parsed without namespace awareness still
 * match; the two XHTML URIs are compared ignoring case.
 */
package com.bellelor.wrt.validator.html;

import org.xml.sax.Attributes;

/**
 * Helper Utility for working with HTML Namespaces. Utility class for
 * determining if a Namespace URI represents the HTML Namespace.
 *
 */
public class HtmlNamespace {
	public static final String	XHTML_1_0_NS	= "http://www.w3.org/1999/xhtml";
	public static final String	XHTML_2_0_NS	= "http://www.w3.org/2002/06/xhtml2/";

	public static boolean isNamespaceHTML(String namespaceURI) {
		return (namespaceURI == null) || (namespaceURI.length() == 0)
				|| XHTML_1_0_NS.equalsIgnoreCase(namespaceURI)
				|| XHTML_2_0_NS.equalsIgnoreCase(namespaceURI);

	}

	/**
	 * Only localName is compared, ignoring case; qName is accepted but not consulted, and
	 * elementName must be non-null.
	 */
	public static boolean isHTMLElementNamed(String localName, String qName,
			String elementName) {
		return elementName.equalsIgnoreCase(localName);
	}

	public static boolean isHTMLElementNamed(String uri, String localName,
			String qName, String elementName) {
		return isNamespaceHTML(uri)
				&& isHTMLElementNamed(localName, qName, elementName);
	}

	public static String getHtmlAttribute(Attributes attributes, String name) {
		return attributes.getValue(name);
	}
}
