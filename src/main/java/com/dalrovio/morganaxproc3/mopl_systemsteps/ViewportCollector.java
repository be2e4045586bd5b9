/*
 * Rebuilds the source document so that each node matched by the XPath pattern is replaced by the
 * children of one document from the "secondary" port. The secondary chunks arrive in viewport
 * order, and every match callback takes the head of that list, so matches and chunks are paired
 * purely by order. Variables in the pattern resolve to static values first and to option values
 * otherwise. The rebuilt root is written to "result" with the source document's properties.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.intermediate.ViewportStep;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

/*
 * Collect all viewports and combine them with the unprocessed parts.
 */
public class ViewportCollector extends AtomicXProcStepImplementation {

	/**
	 * The port holding one chunk per processed viewport, in the same order as the matches.
	 */
	public static final String SecondaryPort = "secondary";

	private final XPathMatcher theMatcher;
	/**
	 * Static variable bindings; a name found here is never looked up among the options.
	 */
	private final HashMap<QName,XdmSequence> theStaticValues;
	/*
	 * Make a viewport collector.
	 */
	public ViewportCollector(XPathMatcher theMatcher, HashMap<QName,XdmSequence> theStaticValues) {
		this.theMatcher = theMatcher;
		this.theStaticValues = theStaticValues;
	}
	
	@Override
	public void run(MessageSupplier controller) throws SuspendExecution {
		final XMLDocument theSource = this.getXMLDocument(controller, "source");
		// emit removes entries from this list as matches occur, so the list is consumed during
		// matching.
		final List<XdmSequence> insertSequences = this.getChunks(controller, SecondaryPort);
		
		// Static values take precedence over option values.
		VariableValueProvider theVariableResolver = new VariableValueProvider() {
			@Override
			public XdmSequence resolveVariable(QName name,
					XQueryConfiguration configuration) {
				// containsKey is used so that a static binding wins even when a same-named option
				// exists.
				if ( theStaticValues.containsKey(name) )
					return theStaticValues.get(name);
				return getOptionValues(controller, name);
			} };
	
	
		final XPathMatchProcessor theProcessor = new XPathMatchProcessor( theMatcher , theSource.getValidURI() , new MatchAdapter () {

			@Override
			public boolean matchedDocument(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
				emit( processor.getEmitter() );
				return false;
			}

			@Override
			public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
				emit( processor.getEmitter() );
				return false;
			}

			@Override
			public void matchedText(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
				emit( processor.getEmitter() );
			}

			@Override
			public void matchedProcessingInstruction(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
				emit( processor.getEmitter() );
			}

			@Override
			public void matchedComment(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
				emit( processor.getEmitter() );
			}
			
			/*
			 * Replace the matched node by the children of the next processed viewport.
			 */
			private void emit(ModelNodeEmitter emitter) throws DynamicXProcError {
				// If there are more matches than chunks, emit writes nothing for the later
				// matches.
				if ( insertSequences.size()==0 ) return;
				XdmItemIterator theIterator = insertSequences.get(0).iterator();
				// Removing the head lets the next match take the next chunk. For example, with
				// three chunks the second match gets the chunk that was originally at index one.
				insertSequences.remove(0);
				while ( theIterator.hasNext() ) {
					XdmItem theItem = theIterator.next();
					// Only the children of each document are emitted, never the document node
					// itself. Any other kind of item raises XD0073.
					if ( theItem instanceof XMLDocument || theItem instanceof TextDocument ) {
						ModelNode theViewport = (ModelNode) theItem;
						try {
							// An exception while walking the children is caught and dropped, so
							// output for that document stops without an error.
							XdmItemIterator theChildren = theViewport.getAxis(ModelNode.NodeAxis.CHILD).iterator();
							while ( theChildren.hasNext() ) {
								emitter.emit( (ModelNode) theChildren.next() );
							}
						} catch (Exception e) {
							// That should never happen.
						}
					} else {
						throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0073, ViewportStep.theStepType, getStepName(controller), getLocator(controller), "Document returned by subpipeline in p:viewport must be an XML document, an HTML document, or a text document.", getDynamicContext(controller).getNodeModel());
					}
				}
			}

			@Override
			public void unexpectedNode(ModelNode node) throws DynamicXProcError {
				// Do nothing.
			}} );
		
		try {
			// The processor walks the source with theVariableResolver and returns the rebuilt
			// root.
			ModelNode theRoot = theProcessor.match( theSource.getRepresentation(), theVariableResolver);
			this.putXMLDocument(controller, "result", theSource.getProperties(), theRoot);
		} catch (DynamicXProcError e) {
			this.raiseError(controller, e);
		} catch (Exception e) {
			// Non-XProc exceptions are printed and then reported as XD0030, with the exception
			// text in the message.
			e.printStackTrace();
			this.raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, ViewportStep.theStepType, this.getStepName(controller), this.getLocator(controller), "Unexpected error in viewport collector: " + e.toString() , this.getDynamicContext(controller).getNodeModel()));
		}
	}
}
