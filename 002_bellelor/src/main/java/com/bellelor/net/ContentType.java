package com.bellelor.net;

import com.bellelor.io.ContentTypeParser;

/**
 * Tells the kind of document that a Content-Type value names.
 */
public class ContentType {

  private static final ContentTypeParser PARSER = new ContentTypeParser();

  /** The media type alone, for example "text/html" for "text/html; charset=UTF-8". */
  public static String stripParameters(String contentType) {
    return PARSER.getMediaType(contentType);
  }

  private static String getMediaType(String contentType) {
    String mediaType = stripParameters(contentType);
    return mediaType != null ? mediaType.toLowerCase() : "";
  }

  public static boolean isHtml(String contentType) {
    return getMediaType(contentType).equals("text/html");
  }

  /** text/xml, application/xml and the +xml types such as application/xhtml+xml. */
  public static boolean isXml(String contentType) {
    String mediaType = getMediaType(contentType);
    return mediaType.equals("text/xml") || mediaType.equals("application/xml") || mediaType.endsWith("+xml");
  }

  public static boolean isCss(String contentType) {
    return getMediaType(contentType).equals("text/css");
  }
}
