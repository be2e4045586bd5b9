package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.CachedXProcLibrary;

/**
 * The invisible XML Step library.
 */
public class InvisibleXMLStepsLibrary extends CachedXProcLibrary {

	@Override
	public String getNamespaceURI() {
		// This library lives in the standard XProc namespace, not the Morgana one.
		return "http://www.w3.org/ns/xproc";
	}

	/**
	 * Reveals the atomic step.
	 * 
	 * @param name the step name
	 * @return the step, or <code>null</code> if it cannot be found.
	 */
	@Override
	public AtomicXProcStep revealAtomicStep(String name) {
		// Both names give the same kind of step, built fresh on each call; any other name returns
		// null.
		if ("ixml".equals(name) || "invisible-xml".equals(name)) {
			return new IXMLStep();
		} 
		return null;		
	}
	
}
