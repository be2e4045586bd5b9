/*
 * Adds one attribute, named and valued by the step's options, to every element the match pattern
 * selects in the source document, and writes the rewritten document to the result port. The
 * constructor declares the ports and options in the signature. getImplementation returns a runner
 * that reads the options, compiles the pattern, and hands an XPathMatchProcessor a MatchAdapter.
 * For each matched element the adapter writes the start tag with the new attribute first, then the
 * old attributes and the namespaces; a matched node that is not an element is an error. Step
 * errors thrown inside the adapter reach the runner's catch and are passed to raiseError.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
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
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import javax.xml.namespace.QName;

public class AddAttributeStep extends AtomicXProcStep {

	/**
	 * Built once per step object by the constructor; getSignature returns this same instance, and
	 * the runner reads its type for error reports.
	 */
	private final StepSignature theSignature = new StepSignature();

	final static QName theStepName = new QName("http://www.w3.org/ns/xproc",
			"add-attribute");
	
	private static final QName Option_AttributeName = new QName("attribute-name");
	private static final QName Option_AttributeValue = new QName("attribute-value");
	/**
	 * Used when the match option has no value, so by default only the document element gets the
	 * attribute.
	 */
	private static final XS_String Match_Default = new XS_String("/*");
	
	AddAttributeStep() {

		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true,
				MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true,
				MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Match, false,
				SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_AttributeName, true,
				SequenceType.QNAME_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_AttributeValue, true,
				SequenceType.STRING_ONE));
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

				XMLDocument input = getXMLDocument(controller, "source");
				String match = getOptionValue(controller, 
						Option_Match, Match_Default).getStringValue();

				// The casts rely on the option types declared in the constructor: a single QName
				// and a single string.
				XS_QName attname = (XS_QName)getOptionValue(controller, Option_AttributeName);
				XS_String attval = (XS_String)getOptionValue(controller, Option_AttributeValue);
				XPathMatcher matcher = null;
				
				try {
					// The pattern is resolved with the namespace bindings in scope for the match
					// option, so prefixes written in the pattern keep their meaning.
					matcher = getXPathEngine(controller).compilePattern(match, null, 
							null, getStaticContext(controller).getNamespaceContext(Option_Match));
				} catch (XPathException e) {	
					
					raiseError(controller, DynamicXProcError.makeError(
							XProcRuntimeException.DynamicErrors.XD0030,
							theSignature.getType(), getStepName(controller),
							getLocator(controller),
							"Error in match XPath expression '"+match+"': "+e.getMessage(),
							getDynamicContext(controller).getNodeModel()));
					// Returning here means nothing is written to the result port once the error
					// has been raised.
					return;

				}
				
				// Final copies so that the anonymous adapter below can read them.
				final QName attributeName = attname.getValue();
				final XS_String attributeValue = attval;
				XPathMatchProcessor matchProcessor = new XPathMatchProcessor(matcher,
						input.getValidURI(),  new MatchAdapter(){
					
					public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {

						try {

							// The element keeps its own name and base URI; only its attribute list
							// changes.
							processor.getEmitter().startElement(node.getNodeName(), node.getBaseURI());									
							
							QName toadd = null;
							// A namespaced name needs a new prefix when it has none, or when its
							// prefix is bound on this element to another URI, because reusing that
							// prefix would put the attribute in the wrong namespace. A name with
							// no namespace is used as given.
							if (!attributeName.getNamespaceURI().equals("")){
								if (attributeName.getPrefix().equals("") || !attributeName.getNamespaceURI().equals(node.getUriForPrefix(attributeName.getPrefix()))){
									// A prefix that the element already binds to the namespace is
									// reused before any prefix is generated.
									String prefix = node.getPrefixForURI(attributeName.getNamespaceURI());
									if (prefix != null){
										toadd = new QName(attributeName.getNamespaceURI(), attributeName.getLocalPart(), prefix);  
									} else {
										// find a generated prefix that is unbound or already bound to the namespace
										int c = 0;
										String pre = "pre_"+c;
										// Example: if pre_0 is bound to another URI and pre_1 is
										// unbound, the loop stops at pre_1. A pre_n already bound
										// to the same namespace is accepted too.
										while (node.getUriForPrefix(pre) != null && !node.getUriForPrefix(pre).equals(attributeName.getNamespaceURI())){
											pre = "pre_"+(++c);
										}
										toadd = new QName(attributeName.getNamespaceURI(), attributeName.getLocalPart(), pre);
									}
								} else {
									toadd = attributeName;
								}
							} else {
								toadd = attributeName;
							}
																																			
							// Checked after the prefix is resolved, so a name in the xmlns
							// namespace is caught whatever prefix it came with. The error is
							// thrown out of the adapter rather than returned.
							if ("xmlns".equals(toadd.getLocalPart()) || "http://www.w3.org/2000/xmlns/".equals(toadd.getNamespaceURI())){ 
								throw DynamicXProcError.makeError(
										XProcRuntimeException.DynamicErrors.XC0059,
										theSignature.getType(), getStepName(controller),
										getLocator(controller),
										"Attribute name must not be 'xmlns' or resolve to namespace 'http://www.w3.org/2000/xmlns/'.",
										getDynamicContext(controller).getNodeModel());							
							}
							
							// The new attribute is written before the copies of the old ones.
							processor.getEmitter().addAttribute(
									 new XS_QName(toadd), attributeValue);
							
							// reproduce all existing attributes (but may be overridden ...)
							XdmItemIterator iterator = node.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
							while(iterator.hasNext()){
								ModelNode attr = (ModelNode)iterator.next();
								// QName.equals compares the namespace URI and local part and
								// ignores the prefix. An existing attribute of the same name is
								// therefore dropped rather than written twice, and the new value
								// wins.
								if (!(attr.getNodeName().getValue().equals(toadd))){
									processor.process(attr);
								}
							}
							
							processor.getEmitter().addNamespaces(node.getNamespaceNodes());

							// Only the start tag, attributes and namespaces are written here; the
							// children and the end tag are not handled in this method.
							return true;

						}catch (DynamicXProcError e) {
							// Step errors such as XC0059 pass through unchanged; any other
							// exception is caught and reported as a false return.
							throw e;
						} catch (Exception e) {
							return false;
						}

					}

					@Override
					public void unexpectedNode(ModelNode node) throws DynamicXProcError {
											
						// Raised for any matched node that is not an element, such as a text node
						// selected by the pattern. The message names the node kind.
						throw DynamicXProcError.makeError(
								XProcRuntimeException.DynamicErrors.XC0023,
								theSignature.getType(), getStepName(controller),
								getLocator(controller),
								"Cannot add an attribute to a " + node.getNodeKind().toString(),
								getDynamicContext(controller).getNodeModel());							
					}
					
				});
				
				try {
					// The output keeps the input's document properties and carries the tree that
					// the match processor built.
					putXMLDocument(controller, "result", 
							input.getProperties(),						
							matchProcessor.match(input));
				} catch (DynamicXProcError e) {
					raiseError(controller, e);
					return;
				} catch (Exception e) {
					// Any exception that is not a step error becomes XD0030, with the exception's
					// class name in the message.
					raiseError(controller, DynamicXProcError.makeError(
							XProcRuntimeException.DynamicErrors.XD0030,
								theSignature.getType(), getStepName(controller),
								getLocator(controller),
								"Internal error of type '"+e.getClass().getSimpleName()+"': "+e.getMessage(),
								getDynamicContext(controller).getNodeModel()));							
					return;
				}
			}
		};
	}

}
