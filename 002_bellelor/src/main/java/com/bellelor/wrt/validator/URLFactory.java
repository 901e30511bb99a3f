package com.bellelor.wrt.validator;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Interface implemented by URL factories.
 */
public interface URLFactory
{
    /**
     * Get a URL from the base and the link.
     *
     * @param base the base URL to which the link is relative.
     * @param link the string containing the URL.
     * @return a URL object.
     * @throws MalformedURLException thrown if the string is a bad URL.
     */
    URL getURL(URL base, String link)
            throws MalformedURLException;

    /**
     * Get a URL from the string form given.
     *
     * @param urlString the string specifying the URL
     * @return a URL object
     * @throws MalformedURLException thrown if the string is a bad URL.
     */
    URL getURL(String urlString)
            throws MalformedURLException;
}
