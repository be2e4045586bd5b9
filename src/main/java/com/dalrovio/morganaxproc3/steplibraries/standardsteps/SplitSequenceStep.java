/*
 * Runs the split-sequence step, sorting each document on the "source" port into the "matched" or
 * the "not-matched" output. It does this by evaluating the "test" XPath expression against each
 * document in turn. The constructor builds the step signature once per instance, and
 * getImplementation returns a fresh runner that reads the port and options, compiles the
 * expression, classifies the documents and only then writes both output ports. If compiling or
 * evaluating fails, the runner raises an error and returns before any output is written.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * 
 * The XProc Split-Sequence Step.
 */
public class SplitSequenceStep extends AtomicXProcStep {
	
	/**
	 * Qualified name in the XProc namespace; the signature's type comes from it, and error reports
	 * read it back through theSignature.getType().
	 */
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "split-sequence");
	
	private final String Port_Matched = "matched";
	private final String Port_Not_Matched = "not-matched";
	
	private final QName Option_Initial_Only = new
			QName("initial-only");
	private final QName Option_Test = new
			QName("test");
	
	private final StepSignature theSignature = new StepSignature();
	
	SplitSequenceStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Any_Mediatype));
		theSignature.addOutputPort(new PortDeclaration(Port_Matched , true, true, MediatypeChecker.Any_Mediatype));
		theSignature.addOutputPort(new PortDeclaration(Port_Not_Matched , true, false, MediatypeChecker.Any_Mediatype));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Initial_Only,
						false, SequenceType.BOOLEAN_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Test, true, SequenceType.STRING_ONE));
	}
	
	@Override
	public StepSignature getSignature() {
		return this.theSignature;
	}



	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {

			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				List<XProcDocument> documents = getXProcDocuments(controller, "source");
				String expression = getOptionValue(controller, Option_Test).getStringValue();
				// When "initial-only" is not supplied, the supplied default XS_Boolean.FALSE is
				// used, so every document is tested on its own.
				boolean initialOnly = ((XS_Boolean) getOptionValue(controller, Option_Initial_Only, XS_Boolean.FALSE)).getBooleanValue();

								
				// The expression is compiled once and reused for every document; prefixes resolve
				// against the namespace context recorded for the "test" option, and its base URI
				// comes from that option.
				XPathSelector expr = null;
				try {					
					expr = getXPathEngine(controller).compile(expression,
							getBaseURI(controller, Option_Test),
							null,
							null,
							new NamespaceResolver() {
		
								@Override
								public String getNamespaceForPrefix(
										String prefix) {
									return getStaticContext(controller).getNamespaceContext(Option_Test).getNamespaceURI(prefix);
								}
						});
				} catch (XPathException e) {
					// A compile failure is reported as XD0030 with the offending expression text,
					// and the step stops without putting anything on either port.
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
							theSignature.getType(), getStepName(controller),
							getLocator(controller), 
							"Error in XPathExpression '" + expression + "': " + e.getMessage(),
							getDynamicContext(controller).getNodeModel()));
					
					return;
				}
				
				// LinkedList keeps input order in both outputs; an empty source yields two empty
				// sequences.
				List<XProcDocument> matched = new LinkedList<XProcDocument>();
				List<XProcDocument> notmatched = new LinkedList<XProcDocument>();
				
				// Position counter starting at 1, passed together with documents.size(); with four
				// documents the four evaluations receive 1, 2, 3 and 4, each with 4.
				int i = 1;
				Iterator<XProcDocument> iter = documents.iterator();
				while (iter.hasNext()) {
					XProcDocument doc = iter.next();
					try {
						// The document's first representation item is the context for the
						// evaluation, and the result is reduced to its effective boolean value.
						if (XS_Boolean.effectiveBooleanValue(
								expr.select(doc.getRepresentation().first(), i++, documents.size(), null))) {
							matched.add(doc);
						} else {
							notmatched.add(doc);
							// Example: tests A=true, B=false, C=true, D=false. With initial-only,
							// matched is [A] and not-matched is [B, C, D]; without it, matched is
							// [A, C] and not-matched is [B, D].
							if (initialOnly) {
								/*
								 * if only the initial sequence of documents that match
								 * then the 'negative' class is simply all documents
								 * that occur after the first that does not match
								 */
								while (iter.hasNext()) {
									// Draining the iterator here also ends the outer loop, so no
									// later document is evaluated.
									notmatched.add(iter.next());
								}
							}
						}						
						
					} catch (XPathException e) {
						// An evaluation failure on any document is reported as XC0150 rather than
						// XD0030, and the documents already sorted are discarded.
						raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0150,
								theSignature.getType(), getStepName(controller),
								getLocator(controller), 
								"Error in XPathExpression '" + expression + "': " + e.getMessage(),
								getDynamicContext(controller).getNodeModel()));
						
						return;
					}
				}
				
				// Both ports are filled only after every document has been classified
				// successfully.
				putXProcDocuments(controller, "matched", matched);
				putXProcDocuments(controller, "not-matched", notmatched);
			}
			
		};
	}

}
