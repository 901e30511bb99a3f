package com.bellelor.wrt.validator;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stateless factory backed by java.net.URL; one shared instance serves all callers.
 */
public class DefaultURLFactory implements URLFactory
{

    /**
     * DefaultURLFactory singleton instance.
     */
    private static DefaultURLFactory urlFactory = new DefaultURLFactory();

    /**
     * Obtain the singleton instance of DefaultURLFactory.
     * @return an instance of DefaultURLFactory
     */
    public static URLFactory getInstance()
    {
        return urlFactory;
    }

    /**
     * Protected constructor for singleton access.
     */
    protected DefaultURLFactory()
    {
    }

    /**
     * Get a URL from the string form given.
     *
     * @param urlString the string specifying the URL
     * @return a URL object
     * @throws MalformedURLException thrown if the string is a bad URL.
     */
    @Override
    public URL getURL(String urlString) throws MalformedURLException
    {
        return new URL(urlString);
    }

    /**
     * Get a URL from the string form given and resolving relative to the base URL given.
     *
     * @param base the base URL to which the given string is relative.
     * @param link the string containing the URL.
     * @return a URL object.
     * @throws MalformedURLException thrown if the string is a bad URL.
     */
    @Override
    public URL getURL(URL base, String link) throws MalformedURLException
    {
        return new URL(base, link);
    }
}
