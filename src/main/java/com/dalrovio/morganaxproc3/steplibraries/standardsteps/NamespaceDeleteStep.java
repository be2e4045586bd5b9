/*
 * Removes the namespaces bound to a list of prefixes from the element and attribute names in a
 * document and writes the result. The prefixes option is split on whitespace, and each prefix is
 * turned into a namespace URI through the step's static context; an unbound prefix fails with
 * XC0108. A pattern matching all elements drives an XPathMatchProcessor. Its adapter re-emits each
 * element and its attributes, moving names in those namespaces to no namespace, and drops
 * namespace nodes for those URIs. Two attributes that end up with the same name fail with XC0109.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItemIterator;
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
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class NamespaceDeleteStep extends AtomicXProcStep {
	 
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "namespace-delete");
	private static final QName Option_Prefixes = new QName("prefixes"); 
	
	final StepSignature theSignature = new StepSignature();

	NamespaceDeleteStep() {
	 	theSignature.setType(theStepName);
	 	theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
	 	theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));

		theSignature.addDynamicOption(new OptionDeclaration(Option_Prefixes, true, SequenceType.STRING_ONE));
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
				XMLDocument theDocument = getXMLDocument(controller, "source");
				
				// The split is on runs of whitespace, so leading whitespace yields an empty first
				// entry; empty entries are skipped below.
				String[] thePrefixesStringArray = getOptionValue(controller, Option_Prefixes).getStringValue().split("\\s+");
				
				// Holds namespace URIs, not prefixes. Two prefixes bound to the same URI collapse
				// into one entry, and names are matched by URI whatever prefix the document uses.
				final Set<String> deleteNamespace = new HashSet<String>();
				for(String aPrefix : thePrefixesStringArray) {
					// Ignore empty string
					if(aPrefix.trim().length() != 0) {
						// Prefixes are looked up in the step's static context, not in the
						// namespace bindings of the source document.
						String theNamespaceURIForPrefix = getStaticContext(controller).getNamespaceForPrefix(aPrefix);
						if(theNamespaceURIForPrefix == null) {
							raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0108, theSignature.getType(), getStepName(controller), getLocator(controller), "Prefix '" + aPrefix + "' is not in-scope.",
									getDynamicContext(controller).getNodeModel()));
							return;
						}
						deleteNamespace.add(theNamespaceURIForPrefix);
					}
				}
				
				XPathMatcher theMatcher = null;
				try {
					// The pattern element() matches every element, so each element is handed to
					// matchedElement.
					theMatcher = getXPathEngine(controller).compilePattern("element()", null, null, getStaticContext(controller).getNamespaceContext(null));
				} catch(XPathException e) {
					// The fixed pattern "element()" is expected to always compile
				}
				
				MatchAdapter theAdapter = new MatchAdapter() {
					@Override
					public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
						try {
							// Create the element name, removing the namespace if needed
							QName theName = node.getNodeName().getValue();
							// An element in a deleted namespace keeps only its local name; for
							// example, x:para becomes para when x is listed.
							if(deleteNamespace.contains(theName.getNamespaceURI())) {
								theName = new QName(theName.getLocalPart());
							} else if("".equals(theName.getPrefix()) && deleteNamespace.contains(theName.getNamespaceURI())) {
								theName = new QName(theName.getLocalPart());
							}
							processor.getEmitter().startElement(new XS_QName(theName), null);

							// Add attributes, if any. Checking for attribute name collision
							XdmItemIterator theAttributeAxisIterator = node.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
							
							// Holds the names already emitted on this element. QName equality
							// ignores prefixes, so once x is removed, x:id and a plain id both
							// become id and collide.
							Set<QName> theAttributeQNames = new HashSet<QName>();
							while(theAttributeAxisIterator.hasNext()) {
								ModelNode theAttribute = (ModelNode) theAttributeAxisIterator.next();
								QName theAttributeQName = theAttribute.getNodeName().getValue();
								// Attribute names follow the same rule as the element name.
								if(deleteNamespace.contains(theAttributeQName.getNamespaceURI())) {
									theAttributeQName = new QName(theAttribute.getNodeName().getValue().getLocalPart());
								}
								if(theAttributeQNames.contains(theAttributeQName)) {
									throw DynamicXProcError.makeError(DynamicErrors.XC0109, theSignature.getType(), getStepName(controller), getLocator(controller), "Prefix of attribute cannot be removed because there would be two attributes with name '" + theAttributeQName.toString() + "'.", getDynamicContext(controller).getNodeModel());
								} else {
									theAttributeQNames.add(theAttributeQName);
								}								
								// The attribute value is copied unchanged; only its name may
								// change.
								processor.getEmitter().addAttribute(new XS_QName(theAttributeQName), theAttribute.getXS_StringValue()); 
							}

							// Add namespaces, if any, except those of the deleted prefixes
							for(ModelNode theNSPrefix : node.getNamespaceNodes()) {
								// A namespace node's string value is its URI, so this drops every
								// binding to a deleted URI, including a default namespace binding.
								if(!deleteNamespace.contains(theNSPrefix.getStringValue())) {
									processor.getEmitter().emit(theNSPrefix);
								}
							}
						} catch (XPathException e) {
							// An XPathException while reading the node makes the method return
							// false instead of raising an error.
							return false;
						}
						
						return true;
					}
					
					@Override
					public void unexpectedNode(ModelNode node) throws DynamicXProcError {
						// We can simply ignore any other matches
					}
				}; 
				XPathMatchProcessor theProcessor = new XPathMatchProcessor(theMatcher, theDocument.getValidURI(), theAdapter);
				
				try {
					// The output keeps the source's document properties. Any exception other than
					// DynamicXProcError is wrapped as XD0030 and names its class.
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
