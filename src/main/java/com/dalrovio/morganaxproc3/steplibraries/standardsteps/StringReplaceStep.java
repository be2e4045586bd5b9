/*
 * Replaces each node selected by the "match" pattern in one XML or HTML source with the string
 * value of the "replace" XPath expression, evaluated with that node as context. The pattern and
 * the expression are compiled first, and a failure in either stops the step with XD0030. An
 * XPathMatchProcessor then walks the source, calling back for each kind of matched node. Each
 * callback writes replacement text, or a replacement attribute value, through the processor's
 * emitter. The rebuilt tree is put on "result" with the source's properties.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_String;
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
import com.dalrovio.morganaxproc3.xpath.MatchImplementation;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import javax.xml.namespace.QName;

/**
 * The XProc string-replace-step.
 *
 */
public class StringReplaceStep
		extends AtomicXProcStep {
	
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "string-replace");
	
	private final StepSignature theSignature = new StepSignature();
		
	private static final QName Option_Replace = new QName("replace");
	
	StringReplaceStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false,
				true, MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false,
				true, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
		// Option_Match is not declared in this class, while Option_Replace is; both options are
		// required single strings.
		theSignature.addDynamicOption(new OptionDeclaration(Option_Match, true, SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Replace, true, SequenceType.STRING_ONE));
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
				XMLDocument src = this.getXMLDocument(controller, "source");
				
				String matchExpression = this.getOptionValue(controller, Option_Match).getStringValue();
				String replaceExpression = this.getOptionValue(controller, Option_Replace).getStringValue();
				
				XPathMatcher xpm = null;
				try {
					// The match option is compiled as a pattern with its namespace context passed
					// directly, unlike the replace expression, which also gets a base URI and
					// resolves prefixes through a callback.
					xpm = getXPathEngine(controller)
											.compilePattern(
													matchExpression,
													null,
													null,
													getStaticContext(controller).getNamespaceContext(Option_Match));
				} catch (XPathException e) {
					this.raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
							theSignature.getType(), getStepName(controller),
							getLocator(controller), 
							"Error in match XPath expression '" + matchExpression + "': " + e.getMessage(),
							getDynamicContext(controller).getNodeModel()));
					
					return;
				}
				
				XPathSelector selector;
				try {
					// Compiled once and reused for every matched node; prefixes resolve against
					// the namespace context recorded for the "replace" option.
					selector = getXPathEngine(controller)
							.compile(
									replaceExpression,
									getBaseURI(controller, Option_Replace),
									null,
									null,
									new NamespaceResolver() {								
										@Override
										public String getNamespaceForPrefix(String prefix) {
											return getStaticContext(controller).getNamespaceContext(Option_Replace).getNamespaceURI(prefix);								
								}
							});
				} catch (XPathException e) {	
						this.raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
								theSignature.getType(), getStepName(controller),
								getLocator(controller),
								"Error in XPath expression '" + Option_Replace + "': " + e.getMessage(),
								getDynamicContext(controller).getNodeModel()));
						
						return;
				}
				
				// The source's URI and the callbacks below drive the walk; the processor owns the
				// emitter that builds the output tree.
				XPathMatchProcessor mp = new XPathMatchProcessor(xpm, src.getValidURI(), new MatchImplementation() {
					
					// Shared by every node kind except attributes, it adds the replacement's
					// string value as a text node. For example, match "title/text()" with replace
					// "upper-case(.)" turns "Intro" into "INTRO".
					private void emitText(XPathMatchProcessor mp, ModelNode node) throws DynamicXProcError {
							
							try {
								mp.getEmitter().addText(new XS_String(
										selector.select(node).getStringValue()));
							} catch (XPathException e) {
								// Evaluation failures are rethrown as DynamicXProcError so they
								// travel out of the processor's walk to the catch around match.
								throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
										theSignature.getType(), getStepName(controller),
										getLocator(controller),
										"Error in XPath expression '" + Option_Replace + "': " + e.getMessage(),
										getDynamicContext(controller).getNodeModel());
							}
					}
					
					@Override
					public boolean matchedDocument(XPathMatchProcessor mp, ModelNode node) throws DynamicXProcError {
						// just replace the matched document with the replacement expression
						emitText(mp, node);
						// The same false answer is given here and for elements; the matched node
						// is represented in the output only by the text emitted just before.
						return false;
					}

					@Override
					public boolean matchedElement(XPathMatchProcessor mp, ModelNode node) throws DynamicXProcError {
						// just replace the matched element with the replacement expression
						emitText(mp, node);
						return false;
					}

					@Override
					public void matchedAttribute(XPathMatchProcessor mp, ModelNode node) throws DynamicXProcError {
					
						try {
							// An attribute keeps its node name, and only its value is replaced.
							// For example, match "@id" with replace "'x'" turns id="a1" into
							// id="x".
							mp.getEmitter().addAttribute(node.getNodeName(), new XS_String(
									selector.select(node).getStringValue()));
						} catch (XPathException e) {
							throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
									theSignature.getType(), getStepName(controller),
									getLocator(controller),
									"Error in XPath expression '" + Option_Replace + "': " + e.getMessage(),
									getDynamicContext(controller).getNodeModel());
						}
												
					}

					@Override
					public void matchedText(XPathMatchProcessor mp, ModelNode node) throws DynamicXProcError {
						emitText(mp, node);					
					}

					@Override
					public void matchedProcessingInstruction(XPathMatchProcessor mp, ModelNode node) throws DynamicXProcError {
						emitText(mp, node);					
					}

					@Override
					public void matchedComment(XPathMatchProcessor mp, ModelNode node) throws DynamicXProcError {
						emitText(mp, node);					
					}						
						
				});
				
				try {
				
					// Any Exception leaving the walk, including failures raised from the
					// callbacks, reaches the catch below and is reported as XD0030 with the
					// exception's class name.
					ModelNode result = mp.match(src);					
					
					// The source's properties are reused unchanged for the rebuilt document.
					this.putXMLDocument(controller, "result", src.getProperties(), result);
					
				} catch (Exception e) {
					this.raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
							theSignature.getType(), getStepName(controller),
							getLocator(controller),
							"Internal error (" + e.getClass().getName() + "): " + e.getMessage(),
							getDynamicContext(controller).getNodeModel()));

				}				
			}
			
		};
	}

}
