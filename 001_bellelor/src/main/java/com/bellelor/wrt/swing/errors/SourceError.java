/*
 * Holds one error message with an optional line and column position, built from plain values or a
 * SAX parse exception; a null position means unknown and is left out of toString. Setters are
 * protected, so only subclasses and same-package code can change a built error.
 */
package com.bellelor.wrt.swing.errors;

import org.xml.sax.SAXParseException;

public class SourceError implements java.io.Serializable, Cloneable {
    protected SourceError() {
    }

    /**
     * Values of zero or less count as unavailable and stay null, so (0, 5, "x") keeps only column
     * 5.
     */
    public SourceError(final int lineNum, final int charNum, final String msg) {
        this();
        if (lineNum > 0) {
            this.lineNumber = new Integer(lineNum);
        }
        if (charNum > 0) {
            this.characterNumber = new Integer(charNum);
        }
        this.message = msg;
    }

    /**
     * Stores the Integers as given, null or non-positive included, unlike the int constructor.
     */
    public SourceError(final Integer lineNum, final Integer charNum, final String msg) {
        this();
        this.lineNumber = lineNum;
        this.characterNumber = charNum;
        this.message = msg;
    }

    public SourceError(final Integer lineNum, final String msg) {
        this();
        this.lineNumber = lineNum;
        this.message = msg;
    }


    public SourceError(final String msg) {
        this();
        this.message = msg;
    }

    /**
     * SAX reports -1 for an unavailable position, so only positive values are kept.
     */
    public SourceError(SAXParseException parseException) {
        // Starts from the localized message, then fills in whichever positions are known.
        this(parseException.getLocalizedMessage());
        final int lineNo = parseException.getLineNumber();
        if (lineNo > 0) {
            this.lineNumber = new Integer(lineNo);
        }
        final int column = parseException.getColumnNumber();
        if (column > 0) {
            this.characterNumber = new Integer(column);
        }
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    protected void setLineNumber(final Integer newLineNumber) {
        lineNumber = newLineNumber;
    }

    public Integer getCharacterNumber() {
        return characterNumber;
    }

    protected void setCharacterNumber(final Integer newCharNumber) {
        characterNumber = newCharNumber;
    }

    public String getMessage() {
        return message;
    }

    protected void setMessage(final String newMessage) {
        message = newMessage;
    }

    public String toString() {
        final StringBuffer returns = new StringBuffer();
        if (lineNumber != null) {
            returns.append("Line(").append(lineNumber).append(") ");
        }
        if (characterNumber != null) {
            returns.append("Character(").append(characterNumber).append(") ");
        }
        returns.append(message);
        return returns.toString();
    }

    private Integer lineNumber;
    private Integer characterNumber;
    private String message;


    /**
     * Transfer flavor whose representation class is SourceError, with "Error Message" as its
     * human-readable name.
     */
    public static final java.awt.datatransfer.DataFlavor DATA_FLAVOR = new java.awt.datatransfer.DataFlavor(SourceError.class, "Error Message");
}
