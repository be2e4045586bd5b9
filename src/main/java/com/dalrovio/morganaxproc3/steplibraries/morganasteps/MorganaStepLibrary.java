/*
 * Serves steps in the Morgana namespace by name: getStep builds one of three known steps on first
 * request and caches it in a static map shared by all library instances. Unknown names give null
 * and are not cached, so they are checked again on each request.
 */
package com.dalrovio.morganaxproc3.steplibraries.morganasteps;

import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.XProcLibrary;

import java.util.HashMap;

/**
 * The main library for the Morgana XProc3 implementation.
 *
 */
public class MorganaStepLibrary implements XProcLibrary {

	/**
	 * Static, so one cached instance per name is shared across every MorganaStepLibrary object.
	 */
	private static final HashMap<String,AtomicXProcStep> theLibrary = new HashMap<String,AtomicXProcStep>();
	
	@Override
	public String getNamespaceURI() {
		return "http://www.xml-project.com/morganaxproc";
	}

	@Override
	public AtomicXProcStep getStep(String name) {
		// Repeated requests for the same name return the same step instance.
		AtomicXProcStep ret = theLibrary.get(name);
		if (ret == null) {
			ret = revealAtomicStep(name);
			if (ret != null) {
				theLibrary.put(name, ret);
			}
		}
		return ret;
	}

	private static AtomicXProcStep revealAtomicStep(String name) {
		// Names must match exactly; any other name returns null.
		if ("empty-subpipeline-error".equals(name)) {
			return new EmptySubpipelineErrorStep();
		} else if ("add-unparsed-entities".equals(name)) {
			return new MOX_AddUnparsedEntitiesStep();
		} else if ("text-wrap-lines".equals(name)) {
			return new MOX_TextWrapLinesStep();
		}
		return null;		
	}
	
}
