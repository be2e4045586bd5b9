/*
 * Turns a module namespace, its location list and a base URI into sources to read.
 */
package com.dalrovio.morganaxquery.configuration;

import java.util.List;

import javax.xml.transform.stream.StreamSource;

public interface ModuleURIResolver {


    List<StreamSource> resolveModule(String targetNamespace, List<String> locations, String baseUri);

}
