/*
 * Collects a document's title and its meta elements from SAX events into Title and Meta objects.
 * On a title start tag, startElement creates a Title and switches text collection on; characters
 * appends to the shared text buffer only while collecting; and endElement for title copies the
 * buffer into the title and switches collection off. init resets this state, and startDocument
 * calls it, so one handler can parse several documents in turn.
 */
package com.bellelor.wrt.validator.html;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX ContentHandler that collects the title and the meta elements of an
 * HTML document.
 *
 */
public class MetaHandler implements ContentHandler {

	private Title		title;
	private Collection<Meta>	meta;
	protected Meta		currentMeta;

	private boolean		collectText;

	public MetaHandler() {
		super();
		init();
	}

	/**
	 * Replaces the meta list instead of clearing it, so a collection returned earlier by getMeta
	 * still shows the previous document's entries.
	 */
	private void init() {
		title = null;
		meta = new LinkedList<Meta>();
		text = new StringBuffer();
		currentMeta = null;
	}

	public Title getTitle() {
		return title;
	}

	/**
	 * Get All Meta Informtiona apart from Title. Note this collection is
	 * immutable.
	 *
	 * @return Immutable Collection of Meta.
	 */
	public Collection<Meta> getMeta() {
		return Collections.unmodifiableCollection(meta);
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
		init();
	}

	public void endDocument() throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		if (HtmlNamespace.isNamespaceHTML(uri)) {
			if (HtmlNamespace.isHTMLElementNamed(localName, qName, "title")) {
				title = new Title();
				setI18n(title, atts);
				title.setText(null);
				startCollectingText();
			} else if (HtmlNamespace.isHTMLElementNamed(localName, qName,
					"meta")) {
				Meta metaElement = new Meta();
				setI18n(metaElement, atts);
				metaElement
						.setName(HtmlNamespace.getHtmlAttribute(atts, "name"));
				metaElement.setContent(HtmlNamespace.getHtmlAttribute(atts,
						"content"));
				metaElement.setHttpEquiv(HtmlNamespace.getHtmlAttribute(atts,
						"http-equiv"));
				metaElement.setScheme(HtmlNamespace.getHtmlAttribute(atts,
						"scheme"));
				meta.add(metaElement);
			}
		}
	}

	/**
	 * Process attributes.
	 *
	 * @param meta
	 * @param atts
	 */
	protected void setI18n(Meta meta, Attributes atts) {
		meta.setDir(atts.getValue("dir"));
		meta.setLang(atts.getValue("lang"));
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The buffer holds the text of every characters call since the title start tag, so title
		// text split across several events ends up joined here.
		if (HtmlNamespace.isHTMLElementNamed(uri, localName, qName, "title")) {
			title.setContent(text.toString());
			stopCollectingText();
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (collectText) {
			addText(ch, start, length);
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	protected StringBuffer	text	= new StringBuffer();

	protected void addText(char[] ch, int start, int len) {
		text.append(ch, start, len);
	}

	/**
	 * Empties the existing buffer in place rather than replacing it, so the protected text field
	 * keeps referring to the same object.
	 */
	protected void clearText() {
		int len = text.length();
		if (len > 0) {
			text.delete(0, len);
		}
	}

	/**
	 * Clearing first means a second title element does not carry over text from an earlier one.
	 */
	protected void startCollectingText() {
		clearText();
		collectText = true;
	}

	protected void stopCollectingText() {
		collectText = false;
	}

}
