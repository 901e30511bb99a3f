/*
 * Decides whether a document's public DOCTYPE identifier is one of a fixed set of five XHTML Basic
 * and XHTML Mobile identifiers.
 */
package com.bellelor.wrt.validator.mobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MobileDoctype {

  /**
   * Matched exactly and case-sensitively against the public identifier.
   */
  public static final Set<String> MOBILE_OK_DOCTYPES = //
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList( //
          "-//W3C//DTD XHTML Basic 1.0//EN", //
          "-//W3C//DTD XHTML Basic 1.1//EN", //
          "-//WAPFORUM//DTD XHTML Mobile 1.0//EN", //
          "-//WAPFORUM//DTD XHTML Mobile 1.1//EN", //
          "-//WAPFORUM//DTD XHTML Mobile 1.2//EN" //
      )));

  public static boolean IsDoctypeMobileOk(String publicDoctype) {
    // A null identifier yields false without a lookup. An identifier written in another case or
    // with extra spaces fails the exact match.
    return (publicDoctype != null && MOBILE_OK_DOCTYPES.contains(publicDoctype));
  }

}
