package com.dalrovio.morganaxproc3.steplibraries;

/**
 * This class defines the method to reveal a step from a namespace (defined by the function getNamespaceURI)
 * from a known family.
 *
 */
public interface XProcLibrary {

	public String getNamespaceURI();
	/**
	 * Looks up a local name in this library's namespace. CachedXProcLibrary treats null as not
	 * found.
	 */
	public AtomicXProcStep getStep(final String localName);
	
}
