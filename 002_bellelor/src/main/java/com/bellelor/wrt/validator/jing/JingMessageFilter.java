/*
 * Removes every ' from namespace “…”' clause, with curly quotes around the namespace, from a
 * message. For example, 'element "x" from namespace “ns” not allowed here' becomes 'element "x"
 * not allowed here'. One shared instance does the work behind the static filter method.
 */
package com.bellelor.wrt.validator.jing;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JingMessageFilter implements Serializable {
  private JingMessageFilter() {}

  private static final JingMessageFilter filterInstance = new JingMessageFilter(); 
  public static final JingMessageFilter getInstance() {
    return filterInstance;
  }

  public static final String filter(String message) {
      return JingMessageFilter.getInstance().filterMessage(message);
  }

  private static final Pattern pattern = Pattern.compile(" from namespace \u201c[^\u201d]*\u201d");
  public String filterMessage(String message) {
    Matcher matcher = pattern.matcher(message); 
    if (matcher.find()) {
      return matcher.replaceAll("");
    }
    return message;
  }
}
