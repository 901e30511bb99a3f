/*
 * Reads a byte stream as characters by handing it to a ROME XmlReader, with one extra step for
 * HTML. When the content type is text/html and has no charset parameter, the stream is buffered
 * and marked, and up to 4096 bytes are scanned by a small state machine for a META http-equiv
 * Content-Type tag. The stream is then reset and passed to the XmlReader, with the found charset
 * put into the content type. Every Reader method forwards to that delegate, and getEncoding
 * reports the charset chosen while it was built.
 */
package com.bellelor.io;

import com.sun.syndication.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceReader extends Reader {

  private static final Logger logger = Logger.getLogger(ResourceReader.class.getName());

  private String message;

  private static final String CONTENT_TYPE_HTML = "text/html";

  /**
   * Create a Reader from the InputStream and content-type.
   * 
   * <p>
   * For all non HTML the {@link XmlReader} functions as-is. For HTML without a charset in the content-type we peek the stream for a
   * META content-type tag in the head to discover a contained charset. If the charset is found it is passed to the {@link XmlReader}
   * as the content-type charset, and a warning is logged if the reader's encoding does not match it.
   * </p>
   * 
   * <p>
   * TODO we need to add BOM logic. The conflict resolution needs to more specifically span the nuances of what could be read from the file.
   * </p>
   * 
   * @throws IOException
   */
  public ResourceReader(InputStream stream, String contentType) throws IOException {
    // The delegate and charsetName are both set here, so every read or mark call can go straight
    // to the delegate.
    createDelegate(stream, contentType);
  }

  private static final ContentTypeParser CONTENT_TYPE_PARSER = new ContentTypeParser();

  /**
   * Max number of bytes we will read to find head link information.
   */
  private static final int MAX_CONTENT_READ = 4096;

  private boolean isHtml(String contentType) {
    // The media type is the first run of characters that are neither whitespace nor ';', so
    // "text/html; charset=utf-8" gives "text/html". A null content type gives null and so is not
    // HTML.
    String mediaType = CONTENT_TYPE_PARSER.getMediaType(contentType);
    return ((mediaType != null) && (CONTENT_TYPE_HTML.equalsIgnoreCase(mediaType)));
  }

  private void createDelegate(InputStream stream, String contentType) throws IOException {
    String charset;
    if (isHtml(contentType)) {
      charset = getCharsetFromContentType(contentType);
      if (charset == null) {
        // HeadInputStream lets through at most 4096 bytes, and the mark limit of 4097 is larger
        // than that. This keeps the mark valid, so reset can replay every byte the scan used.
        BufferedInputStream bufferedStream = new BufferedInputStream(stream, MAX_CONTENT_READ + 2);
        bufferedStream.mark(MAX_CONTENT_READ + 1);
        // close is a no-op so the buffered stream stays open to be reset
        HeadInputStream csStream = new HeadInputStream(bufferedStream, MAX_CONTENT_READ) {
          @Override
          public void close() {
          };
        };
        charset = getCharsetFromStream(csStream);
        // Rewinds to the mark so the XmlReader sees the content from its first byte, including the
        // bytes the scan used.
        bufferedStream.reset();
        if (charset != null) {
          // For example, a found "windows-1252" becomes "text/html; charset=windows-1252". Any
          // other parameters of the original content type are not carried over.
          String typedContentType = "text/html; charset=" + charset;
          XmlReader xmlReader = new XmlReader(bufferedStream, typedContentType);
          delegate = xmlReader;
          if (logger.isLoggable(Level.WARNING)) {
            // charsetName keeps the charset found in the META tag even when the XmlReader settles
            // on a different encoding; the mismatch is only logged.
            if ((xmlReader.getEncoding() == null) || (!charset.equalsIgnoreCase(xmlReader.getEncoding()))) {
              logger.log(Level.WARNING, "Detected charset({0}/encoding{1} mismatch", new String[] { charset, xmlReader.getEncoding() });
            }
          }
        } else {
          // No META charset was found, so the original content type is used and the reported
          // encoding is whatever the XmlReader chose.
          XmlReader xmlReader = new XmlReader(bufferedStream, contentType);
          charset = xmlReader.getEncoding();
          delegate = xmlReader;
        }
      } else {
        XmlReader xmlReader = new XmlReader(stream, contentType);
        // The charset taken from the content type is replaced here by the XmlReader's encoding.
        charset = xmlReader.getEncoding();
        delegate = xmlReader;
      }
    } else {
      XmlReader xmlReader = new XmlReader(stream, contentType);
      charset = xmlReader.getEncoding();
      delegate = xmlReader;
    }
    charsetName = charset;
  }

  private String charsetName = null;

  private Reader delegate;

  /**
   * These three patterns start as null and are compiled the first time their helper method runs.
   */
  private static Pattern END_HEAD_PATTERN;
  private static Pattern CONTENT_TYPE_PATTERN;
  private static Pattern META_CONTENT_PATTERN;

  public String getEncoding() {
    return charsetName;
  }

  public int read(char cbuf[]) throws IOException {
    return delegate.read(cbuf);
  }

  public int read(char cbuf[], int off, int len) throws IOException {
    return delegate.read(cbuf, off, len);
  }

  public int read(CharBuffer target) throws IOException {
    return delegate.read(target);
  }

  public void mark(int readAheadLimit) throws IOException {
    delegate.mark(readAheadLimit);
  }

  public long skip(long n) throws IOException {
    return delegate.skip(n);
  }

  public void reset() throws IOException {
    delegate.reset();
  }

  public boolean ready() throws IOException {
    return delegate.ready();
  }

  public int read() throws IOException {
    return delegate.read();
  }

  public boolean markSupported() {
    return delegate.markSupported();
  }

  protected String getCharsetFromContentType(CharSequence contentType) {
    // For "text/html; charset=\"UTF-8\"" the parameters are [charset=UTF-8], so the result is
    // "UTF-8". The name is matched ignoring case. A missing parameter or a null content type gives
    // null, because getParameters then returns an empty list.
    List<Map.Entry<String, String>> params = CONTENT_TYPE_PARSER.getParameters(contentType);
    return ContentTypeParser.getParameter(params, "charset");
  }

  protected String getCharsetFromStream(InputStream stream) throws IOException {
    long startTime = System.currentTimeMillis();
    boolean complete = false;
    String charset = null;
    // To avoid transcoding issues read the stream as ISO-8859-1 (single bytes to 1 char),
    // replacing malformed or unmappable input. This should only break for multi-byte encodings.
    Charset ascii = Charset.forName("ISO-8859-1");
    CharsetDecoder decoder = ascii.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPLACE);
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    decoder.replaceWith("\uffff");
    // Closing this reader also closes the stream passed in.
    Reader reader = new BufferedReader(new InputStreamReader(stream, decoder));
    if (logger.isLoggable(Level.FINER)) {
      logger.fine("reader created in " + (System.currentTimeMillis() - startTime) + "ms");
    }
    // TODO We can probably use a regex (compiled once as static) to read the content
    ParseState state = ParseState.Start;
    // metaAttributes holds the text after "<meta" up to '>'. tagContents holds the text of any
    // other tag.
    StringBuffer metaAttributes = new StringBuffer();
    StringBuffer tagContents = new StringBuffer();
    int nextChar;

    try {
      // Scan for a <META http-equiv="Content-Type" content="...charset=xxx"> tag,
      // stopping at the end of the head or the end of the stream.

      char[] buffer = new char[256];

      int charsRead = 0;
      int charsUsed = 0;

      while (!complete) {
        // Refills the buffer once every char in it has been used. A read of 0 loops again, and -1
        // ends the scan. With the stream from createDelegate, that end comes after at most 4096
        // bytes.
        while ((charsRead <= charsUsed) && (!complete)) {
          charsUsed = 0;
          charsRead = reader.read(buffer);
          if (charsRead < 0) {
            complete = true;
          }
        }
        if (!complete) {
          // Each pass of the outer loop handles exactly one char.
          nextChar = buffer[charsUsed];
          charsUsed++;
          switch (state) {
            case Start:
              if (nextChar == '<') {
                state = ParseState.LT;
              }
              break;
            // After '<', a '!' may open a comment and an 'm' or 'M' may start a meta tag. Any
            // other char, such as the '/' of "</head>", becomes the first char of a general tag.
            case LT:
              switch (nextChar) {
                case '!':
                  state = ParseState.LTBang;
                  break;
                case 'm':
                case 'M':
                  state = ParseState.M;
                  break;
                default:
                  state = ParseState.InTag;
                  tagContents.delete(0, tagContents.length());
                  tagContents.append((char) nextChar);
                  break;
              }
              break;
            case LTBang:
              // "<!--" enters a comment, while something like "<!DOCTYPE" drops back to Start.
              if (nextChar == '-') {
                state = ParseState.LTBangDash;
              } else {
                state = ParseState.Start;
              }
              break;
            case LTBangDash:
              if (nextChar == '-') {
                state = ParseState.InComment;
              } else {
                state = ParseState.Start;
              }
              break;
            case InComment:
              if (nextChar == '-') {
                state = ParseState.InCommentDash;
              }
              break;
            case InCommentDash:
              if (nextChar == '-') {
                state = ParseState.InCommentDashDash;
              } else {
                state = ParseState.InComment;
              }
              break;
            // A comment closes on "--", then optional whitespace, then '>'. For example, "-- >"
            // closes it, but "--x" returns to InComment.
            case InCommentDashDash:
              if (nextChar == '>') {
                state = ParseState.Start;
              } else if (!Character.isWhitespace((char) nextChar)) {
                state = ParseState.InComment;
              }
              break;
            // M, ME and MET match "meta" ignoring case. Any mismatch returns to Start without
            // tracking the tag: "<menu>" goes M, ME, then back to Start on 'n', and its '>' is
            // ignored.
            case M:
              if ((nextChar == 'e') || (nextChar == 'E')) {
                state = ParseState.ME;
              } else {
                state = ParseState.Start;
              }
              break;
            case ME:
              if ((nextChar == 't') || (nextChar == 'T')) {
                state = ParseState.MET;
              } else {
                state = ParseState.Start;
              }
              break;
            case MET:
              if ((nextChar == 'a') || (nextChar == 'A')) {
                state = ParseState.META;
              } else {
                state = ParseState.Start;
              }
              break;
            case META:
              // The whitespace after "meta" is kept as the first char, so the attribute patterns,
              // which require leading whitespace, can match the first attribute.
              if (Character.isWhitespace((char) nextChar)) {
                state = ParseState.METATag;
                metaAttributes.delete(0, metaAttributes.length());
                metaAttributes.append((char) nextChar);
              } else {
                state = ParseState.Start;
              }
              break;
            case METATag:
              // A Content-Type META tag ends the scan even if no charset is found in it. Any other
              // META tag resumes the search.
              if (nextChar == '>') {
                if (isContentTypeTag(metaAttributes)) {
                  complete = true;
                  charset = getCharsetFromAttribute(metaAttributes);
                } else {
                  state = ParseState.Start;
                }
              } else {
                metaAttributes.append((char) nextChar);
              }
              break;
            case InTag:
              // tagContents is cleared whether or not the tag ended the head, so the next tag
              // starts empty.
              if (nextChar == '>') {
                if (isEndOfHeadTag(tagContents)) {
                  complete = true;
                } else {
                  state = ParseState.Start;
                }
                tagContents.delete(0, tagContents.length());
              } else {
                tagContents.append((char) nextChar);
              }
              break;
          }
        }
      }
    } catch (IOException ioe) {
      // charset is set only together with complete, which stops further reads. An IOException here
      // therefore means the method returns null.
      logger.log(Level.WARNING, "Unexpected exception from resource reader", ioe);
    } finally {
      try {
        reader.close();
      } catch (Throwable thrown) {
        logger.log(Level.WARNING, "Unexpected error closing resource reader");
      }
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.fine("reader closed in " + (System.currentTimeMillis() - startTime) + "ms");
    }
    return charset;
  }

  private Pattern getEndHeadPattern() {
    if (END_HEAD_PATTERN == null) {
      END_HEAD_PATTERN = Pattern.compile("(:?^/head|^body$|^body\\s)", Pattern.CASE_INSENSITIVE);
    }
    return END_HEAD_PATTERN;
  }

  /**
   * Tag text excludes '<' and '>', so "/head", "body" or "body class=x" ends the scan. Text of
   * fewer than four characters never does.
   */
  private boolean isEndOfHeadTag(CharSequence tagContents) {
    boolean returns;
    if (tagContents.length() >= 4) {
      Matcher matcher = getEndHeadPattern().matcher(tagContents);
      returns = matcher.find();
    } else {
      returns = false;
    }
    return returns;
  }

  /**
   * Each state names the characters matched so far; for example, MET means "<met" has been read.
   */
  private static enum ParseState {

    Start, LT, LTBang, LTBangDash, InComment, InCommentDash, InCommentDashDash, M, ME, MET, META, METATag, InTag,

  }

  private boolean isContentTypeTag(CharSequence tagAttributes) {
    if (CONTENT_TYPE_PATTERN == null) {
      // Matches, for example, the text ` http-equiv="Content-Type"`, with the quotes being double,
      // single or absent, ignoring case.
      CONTENT_TYPE_PATTERN = Pattern.compile("\\shttp-equiv=[\"']?Content-Type[\"']?", Pattern.CASE_INSENSITIVE);
    }
    Matcher typeMatcher = CONTENT_TYPE_PATTERN.matcher(tagAttributes);
    return typeMatcher.find();
  }

  private String getCharsetFromAttribute(CharSequence tagAttributes) {
    if (META_CONTENT_PATTERN == null) {
      // With ` http-equiv="Content-Type" content="text/html; charset=utf-8"`, group 1 is
      // "text/html; charset=utf-8", its media type is text/html, and the result is "utf-8".
      META_CONTENT_PATTERN = Pattern.compile("\\scontent=(?:\"([^\"]*)\"|'([^']*)'|[\\S]*)", Pattern.CASE_INSENSITIVE);
    }
    Matcher contentMatcher = META_CONTENT_PATTERN.matcher(tagAttributes);
    String cs = null;
    if (contentMatcher.find()) {
      // group 1 is the double quoted value, group 2 the single quoted value
      String attrValue = contentMatcher.group(1) != null ? contentMatcher.group(1) : contentMatcher.group(2);
      String mediaType = CONTENT_TYPE_PARSER.getMediaType(attrValue);
      // Only a text/html media type is accepted; a charset given with any other type is ignored.
      if ((mediaType != null) && (mediaType.equalsIgnoreCase(CONTENT_TYPE_HTML))) {
        cs = getCharsetFromContentType(attrValue);
      }
    }
    return cs;
  }

  public void close() throws IOException {
    // Closing forwards to the XmlReader; the null check covers a delegate that was never assigned.
    if (delegate != null) {
      delegate.close();
    }
  }

}
