/*
 * Resolves the XProc standard functions and some extension functions by name and arity. The
 * constructor builds one instance of each function bound to the given configuration and files it
 * under every label that function publishes. getFunction rebuilds the same label from the
 * requested QName and arity to find it. The map is filled once and holds no per-scope state.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxproc3.XProcConfiguration;

import java.util.HashMap;

import javax.xml.namespace.QName;

public class StandardXProcFunctionLibrary extends XProcFunctionLibraryManager {
	
	/**
	 * Keyed by "{namespace}local#arity". One function object sits under as many keys as it lists
	 * labels.
	 */
	private final HashMap<String,XProcFunction> theMap = new HashMap<String, XProcFunction>();

	public StandardXProcFunctionLibrary(XProcConfiguration config) {
		register(P_DocumentProperties.THE_LABELS, new P_DocumentProperties(config));
		register(P_DocumentProperty.THE_LABELS, new P_DocumentProperty(config));
		register(P_IterationPosition.THE_LABELS, new P_IterationPosition(config));
		register(P_IterationSize.THE_LABELS, new P_IterationSize(config));
		register(P_LookupURI.THE_LABELS, new P_LookupURI(config));
		register(P_SystemProperty.THE_LABELS, new P_SystemProperty(config));
		register(P_Urify.THE_LABELS, new P_Urify(config));
		register(P_VersionAvailable.THE_LABELS, new P_VersionAvailable(config));
		register(P_XPathVersionAvailable.THE_LABELS, new P_XPathVersionAvailable(config));
		register(P_FunctionLibraryImportable.THE_LABELS, new P_FunctionLibraryImportable(config));
		register(P_StepAvailable.THE_LABELS, new P_StepAvailable(config));
		register(MOX_getUnparsedEntities.THE_LABELS, new MOX_getUnparsedEntities(config));
		register(MOX_getNotations.THE_LABELS, new MOX_getNotations(config));
		register(MOX_System_Properties.THE_LABELS, new MOX_System_Properties(config));
	}
	
	/**
	 * A label that is already present is overwritten by HashMap.put, so the function registered
	 * last for that label wins.
	 */
	public void register(String[] theLabels, XProcFunction function) {
		for (String label:theLabels) {
			theMap.put(label, function);
		}
	}
	
	@Override
	public XPathFunction getFunction(QName functionName, int arity) {
		// A call to version-available with two arguments produces a key ending in "#2", which no
		// registered label has, so null comes back for an unknown function.
		return theMap.get(functionName.toString() + '#' + arity);
	}

	@Override
	public void newScope() {
		// We don't hold on status; Nothing to do.
	}

	@Override
	public void endScope() {
		// We don't hold on status; Nothing to do.
	}

}
