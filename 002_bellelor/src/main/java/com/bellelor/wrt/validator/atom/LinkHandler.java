package com.bellelor.wrt.validator.atom;

import com.bellelor.wrt.validator.AbstractLinkHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
Element Namespace Attributes
uri    ATOM       N/A
icon   ATOM       N/A
logo   ATOM       N/A
link   ATOM       href
content ATOM      src
*  xml:base

uri, icon and logo carry the URI value in their text content; link and content
carry it in the href and src attributes respectively.
*/
public class LinkHandler extends AbstractLinkHandler {
	/**
	 * One entry per open Atom element, holding that element's effective base URI. The innermost
	 * element is last.
	 */
	private LinkedList<String> elementStack = new LinkedList<String>();

	public static final String NAMESPACE_XML = "http://www.w3.org/XML/1998/namespace";
	public static final String NAMESPACE = "http://www.w3.org/2005/Atom";

	@Override
	protected String getBaseURI() {
		// Outside any Atom element, the base comes from the superclass.
		if (elementStack.isEmpty()) return super.getBaseURI();
		return elementStack.getLast();
	}

	// called when element is entered
	protected void pushElement(String qName, Attributes atts)
			throws SAXException {
		String uri;
		String base = atts.getValue(NAMESPACE_XML, "base");
		if (base == null) {
			uri = getBaseURI();
		} else {
			//parse the base URI; if it is relative, resolve it against
			//the current base. E.x.
			//  <s:SearchResults xml:base="http://example.org/news/">
			//		<s:entry xml:base="somedir/">
			//			<s:link href="question.xml"/>
			//="http://example.org/news/somedir/question.xml"
			try {
				URI baseUri = new URI(base);
				if (baseUri.isAbsolute()) {
					uri = baseUri.normalize().toString();
				} else {
					//resolve against currently defined base URI
					String relativeTo = getBaseURI();

					if (relativeTo != null) {
						try {
							URI relativeToUri = new URI(relativeTo);
							uri = relativeToUri.resolve(baseUri).normalize().toString();
						} catch (URISyntaxException ex) {
							//warn
							warning("xml:base " + base
									+ " cannot be resolved against " + relativeTo
									+ ex.getLocalizedMessage ());
							// Falls back to the raw xml:base value so an entry is still pushed.
							uri = base;
						}
					} else {
						warning ("xml:base " + base
								+ " cannot be resolved to an absolute URI");
						uri = base;
					}

				}
			} catch (URISyntaxException ex) {
				// An unparsable xml:base is kept verbatim and later children inherit it unchanged.
				uri = base;
				//warning!
				warning ("xml:base " + base
						+ " is not recognized as a URI "
						+ ex.getLocalizedMessage ());
			}
		}
		// An entry is pushed even when xml:base is absent or unparsable, so each pop in endElement
		// matches a push.
		elementStack.addLast(uri);
	}

	protected void popElement(String qName) {
		// Guards against an end tag with no matching start, which would otherwise throw on an
		// empty list.
		if (!elementStack.isEmpty()) {
			elementStack.removeLast();
		}
	}

	@Override
	public void endDocument() throws SAXException {
		elementStack.clear();
		super.endDocument();
	}

	@Override
	public void startDocument() throws SAXException {
		// Clearing here stops entries left by an earlier parse from becoming this document's base.
		elementStack.clear();
		super.startDocument();
	}
	private static HashSet<String> URI_LOCALNAMES = new HashSet<String>();
	static {
		URI_LOCALNAMES.add("uri");
		URI_LOCALNAMES.add("icon");
		URI_LOCALNAMES.add("logo");
	}
	protected boolean isURIElement(String uri, String localName) {
		return NAMESPACE.equals(uri) &&
				URI_LOCALNAMES.contains(localName);
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Only Atom elements push and pop, so the xml:base of a foreign element is ignored and its
		// children inherit the enclosing Atom base.
		if (NAMESPACE.equals (uri)) {
			// Pushing before href or src is read means getBaseURI already reflects this element's
			// own xml:base.
			pushElement(qName, atts);

			if ("content".equals(localName)) {
				String src = atts.getValue("src");

				if (src != null) {
					addLink(src);
				}
			} else if ("link".equals(localName)) {
				String href = atts.getValue("href");

				if (href != null) {
					addLink(href);
				}
			} else if (isURIElement (uri, localName)) {
				// Discards text gathered before this element, so only its own characters form the
				// URI.
				clearText();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (NAMESPACE.equals (uri)) {
			if (isURIElement (uri, localName)) {
				String text = getText ();
				// The text is not trimmed, so whitespace alone counts as non-empty and is added as
				// a link.
				if (text.length() > 0) {
					addLink (text);
				} else {
					warning (qName + " missing uri");
				}
			}

			// The pop comes after the text link is added, so this element's own base still
			// applies.
			popElement(qName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {
		addText(ch, start, len);
	}
}
