package com.bellelor.wrt.validator;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Java Bean representing a web link</p>
 */
public class WebLink implements Cloneable, Serializable
{

  /**
   * The URL fields pair with base and href. They are parsed from those strings on first use and
   * then cached.
   */
  protected String base;
  protected URL baseURL = null;
  protected String href;
  protected String media;
  protected String rel;
  protected String source;
  protected String title;
  protected URL url = null;

  /**
   * Get the base of this WebLink.
   * @return the link's base
   */
  public String getBase()
  {
    return base;
  }

  /**
   * Get this WebLink's base URL.
   * @return a URL that represents the WebLink's base URL.
   * @throws MalformedURLException if the stored base does not correspond to a valid URL.
   * @see #setBaseURL
   */
  public URL getBaseURL() throws MalformedURLException
  {
    return getBaseURL(DefaultURLFactory.getInstance());
  }

  /**
   * Get this WebLink's base URL.
   * @return a URL that represents the WebLink's base.
   * @throws MalformedURLException if the stored base does not correspond to a valid URL.
   * @see #setBaseURL
   */
  public URL getBaseURL(URLFactory urlFactory) throws MalformedURLException
  {
    // Parsed only while baseURL is null; after that, setBase no longer changes the result.
    if (baseURL == null && base != null)
    {
      // A null base leaves baseURL null, so getURL then needs an absolute href.
      baseURL = urlFactory.getURL(base);
    }
    return baseURL;
  }

  /**
   * Set this WebLink's base URL, updating the base string as well.
   * @param url the base URL, or null.
   * @see #getBaseURL
   */
  public void setBaseURL(URL url)
  {
    // Keeps the string and URL forms in step; null clears both.
    this.baseURL = url;
    if (url != null)
    {
      base = url.toExternalForm();
    }
    else
    {
      base = null;
    }
  }

  /**
   * Get the href of this WebLink.
   * @return the href.
   */
  public String getHref()
  {
    return href;
  }

  /**
   * Get the media of this WebLink.
   * @return the media attribute value.
   */
  public String getMedia()
  {
    return media;
  }

  /**
   * Get the rel of this WebLink.
   * @return the rel attribute value.
   */
  public String getRel()
  {
    return rel;
  }

  /**
   * Get the source of this WebLink.
   * @return the link's source
   * @see #setSource
   */
  public String getSource()
  {
    return source;
  }

  /**
   * Get the title of this WebLink.
   * @return the title attribute value.
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * Get this WebLink's URL.
   * @return a URL that represents the WebLink's href.
   * @throws MalformedURLException if the stored href does not correspond to a valid URL.
   * @see #setURL
   */
  public URL getURL() throws MalformedURLException
  {
    return getURL(DefaultURLFactory.getInstance());
  }

  /**
   * Get this WebLink's URL.
   * @return a URL that represents the WebLink's href.
   * @throws MalformedURLException if the stored href does not correspond to a valid URL.
   * @see #setURL
   */
  public URL getURL(URLFactory urlFactory) throws MalformedURLException
  {
    // Cached like baseURL: once resolved, url is returned even if href or base change.
    if (url == null && href != null)
    {
      url = urlFactory.getURL(getBaseURL(urlFactory), href);
    }
    return url;
  }

  /**
   * Set this WebLink's URL.
   * @param url the WebLink's URL.
   * @see #getURL
   */
  public void setURL(URL url)
  {
    this.url = url;
    if (url != null)
    {
      // Both base and href take the full URL, so resolving href against base later gives the same
      // URL.
      base = url.toExternalForm();
      href = base;
    }
    else
    {
      base = null;
      href = null;
    }
  }

  /**
   * Set the base of this WebLink.
   * @param base the base URI of this link.
   */
  public void setBase(String base)
  {
    this.base = base;
  }

  /**
   * Set the href of this WebLink.
   * @param href the href of this link.
   */
  public void setHref(String href)
  {
    this.href = href;
  }

  /**
   * Set the media of this WebLink.
   * @param media the media attribute of this link.
   */
  public void setMedia(String media)
  {
    this.media = media;
  }

  /**
   * Set the rel of this WebLink.
   * @param rel the rel attribute of this link.
   */
  public void setRel(String rel)
  {
    this.rel = rel;
  }

