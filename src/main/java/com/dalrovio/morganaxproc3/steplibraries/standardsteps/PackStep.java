/*
 * Wraps documents from the source and alternate ports in pairs, implementing the XProc p:pack
 * step. The two ports are read in order, and each round takes at most one document from each into
 * a new element named by the wrapper option. When one port runs out, the leftover documents of the
 * other are wrapped alone; for example, 3 sources and 1 alternate give 3 results, only the first
 * holding two children. All results are written to the result port together after the loop ends.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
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

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

@SuppressWarnings("serial")
public class PackStep extends AtomicXProcStep {

	private final StepSignature theSignature = new StepSignature();
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "pack");
	private static final String Port_Alternate = "alternate";
	private static final QName Option_Wrapper = new QName("wrapper");
	
	PackStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
		theSignature.addInputPort(new PortDeclaration(Port_Alternate, true, false, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.XML_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Wrapper, true, SequenceType.QNAME_ONE));
	}
	
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				Iterator<XProcDocument> sources = getXProcDocuments(controller, "source").iterator();
				Iterator<XProcDocument> alternates = getXProcDocuments(controller, Port_Alternate).iterator();
				XS_QName wrapper = (XS_QName)getOptionValue(controller, Option_Wrapper);
				
				List<XProcDocument> results = new LinkedList<>();
				try {
					while (sources.hasNext() || alternates.hasNext()) {
						// A fresh emitter per round makes each pair its own result document.
						ModelNodeEmitter emitter = getNodeModel(controller).newEmitter(null);
						
						emitter.startElement(wrapper, null);
						if (sources.hasNext()) {
							// Only the first item of each document's representation is emitted,
							// and it is cast to ModelNode.
							emitter.emit((ModelNode) sources.next().getRepresentation().first());
						}
						if (alternates.hasNext()) {
							emitter.emit((ModelNode) alternates.next().getRepresentation().first());
						}
						
						emitter.endElement();
						
						// Each result is labelled application/xml with an empty property map,
						// whatever the media types of its inputs.
						results.add(XProcDocument.makeXProcDocument("application/xml", Map.EmptyMap, emitter.getDocument(), null, null));
					}
					putXProcDocuments(controller, "result", results);
				} catch (XProcRuntimeException x) {
					// The error code and text of a runtime failure are carried over into a step
					// error, and because results are put only after the loop, a failed run puts
					// none.
					raiseError(controller, DynamicXProcError.makeError(x.getErrorCode(), x.getErrorText(), getNodeModel(controller)) );
				} catch (XPathException e) {
				}
			}
		};
	}

}
