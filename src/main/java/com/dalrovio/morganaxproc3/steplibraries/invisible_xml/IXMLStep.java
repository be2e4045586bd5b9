/*
 * Defines the invisible-xml step: the constructor builds a signature with an optional grammar
 * port, a source port, a result port and two options, and getImplementation wraps an execute
 * routine that reads them. execute fetches the connector from the dynamic context, takes zero or
 * one text/plain grammar and the first text/plain source document, and reads fail-on-error
 * (default true) and the parameters map. It then hands these and the context's node model to the
 * connector's parse. The returned node becomes one application/xml document on "result", and
 * connector failures are mapped to XProc dynamic error codes.
 */
package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.InstallableStepException;
import com.dalrovio.morganaxproc3.steplibraries.InstallableStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.WrappedStepImplementation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class IXMLStep extends AtomicXProcStep {

	/**
	 * Step type in the XProc namespace; the constructor sets it, so the step reports
	 * "invisible-xml" as its type.
	 */
	public static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "invisible-xml");

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------
	
	public IXMLStep() {
		theSignature.setType(theStepName);
		// execute also rejects any grammar whose content type is not exactly "text/plain", so
		// passing this port checker is not enough for a grammar to be used.
		theSignature.addInputPort(new PortDeclaration(GrammarPortName, true, 
				false, MediatypeChecker.TEXT_XML_MediatypeChecker));
		theSignature.addInputPort(new PortDeclaration("source", 
				false, true, SourcePortContent));
		theSignature.addOutputPort(new PortDeclaration("result", 
				false, true, MediatypeChecker.Any_Mediatype));
		// Declared as one boolean; execute still falls back to true when the value sequence is
		// empty.
		theSignature.addDynamicOption(new OptionDeclaration(FailOnErrorOption, false, SequenceType.BOOLEAN_ONE));
		// execute takes the first item of this option as the parameter map, or the empty map when
		// no value is present.
		theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
	}

	// -------------------------------------------------------------------------
	// Overrides
	// -------------------------------------------------------------------------	
	
	private StepSignature theSignature = new StepSignature();
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		// Each call returns a new wrapper around the shared signature; the wrapper supplies the
		// inputs, options and context that execute receives.
		return new WrappedStepImplementation(theSignature, new InstallableStepImplementation() {
			@Override
			public Map<String, List<XProcDocument>> execute(Map<String, List<XProcDocument>> inputs, 
					Map<QName, XdmSequence> options,
					DynamicXProcContext context, String stepName, MoPLLocator locator) throws InstallableStepException {
				
				InvisibleXMLConnector icon = context.getInvisibleXMLConnector();
				// Without a connector the step fails with XD0030 before any input is read.
				if (icon == null) {
					throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XD0030, "No connector for p:ixml found. Please check your config.");
				}
				
				// We need a grammar
				String grammar = null;
				{
					// No grammar leaves grammar as null, and that null is passed to parse
					// unchanged.
					List<XProcDocument> grammars = inputs.get(GrammarPortName);
					if (grammars.size() == 0) {
						// No grammar is OK
					} else if (grammars.size() == 1) {
						XProcDocument grammarDoc = grammars.get(0);
						// The content type must equal "text/plain" as a whole string.
						if (! "text/plain".equals(grammarDoc.getContentType()) ) {
							throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XD0030,
									"Can currently only handle grammar as text/plain, but found: " + grammarDoc.getContentType());	
						}
						grammar = grammarDoc.getStringValue();
					} else {
						// More than one grammar fails with XC0211; for two documents the message
						// ends "but 2 documents found."
						throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XC0211,
								"Port '"+GrammarPortName+"' expects zero or one grammar doc(s), but "+grammars.size()+" documents found.");
					}
				}
				
				// We need a source
				List<XProcDocument> sources = inputs.get("source");
				// Only the first source document is used; any others in the list are ignored.
				XProcDocument sourceDoc = sources.get(0);
				if (! "text/plain".equals(sourceDoc.getContentType()) ) {
					throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XD0030,
							"Can currently only handle source documents as text/plain, but found: " +
									sourceDoc.getContentType());
				}
				
				// Get options
				boolean failOnError = true;
				// The option map is expected to hold a sequence for this name; an empty sequence
				// keeps the default true.
				XdmSequence v = options.get(FailOnErrorOption);
				if (!v.isEmpty()) {
					failOnError = ((XS_Boolean) v).getBooleanValue();
				}
				
				// Get parameters
				com.dalrovio.morganaxdm.Map parameters = com.dalrovio.morganaxdm.Map.EmptyMap;
				XdmSequence seq = options.get(AtomicXProcStep.Option_Parameters);
				// An absent parameters value leaves the empty map, so parse always receives a map
				// object.
				if (!seq.isEmpty()) {
					parameters = (com.dalrovio.morganaxdm.Map) seq.first();
				}
										
				// Invoke iXML				
				try {
					// parse receives the grammar (possibly null), the source text, the parameters,
					// the node model for building the result, and the fail-on-error flag.
					ModelNode result = icon.parse(
							grammar, sourceDoc.getStringValue(), parameters, context.getNodeModel(), failOnError);
					// The parsed node is wrapped as application/xml with an empty property map.
					XProcDocument doc = XMLDocument.makeXProcDocument("application/xml",
							com.dalrovio.morganaxdm.Map.EmptyMap, result, null, null);
					// The output map holds one key, "result", bound to a list with exactly one
					// document.
					Map<String, List<XProcDocument>> m = new HashMap<String, List<XProcDocument>>();
					List<XProcDocument> list = new ArrayList<XProcDocument>();
					list.add(doc);
					m.put("result", list);
					return m;				
				} catch (InvisibleXMLException ixe) {
					// Error code Source_Document_Is_Unparsable (3) becomes XC0205; every other
					// code, including invalid or unsupported grammar, becomes XC0212.
					switch (ixe.getErrorCode()) {
					case InvisibleXMLException.Source_Document_Is_Unparsable:
						throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XC0205, ixe.getMessage());
					default:
						throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XC0212, ixe.getMessage());
					}							
				} catch (Exception e) {
					// Any other exception from parse or document creation becomes XD0030 prefixed
					// "iXML FAILED: "; exceptions thrown inside the earlier catch block are not
					// caught here.
					throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XD0030, "iXML FAILED: " + e.getMessage());					
				}
				
			}
		});
		
	}

	// -------------------------------------------------------------------------
	// Private
	// -------------------------------------------------------------------------	
	
	private static final MediatypeChecker SourcePortContent =
			MediatypeChecker.makeMediatypeChecker(new String[] {"*/*",
				"-application/xml",
				"-text/xml",
				"-application/xhtml+xml",
				"-*/*+xml",
				"-text/html"});
				
	/** Qname for the option "fail-on-error". */
	private static final QName FailOnErrorOption = new QName("fail-on-error");
	
	/** Name for the grammar port */
	private static final String GrammarPortName = "grammar";
	
}