  /**
   * Set the source of this WebLink.
   * @param source the source URI of this link.
   * @see #getSource()
   */
  public void setSource(String source)
  {
    this.source = source;
  }

  /**
   * Set the title of this WebLink.
   * @param title the title attribute of this link.
   */
  public void setTitle(String title)
  {
    this.title = title;
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    // Prints title, media, rel, base, href and source in that order, space-separated, skipping
    // nulls. For example: "rel=stylesheet href=a.css".
    StringBuffer returns = new StringBuffer();
    String sep = "";
    if (title != null)
    {
      returns.append("title=").append(title);
      sep = " ";
    }
    if (media != null)
    {
      returns.append(sep);
      returns.append("media=").append(media);
      sep = " ";
    }
    if (rel != null)
    {
      returns.append(sep);
      returns.append("rel=").append(rel);
      sep = " ";
    }
    if (base != null)
    {
      returns.append(sep);
      returns.append("base=").append(base);
      sep = " ";
    }
    if (href != null)
    {
      returns.append(sep);
      returns.append("href=").append(href);
      sep = " ";
    }
    if (source != null)
    {
      returns.append(sep);
      returns.append("source=").append(source);
      sep = " ";
    }
    return returns.toString();
  }
  /**
   * Link type.
   */
  private String type;

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @param aType the type to set
   */
  public void setType(String aType) {
    this.type = aType;
  }
  /**
   * Additional attributes.
   */
  private Map<String, String> attributes = Collections.emptyMap();

  /**
   * Get the specified attribute for this WebLink.
   * @param name the name of the attribute.
   * @return the attribute that was found, or null.
   */
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * Set the specified attribute for this WebLink.
   * @param name the name of the attribute to set.
   * @param value the new value for the attribute.
   */
  public void setAttribute(String name, String value) {
    // The shared empty map is immutable, so the first set replaces it with a private HashMap.
    if (attributes.isEmpty()) {
      attributes = new HashMap<String, String>();
    }
    attributes.put(name, value);
  }

  /**
   * Get all of the attributes for this WebLink.
   * @return a Map of name/value pairs for the attributes.
   */
  public Map<String, String> getAttributes() {
    // The empty map is already read-only; a filled map is wrapped so callers cannot modify it.
    if (attributes.isEmpty()) {
      return attributes;
    }
    else {
      return Collections.unmodifiableMap(attributes);
    }
  }
  /**
   * Whether this link is inline.
   */
  private boolean inline = false;

  /**
   * @return the inline
   */
  public boolean isInline() {
    return inline;
  }

  /**
   * @param anInline the inline to set
   */
  public void setInline(boolean anInline) {
    inline = anInline;
  }
  /**
   * Line number on which this link was found.
   */
  private Integer lineNumber;

  /**
   * Get the line number of this link within the document.
   * @return the line number.
   */
  public Integer getLineNumber() {
    return lineNumber;
  }

  /**
   * Set the line number of this link.
   * @param lineNumber the line number.
   * @see #getLineNumber()
   */
  public void setLineNumber(Integer lineNumber) {
    this.lineNumber = lineNumber;
  }

  /**
   * Set the line number for this link; negative values clear it.
   * @param lineNumber the line number.
   */
  public void setLineNumber(int lineNumber) {
    // SAX reports -1 for an unknown line, so any negative value is stored as null. For example, -1
    // gives null and 0 gives 0.
    if (lineNumber >= 0) {
      setLineNumber(Integer.valueOf(lineNumber));
    }
    else {
      setLineNumber(null);
    }
  }
  /**
   * Character number within line on which this link was found.
   */
  private Integer characterNumber;

  /**
   * Get the character number of this link within the document.
   * @return the character number.
   */
  public Integer getCharacterNumber() {
    return characterNumber;
  }

  /**
   * Set the character number of this link.
   * @param n the character number.
   * @see #getCharacterNumber()
   */
  public void setCharacterNumber(Integer n) {
    this.characterNumber = n;
  }

  /**
   * Set the character number for this link; negative values clear it.
   * @param characterNumber the character number.
   */
  public void setCharacterNumber(int characterNumber) {
    // Same rule as for line numbers: negative values become null.
    if (characterNumber >= 0) {
      setCharacterNumber(Integer.valueOf(characterNumber));
    }
    else {
      setCharacterNumber(null);
    }
  }
}
