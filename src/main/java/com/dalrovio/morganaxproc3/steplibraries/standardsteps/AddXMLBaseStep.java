package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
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
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import java.util.Stack;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public class AddXMLBaseStep extends AtomicXProcStep {
	
	final static QName theStepName = new QName("http://www.w3.org/ns/xproc",
			"add-xml-base");

	private final StepSignature theSignature = new StepSignature();
	private static final QName Option_All = new QName("all");
	private static final QName Option_Relative = new QName("relative");

	AddXMLBaseStep() {

		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true,
				MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true,
				MediatypeChecker.XML_HTML_MediatypeChecker));
		
		theSignature.addDynamicOption(new OptionDeclaration(Option_All, false,
				SequenceType.BOOLEAN_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Relative, false,
				SequenceType.BOOLEAN_ONE));

				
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
	
				// Defaults are all false and relative true. With no options set, an element below
				// the document element gets a relative xml:base only where its base differs from
				// its parent's.
				final boolean all = ((XS_Boolean)getOptionValue(
						controller, Option_All, XS_Boolean.FALSE)).getBooleanValue();
				final boolean relative = ((XS_Boolean)getOptionValue(
						controller, Option_Relative, XS_Boolean.TRUE)).getBooleanValue();
				
				// XC0058 is raised and no result is written.
				if (all && relative){
					
					raiseError(controller, DynamicXProcError.makeError(
							XProcRuntimeException.DynamicErrors.XC0058,
							theSignature.getType(), getStepName(controller),
							getLocator(controller),
							"Error in step '" + theStepName.toString()
									+ "': Options 'all' and 'relative' cannot both be true.",
							getDynamicContext(controller).getNodeModel()));
					return;
					
				}
								
				// Fallback for the document element when that element reports no base URI.
				final String documentBase = input.getProperties().get(XProcDocument.TheBaseURIProperty).first().getStringValue();
				// One entry per element whose copy is still open; the top entry is the absolute
				// base of the element being written.
				final Stack<String> baseStack = new Stack<String>();
				
			
				XPathMatcher matcher = null;
				try {
					matcher = getXPathEngine(controller).compilePattern("//*", null, 
							null, getStaticContext(controller).getNamespaceContext(null));
				} catch (XPathException e) {	
					// cannot happen for the fixed pattern
				}
				XPathMatchProcessor matchProcessor = 
						new XPathMatchProcessor(matcher,
								input.getValidURI(), new MatchAdapter() {
									public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {

										try{

											processor.getEmitter().startElement(node.getNodeName(), node.getBaseURI());									
										
											// reproduce all existing attributes
											XdmItemIterator iterator = node.getAxis(
													ModelNode.NodeAxis.ATTRIBUTE).iterator();
											while(iterator.hasNext()){
												ModelNode attr = (ModelNode)iterator.next();
												// Existing xml:base attributes are never copied;
												// whatever base this element needs is written fresh
												// below.
												if (!(XProcCompiler.XML_BaseURI.equals(attr.getNodeName().getValue()))){										
													processor.process(attr);												
												}
											}
															
											// The document element always gets an absolute
											// xml:base, even when all is false.
											if (((ModelNode)node.getAxis(ModelNode.NodeAxis.PARENT).first()).getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE){														
												String b = node.getBaseURI().getStringValue();										
												if (b == null){
													b = documentBase;
												}
												processor.getEmitter().addAttribute(new XS_QName(XProcCompiler.XML_BaseURI), 
													new XS_String(b));
												baseStack.push(b);
											} else if (all) {																							
												String b = node.getBaseURI().getStringValue();										
												if (b == null){
													b = baseStack.peek();
												}
												processor.getEmitter().addAttribute(new XS_QName(XProcCompiler.XML_BaseURI), 
														new XS_String(b));
												baseStack.push(b);
											} else {
												String b = node.getBaseURI().getStringValue();
												if (b != null && !(baseStack.peek().equals(b))){
													if (relative){																													
														String b2 = getRelativePath(b, baseStack.peek(), "/");
														processor.getEmitter().addAttribute(new XS_QName(XProcCompiler.XML_BaseURI), new XS_String(b2));
														// The stack keeps the absolute base, not the
														// relative text, so this element's children are
														// compared against a full URI.
														baseStack.push(b);
													} else {
														processor.getEmitter().addAttribute(new XS_QName(XProcCompiler.XML_BaseURI), new XS_String(b));
														baseStack.push(b);
													}												
												} else {
													// Every branch pushes exactly one entry, and
													// re-pushing the parent's base keeps that true here,
													// so the pop below always removes this element's own
													// entry.
													baseStack.push(baseStack.peek());													
												}
											}
											processor.getEmitter().addNamespaces(node.getNamespaceNodes());
											
											// Children are handed to the processor from inside
											// this call, so this element's entry is still on top
											// of the stack while they are handled.
											iterator = node.getAxis(ModelNode.NodeAxis.CHILD).iterator();
											while(iterator.hasNext()){
												ModelNode child = (ModelNode)iterator.next();
												processor.process(child);
											}
											
											processor.getEmitter().endElement();
											
											baseStack.pop();

										}catch (XPathException e){
											// ignored
										}

										// False is returned in every case, including after a
										// caught XPathException.
										return false;
									}

									public void unexpectedNode(ModelNode node)
											throws DynamicXProcError {
										// nothing to do: the //* pattern only matches elements
									}
								});
				
				// Step errors raised by the adapter go to raiseError as they are; any other
				// exception becomes XD0030.
				try {
					putXMLDocument(controller, "result", 
							input.getProperties(),						
							matchProcessor.match(input));
				} catch (DynamicXProcError e) {
					raiseError(controller, e);
					return;
				} catch (Exception e) {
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
	
	/**
	 * Builds a path from basePath to targetPath by splitting both on pathSeperator and comparing
	 * segments from the start. The first run of equal segments is the common part. Each base
	 * segment after it, except the last, adds one ../ step, and the rest of the target is
	 * appended.
	 */
	public static String getRelativePath(String targetPath, String basePath, String pathSeperator) {
		// file:///a and file:/a name the same file: resolving gives the short form, so both get it.
		targetPath = targetPath.replaceFirst("^file:///", "file:/");
		basePath = basePath.replaceFirst("^file:///", "file:/");
					
		 // Both the base and the target keep trailing empty segments (limit -1).
		 String [] base = basePath.split(Pattern.quote(pathSeperator), -1);
		 String [] target = targetPath.split(Pattern.quote(pathSeperator), -1);

		 // Get The common part of path
		 String common = "";
		 // Counts the equal leading segments; common collects them, each followed by the
		 // separator.
		 int level = 0;
		 // Example: base file:/doc/b/x.xml splits into file:, doc, b, x.xml, and target
		 // file:/doc/a/y.xml splits into file:, doc, a, y.xml. Two segments match, so level is 2
		 // and common is file:/doc/.
		 for (int i=0 ; i< target.length && i<base.length; i++) {
		        if ( target[i].equals( base[i]) ) {
		            common = common + target[i] + pathSeperator;
		            level++;
		        } else {
		            break;
		        }
		 }
		             
		 // Unless the common part holds the whole scheme (and, after "//", the authority), the
		 // target is returned unchanged.
		 if (level < (base.length > 1 && base[1].isEmpty() ? 3 : 1)) return targetPath;
		
		 String backSteps = "";
		 
		 // steps up from the base to the common part
		 if (base.length == level){
			 // The whole base is a prefix of the target. For example, base a/b and target a/b/c
			 // give b/c. A base without a path, e.g. http://h for http://h/c, gives ./c.
			 backSteps = level == 3 && base[1].isEmpty() ? "." + pathSeperator : base[level-1] + pathSeperator;
		 } else {
			 // The last base segment is what the base points at and needs no step up. In the
			 // example, the remaining base segments b and x.xml give one ../, and appending
			 // a/y.xml yields ../a/y.xml.
			 for (int i=level; i<base.length-1;i++){
				 backSteps += ".." + pathSeperator;
			 }		 
		 }
		
		// Append remaining segments
		if (targetPath.length() > common.length()) {
			// Cuts common, which includes its trailing separator, from the front of the target.
			backSteps += targetPath.substring(common.length());
		}
		// Example: target file:/d/ and base file:/d/x leave nothing after the common part
		// file:/d/, so ./ is returned instead of an empty string.
		if (backSteps.isEmpty()) {
			backSteps = "." + pathSeperator;
		}
		
		return backSteps;
		
   }

	

}
