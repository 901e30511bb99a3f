/*
 * Reports SAX parse problems on standard output, one line each, as the severity in brackets, the
 * position formatted by LocatorFormatter, and the exception's localized message. The three handler
 * methods differ only in the prefix they pass to print. None of them rethrows, so these handlers
 * never stop a parse by themselves.
 */
package com.bellelor.sax;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Write the errors.
 * 
 * 
 */
public class ErrorPrinter implements ErrorHandler {
    private PrintWriter out = null;

    /**
     * Creates the writer on first use; subclasses can override this to send reports elsewhere.
     */
    protected PrintWriter getPrintWriter() {
        if (out == null) {
            out = new PrintWriter(new OutputStreamWriter(System.out));
        }
        return out;
    }

    protected void print(String prefix, SAXParseException exception) {
        PrintWriter out = getPrintWriter();
        // For example an error prints as "[error] " followed by the formatted position and the
        // message.
        out.println("[" + prefix
                + "] "
                + LocatorFormatter.getInstance().format(exception.getPublicId(), exception.getSystemId(),
                        exception.getLineNumber(), exception.getColumnNumber()) + " "
                + exception.getLocalizedMessage());
        // The writer is not auto-flushing, so each report is flushed at once to appear in order
        // with other output.
        out.flush();

    }

    /**
     * @param exception
     * @throws SAXException
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException exception) throws SAXException {
        print("warning", exception);

    }

    /**
     * @param exception
     * @throws SAXException
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException exception) throws SAXException {
        print("error", exception);

    }

    /**
     * @param exception
     * @throws SAXException
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        print("fatalError", exception);

    }



}
