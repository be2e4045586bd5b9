/*
 * Maps a collation URI to the Collation that implements it.
 */
package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxquery.XPathException;

public interface CollationURIResolver {


    Collation resolve(String uri) throws XPathException;

}
