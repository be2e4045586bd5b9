/*
 * Implements the XProc p:insert step. It copies one source document through a pattern-match
 * processor and splices the nodes of every insertion document around or inside each node the match
 * pattern selects. run compiles the match pattern, maps the position string to an InsertPosition,
 * and builds an XPathMatchProcessor whose MatchAdapter callbacks write to the processor's emitter.
 * The matched node kind decides which positions are legal: text, comment and
 * processing-instruction nodes take only before/after, and document nodes take only
 * first-child/last-child. Attribute or namespace matches raise XC0023. The output of proc.match
 * becomes the result document.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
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

import java.util.List;

import javax.xml.namespace.QName;

public class InsertStep extends AtomicXProcStep {
	
	InsertStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source",false,true,MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addInputPort(new PortDeclaration(Insertion_Port,true,false,MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result",false,true,MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Match,false,SequenceType.STRING_ONE));
		try {
			// The allowed values of position, in PositionValues index order; the option has no
			// declared default, and the caller rejects any other value with XD0019.
			final XdmSequence posseq =
			new XS_UntypedAtomic(PositionValues[0])
			.concat(new XS_UntypedAtomic(PositionValues[1]))
			.concat(new XS_UntypedAtomic(PositionValues[2]))
			.concat(new XS_UntypedAtomic(PositionValues[3]));

			theSignature.addDynamicOption(new OptionDeclaration(Option_Position,false,SequenceType.ANY_SEQUENCE,posseq));
		} catch (final XPathException e) { }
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

				// Every match re-emits the document node of each insertion document, in list
				// order, so the same insertions are repeated at each match.
				final XMLDocument source = (XMLDocument)getXProcDocument(controller, "source");
				final List<XProcDocument> insertion = getXProcDocuments(controller,Insertion_Port);
				
				final XS_String matchString= (XS_String)getOptionValue(controller, Option_Match, Default_Match);
				// The position option is read without a default; when it is null, Default_Position
				// ('after') is used instead. A value from an expression may be an xs:string.
				final XdmItem postext = getOptionValue(controller, Option_Position);
				String thispos;
				if (postext != null) {
					thispos = postext.getStringValue();
				} else thispos = Default_Position;
				
				// For example, the string "first-child" yields First_Child; the comparison is
				// exact and case-sensitive.
				final InsertPosition position = getInsertPosition(thispos);

				XPathMatcher matcher;
				// The pattern is compiled with the namespace context recorded for the match
				// option, so prefixes in it resolve as they did where the option was written. A
				// compile failure is reported as XD0030, and run returns without writing a result.
				try {
					matcher = getXPathEngine(controller)
							.compilePattern(matchString.getStringValue(),
									null, null, getStaticContext(controller).getNamespaceContext(Option_Match));
				} catch (final XPathException e) {
					raiseError(controller,
							DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(),
									getStepName(controller), getLocator(controller),
									"Error in match XPath expression '"+matchString.getStringValue()+"': "+e.getMessage(),
									getDynamicContext(controller).getNodeModel()));
					return;
				}
				// The callbacks below decide, for each matched node, what the emitter receives in
				// its place; unmatched nodes are handled by the processor itself.
				XPathMatchProcessor proc = new XPathMatchProcessor(matcher,source.getValidURI(), new MatchAdapter() {
					public void matchedText(final XPathMatchProcessor processor, final ModelNode node) throws DynamicXProcError {
						matchedNonParent(processor, node);
					}
					public void matchedComment(final XPathMatchProcessor processor, final ModelNode node) throws DynamicXProcError {
						matchedNonParent(processor, node);
					}
					public void matchedProcessingInstruction(final XPathMatchProcessor processor, final ModelNode node) throws DynamicXProcError {
						matchedNonParent(processor, node);
					}
					// Leaf nodes cannot hold children, so only before/after insert anything here.
					// For example, a matched comment with position 'before' and two insertion
					// documents emits doc1, doc2, then the comment.
					private void matchedNonParent(final XPathMatchProcessor processor, final ModelNode node) throws DynamicXProcError {
						try {
							if (position == InsertPosition.Before) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
							processor.getEmitter().emit(node);
							if (position == InsertPosition.After) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
						} catch (Exception e) { }
						// This check runs after the node has already been emitted, so the node
						// reaches the emitter before XC0025 is thrown for first-child or
						// last-child.
						if (position == InsertPosition.First_Child || position == InsertPosition.Last_Child) {
							throw DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XC0025, theSignature.getType(),
									getStepName(controller), getLocator(controller),
									"p:insert has matched "+node.getNodeKind().toString()+", so positions '"+PositionValues[0]+"' or '"+PositionValues[1]+"' are not allowed.",
									getDynamicContext(controller).getNodeModel());
						}
					}
					
					// A document node has no siblings, so before/after raise XC0024 before
					// anything is emitted. Otherwise the insertions go ahead of or after all of
					// its children, and false is returned in every non-error case.
					@Override
					public boolean matchedDocument(final XPathMatchProcessor processor, final ModelNode docnode) throws DynamicXProcError {
						if (position == InsertPosition.Before || position == InsertPosition.After) {
							throw DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XC0024, theSignature.getType(),
									getStepName(controller), getLocator(controller),
									"p:insert has matched document node, so positions '"+PositionValues[2]+"' or '"+PositionValues[3]+"' are not allowed.",
									getDynamicContext(controller).getNodeModel());
						}
						try {
							if (position == InsertPosition.First_Child) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
							// Children go back through processor.process, so matched descendants
							// get their own insertions, nested inside this one.
							final XdmItemIterator children = docnode.getAxis(ModelNode.NodeAxis.CHILD).iterator();
							while (children.hasNext()) {
								processor.process((ModelNode)children.next());
							}
							if (position == InsertPosition.Last_Child) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
						} catch (DynamicXProcError e) {
							// Errors from nested matches, such as XC0025 from a descendant text
							// node, are rethrown so they reach the catch in run.
							throw e;
						} catch (Exception e) { }
						return false;
					}
					
					// Rebuilds the matched element around the insertions in document order:
					// before, start tag, attributes, namespaces, first-child, children,
					// last-child, end tag, after. For example, <a><b/></a> with last-child and one
					// insertion <x/> yields <a><b/><x/></a>. It returns false in every case.
					@Override
					public boolean matchedElement(final XPathMatchProcessor processor, final ModelNode node) throws DynamicXProcError {
						try {
							if (position == InsertPosition.Before) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
							processor.getEmitter().startElement(node.getNodeName(), node.getBaseURI());
							// Attributes go through processor.process rather than being copied
							// directly, so the match pattern is also tested against them.
							XdmItemIterator attributes = node.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
							while (attributes.hasNext()) {
								processor.process((ModelNode)attributes.next());
							}
							processor.getEmitter().addNamespaces(node.getNamespaceNodes());
							if (position == InsertPosition.First_Child) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
							// Children are processed before the last-child insertions are emitted,
							// so those insertions follow any output that nested matches produce.
							final XdmItemIterator children = node.getAxis(ModelNode.NodeAxis.CHILD).iterator();
							while (children.hasNext()) {
								processor.process((ModelNode)children.next());
							}
							if (position == InsertPosition.Last_Child) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
							processor.getEmitter().endElement();
							if (position == InsertPosition.After) {
								for(int i=0;i<insertion.size();i++){
									processor.getEmitter().emit(insertion.get(i).getDocumentNode());
								}
							}
						} catch (final XPathException e) { }
						return false;
					}

					@Override
					public void unexpectedNode(final ModelNode node) throws DynamicXProcError {
						throw DynamicXProcError.makeError(
								XProcRuntimeException.DynamicErrors.XC0023, theSignature.getType(),
								getStepName(controller), getLocator(controller),
								"p:insert matched attribute or namespace node.",
								getDynamicContext(controller).getNodeModel());
					}
					

				});
				// A DynamicXProcError from any callback is passed to raiseError unchanged. Any
				// other exception is wrapped as XD0030 with its class name in the message. The
				// result keeps the source document's properties.
				try {
					putXMLDocument(controller, "result", source.getProperties(), proc.match(source));
				} catch (DynamicXProcError xprocerr) {
					raiseError(controller, xprocerr);
				} catch (Exception e) {
					raiseError(controller,
							DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(),
									getStepName(controller), getLocator(controller),
									"Internal error of type '"+e.getClass().getSimpleName()+"': "+e.getMessage(),
									getDynamicContext(controller).getNodeModel()));
				}
			}
		};
		
	}
	
	
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc","insert");
	
	private static final QName Option_Position = new QName("position");
	private static final String Insertion_Port = "insertion";

	/**
	 * The index order matters: getInsertPosition and the error messages use [0] and [1] as the
	 * child positions and [2] and [3] as the sibling positions.
	 */
	private static final String[] PositionValues = {"first-child","last-child","before","after"};
	
	private static final XS_String Default_Match = new XS_String("/*");
	private static final String Default_Position = "after";// if unspecified use 'after'

	private enum InsertPosition {
		First_Child, Last_Child, Before, After
	};
	
	private final StepSignature theSignature = new StepSignature();

	
	/**
	 * Maps the value of the XProc 'position' option to the corresponding constant of the InsertPosition enumeration
	 * @param pos String with the value of the XProc 'position' option ('first-child', 'last-child', 'before' or 'after').
	 * @return the corresponding symbolic constant in the InsertPosition enumeration.
	 */
	private static InsertPosition getInsertPosition(final String pos) {
		// Each test compares against a fixed PositionValues entry, so a reordering of that array
		// silently changes the mapping.
		if (PositionValues[0].equals(pos))
			return InsertPosition.First_Child;
		if (PositionValues[1].equals(pos))
			return InsertPosition.Last_Child;
		if (PositionValues[2].equals(pos))
			return InsertPosition.Before;
		if (PositionValues[3].equals(pos))
			return InsertPosition.After;
		return null; // pos does not contain one of the allowed values
	}
}
