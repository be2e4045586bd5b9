package com.dalrovio.morganaxproc3.steplibraries;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 *<p>This interface defines the default behaviour of a Morgana XProc step implemented in Java.
 * The step is invoked through the execute() method below. All input ports will be made available
 * as a list of XProc documents per port name, and all option values will be given as XDM values
 * per option name.</P>
 * 
 * <p>Other properties of the calling step are provided in the other arguments: you get the step name,
 * the locator of the step, and the dynamic context.</p>
 *
 * <p>This execute() method returns a list of documents for each output port name. Alternatively,
 * an InstallableStepException can be thrown, with or without an error code, or with an error
 * document, or a DynamicXProcError.
 * </p>
 *
 */


public interface InstallableStepImplementation {
	
	/**
	 * Maps are keyed by port name and option QName. The wrapper fills every declared input port
	 * and dynamic option, even when empty. Only ports present in the returned map receive output.
	 */
	public Map<String,List<XProcDocument>> execute (Map<String,List<XProcDocument>> inputPortValues, 
			Map<QName,XdmSequence> optionValues, 
			DynamicXProcContext dynamicContext, 
			String loggingStepName, MoPLLocator loggingLocator)
					throws InstallableStepException, DynamicXProcError;
	
	/**
	 * Returns a mutable one-element list, usable as a value in the output map.
	 */
	public static List<XProcDocument> makeSingletonList(final XProcDocument document) {
		final List<XProcDocument> result = new ArrayList<>(1);
		result.add(document);
		return result;
	}
	
}
