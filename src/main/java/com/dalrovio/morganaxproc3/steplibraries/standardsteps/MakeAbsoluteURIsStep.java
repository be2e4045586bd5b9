/*
 * Rewrites the nodes selected by a match pattern so that their URI values become absolute, and
 * writes the rewritten XML or HTML document to result. The run method reads the source document,
 * takes the match pattern and the optional base-uri option, and compiles the pattern. It then
 * hands a MatchAdapter to an XPathMatchProcessor that copies the document. For matched attributes
 * and elements, the adapter resolves the node's string value against the base-uri option when it
 * is given, and otherwise against the node's own base URI. Matches on any other node kind end the
 * step with XC0023.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import java.net.URI;

import javax.xml.namespace.QName;

public class MakeAbsoluteURIsStep extends AtomicXProcStep {
	private final StepSignature theSignature = new StepSignature();
	 
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "make-absolute-uris");
	private static final QName OptionBaseURI = new QName("base-uri");
	private static final XS_String MatchDefault = new XS_String("");
	
	MakeAbsoluteURIsStep() {
	 	theSignature.setType(theStepName);
	 	theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
	 	theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));

		theSignature.addDynamicOption(new OptionDeclaration(Option_Match, true, SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(OptionBaseURI, false, XProcCompiler.OneOrZeroXSAnyURI));
	}
	
	public StepSignature getSignature() {
		return theSignature;
	}
	
	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				XMLDocument theDocument = getXMLDocument(controller, "source");
				
				String theMatch = getOptionValue(controller, Option_Match, MatchDefault).getStringValue();
				
				// base-uri is optional; when it is absent the variable stays null and each node's
				// own base URI is used instead.
				XS_AnyURI theBaseURI = getAbsoluteURI(controller, OptionBaseURI);
				URI theOptionBaseURI = null;
				
				if(theBaseURI != null) {
					if(!theBaseURI.isValidAbsoluteURI()) {
						raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0064, theSignature.getType(), getStepName(controller), getLocator(controller), "Base-URI is not valid", getDynamicContext(controller).getNodeModel()));
						return;
					}
					theOptionBaseURI = theBaseURI.getAsURI();
				}
				// A final copy is needed because the anonymous adapter below can only capture
				// effectively final locals, and theOptionBaseURI is assigned in two places.
				final URI optionBaseURI = theOptionBaseURI;

				XPathMatchProcessor theProcessor;
				XPathMatcher theMatcher;
				try {
					// The pattern is compiled with the namespace bindings in scope for the match
					// option. A compile failure ends the step with XD0030.
					theMatcher = getXPathEngine(controller).compilePattern(theMatch, null, null, getStaticContext(controller).getNamespaceContext(Option_Match));
				} catch (XPathException e) {
					raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller), "Error in match XPath expression '" + theMatch + "': " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				}
				theProcessor = new XPathMatchProcessor(theMatcher, theDocument.getValidURI(), new MatchAdapter() {
					// Document nodes report their document base URI and all other nodes their own
					// base URI; a missing one becomes an empty string instead of null.
					private String getBaseURI(ModelNode node) throws RuntimeException, XPathException {
						XS_AnyURI theBaseURI = null;
						if(node.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) {
							theBaseURI = node.getDocumentBaseURI();
						} else {
							theBaseURI = node.getBaseURI();
						}
						if(theBaseURI == null) {
							return "";
						}
						return theBaseURI.getStringValue();
					}
				
					// The base-uri option takes precedence over the node's base URI. Resolution
					// follows java.net.URI, so a base "/docs/a/b.xml" and a value "img/c.png" give
					// "/docs/a/img/c.png".
					private XS_String resolveURI(String theRelativeURI, ModelNode node) throws RuntimeException, XPathException {
						if(optionBaseURI != null) {
                            URI theURI = optionBaseURI.resolve(theRelativeURI);
							return new XS_String(theURI.toString());
						} else {
							URI theURI = URI.create(getBaseURI(node)).resolve(theRelativeURI);
							return new XS_String(theURI.toString());
						}
					}
					
					@Override
					public void matchedAttribute(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
						try {
							processor.getEmitter().addAttribute(node.getNodeName(), resolveURI(node.getStringValue(), node));
						} catch(Exception e) {
							throw DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller), "Error resolving URI of attribute: " + e.getMessage(), getDynamicContext(controller).getNodeModel());
						}
					}
				
					@Override
					public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
						try {
							processor.getEmitter().startElement(node.getNodeName(), node.getBaseURI());
							XdmItemIterator theAttributeAxisIterator = node.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
							while(theAttributeAxisIterator.hasNext()) {
								processor.process((ModelNode) theAttributeAxisIterator.next());
							}
							processor.getEmitter().addNamespaces(node.getNamespaceNodes());						
							processor.getEmitter().addText(resolveURI(node.getStringValue(), node));
							processor.getEmitter().endElement();
						} catch(Exception e) {
							// Errors already raised while processing attributes keep their own
							// code; every other exception is wrapped as XD0030.
							if(e instanceof DynamicXProcError) {
								throw (DynamicXProcError) e;
							}
							throw DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller), "Error resolving URI of element: " + e.getMessage(), getDynamicContext(controller).getNodeModel());
						}
						return false;
					}
				
					@Override
					public void unexpectedNode(ModelNode node) throws DynamicXProcError {
						// A pattern that matches any node that is neither an element nor an
						// attribute, for example a text node, is an error with XC0023 that names
						// the node kind.
						throw DynamicXProcError.makeError(DynamicErrors.XC0023, theSignature.getType(), getStepName(controller), getLocator(controller), "Step 'p:make-absolute-uris' must match element or attribute, but matched " + node.getNodeKind().toString(),
								getDynamicContext(controller).getNodeModel());
					}
				});
				try {
					// The copy keeps the source's document properties. A DynamicXProcError from
					// the adapter is reported as it is, and any other exception becomes an XD0030
					// internal error that names its class.
					putXMLDocument(controller, "result", theDocument.getProperties(), theProcessor.match(theDocument));
				} catch (DynamicXProcError e) {
					raiseError(controller, e);
					return;
				} catch (Exception e) {
					raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller), "Internal error of type '" + e.getClass().getSimpleName() + "': " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				}
			}
		};
	}

}
