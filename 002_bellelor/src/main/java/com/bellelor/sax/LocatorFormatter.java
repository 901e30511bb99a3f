/*
 * Builds a one-line text for a SAX position from the system ID, or the public ID if there is none,
 * followed by the line and column when known. A shared instance is returned by getInstance, and
 * the protected constructor leaves room for subclasses.
 */
package com.bellelor.sax;

import org.xml.sax.Locator;

/**
 * This is a formatter that will append all the SAX Locator semantics 
 * into a String.
 * 
 */
public class LocatorFormatter {
    private static LocatorFormatter locatorFormatter
     = new LocatorFormatter();
    public static LocatorFormatter getInstance(){
        return locatorFormatter;
    }
    protected LocatorFormatter() {
        super();
    }
    public String format( Locator locator ){
        if ( locator != null ){
            // A null locator gives the fixed text "Not Given".
            return format( locator.getPublicId(), locator.getSystemId(), locator.getLineNumber(),locator.getColumnNumber());
        } else {
            return "Not Given";
        }
    }
    public String format( String publicId, String systemId, int line, int col ){
        StringBuffer returns = new StringBuffer();
        String id = systemId;
        if ( id == null ){
            id = publicId;
            if ( id == null ){
                id = "Unknown";
            }
        }
        returns.append( id );    
        if ( line  != -1 ){
            returns.append(" Line(").append(line).append( ")");
        }
        if ( col  != -1 ){
            returns.append(" Column(").append( col ).append(")");
        }
        return returns.toString();
    }
}
