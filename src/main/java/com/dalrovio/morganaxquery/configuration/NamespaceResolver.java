package com.dalrovio.morganaxquery.configuration;

/**
 * A NamespaceResolver resolves namespace prefixes to corresponding namespace
 * URIs.
 */

public interface NamespaceResolver {

	String getNamespaceForPrefix(String prefix);

}
