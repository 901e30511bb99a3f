package com.bellelor.wrt.validator.html;

import com.bellelor.wrt.validator.URIParser;
import com.bellelor.wrt.validator.WebLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX ContentHandler that collects all the Links in an XHTML Document. A
 * LinkHandler collects the Elements in a XHTML document that have a
 * background, cite, classid, codebase, data, href, longdesc, src or usemap
 * attribute, the target of a meta refresh, and collects information from a
 * BASE Element. All this information is converted into WebLinks which are
 * accessed using the getLinks method.
 *
 * The LinkHandler should not be reused, it should be used once and then
 * discarded.
 */
public class LinkHandler implements ContentHandler {

	private Locator								locator;

	private static HashMap<String, Boolean>		uriAttributes	= new HashMap<String, Boolean>();
	private static final Logger					logger	= Logger.getLogger(LinkHandler.class.getName());
	/** Where links are normalized */
	private String								baseHref;

	private ArrayList<WebLink>					links;

	private ErrorHandler						errorHandler;

	static {
		// Keys are attribute local names that carry URIs. Lookup is case-sensitive, so "HREF" is
		// not collected.
		uriAttributes.put("background", Boolean.TRUE);
		uriAttributes.put("cite", Boolean.FALSE);
		uriAttributes.put("classid", Boolean.FALSE);
		uriAttributes.put("codebase", Boolean.TRUE);
		uriAttributes.put("data", Boolean.TRUE);
		uriAttributes.put("href", Boolean.FALSE);
		uriAttributes.put("longdesc", Boolean.FALSE);
		uriAttributes.put("src", Boolean.TRUE);
		uriAttributes.put("usemap", Boolean.TRUE);
	}

	/**
	 * Create a new LinkHandler
	 */
	public LinkHandler() {
		super();
		links = new ArrayList<WebLink>();
	}

	/**
	 * Clear all links gathered by this LinkHandler
	 */
	public void clearLinks() {
		links.clear();
	}

	/**
	 * Retrieve all links collected by this LinkHandler
	 *
	 * @return Gathered Links as an unmodifiable Collection of WebLinks
	 */
	public Collection<WebLink> getLinks() {
		return Collections.unmodifiableCollection(links);
	}

	public void startDocument() throws SAXException {
		// Only links are reset. baseHref keeps any value from an earlier document, so the handler
		// is meant for one document.
		clearLinks();
	}

	public void endDocument() throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	protected boolean isNamespaceHTML(String namespaceURI) {
		return HtmlNamespace.isNamespaceHTML(namespaceURI);
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (isNamespaceHTML(namespaceURI)) {
			// "base" and "meta" are matched case-sensitively here, unlike MetaHandler.
			if ("base".equals(localName)) {
				String href = atts.getValue("href");
				if (logger.isLoggable(Level.FINE)) logger.fine("BASE href=\"" + href + "\"");
				if (href != null) {
					// Affects only links added after this element, because each link captures the
					// base when it is added.
					setBaseHref(href);
				} else {
					if (errorHandler != null) {
						errorHandler.warning(new SAXParseException(
								"base element has no href attribute", locator));
					}
				}
			} else if ("meta".equals(localName)) {
				startMeta(namespaceURI, localName, qName, atts);
			} else {
				// Gather up links from attributes;
				int attsLength = atts.getLength();
				for (int attrIndex = 0; attrIndex < attsLength; attrIndex++) {
					String attrName = atts.getLocalName(attrIndex);
					if (uriAttributes.containsKey(attrName)) {
						String uriValue = atts.getValue(attrIndex);
						String namespaceUri = atts.getURI(attrIndex);
						// rel and title are read in the same namespace as the URI attribute.
						String rel = atts.getValue(namespaceUri, "rel");
						// One link per URI attribute, so an element with both src and longdesc
						// produces two links sharing rel and title.
						addLink(uriValue, rel, atts.getValue(namespaceUri,
								"title"));
					}
				}
			}
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
	}

	public void characters(char[] ch, int start, int len) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int len)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public Locator getDocumentLocator() {
		return locator;
	}

	public String getBaseHref() {
		// With no base element, falls back to the document system id. Returns null if neither is
		// known.
		String returns = baseHref;
		if (returns == null) {
			returns = (locator != null) ? locator.getSystemId() : null;
		}
		return returns;
	}

	public void setBaseHref(String baseHref) {
		this.baseHref = baseHref;
	}

	protected void addLink(String uri, String rel, String title)
			throws SAXException {
		addLink(uri, rel, title, null);
	}

	/**
	 * Add a Link.
	 * @param uri Absolute or relative URI.
	 * @param rel
	 * @param title
	 * @param media
	 * @throws SAXException
	 */
	protected void addLink(String uri, String rel, String title, String media)
			throws SAXException {
		WebLink toAdd = new WebLink();
		toAdd.setBase(getBaseHref());
		toAdd.setHref(uri);
		toAdd.setRel(rel);
		toAdd.setTitle(title);
		toAdd.setMedia(media);
		if (locator != null) {
			// Records the parser position at the time of the event, as the Locator reports it.
			toAdd.setLineNumber(locator.getLineNumber());
			toAdd.setCharacterNumber(locator.getColumnNumber());
		}
		// The link is stored before validation. An error handler that throws from warning still
		// leaves it in the list.
		links.add(toAdd);
		validateLink(toAdd);
	}

	protected void validateLink(WebLink link) throws SAXException {
		Collection<String> diagnostics = URIParser.validateURIReference(link
				.getHref());
		for (String diagnostic : diagnostics) {
			warn(diagnostic);
		}
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	private void startMeta(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		String httpEquiv = atts.getValue("http-equiv");
		// http-equiv is compared ignoring case, but only "refresh" is handled.
		if ((httpEquiv != null) && httpEquiv.equalsIgnoreCase("refresh")) {
			String content = atts.getValue("content");
			if (content != null) {
				int semicolonIndex = content.indexOf(';');
				if ((semicolonIndex != -1)
						&& (semicolonIndex < content.length())) {
					// For "5; URL=page.html", the text after ';' is trimmed to "URL=page.html".
					// The prefix is then cut, leaving "page.html". "5;" yields an empty href.
					String ref = content.substring(semicolonIndex + 1).trim();
					// Only an unspaced "URL=" prefix in any case is stripped. "URL = x" is kept
					// whole, and a bare "URL=" is not stripped because its length is exactly 4.
					if ((ref.length() > 4) && ref.matches("^[Uu][Rr][Ll]=.*")) {
						ref = ref.substring(4);
					}
					addLink(ref, null, null);
					warn("HTTP redirect should be used instead of meta refresh if possible");
				} else {
					warn("Unrecognized meta refresh content " + content);
				}

			}
		}

	}

	private void warn(String message) throws SAXException {
		// Without an error handler, warnings are dropped. locator may be null.
		if (errorHandler != null) {
			errorHandler.warning(new SAXParseException(message, locator));
		}
	}

}
