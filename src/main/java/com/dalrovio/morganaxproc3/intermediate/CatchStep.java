/*
 * Holds a p:catch branch of a try step during compilation. It carries a signature typed p:catch
 * with an XML input port named "error", plus the error names it catches. It contributes no MoPL
 * step of its own.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class CatchStep extends NonStepWrapper {
	
	private final static QName TheType = new QName("http://www.w3.org/ns/xproc","catch", "p");
	
	/**
	 * Error names given at construction. The list may be null, and getStringList then returns null
	 * too.
	 */
	private final List<QName> theQNameList;
	private final StepSignature theSignature = new StepSignature();

	public CatchStep(TryStep parent, CommonAttributes commonAttributes, String uniqueId
			, List<QName> errorList, XProcEventSourcePosition sourcePosition, StaticXProcContext staticContext
			, XProcConfiguration aConfiguration) {
		super(parent, commonAttributes, uniqueId, sourcePosition, staticContext, aConfiguration);
		getSignature().setType(TheType);
		getSignature().addInputPort(new PortDeclaration("error", false, true, MediatypeChecker.XML_Mediatype));
		theQNameList = errorList;
	}
	
	public List<QName> getQNameList() {
		return theQNameList;
	}
	
	/**
	 * Converts each non-null name with QName.toString(), giving "{uri}local", or just the local
	 * part when there is no namespace. Null entries are dropped, so the result can be shorter than
	 * the input list.
	 */
	public List<String> getStringList() {
		if (theQNameList == null) {
			return null;
		}
		List<String> result = new ArrayList<String>(theQNameList.size());
		for (QName error:theQNameList) {
			if (error != null) {
				result.add(error.toString());
			}
		}
		return result;
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	/**
	 * The result is null, not an empty list, so a caller collecting steps must handle null.
	 */
	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext pipelineContext, MoPLPipeline containingPipeline) {
		// This class does not provide a step of its own.
		return null;
	}

}
