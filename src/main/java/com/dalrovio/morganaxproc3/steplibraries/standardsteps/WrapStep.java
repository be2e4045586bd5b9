/*
 * Implements the p:wrap step: each node the match pattern selects in the source document is
 * written out inside a new element named by the wrapper option, and everything else is copied
 * unchanged. run compiles the match pattern and the optional group-adjacent expression, then
 * passes the document to an XPathMatchProcessor whose callbacks are the inner WrapMatcher. Without
 * group-adjacent, each matched node gets its own wrapper. With it, consecutive matched siblings
 * whose expression values are deep-equal share one wrapper. For grouping, WrapMatcher keeps a
 * stack with one entry per sibling level being walked, plus a buffer of comments and processing
 * instructions held back while a group may still continue.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchEmitter;
import com.dalrovio.morganaxproc3.xpath.MatchImplementation;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.XQueryAddingException;
import com.dalrovio.morganaxquery.configuration.Collation;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

public class WrapStep extends AtomicXProcStep {
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc","wrap");
	private final StepSignature theSignature = new StepSignature();

	/**
	 * Declares one source port checked by the XML/HTML mediatype checker and one result port. The
	 * wrapper option takes exactly one QName and match takes exactly one string. group-adjacent is
	 * declared zero-or-one, so it may be absent.
	 */
	WrapStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
	
		theSignature.addDynamicOption(new OptionDeclaration(Option_Wrapper, true, SequenceType.QNAME_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Match, true, SequenceType.STRING_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_GroupAdjacent, false, SequenceType.STRING_ZERO_OR_ONE));
	}
	
	private static final QName Option_Wrapper = new QName("wrapper");
	private static final QName Option_GroupAdjacent = new QName("group-adjacent");
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {

			@SuppressWarnings("null")
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				XMLDocument source = getXMLDocument(controller, "source");
				// The cast relies on the option being declared as a single QName.
				XS_QName wrapper = (XS_QName) getOptionValue(controller, Option_Wrapper);
				String match = getOptionValue(controller, Option_Match).getStringValue();
				// An absent group-adjacent option falls back to the empty string, which the length
				// check below treats as "no grouping"; groupAdjacentExp then stays null and
				// WrapMatcher skips all stack handling.
				String groupAdjacent = getOptionValue(controller, Option_GroupAdjacent, XS_String.EMPTY_STRING).getStringValue();
				
				XPathMatcher mc = null;
				try {
					// The pattern is compiled against the namespace bindings in scope for the
					// match option. If compilation fails, the step reports XD0030 and returns
					// before any result document is written.
					mc = getXPathEngine(controller).compilePattern(match, null, null, getStaticContext(controller).getNamespaceContext(Option_Match));
				} catch (XPathException e) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
					    		getStepName(controller), getLocator(controller), 
								"Error in match XPath expression '" + match + "': " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				}
		
				XPathSelector groupAdjacentExp = null;
				if (groupAdjacent.length() != 0) {
					try {
						// The resolver looks up each prefix in the group-adjacent option's
						// namespace context only when the compiler asks for it. The expression
						// gets the option's own base URI.
						groupAdjacentExp = getXPathEngine(controller).compile(groupAdjacent, getBaseURI(controller, Option_GroupAdjacent), null, null, new NamespaceResolver() {
							@Override
							public String getNamespaceForPrefix(String prefix) {
								return getStaticContext(controller).getNamespaceContext(Option_GroupAdjacent).getNamespaceURI(prefix);
							}});
					} catch (XPathException e) {
						raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
						    		getStepName(controller), getLocator(controller), 
									"Error in compiling group-adjacent's XPath expression '" + groupAdjacent + "': " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
						return;
					}
				}
		
				// One WrapMatcher serves as both the emitter and the match implementation, so the
				// output it writes and the grouping state it keeps belong to this single run.
				WrapMatcher wrapMatcher = new WrapMatcher(wrapper, groupAdjacentExp, controller);
				XPathMatchProcessor processor = new XPathMatchProcessor(mc, source.getBaseURI(), wrapMatcher, wrapMatcher);
				
				try {
					ModelNode result = processor.match(source);
					// The result keeps the source document's properties, but its content type is
					// set to application/xml.
					putXMLDocument(controller, "result", new Map(source.getProperties(), XProcCompiler.ContentTypeKey, new XS_String("application/xml")), result);
				} catch (DynamicXProcError e) {
					raiseError(controller, e);
				} catch (Exception e) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
			    		getStepName(controller), getLocator(controller), "Internal error of type '" + e.getClass().getSimpleName() + "': " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
				}
			}
		};
	}

	/**
	 * Callbacks for the match processor. The stack holds one entry per sibling level: null means
	 * no wrapper is open at that level, and a sequence is the group-adjacent value of the wrapper
	 * that is currently open there. The stack and buffer are used only when theGrouper is
	 * non-null.
	 */
	class WrapMatcher extends MatchEmitter implements MatchImplementation {
		final XS_QName theWrapper;
		final MessageSupplier theController;
		final XPathSelector theGrouper;
		
		final Stack<XdmSequence> theGrouperStack = new Stack<>();
		/**
		 * Comments and processing instructions seen while a wrapper is open. They go into that
		 * wrapper if the next matched node joins the group, or after it if the group closes.
		 */
		final List<ModelNode> theBuffer = new LinkedList<>();
		/**
		 * Collation used by deep-equal to compare group values. It is null when there is no
		 * grouper or when the default collation cannot be resolved.
		 */
		Collation usedCollation = null;
		
		public WrapMatcher(XS_QName wrapper, XPathSelector grouper, MessageSupplier controller) {
			theWrapper = wrapper;
			theController = controller;
			theGrouper = grouper;
			if (grouper != null) {
				try {
					usedCollation = theGrouper.getStaticContext().getCollation(theGrouper.getStaticContext().getDefaultCollation());
				} catch (Exception e) {
					// No usable default collation: compare without one
					usedCollation = null;
				}
			}
		}
		
		@Override
		public boolean matchedDocument(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			ModelNodeEmitter emitter = processor.getEmitter();
			emitter.startElement(theWrapper, null);
			emitter.emit(node);
			emitter.endElement();
			return false;
		}
		
		@Override
		public void unmatchedDocument(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			if (theGrouper != null) {
				// Opens the level for the document's children with no wrapper open.
				theGrouperStack.push(null);
			}
			super.unmatchedDocument(processor, node);
		}
		
		@Override
		public void unmatchedElement(XPathMatchProcessor processor, ModelNode node)  throws DynamicXProcError, XPathException{
			if (theGrouper != null) {
				XdmSequence top = theGrouperStack.pop();
				if (top != null) {
					ModelNodeEmitter emitter = processor.getEmitter();
					emitter.endElement();
				}
				emitBuffer(processor.getEmitter());
				theGrouperStack.push(null);
				// The children get a fresh level, which endUnmatched closes.
				theGrouperStack.push(null);
			}
			super.unmatchedElement(processor, node);
		}

		@Override
		public void endUnmatched(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			if (theGrouper != null) {
				// The children's level ends: its open wrapper is closed and held-back nodes follow
				// it, all before the parent's end tag.
				XdmSequence top = theGrouperStack.pop();
				if (top != null) {
					processor.getEmitter().endElement();
				}
				emitBuffer(processor.getEmitter());
			}
		}
		
		@Override
		public void unmatchedText(XPathMatchProcessor processor, ModelNode node)  throws DynamicXProcError, XPathException{
			// Only text with non-whitespace content breaks a group. Whitespace-only text is passed
			// straight to super, so between two grouped elements it lands inside the open wrapper.
			if (theGrouper != null && node.getStringValue().trim().length() != 0) {
				XdmSequence top = theGrouperStack.pop();
				if (top != null) {
					ModelNodeEmitter emitter = processor.getEmitter();
					emitter.endElement();
				}
				emitBuffer(processor.getEmitter());
				theGrouperStack.push(null);
			}
			super.unmatchedText(processor, node);
		}
		
		@Override
		public void unmatchedProcessingInstruction(XPathMatchProcessor processor, ModelNode node)  throws DynamicXProcError, XPathException{
			// With no wrapper open at this level, the processing instruction is copied at once
			// like any unmatched node.
			if (theGrouper != null && theGrouperStack.peek() != null) {
				theBuffer.add(node); // hold back until it is known whether the open group continues
				return;
			}
			super.unmatchedProcessingInstruction(processor, node);
		}
		
		@Override
		public void unmatchedComment(XPathMatchProcessor processor, ModelNode node)  throws DynamicXProcError, XPathException{
			// Same rule as for processing instructions: a comment is held back only while a
			// wrapper is open at this level.
			if (theGrouper != null && theGrouperStack.peek() != null) {
				theBuffer.add(node); // hold back until it is known whether the open group continues
				return;
			}
			super.unmatchedComment(processor, node);
		}

		@Override
		public void matchedAttribute(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0023, theSignature.getType(),
					theController.getStepName(), theController.getStaticContext().getLocator(),
					"Cannot wrap an element around an attribute.", ((DynamicXProcContext)theController.getDynamicContext()).getNodeModel());
		}

		/**
		 * Starts the wrapper for a matched node, or joins the node to the open group. Example with
		 * group-adjacent "name()" over <a/><!--c--><a/>: the first a finds null, so it opens a
		 * wrapper and stores "a". The comment is buffered. The second a compares deep-equal to
		 * "a", so the comment is flushed inside the wrapper, giving <w><a/><!--c--><a/></w>. A
		 * following <b/> would close that wrapper, flush, and open a new one.
		 */
		private void wrapAdjacent(ModelNodeEmitter emitter, ModelNode node) throws XPathException, XQueryAddingException {
			if (theGrouper != null) {
				XdmSequence newGroup = theGrouper.select(node);
				XdmSequence top = theGrouperStack.peek();
				
				/*
				 * The following block of code tries to group adjacent nodes as defined by the "grouper" XPath expression. In short,
				 * if the expression has a value for the currently processed element, and that is different from the value of the
				 * previously processed element, start a new group. So an element counts as the same as another if the XPath
				 * expression evaluates to the same sequence.
				 */				
				
				if (top == null) { // no group open yet
					emitter.startElement(theWrapper, null);
					// The top entry is replaced rather than added to, so the stack depth for this
					// level does not change.
					theGrouperStack.pop();
					theGrouperStack.push(newGroup);
				} else if (!FN_deep_equal.deepEqual(newGroup, top, usedCollation, theGrouper.getStaticContext().getConfiguration().getImplicitTimezone())) {
					// value differs from the open group: close it and start a new one
					emitter.endElement();
					emitBuffer(emitter);
					emitter.startElement(theWrapper, null);
					theGrouperStack.pop();
					theGrouperStack.push(newGroup);
				} else {
					// same group: flush the buffered nodes into it
					emitBuffer(emitter);
				}
			} else {
				// Without a grouper, every matched node opens its own wrapper, and the caller
				// closes it after the node.
				emitter.startElement(theWrapper, null);
			}
		}
		
		@Override
		public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			try {
				ModelNodeEmitter emitter = processor.getEmitter();
				
				wrapAdjacent(emitter, node);
	
				// This is a start element; we must emit the start element with the namespace nodes and the attributes
				emitter.startElement(node.getNodeName(), node.getBaseURI());
				emitter.addAttributes(node.getAttributes());
				emitter.addNamespaces(node.getNamespaceNodes());
	
				// process the element child nodes
				XdmItemIterator iter = node.getAxis(ModelNode.NodeAxis.CHILD).iterator();
				if (theGrouper != null) {
					// The children get a fresh level, so grouping inside this element never joins
					// a group outside it. Any wrapper still open at that level is closed, and
					// held-back nodes follow it, before the element itself ends.
					theGrouperStack.push(null);
					while (iter.hasNext()) {
						ModelNode child = (ModelNode) iter.next();
						processor.process(child);
					}
					// At the end of the child level, a wrapper left open by the last grouped child
					// is closed and held-back nodes are written, all inside the copied element.
					XdmSequence top = theGrouperStack.pop();
					if (top != null) {
						emitter.endElement();
					}
					emitBuffer(emitter);
				} else {
					while (iter.hasNext()) {
						ModelNode child = (ModelNode) iter.next();
						processor.process(child);
					}				
				}

				// End the copied element and, when not grouping, the wrapper element
				emitter.endElement();
				
				// Without grouping, the second endElement closes the wrapper opened by
				// wrapAdjacent.
				if (theGrouper == null) {
					emitter.endElement();
				}
			} catch (XQueryAddingException e) {
				throw groupAdjacentError(e);
			} catch (XPathException e) {
				throw groupAdjacentError(e);
			}
		
			return false; // we must not continue the step, because the step iterates through its children itself
		}
		
		/**
		 * Writes the held-back nodes in arrival order and empties the buffer, so no node is
		 * written twice.
		 */
		private void emitBuffer(ModelNodeEmitter emitter) {
			for (ModelNode buffered : theBuffer) {
				emitter.emit(buffered);
			}
			theBuffer.clear();
		}

		/**
		 * Reports XD0030 for failures while evaluating or comparing group-adjacent values, using
		 * the step's locator and node model.
		 */
		private DynamicXProcError groupAdjacentError(Exception e) {
			return DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(),
					theController.getStepName(), theController.getStaticContext().getLocator(),
					"Error in evaluating group-adjacent's XPath expression: " + e.getMessage(), ((DynamicXProcContext)theController.getDynamicContext()).getNodeModel());
		}

		@Override
		public void matchedText(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			wrap(processor, node);
		}

		@Override
		public void matchedProcessingInstruction(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			wrap(processor, node);
		}
		
		@Override
		public void matchedComment(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			wrap(processor, node);
		}
		
		
		/**
		 * Shared path for matched text, comments and processing instructions. The node is written
		 * as is after wrapAdjacent, and the wrapper is closed here only when there is no grouping.
		 */
		private void wrap(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
			try {
				ModelNodeEmitter emitter = processor.getEmitter();

				wrapAdjacent(emitter, node);
				emitter.emit(node);
				
				if (theGrouper == null) {
					emitter.endElement();
				}
			} catch (XQueryAddingException e) {
				throw groupAdjacentError(e);
			} catch (XPathException e) {
				throw groupAdjacentError(e);
			}	
		}
	}
}
