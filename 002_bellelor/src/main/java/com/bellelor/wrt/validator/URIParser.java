package com.bellelor.wrt.validator;

import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for parsing URI strings according to RFC 3986.
 */
public class URIParser {

  /**
   * Static logger object.
   */
  private static final Logger logger = Logger.getLogger(URIParser.class.getName());
  
  /**
   * Static utility class, protect default constructor.
   */
  protected URIParser() {
    // Empty
  }

  /**
   * From RFC 3986, appendix B.
   */
  private static final Pattern uriRegex = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

  /**
   * Matches only the schemes http and file, in any case. "https:" does not match because a colon
   * must directly follow "http".
   */
  private static final Pattern absHeirURIPattern = Pattern.compile("^(?:http|file):.*", Pattern.CASE_INSENSITIVE);

  /**
   * Validate a URI strings according to RFC 3986, appendix B.
   * @param uriReference a string specifying a URI reference that'll we'll validate
   * @return an empty set in the case of a valid URI, or a set containing validation
   * error messages.
   */
  @SuppressWarnings("boxing")
  public static Collection<String> validateURIReference(String uriReference) {
    String message = null;

    if (uriReference != null) {
      if (absHeirURIPattern.matcher(uriReference).matches()) {
        Matcher uriMatcher = uriRegex.matcher(uriReference);
        // Group 4 is the authority; it is null when no "//" follows the scheme.
        if (uriMatcher.matches() && uriMatcher.groupCount() > 3) {
          String authority = uriMatcher.group(4);
          if (authority == null) {
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            formatter.format("URLs beginning with %s should fully qualified in the form %s//host/path", uriMatcher.group(1), uriMatcher.group(1));
            formatter.close();

            message = sb.toString();
          }
        }
      }
    }

    if (message != null) {
      return Collections.singleton(message);
    }
    else {
      return Collections.emptySet();
    }
  }
}
