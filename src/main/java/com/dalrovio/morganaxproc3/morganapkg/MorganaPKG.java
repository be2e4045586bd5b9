/*
 * Maps a textual URI-space name onto the UriSpaces enumeration.
 */
package com.dalrovio.morganaxproc3.morganapkg;

public class MorganaPKG {
    public enum UriSpaces {
        RESOURCE, XSLT, XQUERY, XPROC, XMLSCHEMA, RELAXNG, SCHEMATRON, NVDL, DTD, NVDL_SUBSCHEMA
    }

    public static UriSpaces parseURISpace(String uriSpace) {
        // Matching ignores surrounding whitespace and case, so " xslt " yields XSLT; unknown names
        // return null.
        String uriSpaceUpcase = uriSpace.trim().toUpperCase();
        for (UriSpaces ptr: UriSpaces.values()) {
            if (ptr.toString().equals(uriSpaceUpcase))
                return ptr;
        }
        return null;
    }
}
