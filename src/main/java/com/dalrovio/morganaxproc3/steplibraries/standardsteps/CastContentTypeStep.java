/*
 * Relabels the single document on the source port with the media type given by the content-type
 * option and writes the converted document to result. The conversion is done by the document's own
 * cast method, which receives the dynamic context and an optional parameters map. The step itself
 * only validates the media type, then turns each failure of the cast into a dynamic error.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import javax.xml.namespace.QName;

public class CastContentTypeStep extends AtomicXProcStep {

	private final StepSignature theSignature=new StepSignature();
	static final QName theStepName=new QName("http://www.w3.org/ns/xproc","cast-content-type");
	private static final QName Option_ContentType=new QName("content-type");
	

	/**
	 * Both ports take any media type; content-type is a required single string, and the parameters
	 * option is an optional map.
	 */
	CastContentTypeStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Any_Mediatype));
		theSignature.addOutputPort(new PortDeclaration("result",false, true, MediatypeChecker.Any_Mediatype));
		theSignature.addDynamicOption(new OptionDeclaration(Option_ContentType, true, SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		
		return new AtomicXProcStepImplementation() {
			@Override
			public void run(final MessageSupplier mh) throws SuspendExecution {
				
				XProcDocument theDocument=this.getXProcDocument(mh, "source");
				// The value is checked with MediatypeChecker.checkMediatype before parameters are
				// read or any cast is tried; an invalid value raises XD0079.
				XS_String theAssignedType=(XS_String)getOptionValue(mh, Option_ContentType);
				
				// The option @content-type needs to be set to a valid media-type
				if (!MediatypeChecker.checkMediatype(theAssignedType.getStringValue())) {
					this.raiseError(mh,theSignature.getType(), XProcRuntimeException.DynamicErrors.XD0079, "Value of '@content-type' must be a valid media type, but is '" + theAssignedType + "'.", getDynamicContext(mh).getNodeModel());
					return;
				}
				
				// Only the first item of the parameters option is used; when the option is empty,
				// the empty map is passed to cast.
				Map theParameter=Map.EmptyMap;
				XdmSequence theParameters=this.getOptionValues(mh, AtomicXProcStep.Option_Parameters);
				if (!theParameters.isEmpty()) 
					theParameter=(Map)theParameters.first();
				
				XProcDocument theCastDocument=null;
				// Result is written only when cast returns normally. IllegalArgumentException,
				// taken as an unsupported conversion, raises XC0071 without a cause message; it
				// must be caught before the general Exception handler.
				try {
					theCastDocument=theDocument.cast(getDynamicContext(mh), theAssignedType,theParameter);
					putXProcDocument(mh, "result", theCastDocument);
				} catch (IllegalArgumentException e) {
					// Seems not to be supported at all
					raiseError(mh,theSignature.getType(), XProcRuntimeException.DynamicErrors.XC0071, "Cannot make '" + theDocument.getContentType() + "' to '" + theAssignedType + "'.", getDynamicContext(mh).getNodeModel());
					return;
				} catch (DynamicXProcError eX) {
					// An error raised inside cast is wrapped again with this step's type, name and
					// locator, so it is reported at this step.
					DynamicXProcError theError=new DynamicXProcError(eX,theSignature.getType(),getStepName(mh),getLocator(mh),getDynamicContext(mh).getNodeModel());
					this.raiseError(mh,theError);
					return;
				} catch (Exception e) {
					// Any other failure also raises XC0071, this time with the exception's message
					// appended.
					raiseError(mh,theSignature.getType(), XProcRuntimeException.DynamicErrors.XC0071, "Cannot make '" + theDocument.getContentType() + "' to '" + theAssignedType + "': " + e.getMessage(), getDynamicContext(mh).getNodeModel());
				}
				
				return;
			}
			

		};
	}
	

}
