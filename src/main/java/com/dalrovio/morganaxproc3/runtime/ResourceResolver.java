package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;

import java.net.URISyntaxException;

/**
 * Interface to resolve an href against a base URI to a resource descriptor.
 */
public interface ResourceResolver {

    /**
     * Resolves href against baseURI within the given URI space, and fails on malformed URIs.
     */
    public XProcFilesystem.ResourceDescriptor getResourceDescriptor(String href, String baseURI, MorganaPKG.UriSpaces uriSpace)
            throws URISyntaxException;

}
