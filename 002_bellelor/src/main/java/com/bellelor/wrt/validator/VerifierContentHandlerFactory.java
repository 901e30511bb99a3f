package com.bellelor.wrt.validator;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Factory for content handlers that report problems to an error handler.
 */
public interface VerifierContentHandlerFactory
{
    /**
     * Returns a handler that reports its problems to errorHandler.
     */
    ContentHandler getContentHandler(ErrorHandler errorHandler)
            throws SAXException;
}
