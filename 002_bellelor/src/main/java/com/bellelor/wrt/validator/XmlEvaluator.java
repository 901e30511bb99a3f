package com.bellelor.wrt.validator;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Guesses whether a document is XML by looking at its first tags.
 */
public class XmlEvaluator
{

  /**
   * <code>tt_lt</code> - '<', indicates start of tag.
   */
  private static final int TT_LT = '<';

  /**
   * <code>tt_qm</code> - '?', indicates a processing instruction.
   */
  private static final int TT_QM = '?';
  /**
   * <code>tt_bang</code> - '!', indicates a declaration or comment.
   */
  private static final int TT_BANG = '!';

  /**
   * <code>tt_gt</code> - '>', indicates end of tag.
   */
  private static final int TT_GT = '>';

  /**
   * <code>tt_sq</code> - '\'', indicates a single-quoted string.
   */
  private static final int TT_SQ = '\'';

  /**
   * <code>tt_dq</code> - '\"', indicates a double-quoted string.
   */
  private static final int TT_DQ = '\"';

  /**
   * <code>tt_dash</code> - '-'.
   */
  private static final int TT_DASH = '-';

  // States
  private static final int STATE_START = 0;
  /**
   * State numbers only need to be distinct; the switch in isXml names each one.
   */
  private static final int STATE_START_TAG = STATE_START + 1;
  private static final int STATE_START_DECL = STATE_START + 2;
  private static final int STATE_START_PI = STATE_START + 3;
  private static final int STATE_DOCTYPE_START = STATE_START + 4;
  private static final int STATE_DOCTYPE_HTML = STATE_START + 5;
  private static final int STATE_DOCTYPE_HTML_PUBLIC = STATE_START + 6;

  private StreamTokenizer createStreamTokenizer(Reader reader)
  {
    // With default settings, quoted strings come back as the quote character with the contents in
    // sval, and '<', '?', '!' and '>' come back as themselves.
    return new StreamTokenizer(reader);
  }

  /**
   * Upper-case public identifier prefixes of HTML 2, 3 and 4. Any other identifier counts as XML.
   */
  private static SortedSet<String> htmlDoctypePrefixes = new TreeSet<String>();

  static {
    htmlDoctypePrefixes.add("-//W3C//DTD HTML 4");
    htmlDoctypePrefixes.add("-//W3C//DTD HTML 3");
    htmlDoctypePrefixes.add("-//IETF//DTD HTML 2");
  }

  public static boolean isXmlDoctype(String publicDoctype)
  {
    if (publicDoctype != null)
    {
      // Upper-cased so that "-//w3c//dtd html 4.01//en" matches too.
      String upper = publicDoctype.toUpperCase();
      for (String htmlDoctype : htmlDoctypePrefixes)
      {
        if (upper.startsWith(htmlDoctype))
        {
          return false;
        }
      }
      // For example, an XHTML public identifier matches no prefix and returns true, while null
      // returns false.
      return true;
    }
    else
    {
      return false;
    }
  }

