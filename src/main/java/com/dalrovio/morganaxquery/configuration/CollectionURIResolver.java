package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;

/**
 * Interface for implementing a collection URI resolver.
 * Provides support for the "collection" function in XPath and XQuery.
 */
public interface CollectionURIResolver {

    /**
     * Resolve a collection URI
     *
     * @param href the URI of the collection to be returned
     * @param theConfig the current XQuery configuration
     * @return a sequence representing the collection.
     */

    XdmSequence resolveCollection(URI href, XQueryConfiguration theConfig)
            throws XPathException;

}
