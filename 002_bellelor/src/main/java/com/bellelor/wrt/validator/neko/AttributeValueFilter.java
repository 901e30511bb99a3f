/*
 * Normalizes attribute values for HTML elements. For a fixed table of element and attribute local
 * names, each matching value is lowercased, and an empty boolean-style attribute such as selected
 * gets its own name as its value. The constructor fills the table once and filterHtmlAttrs reads
 * it. That method returns the caller's Attributes unchanged when nothing matches, and otherwise a
 * rebuilt copy in the original order. getAttributeValueFilter hands out one shared instance,
 * created on its first call.
 */
package com.bellelor.wrt.validator.neko;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class AttributeValueFilter {
  private static final Logger logger = Logger.getLogger(AttributeValueFilter.class.getName());
  
  private static AttributeValueFilter attributeValueFilter = null;
 
  public static AttributeValueFilter getAttributeValueFilter() {
    if (attributeValueFilter == null) attributeValueFilter = new AttributeValueFilter();
    return attributeValueFilter;
  }
 
  /**
   * Each call registers one attribute for one element, and an element listed several times, such
   * as input or td, collects all its names in one set. The map filled here is a field initializer,
   * which Java runs before this body even though the field is declared further down.
   */
  protected AttributeValueFilter() {
    addFilteredElementAttribute("a", "shape");
    addFilteredElementAttribute("area", "shape");
    addFilteredElementAttribute("iframe", "align");
    addFilteredElementAttribute("object", "align");
    addFilteredElementAttribute("applet", "align");
    addFilteredElementAttribute("img", "align");
    addFilteredElementAttribute("input", "align");
    addFilteredElementAttribute("ul", "type");
    addFilteredElementAttribute("input", "type");
    addFilteredElementAttribute("legend", "align");
    addFilteredElementAttribute("table", "frame");
    addFilteredElementAttribute("table", "rules");
    addFilteredElementAttribute("table", "align");
    addFilteredElementAttribute("caption", "align");
    addFilteredElementAttribute("th", "scope");
    addFilteredElementAttribute("td", "scope");
    addFilteredElementAttribute("colgroup", "valign");
    addFilteredElementAttribute("col", "valign");
    addFilteredElementAttribute("thead", "valign");
    addFilteredElementAttribute("tfoot", "valign");
    addFilteredElementAttribute("tbody", "valign");
    addFilteredElementAttribute("tr", "valign");
    addFilteredElementAttribute("th", "valign");
    addFilteredElementAttribute("td", "valign");
    addFilteredElementAttribute("colgroup", "align");
    addFilteredElementAttribute("col", "align");
    addFilteredElementAttribute("thead", "align");
    addFilteredElementAttribute("tfoot", "align");
    addFilteredElementAttribute("tbody", "align");
    addFilteredElementAttribute("tr", "align");
    addFilteredElementAttribute("th", "align");
    addFilteredElementAttribute("td", "align");
    addFilteredElementAttribute("div", "align");
    addFilteredElementAttribute("p", "align");
    addFilteredElementAttribute("h1", "align");
    addFilteredElementAttribute("h2", "align");
    addFilteredElementAttribute("h3", "align");
    addFilteredElementAttribute("h4", "align");
    addFilteredElementAttribute("h5", "align");
    addFilteredElementAttribute("h6", "align");
    addFilteredElementAttribute("hr", "align");
    addFilteredElementAttribute("option", "selected");
    addFilteredElementAttribute("option", "disabled");
    addFilteredElementAttribute("option", "readonly");
    addFilteredElementAttribute("select", "multiple");
    addFilteredElementAttribute("select", "disabled");
    addFilteredElementAttribute("input", "checked");
    addFilteredElementAttribute("input", "disabled");
    addFilteredElementAttribute("input", "readonly");
    addFilteredElementAttribute("optgroup", "disabled");
    addFilteredElementAttribute("textarea", "disabled");
    addFilteredElementAttribute("textarea", "readonly");
    addFilteredElementAttribute("button", "disabled");
    addFilteredElementAttribute("button", "type");
    addFilteredElementAttribute("form", "method");
    addFilteredElementAttribute("bdo", "dir");
    addFilteredElementAttribute("param", "valuetype");
  }
  
  /**
   * Keys are element local names in lower case, and values are the attribute local names to
   * normalize. Lookups are exact and case-sensitive, so 'TD' would not match 'td'.
   */
  protected Map<String,Set<String>> attsByElementName = new HashMap<String,Set<String>>();
  
  private void addFilteredElementAttribute(String element, String attrName) {
    Set<String> names = attsByElementName.get(element);
    if (names == null) {
      names = new HashSet<String>();
      attsByElementName.put(element, names);
    }
    names.add(attrName);
  }
  
  private static final String SELECTED = "selected";
  private static final String DISABLED = "disabled";
  private static final String MULTIPLE = "multiple";
  private static final String READONLY = "readonly";
  private static final String CHECKED = "checked";

  /**
   * Looks up the element by localName only; the namespace uri and qName are not consulted. The
   * copy is made lazily: nothing is built until the first listed attribute is seen, then all
   * earlier attributes are copied and every later one is appended, so order is kept. For example,
   * for input with type="TEXT" then name="q", index 0 matches, a new list gets type="text", and
   * name="q" is appended after it.
   */
  public Attributes filterHtmlAttrs(String uri, String localName, String qName, Attributes atts) {
    Attributes returns = atts;
    Set<String> filterAttNames = attsByElementName.get(localName);
    if (filterAttNames != null) {
      // review the attributes
      AttributesImpl filteredAtts = null;
      for (int attIndex = 0; attIndex < atts.getLength(); attIndex++) {
        String attName = atts.getLocalName(attIndex);
        if (filterAttNames.contains(attName)) {
          // we are to filter out
          if (filteredAtts == null) {
            // we need to create the attrs
            returns = filteredAtts = new AttributesImpl();
            // copy what we have
            for (int copyIndex = 0; copyIndex < attIndex; copyIndex++) {
              // Replays the attributes passed over so far, which needed no change, with their
              // original URI, names, type and value.
              filteredAtts.addAttribute(//
                  atts.getURI(copyIndex),//
                  atts.getLocalName(copyIndex),//
                  atts.getQName(copyIndex),//
                  atts.getType(copyIndex),//
                  atts.getValue(copyIndex) //
              );
            }
          }
          // output the lower case of the value
          String value = ToLower(atts.getValue(attIndex));
          // Only the five boolean names get a default. A listed attribute such as align with an
          // empty value stays empty, and a null value stays null for it.
          if (value == null || value.length() == 0) {
            // handle implied values that
            // are not lowercase
            if (attName.equals(SELECTED)) {
              value = SELECTED;
            } else if (attName.equals(DISABLED)) {
              value = DISABLED;
            } else if (attName.equals(MULTIPLE)) {
              value = MULTIPLE;
            } else if (attName.equals(READONLY)) {
              value = READONLY;
            } else if (attName.equals(CHECKED)) {
              value = CHECKED;
            }
          }
          // output the attribute
          filteredAtts.addAttribute(//
              atts.getURI(attIndex),//
              atts.getLocalName(attIndex),//
              atts.getQName(attIndex),//
              atts.getType(attIndex),//
              value//
          );
        } else {
          // Before the first match nothing is copied, because the original Attributes is still
          // what will be returned.
          if (filteredAtts != null) {
            // output the attribute 
            filteredAtts.addAttribute(//
                atts.getURI(attIndex),//
                atts.getLocalName(attIndex),//
                atts.getQName(attIndex),//
                atts.getType(attIndex),//
                atts.getValue(attIndex)//
            );
          }
        }
      }
    }
    // This is atts itself when the element is unlisted or none of its attributes are listed, so
    // the common case makes no copy.
    return returns;
  }
  
  protected String ToLower(String string) {
    // Locale.ENGLISH keeps the result independent of the default locale; under Turkish rules, for
    // example, 'I' would become a dotless i.
    return string != null ? string.toLowerCase(java.util.Locale.ENGLISH) : null;
  }
}
