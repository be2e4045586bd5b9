/*
 * Represents the finally branch of a try step: the constructor tags its own signature with the
 * p:finally type and declares an XML input port named "error". getSignature returns this class's
 * field, so the type and port go there and not into any signature kept by a superclass.
 * convertToMoPL returns null rather than a list of MoPL steps.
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

import java.util.List;

import javax.xml.namespace.QName;

public class FinallyStep extends NonStepWrapper {

	private final static QName TheType = new QName("http://www.w3.org/ns/xproc", "finally", "p") ;  
	private final StepSignature theSignature = new StepSignature() ;

	public FinallyStep(TryStep outerScope, CommonAttributes outerAttributes, String visibleName,
			XProcEventSourcePosition xProcEventSourcePosition, StaticXProcContext theContext,
			XProcConfiguration theConfiguration) {
		super(outerScope, outerAttributes, visibleName, xProcEventSourcePosition, theContext, theConfiguration);

		// Field initialisers run before this constructor body, so theSignature already exists when
		// getSignature is called here.
		getSignature().setType(TheType) ;
		getSignature().addInputPort(new PortDeclaration("error", false, true, MediatypeChecker.XML_Mediatype)) ;
	}

	
	
	@Override
	public StepSignature getSignature() {
		return theSignature ;
	}



	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext context, MoPLPipeline pipeline) {
		return null ;
	}
}
