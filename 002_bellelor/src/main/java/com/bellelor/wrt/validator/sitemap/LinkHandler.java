package com.bellelor.wrt.validator.sitemap;

import com.bellelor.wrt.validator.AbstractLinkHandler;
import com.bellelor.wrt.validator.WebLink;

import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An event-based callback SAX (v2) parser 
 * to scan sitemap XML for the &lt;url&gt; and &lt;sitemap&gt; entries.
 * <p>
 * The &lt;loc&gt; of each entry is added as a link; its &lt;priority&gt;,
 * &lt;changefreq&gt; and &lt;lastmod&gt; values are stored as link attributes.
 * Links from &lt;sitemap&gt; entries get the type {@link #TYPE_SITEMAP}.
 */
public class LinkHandler extends AbstractLinkHandler {

	/**
	 * NAMESPACE "http://www.sitemaps.org/schemas/sitemap/0.9" 
	 */
	public static final String NAMESPACE = "http://www.sitemaps.org/schemas/sitemap/0.9";

	/**
	 * The set of URI-related local element names.
	 */
	private static HashSet<String> URI_LOCALNAMES = new HashSet<String>();
	static {

		URI_LOCALNAMES.add ("loc");
		
	}


	/**
	 * Is the element a hyperlink URI element?
	 */
	protected boolean isURIElement ( String namespaceURI, String localName) {

		return NAMESPACE.equals(namespaceURI) && URI_LOCALNAMES.contains(localName);
	}

	/**
	 * Is the element a sitemap &lt;url&gt; entry?
	 * 
	 * @param namespaceURI namespace of the element
	 * @param localName local element name
	 * @return true if the element is a &lt;url&gt; element in the sitemap namespace
	 */
	private boolean isUrlElement ( String namespaceURI, String localName, String qName) {

		return NAMESPACE.equals(namespaceURI) && "url".equals(localName);
	}

	private boolean isLocElement ( String namespaceURI, String localName, String qName) {

		return NAMESPACE.equals(namespaceURI) && "loc".equals(localName);
	}

	private boolean isChangeFreqElement ( String namespaceURI, String localName, String qName) {

		return NAMESPACE.equals(namespaceURI) && "changefreq".equals(localName);
	}

	private boolean isPriorityElement ( String namespaceURI, String localName, String qName) {

		return NAMESPACE.equals(namespaceURI) && "priority".equals(localName);
	}

	private boolean isLastModElement ( String namespaceURI, String localName, String qName) {
		return NAMESPACE.equals(namespaceURI) && "lastmod".equals(localName);
	}

	private boolean isSitemapElement ( String namespaceURI, String localName, String qName) {
		return NAMESPACE.equals(namespaceURI) && "sitemap".equals(localName);
	}

	/**
	 * Values of the current <url> or <sitemap> entry. Each stays null until its child element
	 * ends.
	 */
	private String priority, changefreq, lastmod, loc;
	
	/**
	 * controls whether characters are stored.
	 */
	private boolean isTextWanted = false;

	/**
	 * The link type for &lt;sitemap&gt; entries.
	 */
	public static final String TYPE_SITEMAP = "sitemap";

    private void startText() {
    	clearText();
    	isTextWanted = true;
    }
    
    private void endText() {
    	clearText();
    	isTextWanted = false;
    }
    
    private void clearAttributes () {
    	// Nulling all four keeps an entry that lacks, say, <priority> from inheriting the previous
    	// entry's value.
    	priority = changefreq = lastmod = loc = null;
    	endText();
    }
    
    /**
     * At the start of a &lt;url&gt; or &lt;sitemap&gt; entry reset the stored values;
     * at the start of a value element begin buffering its text.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Both entry kinds reset the stored values, so a <loc> read outside an entry is discarded
        // when the next entry starts.
        if (isSitemapElement(namespaceURI, localName, qName)) {
        	clearAttributes();
        }
    	else if (isUrlElement(namespaceURI, localName, qName)) {
        	clearAttributes();
        }
    	else if (isLocElement(namespaceURI, localName, qName)
        	|| isChangeFreqElement(namespaceURI, localName, qName)
        	|| isPriorityElement(namespaceURI, localName, qName)
        	|| isLastModElement(namespaceURI, localName, qName)) 
    	{
        	// The buffer starts empty for each value element.
        	startText();
        }
    }

    /**
     * Store the buffered text of a value element, or at the end of an entry
     * add the link with its collected attributes.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        boolean isSitemap = isSitemapElement(namespaceURI, localName, qName);
    	if (isSitemap || isUrlElement(namespaceURI, localName, qName)) {
        	// loc is null if the entry had no <loc>, and empty if <loc> had no text. Both cases
        	// add no link and give a warning such as "url missing loc".
        	String text = loc;
        	if (text != null && text.length()>0) {
        		WebLink link = addLink(text);
        		// Only <sitemap> entries get a type set here. <url> links keep whatever addLink
        		// gave them.
        		if (isSitemap) {
        			link.setType(TYPE_SITEMAP);
        		}
        		// Absent or empty values are not stored as attributes.
        		if (!isEmpty(priority)) {
        			link.setAttribute(ATTRIBUTE_PRIORITY,priority);
        		}
        		if (!isEmpty(changefreq)) {
        			link.setAttribute(ATTRIBUTE_CHANGEFREQ,changefreq);
        		}
        		if (!isEmpty(lastmod)) {
        			link.setAttribute(ATTRIBUTE_LASTMOD,lastmod);
        		}
        	}
        	else {
        		warning(localName + " missing loc");
        	}
        }
        else if (isLocElement(namespaceURI, localName, qName)) {
        	loc = getText();
        	// Stopping buffering here means whitespace after the closing tag is not collected.
        	endText();
        }
        else if (isChangeFreqElement(namespaceURI, localName, qName)) {
        	changefreq = getText();
        	endText();
        }
        else if (isPriorityElement(namespaceURI, localName, qName)) {
        	priority = getText();
        	endText();
        }
        else if (isLastModElement(namespaceURI, localName, qName)) {
        	lastmod = getText();
        	endText();
        }
    }

	/**
	 * Attribute keys are the namespace URI followed by a suffix, such as ".priority", so they
	 * cannot clash with keys from other formats' namespaces.
	 */
	public static final String ATTRIBUTE_PRIORITY = NAMESPACE + ".priority";
	public static final String ATTRIBUTE_CHANGEFREQ = NAMESPACE + ".changefreq";
	public static final String ATTRIBUTE_LASTMOD = NAMESPACE + ".lastmod";
    
	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {
		// Text outside <loc>, <changefreq>, <priority> and <lastmod> is dropped, including
		// whitespace between entries.
		if (isTextWanted) {
			addText (ch, start, len);
		}
	}

	/**
	 * Convenience method for null or empty String.
	 * @param str string
	 * @return true if str is null or ""
	 */
	private boolean isEmpty(String str) {
		// length() is never negative, so <=0 means empty.
		return str==null||str.length()<=0;
	}
}
