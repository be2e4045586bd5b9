/*
 * Defines the p:xinclude atomic step: a signature with one XML/HTML input port "source", one
 * XML/HTML output port "result" and two boolean options. The implementation reads the source
 * document and both options, with each option defaulting to false, and passes them to XIncluder.
 * The node XIncluder returns is written to "result" with the source document's properties. A
 * DynamicXProcError from the include is raised as it is; any other exception is wrapped in an
 * XC0029 error that names the exception class and its message.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.tools.XIncluder;

import javax.xml.namespace.QName;

public class XIncludeStep extends AtomicXProcStep {

	/**
	 * Step type in the XProc namespace; errors report it through theSignature.getType().
	 */
	private static final QName stepName = new QName("http://www.w3.org/ns/xproc", "xinclude");
	/**
	 * Option names have no namespace, so they match unprefixed option attributes.
	 */
	private static final QName Option_Fixup_XML_Base = new QName("fixup-xml-base");
	private static final QName Option_Fixup_XML_Lang = new QName("fixup-xml-lang");
	
	private final StepSignature theSignature;

		
	/**
	 * Package-private constructor; the signature is built once per step object and read by every
	 * implementation that getImplementation returns.
	 */
	XIncludeStep() {
		theSignature = new StepSignature();
		theSignature.setType(stepName);
	
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
		
		// Declared as dynamic options of type BOOLEAN_ONE, which is what the XS_Boolean casts in
		// run rely on.
		theSignature.addDynamicOption(new OptionDeclaration(Option_Fixup_XML_Base, false, SequenceType.BOOLEAN_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Fixup_XML_Lang, false, SequenceType.BOOLEAN_ONE));
	}
	
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}
	

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {

			@Override
			public void run(MessageSupplier stepParams) throws SuspendExecution {
				
				XMLDocument xdoc = getXMLDocument(stepParams, "source");
				// XS_Boolean.FALSE is the fallback when no value is supplied, so an unset option
				// turns the fixup off.
				boolean fixupXmlBase = ((XS_Boolean)this.getOptionValue(stepParams, Option_Fixup_XML_Base, XS_Boolean.FALSE)).getValue();
				boolean fixupXmlLang = ((XS_Boolean)this.getOptionValue(stepParams, Option_Fixup_XML_Lang, XS_Boolean.FALSE)).getValue();
				
				// The step type, step name, locator and dynamic context go to XIncluder so it can
				// build errors tied to this step instance.
				XIncluder xIncluder = new XIncluder(getDynamicContext(stepParams), getLocator(stepParams), theSignature.getType(), getStepName(stepParams));
				
				try {
					// The returned node replaces the source's representation, while the source
					// properties are copied unchanged onto the result document.
					ModelNode result = xIncluder.include(xdoc.getRepresentation(), xdoc.getValidURI(), fixupXmlBase, fixupXmlLang);
					putXMLDocument(stepParams, "result", xdoc.getProperties(), result);
				} catch (DynamicXProcError err) {
					raiseError(stepParams, err);
				} catch (Exception e) {
					raiseError(stepParams, 
						DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0029, theSignature.getType(),
								this.getStepName(stepParams), this.getLocator(stepParams), "Error of type '" + e.getClass().getSimpleName() + "': " + e.getMessage(), 
								this.getDynamicContext(stepParams).getNodeModel()));
				}
				
			}
		};
	}
}
