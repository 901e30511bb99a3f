package com.bellelor.wrt.validator.css;

import org.w3c.css.css.StyleSheetParser;

/**
 * Creates StyleSheetParser instances with a given warning level.
 */
public class CSSParserFactory {

   /**
    * Each call returns a new parser with the given warning level already set.
    */
   public static StyleSheetParser createStyleSheetParser(int warningLevel) {
       StyleSheetParser returns = new StyleSheetParser();
       returns.setWarningLevel(warningLevel);

       return returns;
    }

}
