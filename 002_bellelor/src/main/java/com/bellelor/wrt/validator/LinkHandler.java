/*
 * Registers four separate link handlers, from the html, atom, rss and sitemap packages, with the
 * compound parent handler. It passes its error handler on to each of them and merges the links
 * they collect into one read-only collection.
 */
package com.bellelor.wrt.validator;

import com.bellelor.sax.CompoundContentHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.xml.sax.ErrorHandler;

/**
 * Compound SAX handler that collects links from HTML, Atom, RSS and sitemap documents.
 */
public class LinkHandler extends CompoundContentHandler
{

  public LinkHandler()
  {
    super();
    // Field initialisers run after super() and before this body, so all four handlers already
    // exist here even though they are declared at the end of the class.
    addContentHandler(htmlHandler);
    addContentHandler(atomHandler);
    addContentHandler(rssHandler);
    addContentHandler(sitemapHandler);
  }

  @Override
  public void setErrorHandler(ErrorHandler handler)
  {
    // Each child gets the same handler, so warnings from every child reach one place.
    super.setErrorHandler(handler);
    htmlHandler.setErrorHandler(handler);
    atomHandler.setErrorHandler(handler);
    rssHandler.setErrorHandler(handler);
    sitemapHandler.setErrorHandler(handler);
  }

  /**
   * Clear out the list of links that we have obtained.
   */
  public void clearLinks()
  {
    htmlHandler.clearLinks();
    atomHandler.clearLinks();
    rssHandler.clearLinks();
    sitemapHandler.clearLinks();
  }

  public Collection<WebLink> getLinks()
  {
    // Links are copied in a fixed order: html, then atom, rss and sitemap. Because this is a copy,
    // parsing done later does not change the returned collection.
    Collection<WebLink> links = new LinkedList<WebLink>();
    links.addAll(htmlHandler.getLinks());
    links.addAll(atomHandler.getLinks());
    links.addAll(rssHandler.getLinks());
    links.addAll(sitemapHandler.getLinks());
    return Collections.unmodifiableCollection(links);
  }
  
  private com.bellelor.wrt.validator.html.LinkHandler htmlHandler = new com.bellelor.wrt.validator.html.LinkHandler();
  private com.bellelor.wrt.validator.atom.LinkHandler atomHandler = new com.bellelor.wrt.validator.atom.LinkHandler();
  private com.bellelor.wrt.validator.rss.LinkHandler rssHandler = new com.bellelor.wrt.validator.rss.LinkHandler();
  private com.bellelor.wrt.validator.sitemap.LinkHandler sitemapHandler = new com.bellelor.wrt.validator.sitemap.LinkHandler();
}
