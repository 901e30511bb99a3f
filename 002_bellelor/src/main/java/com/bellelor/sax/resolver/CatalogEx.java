/*
 * Extends the Apache XML resolver catalog so that parsing all catalogs runs only once until the
 * catalog's content changes, and adds methods that list the public, system and URI identifiers it
 * holds. A flag is set after a successful full parse and cleared by every parse or add override,
 * so the next listing call parses again. Each listing method first forces that parse and logs any
 * failure instead of throwing it. It then filters the entry list by entry type.
 */
package com.bellelor.sax.resolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogEntry;
import org.apache.xml.resolver.CatalogException;
import org.apache.xml.resolver.CatalogManager;

public class CatalogEx extends Catalog
{

    private Logger LOGGER = Logger.getLogger(CatalogEx.class.getName());

    /** Constructor. */
    public CatalogEx()
    {
        super();
        LOGGER.fine("Constructed");
    }

    /** Constructor. */
    public CatalogEx(CatalogManager manager)
    {
        super(manager);
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.fine("Constructed for " + manager);
        }
    }

    /**
     * True only after parseAllCatalogs has completed without an exception, and false again after
     * any later parse or add call on this catalog.
     */
    private boolean isParsed = false;

    @Override
    public synchronized void parseAllCatalogs()
            throws MalformedURLException, IOException
    {
        // The flag is set only after the parent call returns, so if that call throws, the flag
        // stays false and the next call retries the whole parse.
        if (!isParsed)
        {
            super.parseAllCatalogs();
            isParsed = true;
        }
    }

    /**
     * Get a list of the public IDs defined in this catalog and in its
     * delegate catalogs.
     *
     * @return A list of public IDs.
     */
    public synchronized String[] getPublicIds()
    {
        // Parse failures are logged rather than thrown, so the result holds whatever entries were
        // loaded before the failure.
        parseCatalogs();
        LinkedList returns = new LinkedList();

        Iterator entries = catalogEntries.iterator();
        while (entries.hasNext())
        {
            CatalogEntry e = (CatalogEntry) entries.next();
            // For PUBLIC entries, argument 0 is the public identifier; SYSTEM and URI entries
            // below likewise hold their identifier in argument 0.
            if (e.getEntryType() == PUBLIC)
            {
                returns.add(e.getEntryArg(0));
            }
        }
        // Delegates are queried recursively after this catalog's own entries, so own ids come
        // first and duplicates across catalogs are kept. Items in the catalogs list that are not
        // CatalogEx are logged at FINE and skipped.
        for (Iterator catalogIterator = catalogs.iterator();
             catalogIterator.hasNext();)
        {
            Object o = catalogIterator.next();
            try
            {
                CatalogEx delegate = (CatalogEx) o;
                returns.addAll(Arrays.asList(delegate.getPublicIds()));
            }
            catch (ClassCastException cce)
            {
                LOGGER.log(Level.FINE, "Bad catalog " + o, cce);
            }
        }
        return (String[]) returns.toArray(new String[returns.size()]);
    }

    /**
     * Get a list of the system IDs defined in this catalog.
     *
     * @return A list of system IDs defined in this catalog file.
     */
    public synchronized String[] getSystemIds()
    {
        // Unlike getPublicIds, only this catalog's own entries are listed and delegate catalogs
        // are not searched; with no SYSTEM entries the result is a zero-length array.
        parseCatalogs();
        LinkedList returns = new LinkedList();

        Iterator entries = catalogEntries.iterator();
        while (entries.hasNext())
        {
            CatalogEntry e = (CatalogEntry) entries.next();
            if (e.getEntryType() == SYSTEM)
            {
                returns.add(e.getEntryArg(0));
            }
        }
        return (String[]) returns.toArray(new String[returns.size()]);
    }

    /**
     * Get a list of the URIs defined in this catalog.
     *
     * @return A list of URIs defined in this catalog file.
     */
    public synchronized String[] getURIds()
    {
        parseCatalogs();
        LinkedList returns = new LinkedList();

        Iterator entries = catalogEntries.iterator();
        while (entries.hasNext())
        {
            CatalogEntry e = (CatalogEntry) entries.next();
            if (e.getEntryType() == URI)
            {
                returns.add(e.getEntryArg(0));
            }
        }
        return (String[]) returns.toArray(new String[returns.size()]);
    }

    /**
     * Parse all catalogs, passing any failure to {@link #handleException}.
     */
    protected void parseCatalogs()
    {
        try
        {
            parseAllCatalogs();
        }
        catch (MalformedURLException ex)
        {
            // Both exception types go through handleException, so a subclass that overrides it
            // controls the policy for both.
            handleException(ex);
        }
        catch (IOException ex)
        {
            handleException(ex);
        }
    }

    /**
     * Log an exception raised while parsing catalogs.
     *
     * @param thrown the exception
     */
    protected void handleException(Throwable thrown)
    {
        LOGGER.log(Level.WARNING, "Unexpected exception occurred", thrown);
    }

    @Override
    protected synchronized void parseCatalogFile(String fileName)
            throws MalformedURLException, IOException, CatalogException
    {
        super.parseCatalogFile(fileName);
        // New content invalidates the parse-once flag, so the next parseAllCatalogs call runs the
        // parent's parse again; the other parse and add overrides below do the same.
        isParsed = false;
    }

    @Override
    public synchronized void parseCatalog(String aFile)
            throws MalformedURLException, IOException
    {
        super.parseCatalog(aFile);
        isParsed = false;
    }

    @Override
    public synchronized void addEntry(CatalogEntry entry)
    {
        super.addEntry(entry);
        isParsed = false;
    }

    @Override
    protected synchronized void addDelegate(CatalogEntry entry)
    {
        super.addDelegate(entry);
        isParsed = false;
    }

    @Override
    public synchronized void parseCatalog(URL aUrl) throws IOException
    {
        super.parseCatalog(aUrl);
        isParsed = false;
    }

    @Override
    public synchronized void parseCatalog(String mimeType, InputStream is) throws IOException, CatalogException
    {
        super.parseCatalog(mimeType, is);
        isParsed = false;
    }
}
