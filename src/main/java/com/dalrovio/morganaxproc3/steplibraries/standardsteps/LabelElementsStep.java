/*
 * Implements the XProc label-elements step, which gives each element matched by the match pattern
 * an attribute holding the string value of the label XPath expression evaluated on that element.
 * run reads the options with their defaults, compiles the match pattern and the label expression,
 * and hands the document to an XPathMatchProcessor. That processor calls the MatchAdapter for each
 * match, and the adapter writes the element's start tag, attributes and namespaces to the
 * processor's emitter, then advances the counter exposed as $p:index. Compile and evaluation
 * failures become XProc dynamic errors.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.VariableBinding;
import com.dalrovio.morganaxproc3.compiler.DynamicVariableAndOptionProvider;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;
import com.dalrovio.morganaxquery.configuration.VariableDeclarationProvider;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import javax.xml.namespace.QName;

public class LabelElementsStep extends AtomicXProcStep {
	
	private final StepSignature theSignature = new StepSignature();
	
	static final QName theStepName=new QName("http://www.w3.org/ns/xproc","label-elements");
	
	/**
	 * The $p:index variable available to the label expression, numbering matched elements from 1.
	 */
	private static final QName VarName = new QName("http://www.w3.org/ns/xproc","index","p");
	
	private static final QName Option_Attribute = new QName("attribute");
	private static final QName Option_Label = new QName("label");
	private static final QName Option_Replace= new QName("replace");
	
	/**
	 * Defaults: the label attribute is xml:id, the label is an underscore plus the match position,
	 * the pattern "*" matches every element, and an existing attribute is replaced.
	 */
	private static final XS_QName Attribute_Default=new XS_QName(new QName("http://www.w3.org/XML/1998/namespace","id","xml"));
	private static final XS_String Label_Default=new XS_String("concat('_',$p:index)");
	private static final XS_String Match_Default=new XS_String("*");
	private static final XS_Boolean Replace_Default=XS_Boolean.TRUE;
	
	/**
	 * Shared by all instances of the step; every constructor call adds the $p:index declaration to
	 * it.
	 */
	private static final DynamicVariableAndOptionProvider VariableMap =new DynamicVariableAndOptionProvider(null);
	
	/**
	 * Source and result ports both accept only XML or HTML media types, and all four options are
	 * declared as not required.
	 */
	LabelElementsStep() { 
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source",false,true,MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result",false,true,MediatypeChecker.XML_HTML_MediatypeChecker));

		theSignature.addDynamicOption(new OptionDeclaration(Option_Attribute,false,SequenceType.QNAME_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Label,false,SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Match,false,SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Replace,false,SequenceType.BOOLEAN_ONE));
		
		// Declares $p:index as a single xs:integer, with no source position given (-1, -1).
		VariableBinding aVariableBinding =  
				new VariableBinding(null,new XProcEventSourcePosition(null,-1,-1),null);
		aVariableBinding.setName(VarName);
		aVariableBinding.setType(SequenceType.INTEGER_ONE);
		
		VariableMap.addVariableDeclaration(aVariableBinding);
		
		
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			
			// Matched-element counter starting at 1; each object returned by getImplementation has
			// its own.
			int matchPosition=1;
			
			XS_Integer getMatchPosition() {
				return XS_Integer.makeXS_Integer(matchPosition);
			}
			
			public void increaseMatchPosition() {
				this.matchPosition+=1;
			}
			
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				final XMLDocument theDocument=getXMLDocument(controller,"source");			
				// The option value is cast to xs:QName and unwrapped so it can be compared with
				// attribute names below.
				final QName attributeQName=((XS_QName)getOptionValue(controller,Option_Attribute,Attribute_Default)).getValue();		
				String labelExpression=getOptionValue(controller,Option_Label,Label_Default).getStringValue();
				String matchExpression=getOptionValue(controller,Option_Match,Match_Default).getStringValue();
				boolean replaceAttributes=((XS_Boolean)getOptionValue(controller,Option_Replace,Replace_Default)).getValue();
				
				XPathMatcher theMatch=null;
				XPathSelector theSelector=null;
				
				
				try {
					// The match pattern is compiled with the namespace context of the match
					// option; if that fails, the step raises XD0030 and produces no output.
					theMatch=getXPathEngine(controller).compilePattern(
							 matchExpression, null, null, getStaticContext(controller).getNamespaceContext(Option_Match));
				} catch (XPathException xpe) {
					DynamicXProcError error=DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
							getStepName(controller),
							getLocator(controller),
							"Error in match XPath expression '"+matchExpression+"': "+xpe.getMessage(),
							getDynamicContext(controller).getNodeModel());
					raiseError(controller, error);
					return;
				}
				
				
				try {
					// Compiled with $p:index declared as xs:integer and with prefixes resolved on
					// demand against the label option's namespace context.
					theSelector=getXPathEngine(controller).compile(labelExpression,
							getBaseURI(controller,Option_Label), 
							new VariableDeclarationProvider() {
								
								@Override
								public SequenceType getVariableType(QName name) {
									if (LabelElementsStep.VarName.equals(name)) return SequenceType.INTEGER_ONE;
									else return null;
								}
							}, null,						
							new NamespaceResolver() {
						@Override
						public String getNamespaceForPrefix(String prefix) {
							return getStaticContext(controller).getNamespaceContext(Option_Label).getNamespaceURI(prefix);
						}
					});
					
				} catch (XPathException xpe) {
					DynamicXProcError error=DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
							getStepName(controller),
							getLocator(controller),
							"Error in label's XPath expression '"+labelExpression+"': "+xpe.getMessage(),
							getDynamicContext(controller).getNodeModel());
					raiseError(controller, error);
					return;
				}
				
				// Final copy of the compiled selector so that the anonymous adapter below can use
				// it.
				final XPathSelector labelExpressionSelector=theSelector;
				
				// Returns the live counter for $p:index and null for any other variable.
				VariableValueProvider values=new VariableValueProvider() {
					public XdmSequence resolveVariable(QName name,
							XQueryConfiguration configuration) {
						if (LabelElementsStep.VarName.equals(name)) return getMatchPosition();
						else return null;
					}
				};
				
				
				XPathMatchProcessor theMatchProcessor=new XPathMatchProcessor(
						theMatch,theDocument.getValidURI(),new MatchAdapter() {
							
							// Rebuilds a matched element in the emitter: first its start tag with
							// the same name and base URI, then its attributes, then its namespace
							// nodes.
							public boolean matchedElement(XPathMatchProcessor ancestor,ModelNode currentNode) throws DynamicXProcError {
		
								try {
									ancestor.getEmitter().startElement(currentNode.getNodeName(), currentNode.getBaseURI());

									// The label is evaluated before the counter advances, so the
									// first matched element sees $p:index = 1, and with the
									// default label three matched elements get _1, _2 and _3. It
									// is evaluated even when an existing attribute will be kept.
									XdmSequence result=labelExpressionSelector.select(currentNode,values);
									boolean foundAttribute=false;
									XdmItemIterator subIterator=currentNode.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
									while (subIterator.hasNext()) {
										ModelNode theAttribute=(ModelNode)subIterator.next();
										// An attribute with the label's name is overwritten with
										// the label when replace is true and copied unchanged
										// otherwise; every other attribute is copied through the
										// processor.
										if (attributeQName.equals(theAttribute.getNodeName().getValue())) {
											foundAttribute=true;
											if (replaceAttributes) {
												ancestor.getEmitter().addAttribute(theAttribute.getNodeName(),
														new XS_String(result.getStringValue()));
											} else {
												ancestor.process(theAttribute);
											}
										} else {
											ancestor.process(theAttribute);
										}
									}
									// An element lacking the attribute always receives it,
									// whatever the replace option says.
									if (!foundAttribute) {								
										ancestor.getEmitter().addAttribute(new XS_QName(attributeQName),new XS_String(result.getStringValue()));
									}
									ancestor.getEmitter().addNamespaces(currentNode.getNamespaceNodes());						
									increaseMatchPosition();									
								} catch (XPathException xpe) {
									// An evaluation failure is thrown rather than raised here, so
									// it leaves the match processor and reaches the catch of
									// DynamicXProcError around the match call.
									throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
											theSignature.getType(),
											getStepName(controller),
											getLocator(controller),
											"Error in label's XPath expression '"+labelExpression+"': "+xpe.getMessage(),
											getDynamicContext(controller).getNodeModel());
								}								
								return true;
							}
							
							// Called by the match processor for a node it cannot handle as a
							// matched element; the XC0023 error names that node's kind.
							public void unexpectedNode(ModelNode currentNode) throws DynamicXProcError {
								throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0023,
										theSignature.getType(), 
										getStepName(controller),
										getLocator(controller),
										"An element node is expected, but a '"+currentNode.getNodeKind().toString()+"' was found.",
										getDynamicContext(controller).getNodeModel());								
							}
							
						});
						try {
							// The rewritten document keeps the source document's properties.
							putXMLDocument(controller,"result",theDocument.getProperties(),theMatchProcessor.match(theDocument));
						} catch (DynamicXProcError error) {
							// Errors thrown by the adapter arrive here as DynamicXProcError and
							// are raised unchanged; any other exception is wrapped as an XD0030
							// internal error naming its class.
							raiseError(controller, error);
						} catch (Exception thrown) {
							raiseError(controller,
									DynamicXProcError
											.makeError(
													XProcRuntimeException.DynamicErrors.XD0030,
													theSignature.getType(),
													getStepName(controller),
													getLocator(controller),
													"Internal error of type '"+thrown.getClass().getSimpleName()+"': "+thrown.getMessage(),
													getDynamicContext(controller).getNodeModel()));							
						}
			}
		};
	}
	
}
