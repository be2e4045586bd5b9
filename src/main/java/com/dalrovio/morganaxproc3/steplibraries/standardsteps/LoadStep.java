/*
 * Loads one document named by the href option and writes it to the result port. The constructor
 * builds the signature: one output port for any media type, a required href option, and optional
 * parameters, content-type and document-properties options. At run time the href is made absolute
 * and checked, and the optional content type is validated. An absent document-properties or
 * parameters option defaults to the empty map, and a DTD validation flag is read from the
 * parameters map. The dynamic context then performs the load.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import java.net.URI;

import javax.xml.namespace.QName;

public class LoadStep extends AtomicXProcStep {
	private final StepSignature theSignature = new StepSignature();
	/**
	 * Key looked up in the parameters map; only an xs:boolean true stored under this key turns on
	 * DTD validation.
	 */
	public static final XS_QName DTD_ValidateKey = new XS_QName(new QName("dtd-validate"));
	 
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "load");
	private static final QName Option_Href = new QName("href"); 
	private static final QName Option_ContentType = new QName("content-type"); 
	private static final QName Option_DocumentProperties = new QName("document-properties"); 
	 
	 
	/**
	 * Fills this instance's signature once; getSignature returns this same object.
	 */
	LoadStep() {
	 	theSignature.setType(theStepName);
	 	theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Any_Mediatype));

		theSignature.addDynamicOption(new OptionDeclaration(Option_Href, true, SequenceType.ANYURI_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
	 	theSignature.addDynamicOption(new OptionDeclaration(Option_ContentType, false, SequenceType.STRING_ZERO_OR_ONE));
	 	theSignature.addDynamicOption(new OptionDeclaration(Option_DocumentProperties, false, XProcCompiler.Optional_QNameMap));
	}
	
	public StepSignature getSignature() {
		return theSignature;
	}
	
	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				// getAbsoluteURI resolves the href option. An invalid result stops the step with
				// XD0064 before anything is written to the result port.
				XS_AnyURI theURI = getAbsoluteURI(controller, Option_Href);
				
				if(!theURI.isValidAbsoluteURI()) {
					raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0064, theSignature.getType(), getStepName(controller), getLocator(controller), "Value supplied for 'href' is not a valid URI: " + theURI.toString(), getDynamicContext(controller).getNodeModel()));
					return;
				}
				URI theGenuineURI = theURI.getAsURI();
				
				// Check if the mediatype is correct (if set)
				String theContentType = null;
				// The content type stays null when the option is absent or empty, and only the
				// first item is used. An unrecognised media type stops the step with XD0079.
				XdmSequence theContentTypeSequence = getOptionValue(controller, Option_ContentType);
				if(theContentTypeSequence != null && !theContentTypeSequence.isEmpty()) {
					theContentType = theContentTypeSequence.first().getStringValue();
					if(!MediatypeChecker.checkMediatype(theContentType)) {
						raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0079, theSignature.getType(), getStepName(controller), getLocator(controller), "Value 'content-type' is not correct: " + theContentType, getDynamicContext(controller).getNodeModel()));
						return;
					}
				}
				
				// If document-properties is not set, use the empty map as value
				XdmItem theDocProps = Map.EmptyMap;
				XdmSequence theDocPropsSequence = getOptionValue(controller, Option_DocumentProperties);
				if(theDocPropsSequence != null && !theDocPropsSequence.isEmpty()) {
					theDocProps  = (XdmItem) theDocPropsSequence;
				}
				
				// If parameters is not set, use the empty map as value
				XdmSequence theParameters = Map.EmptyMap;
				XdmSequence theParametersSequence = getOptionValue(controller, Option_Parameters);
				if(theParametersSequence != null && !theParametersSequence.isEmpty()) {
					theParameters = theParametersSequence;
				}
						
				// Check if we should validate the DTD.
				// To provide DTD validation, a Map-key "dtd-validate" should be set with a boolean value to indicate if we
				// should do DTD validation or not
				boolean theDTD_HasToBeValidated = false;
				// The flag stays false unless the key exists and the first item of its value is an
				// xs:boolean true; for example, an xs:string "true" leaves it false.
				if(((Map) theParameters.first()).contains(DTD_ValidateKey)) {
					XdmSequence theDTD_ValidateSeq = ((Map) theParameters.first()).get(DTD_ValidateKey);
					theDTD_HasToBeValidated = !theDTD_ValidateSeq.isEmpty() && theDTD_ValidateSeq.first() instanceof XS_Boolean && ((XS_Boolean) theDTD_ValidateSeq.first()).getBooleanValue();
				}
				
				try {
					// The dynamic context does the load itself, including media type handling and
					// DTD validation. A DynamicXProcError it throws is passed on through
					// raiseError, and nothing is written to result.
					putXProcDocument(controller, "result", getDynamicContext(controller).loadDocument(new XS_AnyURI(theGenuineURI), null, theContentType, null, theDocProps, theParameters, theDTD_HasToBeValidated, getLocator(controller), null));
				} catch (DynamicXProcError e) {
					raiseError(controller, e);
					return;
				}	
			}
		};
	}
}
