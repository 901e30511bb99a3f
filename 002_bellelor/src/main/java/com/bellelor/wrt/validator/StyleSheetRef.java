package com.bellelor.wrt.validator;

/**
 * <p>A WebLink to a style sheet, found in an xml-stylesheet instruction, an @import or a link</p>
 */
public class StyleSheetRef extends WebLink
{

  /**
   * Name of the attribute that tells whose style sheet this is (CSS 2 cascade origin).
   */
  public static final String ORIGIN = "origin";

  /**
   * Mark this style sheet as one written by the document's author.
   */
  public void setOriginAuthor()
  {
    setAttribute(ORIGIN, "author");
  }
}
