/*
 * Moves names from one namespace URI to another across a whole XML or HTML document, implementing
 * the XProc p:namespace-rename step. run reads the source document and the from, to and apply-to
 * options, and rejects the XML and XMLNS namespaces with XC0014. It then walks the document with
 * an XPathMatchProcessor whose adapter rebuilds each element's name, attributes and namespace
 * declarations. The apply-to value decides whether element names, attribute names or both pass
 * through checkName, and two rewritten attributes with the same name stop the run with XC0092.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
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

import java.util.HashSet;

import javax.xml.namespace.QName;

@SuppressWarnings("serial")
public class NamespaceRenameStep extends AtomicXProcStep {
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "namespace-rename");
	private final static QName Option_From = new QName("from");
	private final static QName Option_To = new QName("to");
	private final static QName Option_Apply_To = new QName("apply-to");
	private final static XS_UntypedAtomic Apply_To_Default = new XS_UntypedAtomic("all");
	
	/**
	 * Only makeApply produces these values, and any unrecognised apply-to string ends up as
	 * attributes.
	 */
	private static enum Apply_Selection { all, elements, attributes };

	final StepSignature theSignature = new StepSignature();
	
	NamespaceRenameStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, 
				MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, 
				MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(Option_From, false, XProcCompiler.OneOrZeroXSAnyURI));
		theSignature.addDynamicOption(new OptionDeclaration(Option_To, false, XProcCompiler.OneOrZeroXSAnyURI));
		try {
			// concat declares XPathException, hence the surrounding try. The fourth argument lists
			// the three words that makeApply recognises.
			theSignature.addDynamicOption(new OptionDeclaration(Option_Apply_To, false, SequenceType.ANY_SEQUENCE,
				new XS_UntypedAtomic("all").concat(new XS_UntypedAtomic("elements")).concat(new XS_UntypedAtomic("attributes"))));
		} catch (XPathException e) {
		}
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
				final String 		from = getOptionValue(controller, Option_From, XS_String.EMPTY_STRING).getStringValue().trim();
				final String 		to = getOptionValue(controller, Option_To, XS_String.EMPTY_STRING).getStringValue().trim();
				final Apply_Selection apply = makeApply(getOptionValue(controller, Option_Apply_To, Apply_To_Default).getStringValue());
				
				// Names in these two reserved namespaces may not be moved in either direction, so
				// the step stops before producing any output.
				if ("http://www.w3.org/XML/1998/namespace".equals(from) ||
					"http://www.w3.org/XML/1998/namespace".equals(to) ||
					"http://www.w3.org/2000/xmlns/".equals(from) ||
					"http://www.w3.org/2000/xmlns/".equals(to) ) {
					
					raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0014, theSignature.getType(), getStepName(controller), 
							getLocator(controller), "Neither 'from' nor 'to' must resolve to XML namespace or XMLNS namespace.", getDynamicContext(controller).getNodeModel()));
					return;
				}
				
				XPathMatcher matcher = null;
				try {
					// The pattern "element()" matches every element, so each element of the
					// document reaches matchedElement below.
					matcher = getXPathEngine(controller).
									compilePattern("element()",null,null,getStaticContext(controller).getNamespaceContext(null));
				} catch (XPathException e) {
					
				}
				final XPathMatchProcessor mp = new XPathMatchProcessor(matcher,XMLsource.getValidURI(), new MatchAdapter() {
					
					
					
					// Returns the first prefix "_1", "_2", … that is not yet declared on the
					// element; for example, with _1 and _2 in scope the result is "_3".
					private String getNextPrefix(ModelNode e) {
						HashSet<String> present = new HashSet<String>();
						for (ModelNode n : e.getNamespaceNodes()) {
							present.add(n.getNodeName().getValue().getLocalPart());
						}
						int count = 1;
						while (present.contains("_"+count)) {
							count++;
						}
						return "_"+count;
					}

					/**
					 * @param name
					 * @param fromDefaultNS if true, names moved out of no namespace get namePrefix as their prefix
					 * @param namePrefix the prefix used when fromDefaultNS is true
					 */
					private XS_QName checkName(XS_QName name, boolean fromDefaultNS, String namePrefix) {
						QName result = name.getValue();
						if (!"".equals(from) && name.getValue().getNamespaceURI().equals(from)) {
							if (!"".equals(to)) {
								if (!"".equals(name.getValue().getPrefix())) {
									result = new QName(to, name.getValue().getLocalPart(), name.getValue().getPrefix());
								} else {
									result = new QName(to, name.getValue().getLocalPart());									
								}
							} else {
								result = new QName(name.getValue().getLocalPart());
							}
						} else if ("".equals(from)) {
							if ("".equals(result.getNamespaceURI())) {
								if (!fromDefaultNS || "".equals(to)) {
									result = new QName(to, name.getValue().getLocalPart());									
								} else {
									result = new QName(to, name.getValue().getLocalPart(), namePrefix);
								}
							}
						}
						
						return new XS_QName(result);
					}
					
					@Override 
					public boolean matchedElement(XPathMatchProcessor matchProcessor, ModelNode n) throws DynamicXProcError {
						try {
							// With apply-to="attributes", element names are copied unchanged.
							if (apply != Apply_Selection.attributes) {
								matchProcessor.getEmitter().startElement(checkName(n.getNodeName(), false, null), n.getBaseURI());
							} else {
								matchProcessor.getEmitter().startElement(n.getNodeName(), n.getBaseURI());
							}
							// Java QName equality ignores prefixes, so with from="urn:a" and to=""
							// the attributes a and p:a (p bound to urn:a) both become a and raise
							// XC0092.
							HashSet<QName> present = new HashSet<>();
							// The prefix is computed once per element, so every attribute moved
							// out of no namespace on this element shares it.
							String nextPrefix = getNextPrefix(n);
							for (XdmItem item : n.getAxis(ModelNode.NodeAxis.ATTRIBUTE)) {
								ModelNode a = (ModelNode) item;
								XS_QName attName = a.getNodeName();
								if (apply != Apply_Selection.elements) {
									attName = checkName(attName, true, nextPrefix);
								}
								if (present.contains(attName.getValue())) {
									throw DynamicXProcError.makeError(DynamicErrors.XC0092, 
											theSignature.getType(), getStepName(controller), getLocator(controller), "Attribute '"+attName.toString()+"' is already present.", getDynamicContext(controller).getNodeModel());
								}
								present.add(attName.getValue());
								matchProcessor.getEmitter().addAttribute(attName, a.getXS_StringValue());
								
							}
							// A declaration bound to from keeps its prefix but is rebound to to;
							// for example, xmlns:p="urn:a" becomes xmlns:p="urn:b" when from is
							// urn:a and to is urn:b.
							for (ModelNode nn : n.getNamespaceNodes()) {
								if (!nn.getStringValue().equals(from)) {
									matchProcessor.getEmitter().addNamespace(nn.getNodeName(), nn.getXS_StringValue());	
								} else {
									matchProcessor.getEmitter().addNamespace(nn.getNodeName(), new XS_String(to));									
								}
							}
							if (from.length() == 0) {
								matchProcessor.getEmitter().addNamespace(new XS_QName(new QName("","","")), new XS_String(to));
							}
							return true;
						} catch (DynamicXProcError d) {
							// Step errors such as XC0092 are rethrown so that run reports them
							// unchanged, and any other exception only makes this method return
							// false.
							throw d;
						} catch (Exception e) {
							return false;
						}
					}
					
					@Override
					public void unexpectedNode(ModelNode n) throws DynamicXProcError {
						
					}
					
				} );
				// Step errors are raised as they are, and any other failure is wrapped as XD0030
				// that names the exception's class.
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

	/**
	 * The value is compared exactly, so "elements" maps to elements, while "Elements" or any other
	 * unknown string maps to attributes.
	 */
	private Apply_Selection makeApply(String string) {
		if ("all".equals(string)) {
			return Apply_Selection.all;
		}
		if ("elements".equals(string)) {
			return Apply_Selection.elements;
		}
		return Apply_Selection.attributes;
	}
	
	

}
