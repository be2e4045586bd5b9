package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;

/**
 * Resolves the URIs of fn:unparsed-text and its siblings to the text of the resource.
 */
public interface TextURIResolver {

    /**
     * @param encoding the encoding asked for, or null for the default
     * @throws XPathException if the resource cannot be read
     */
    String resolveText(URI absoluteURI, String encoding) throws XPathException;

}
