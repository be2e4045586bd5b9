package com.dalrovio.morganaxproc3.steplibraries;

import java.util.HashMap;

/**
 * This class implements a caching method for retrieving steps from a library.
 *
 */
public abstract class CachedXProcLibrary implements XProcLibrary {
	
	/**
	 * This cache is static, so it is shared by all subclasses and instances. It is keyed by library
	 * class and local name, without a namespace, and is an unsynchronized HashMap.
	 */
	private final static HashMap<String,AtomicXProcStep> theLibrary = new HashMap<String, AtomicXProcStep>();
	
	@Override
	public AtomicXProcStep getStep(final String localName) {
		final String key = getClass().getName() + ":" + localName;
		AtomicXProcStep step = theLibrary.get(key);
		if (step == null) {
			step = revealAtomicStep(localName);
			// Null results are not cached, so revealAtomicStep is asked again on the next lookup.
			if (step != null)
				theLibrary.put(key, step);
		}
		return step;
	}
	
	public abstract AtomicXProcStep revealAtomicStep(final String localName);
}