  @SuppressWarnings("boxing")
  public boolean isXml(Reader reader) throws IOException
  {
    boolean returns = false;
    int state = STATE_START;
    StreamTokenizer tokenizer = createStreamTokenizer(reader);
    // Returns as soon as a state decides. Input that ends before then gives false.
    for (int token = tokenizer.nextToken(); token != StreamTokenizer.TT_EOF; token = tokenizer.nextToken())
    {
      if (LOGGER.isLoggable(Level.FINER))
      {
        LOGGER.finer("state=" + state + " tokenizer" + tokenizer);
      }
      switch (state)
      {
        case STATE_START:
          // Everything before the first '<' is ignored.
          if (token == TT_LT)
          {
            // Start tag
            state = STATE_START_TAG;
          }
          break;
        // After '<', a '?' or '!' leads to further states and a word decides at once: html is not
        // XML, while "<rss" is. Any other token means not XML.
        case STATE_START_TAG:
          // Looking at first word - look for xml, !doctype, ?, html
          if (token == TT_QM)
          {
            // Processing instruction
            state = STATE_START_PI;
          }
          else if (token == TT_BANG)
          {
            // Start decl or comment, whitespace*<WORD>
            state = STATE_START_DECL;
          }
          else if (token == StreamTokenizer.TT_WORD)
          {
            // Word tag
            return !("html".equalsIgnoreCase(tokenizer.sval)); //$NON-NLS-1$
          }
          else
          {
            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.fine("start tag terminated by token " + token); //$NON-NLS-1$
            }
            return false;
          }
          break;
        // Only a processing instruction named xml decides. Other processing instructions are
        // skipped up to their '>'.
        case STATE_START_PI:
          // Looking for a xml processing instruction
          if (token == StreamTokenizer.TT_WORD)
          {
            if ("xml".equalsIgnoreCase(tokenizer.sval)) //$NON-NLS-1$
            {
              if (LOGGER.isLoggable(Level.FINE))
              {
                LOGGER.fine("Found xml declaration returning true"); //$NON-NLS-1$
              }
              return true;
            }
          }
          else if (token == TT_GT)
          {
            // Start over
            state = STATE_START;
          }
          break;
        // Words other than DOCTYPE are skipped until '>' restarts the scan.
        case STATE_START_DECL:
          // 
          // We saw '<!' in the start tag so we are now looking at
          // words inside a DOCTYPE declaration.
          // Look for <!DOCTYPE, then we'll look for html, then look
          // for the public dtd name and see whether it's html or not.
          //
          if (token == StreamTokenizer.TT_WORD)
          {
            // Someone saw '<!' at the start of a tag
            if ("DOCTYPE".equalsIgnoreCase(tokenizer.sval)) //$NON-NLS-1$
            {
              state = STATE_DOCTYPE_START;
            }
          }
          else if (token == TT_GT)
          {
            // Just reset looking for a start tag
            state = STATE_START;
          }
          break;
        // After DOCTYPE, any root name but html means XML, for example "<!DOCTYPE rss".
        case STATE_DOCTYPE_START:
          // Looking for "html", otherwise it's xml and we return true
          if (token == StreamTokenizer.TT_WORD)
          {
            // Looking for html or not
            if ("html".equalsIgnoreCase(tokenizer.sval)) //$NON-NLS-1$
            {
              // Continue with the html doctype
              state = STATE_DOCTYPE_HTML;
            }
            else
            {
              if (LOGGER.isLoggable(Level.FINE))
              {
                LOGGER.fine("Non-html doctype " + tokenizer.sval + " is xml");
              }
              return true;
            }
          }
          else if (token == TT_GT)
          {
            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.fine("unrecognized doctype is xml");
            }
            return true;
          }
          break;
        // Without PUBLIC, as in "<!DOCTYPE html>", the document is reported as XML.
        case STATE_DOCTYPE_HTML:
          // Try again, looking for "PUBLIC" public name
          if (token == StreamTokenizer.TT_WORD && "PUBLIC".equalsIgnoreCase(tokenizer.sval)) //$NON-NLS-1$
          {
            state = STATE_DOCTYPE_HTML_PUBLIC;
          }
          else
          {
            // Formatting not recognized, we'll assume that it's xml.
            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.fine("unrecognized html doctype is xml");
            }
            return true;
          }
          break;
        // Tokens before the identifier are skipped, and the identifier alone decides via
        // isXmlDoctype.
        case STATE_DOCTYPE_HTML_PUBLIC:
          // Quoted or bare public identifier decides between html and xml
          if (token == TT_SQ || token == TT_DQ || token == StreamTokenizer.TT_WORD)
          {
            return isXmlDoctype(tokenizer.sval);
          }
          break;
        // Any other state is treated as XML.
        default:
          if (LOGGER.isLoggable(Level.FINE))
          {
            LOGGER.fine("Unrecognized state " + state + " token=" + token);
          }
          return true;
      }

    }
    return returns;
  }

  public boolean isXml(String xml)
  {
    StringReader reader = new StringReader(xml);
    try
    {
      boolean returns = isXml(reader);
      // The reader is closed only when parsing succeeds. An IOException is logged and gives false.
      reader.close();
      return returns;
    }
    catch (IOException ioe)
    {
      LOGGER.log(Level.FINE, "String reader error", ioe); //$NON-NLS-1$
      return false;
    }
  }
  protected static Logger LOGGER = Logger.getLogger(XmlEvaluator.class.getName());
}
