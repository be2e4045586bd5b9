package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;

/**
 * Implementations receive the active configuration with each call rather than holding one of their
 * own.
 */
public interface DocumentURIResolver {


    /**
     * Confirm if a document is available or not
     *
     * @param absoluteURI the URI of the document to be returned (this will be
     * an absolute URI).
     * @return true if the document is available
     */
    boolean isAvailable(URI absoluteURI, XQueryConfiguration config);    


    /**
     * Resolve a document URI
     *
     * @param absoluteURI the URI of the document to be returned (this will be
     * an absolute URI).
     * @return a ModelNode representing the document.
     * @throws XPathException if the URI cannot be resolved to a document.
     */
    ModelNode resolve(URI absoluteURI, XQueryConfiguration config) throws XPathException;

}
