/*
 * Orders SAXParseExceptions by document ID, then line, then column, then message, comparing
 * strings with a primary-strength Collator and placing null strings last.
 */
package com.bellelor.sax;

import java.text.Collator;
import java.util.Comparator;

import org.xml.sax.SAXParseException;

/**
 * This comparator orders SAXParseExceptions by location,
 * then by message.
 * 
 */
public class SAXParseExceptionComparator implements Comparator {
    public SAXParseExceptionComparator() {
        super();
        // At PRIMARY strength, differences of case and accent are ignored, so "Error" and "error"
        // compare as equal.
        stringComparator.setStrength( Collator.PRIMARY);
    }
    public int compare( Object parseException1, Object parseException2 ){
        SAXParseException s1 = (SAXParseException)parseException1;
        SAXParseException s2 = (SAXParseException)parseException2;
        int returns = 0;
        String id1 = s1.getSystemId();
        String id2 = s2.getSystemId();
        // Public IDs are used only when both system IDs are null. If just one is null, the
        // non-null ID sorts first.
        if ( id1 == null && id2 == null ){
            String p1 = s1.getPublicId();
            String p2 = s2.getPublicId();
            returns = compare(p1,p2);
        } else {
            returns = compare(id1,id2);
        }
        if ( returns == 0 ){
            returns = s1.getLineNumber() - s2.getLineNumber();
            if ( returns == 0 ){
                returns = s1.getColumnNumber() - s2.getColumnNumber();
                if ( returns == 0 ){
                    returns = compare(s1.getMessage(),s2.getMessage());
                }
            }
        }
        return returns;
    }
    /**
     * For example, a null first string against "a" returns 1, so exceptions without an ID or
     * message end up after those that have one.
     */
    protected int compare( String s1, String s2 ){
        if ( s1 == null ){
            if ( s2 == null ){
                return 0;
            } else {
                return 1;
            }
        } else if ( s2 == null ){
            return -1;
        }
        return stringComparator.compare(s1, s2);
    }
    /**
     * The collator uses the default locale and is created once per comparator instance.
     */
    private Collator stringComparator = Collator.getInstance();
}
