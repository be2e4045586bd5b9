/*
 * Declares one lookup that resolves an href against a base URI within a given URI space to a
 * Source, with bad URIs and I/O failures as checked exceptions.
 */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.transform.Source;

/**
 * Interface to resolve resources to SAX sources.
 */
public interface SaxSourceResolver {

    Source resolveSource(String href, String baseURI, MorganaPKG.UriSpaces uriSpaces)
            throws URISyntaxException, IOException;

}
