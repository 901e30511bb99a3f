package com.bellelor.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the media type and parameters of a Content-Type value. It holds no per-call state, so one
 * instance can be shared.
 */
public class ContentTypeParser {

  private static final Logger logger = Logger.getLogger(ContentTypeParser.class.getName());
  private static final String TOKEN_PATTERN = "[^\\s()<>@,;:\"/?=\\\\\\]\\[{}]+";

  /**
   * A parameter is ';', optional whitespace, a token name, '=' and then a token or a double-quoted
   * string with backslash escapes. Whitespace around '=' stops a match, so "charset = x" is not
   * found.
   */
  private static final Pattern PARAMETER_PATTERN = Pattern
      .compile(";\\s*([^\\s()<>@,;:\"/?=\\\\\\]\\[{}]+)=([^\\s()<>@,;:\"/?=\\\\\\]\\[{}]+|\"(?:\\\\.|[^\"])*\")",
          Pattern.MULTILINE);

  /**
   * Skips leading whitespace, then takes everything up to whitespace or ';'. For example "
   * text/html; charset=UTF-8" gives "text/html".
   */
  private static final Pattern MEDIA_TYPE_PATTERN = Pattern.compile("\\s*([^\\s;]*)");

  public ContentTypeParser() {
    super();
  }

  /**
   * Extract the media type from a content-type string.
   * 
   * From RFC 2616 -
   * 
   * <pre>
   *       The Internet Media Type registry (see section 3.6) defines the initial set of media types. Media-type values
   *       are registered with the Internet Assigned Number Authority (IANA [19]), using the procedure define in RFC
   *       2048 (Freed, N. and N. Borenstein. MIME (Multipurpose Internet Mail Extensions) Part One through Five: RFCs
   *       2045, 2046, 2047, 2048 and 2049, November 1996).
   * 
   *        <pre>  media-type     = type &quot;/&quot; subtype *( &quot;;&quot; parameter )
   *        type           = token
   *        subtype        = token</pre>
   * 
   * </pre>
   * 
   * We are not able validate all content types since tokens are anything other than -
   * {@link #TOKEN_PATTERN}
   * 
   * @param contentType the content-type field string.
   * @return the extracted media type, which can be null if not found
   */
  public String getMediaType(CharSequence contentType) {
    String retValue = null;
    if (contentType != null) {
      // This pattern can match zero characters, so for any non-null input find() succeeds. Null
      // comes back only for null input.
      Matcher matcher = MEDIA_TYPE_PATTERN.matcher(contentType);
      if (matcher.find()) {
        retValue = matcher.group(1);
      }
    }
    return retValue;
  }

  /**
   * Returns the value of the first entry whose key equals parameterName ignoring case, or null if
   * there is none. Later duplicates are ignored. parameters must not be null.
   */
  public static String getParameter(List<Map.Entry<String, String>> parameters, String parameterName) {
    String retValue = null;
    for (Map.Entry<String, String> param : parameters) {
      if (param.getKey() != null && param.getKey().equalsIgnoreCase(parameterName)) {
        retValue = param.getValue();
        break;
      }
    }
    return retValue;
  }

  /**
   * Extract then name parameter pairs contained in a content-type string.
   */
  public List<Map.Entry<String, String>> getParameters(CharSequence contentType) {
    // Never returns null. A null input or one without parameters gives an immutable empty list.
    // Otherwise entries keep their order in the input.
    List<Map.Entry<String, String>> retValue = null;
    if (contentType != null) {
      Matcher matcher = PARAMETER_PATTERN.matcher(contentType);

      while (matcher.find()) {
        if (retValue == null) {
          retValue = new ArrayList<Map.Entry<String, String>>();
        }
        String name = matcher.group(1);
        String value = matcher.group(2);
        // If value starts with " then attempt to unpack the quoted string
        if ((value != null) && (value.startsWith("\""))) {
          // Drops the surrounding quotes, so "\"UTF-8\"" becomes UTF-8.
          value = value.substring(1, value.length() - 1);
          value = value.replace("\\", ""); // TODO we should parse the quoted string here
        }
        Entry<String, String> entry = new Entry<String, String>(name, value);
        retValue.add(entry);
      }
      if (retValue == null) {
        retValue = Collections.emptyList();
      }
    } else {
      retValue = Collections.emptyList();
    }
    return retValue;
  }

  /**
   * Mutable Map.Entry without equals or hashCode, so entries compare by identity.
   */
  private class Entry<TKey, TValue> implements Map.Entry<TKey, TValue> {

    private TKey key;
    private TValue value;

    public Entry(TKey key, TValue value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public TKey getKey() {
      return key;
    }

    @Override
    public TValue getValue() {
      return value;
    }

    @Override
    public TValue setValue(TValue value) {
      TValue old = this.value;
      this.value = value;
      return old;
    }

  }

}
