package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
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
import com.dalrovio.morganaxproc3.xpath.MatchEmitter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import javax.xml.namespace.QName;

@SuppressWarnings("serial")
public class RenameStep extends AtomicXProcStep {
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "rename");
	private static final XS_String Match_Default = new XS_String("/*");
	private static final QName Option_New_Name = new QName("new-name");
	
	private final StepSignature theSignature = new StepSignature();
	
	RenameStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Match, false, SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_New_Name, true, SequenceType.QNAME_ONE));
	}
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}
	
	@Override
	public AtomicXProcStepImplementation getImplementation() {
		
		return new AtomicXProcStepImplementation() {
			
			@Override
			public void run(final MessageSupplier controller)
					throws SuspendExecution {

				final XMLDocument	XMLsource = getXMLDocument(controller, "source");
				final String match = getOptionValue(controller, AtomicXProcStep.Option_Match, Match_Default).getStringValue();				
				final XS_QName 		newName = (XS_QName) getOptionValue(controller, Option_New_Name);
				
								
				XPathMatcher matcher = null;
				try {
					matcher = getXPathEngine(controller).
									compilePattern(match,null,null,
											getStaticContext(controller).getNamespaceContext(AtomicXProcStep.Option_Match));
				} catch (XPathException e) {
					// An invalid pattern is reported as XD0030, quoting the pattern, and returns
					// before anything is emitted.
					raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), 
							getLocator(controller), "Error in match XPath expression '"+match+"': "+e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				}
				// matcher is assigned inside a try, so it is not effectively final; this final
				// copy is what the emitter's renamesAttributeOf can capture.
				final XPathMatcher pattern = matcher;
				final XPathMatchProcessor mp = new XPathMatchProcessor(matcher,XMLsource.getValidURI(), new MatchAdapter() {

					// Holds the parent element of the last renamed attribute; element and
					// processing-instruction matches reset it to null.
					ModelNode matchedElement = null;
					
					@Override
					public boolean matchedElement(XPathMatchProcessor matchProcessor,
							ModelNode n) throws DynamicXProcError {
						try {
							matchedElement = null;
							matchProcessor.getEmitter().startElement(newName, null);
							
							// Each attribute goes back through the processor, so one that the
							// pattern also matches is renamed by matchedAttribute, and the others
							// reach unmatchedAttribute below.
							for (XdmItem a : n.getAxis(ModelNode.NodeAxis.ATTRIBUTE)) {
								matchProcessor.process((ModelNode) a);
							}
							matchProcessor.getEmitter().addNamespaces(n.getNamespaceNodes());
							return true;
						} catch (XPathException e) {
							return false;
						}
					}
					
					@Override
					public void matchedAttribute(XPathMatchProcessor matchProcessor,
							ModelNode n) throws DynamicXProcError {
						try {
							// When two attribute matches follow each other on the same parent, for
							// example "@a|@b" on <e a="1" b="2"/>, the second raises XC0023.
							boolean sameElement = (matchedElement != null && matchedElement == n.getParent());
							if (sameElement) {
								throw DynamicXProcError.makeError(DynamicErrors.XC0023, 
										theSignature.getType(), getStepName(controller), getLocator(controller), "Cannot rename two matched attributes on the same element.", getDynamicContext(controller).getNodeModel());							
							}
							matchProcessor.getEmitter().addAttribute(newName, n.getXS_StringValue());													
							matchedElement = n.getParent();
						} catch (XPathException e) {
						} 
						
					}
					
					@Override
					public void matchedProcessingInstruction(XPathMatchProcessor matchProcessor,
							ModelNode n) throws DynamicXProcError {
						matchedElement = null;
						// A processing-instruction target cannot carry a namespace, so a new-name
						// such as p:x with p bound to a namespace raises XC0013 before anything is
						// emitted.
						if (!"".equals(newName.getValue().getNamespaceURI())) {
							throw DynamicXProcError.makeError(DynamicErrors.XC0013, 
									theSignature.getType(), getStepName(controller), getLocator(controller), "@new-name must have a null namespace if processing-instruction is matched.", getDynamicContext(controller).getNodeModel());
						}
						try {							
							matchProcessor.getEmitter().addProcessingInstruction(newName, n.getXS_StringValue());											
							
						} catch (Exception e) {
						}
						
					}
					
					@Override
					public void unexpectedNode(ModelNode n) throws DynamicXProcError {
						// Any other node kind that the processor routes here stops the run, and
						// the message names that kind.
						throw DynamicXProcError.makeError(DynamicErrors.XC0023, 
								theSignature.getType(), getStepName(controller), getLocator(controller), 
								"Cannot rename anything else than an element, an attribute or a processing-instruction, but found '"+n.getNodeKind().toString()+"'.", getDynamicContext(controller).getNodeModel());
					}
				}, new MatchEmitter() {				
					/**
					 * Add all unmatched attributes, except the new attribute name.
					 */
					
					@Override
					public void unmatchedAttribute(XPathMatchProcessor matchProcessor,
							ModelNode n) throws DynamicXProcError, XPathException {
						// Dropping the existing attribute that already has the new name means the
						// renamed attribute replaces it rather than clashing with it. Only done on an
						// element where another attribute is renamed.
						if (! n.getNodeName().equals(newName) || ! renamesAttributeOf(n.getParent())) {
							super.unmatchedAttribute(matchProcessor, n);
						}
					}

					// Tests each attribute of the element against the step's own pattern, in XSLT
					// 3 pattern mode, to find out whether one of them is being renamed.
					private boolean renamesAttributeOf(ModelNode element) throws XPathException {
						for (XdmItem a : element.getAxis(ModelNode.NodeAxis.ATTRIBUTE)) {
							if (pattern.match((ModelNode) a, null, CompilerCommons.PatternVersions.XSLT_3)) {
								return true;
							}
						}
						return false;
					}
					
				});
				// The result keeps the source's document properties. Step errors are raised as
				// they are, and other failures are wrapped as XD0030.
				try {
					ModelNode result = mp.match(XMLsource);
					putXMLDocument(controller, "result", XMLsource.getProperties(), result);
				} catch (DynamicXProcError d) {
					raiseError(controller, d);
				} catch (Exception e) {
					raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, 
							theSignature.getType(), getStepName(controller), getLocator(controller), 
							"Internal error of type '"+e.getClass().getSimpleName()+"': "+e.getMessage(), getDynamicContext(controller).getNodeModel()));
				}
			}
		};
	}
}
