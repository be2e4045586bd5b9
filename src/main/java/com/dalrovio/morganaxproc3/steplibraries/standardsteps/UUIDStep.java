package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * p:uuid step: generate and add a UUID at given location.
 * 
 */
public class UUIDStep extends AtomicXProcStep {

	private final StepSignature theSignature;
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "uuid");
	private static final XS_String Match_Default = new XS_String("/*");
	private static final QName Option_Version = new QName("version");

	UUIDStep() {
		theSignature = new StepSignature();
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true,
				MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true,
				MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));

		theSignature.addDynamicOption(new OptionDeclaration(Option_Match, false, SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false,
				XProcCompiler.Optional_QNameMap));
		theSignature
				.addDynamicOption(new OptionDeclaration(Option_Version, false, SequenceType.INTEGER_ZERO_OR_ONE));
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			@Override
			public void run(final MessageSupplier controller) throws SuspendExecution {

				// ports
				XMLDocument sourceDoc = getXMLDocument(controller, "source");

				// Options
				String matchPattern = getOptionValue(controller, Option_Match, Match_Default).getStringValue();
				// An absent version option yields the empty string, which keeps the default of 4
				// below.
				String versionString = getOptionValue(controller, Option_Version, XS_String.EMPTY_STRING)
						.getStringValue();
				int version = 4;
				// A non-numeric value such as "four" fails parsing and is reported as XC0060.
				if (!versionString.equals("")) {
					try {
						version = Integer.parseInt(versionString);
					} catch (NumberFormatException e) {
						raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0060, theSignature.getType(), getStepName(controller),
								getLocator(controller), "UUID version '" + versionString + "' is not supported.",
								getDynamicContext(controller).getNodeModel()));
						return;
					}
				}
				// Numeric versions other than 4, such as 1, are rejected with the same XC0060
				// error.
				if (version != 4) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0060, theSignature.getType(), getStepName(controller),
							getLocator(controller), "UUID version '" + version + "' is not supported.",
							getDynamicContext(controller).getNodeModel()));
					return;
				}

				// generate and add a UUID at given location
				XS_String uuidString = new XS_String(UUID.randomUUID().toString());

				// Prepare and run XPath evaluator
				XPathMatcher matcher = null;
				// The pattern is compiled once before matching. A syntax error is reported as
				// XD0030, naming the pattern.
				try {
					matcher = getXPathEngine(controller).compilePattern(matchPattern, null, null,
							getStaticContext(controller).getNamespaceContext(Option_Match));
				} catch (XPathException e) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
							getLocator(controller), "Error in match XPath expression '" + matchPattern + "': "
									+ e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				}

				// The processor takes the compiled matcher and the source's valid URI. Each
				// matched node is handed to the adapter below, which writes through the
				// processor's emitter.
				XPathMatchProcessor matchProcessor = new XPathMatchProcessor(matcher, sourceDoc.getValidURI(),
						new MatchAdapter() {
							@Override
							public boolean matchedDocument(XPathMatchProcessor processor, ModelNode node)
									throws DynamicXProcError {
								processor.getEmitter().addText(uuidString);
								return false;
							}

							@Override
							public boolean matchedElement(XPathMatchProcessor processor, ModelNode node)
									throws DynamicXProcError {
								processor.getEmitter().addText(uuidString);
								return false;
							}

							@Override
							public void matchedProcessingInstruction(XPathMatchProcessor processor, ModelNode node) {
								processor.getEmitter().addText(uuidString);
							}

							@Override
							public void matchedComment(XPathMatchProcessor processor, ModelNode node) {
								processor.getEmitter().addText(uuidString);
							}

							@Override
							public void matchedText(XPathMatchProcessor processor, ModelNode node) {
								processor.getEmitter().addText(uuidString);
							}

							@Override
							public void matchedAttribute(XPathMatchProcessor processor, ModelNode node)
									throws DynamicXProcError {
								// The attribute keeps its name, and the UUID becomes its value.
								processor.getEmitter().addAttribute(node.getNodeName(), uuidString);
							}

							@Override
							public void unexpectedNode(ModelNode node) throws DynamicXProcError {
								// Raised as XC0023, with a message naming the document node as the
								// node that cannot be replaced.
								throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0023, theSignature.getType(), getStepName(controller),
										getLocator(controller), "You cannot replace the document-node with a p:uuid.",
										getDynamicContext(controller).getNodeModel());
							}
						});

				try {
					// The tree built by the emitter becomes the result document, carrying the
					// source's properties.
					ModelNode output = matchProcessor.match(sourceDoc);
					putXMLDocument(controller, "result", sourceDoc.getProperties(), output);
				} catch (DynamicXProcError e) {
					// Errors already built as DynamicXProcError, such as the XC0023 from
					// unexpectedNode, are raised unchanged.
					raiseError(controller, e);
				} catch (Exception e) {
					// Morgana internal error
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
							getLocator(controller), "Internal error of type '" + e.getClass().getSimpleName() + "': "
									+ e.getMessage(), getDynamicContext(controller).getNodeModel()));
				}
			}
		};
	}
}
