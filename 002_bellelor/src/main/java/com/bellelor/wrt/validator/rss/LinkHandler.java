package com.bellelor.wrt.validator.rss;

import com.bellelor.wrt.validator.AbstractLinkHandler;

import java.util.HashSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * An event-based callback SAX (v2) parser 
 * to scan RSS XML for XML elements and attributes that have the
 * meaning of hyperlink URI.
 * <p>
 * RSS does not use a namespace; the namespace is blank (no namespace). 
 * <p>
 * Link elements are &lt;link&gt;, &lt;comments&gt;, &lt;docs&gt; and &lt;url&gt;.
 * <p>
 * Also, the &lt;enclosure url=""&gt; attribute specifies an external, typically binary
 * resource such as a media file like an audio recording.
 * <p>
 * Elements are only examined inside the &lt;rss&gt; element.
 */
public class LinkHandler extends AbstractLinkHandler {

	/**
	 *  NAMESPACE "" 
	 *  
	 *  RSS does not use namespaces.
	 */
	public static final String NAMESPACE = "";

	// RSS namespace (blank)

	/**
	 * The set of URI-related local element names.
	 */
	private static HashSet<String> URI_LOCALNAMES = new HashSet<String>();
	static {

		URI_LOCALNAMES.add("link");
		URI_LOCALNAMES.add("comments");
		URI_LOCALNAMES.add("docs");
		URI_LOCALNAMES.add("url");
	}


	/**
	 * Is the element a hyperlink URI element?
	 * <p>
	 * In RSS, elements are {@link #URI_LOCALNAMES} in no namespace.
	 * 
	 * @param namespaceURI namespace, here "" is namespace.
	 * @param localName local element name
	 * @return true if the element is one with URI content
	 */
    protected boolean isURIElement(String namespaceURI, String localName) {

        // Only elements in no namespace count, so a <link> from an extension namespace is never
        // taken as a link.
        return NAMESPACE.equals(namespaceURI) && URI_LOCALNAMES.contains(localName);
    }

	
	// state-tracking for RSS validity
	
	/**
	 * True while inside the &lt;rss&gt; element
	 */
	private boolean inRSS = false;
	
	// restore initial state of the handler
	@Override
	public void startDocument() throws SAXException {
		// Reset so that a handler reused for another document starts outside <rss> and is not
		// buffering text.
		inRSS = false;
		isInURIElement = false;
		super.startDocument();
	}
	
	private boolean isInURIElement = false;

	
	// log
	
	/** internal logging facility */
	private static final Logger logger = Logger.getLogger(
			LinkHandler.class.getName());
    	
	
	// SAX parsing
	
	/**
	 * See if the element is a URI element and enabled.
	 * <p>
	 * For RSS the namespace is "", the default, no namespace.
	 * <p>
	 * The &lt;enclosure url=""&gt; attribute is added as a link directly;
	 * for URI elements the text buffer is started.
	 * Before the &lt;rss&gt; element is found, only that element is looked for.
	 */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        
    	if (NAMESPACE.equals(namespaceURI)) {
    		// Any no-namespace start element ends buffering for the enclosing URI element. Only a
    		// URI element turns buffering back on below.
    		isInURIElement = false;
    		if ( inRSS ) {
        		if ("enclosure".equals(localName)) {
        			String src = atts.getValue("url");
        			// An <enclosure> without a url attribute adds nothing and gives no warning.
        			if (src!=null) addLink(src);
        		}
	            else if (isURIElement(namespaceURI, localName)) {
	            	isInURIElement = true;
	            	// Drop text left over from the previous URI element before buffering this one.
	            	clearText();
	            }
    		}
    		else if ("rss".equals(localName)) {
    			// Until <rss> starts, every other element is ignored.
    			inRSS = true;
    		}
    	}
    }

	/**
     * <p>
	 * Process URI elements:
	 * add a hyperlink using the buffered text as the URI.
	 * </p>
	 * Handle end of the RSS element.
	 */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// End tags outside <rss>, or in other namespaces, are ignored.
		if (NAMESPACE.equals(namespaceURI) && inRSS) {
    		if ("rss".equals(localName)) {
    			inRSS = false;
    		}
    		else if (isURIElement(namespaceURI, localName)) {
            	String text = getText();
            	// Empty text adds no link and gives a warning with the qualified name, such as
            	// "link missing uri".
            	if (text.length()>0) {
            		addLink(text);
            	}
            	else {
            		warning(qName + " missing uri");
            	}
        		isInURIElement = false;
        	}
        }
    }

    /**
     * If a URI element, copy text so it can be added as a hyperlink.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
 
    	if (isInURIElement) {
        	// SAX may split one text node across several calls, so the chunks are appended.
        	addText(ch, start, length);
    	}
    }

}
