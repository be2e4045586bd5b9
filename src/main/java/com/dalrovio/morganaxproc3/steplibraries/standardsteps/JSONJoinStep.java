/*
 * Implements the XProc p:json-join step. It gathers every document on the source port into one
 * JSON array and writes it as a single application/json document on the result port. For a JSON
 * document, the first item of its representation is flattened to the depth set by flatten-to-depth
 * and each resulting item is appended. An XML or text document is copied into the run's node model
 * and appended as one member. Any other document type stops the step with XC0111.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class JSONJoinStep extends AtomicXProcStep {

	JSONJoinStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source",true,true,MediatypeChecker.Any_Mediatype));
		theSignature.addOutputPort(new PortDeclaration("result",false,true,MediatypeChecker.JSON_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(Option_FlattenToDepth,false,SequenceType.STRING_ZERO_OR_ONE));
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
				Array joined = new Array();
				final List<XProcDocument> sources = getXProcDocuments(controller, "source");
				// An empty value keeps depth 0, and exactly "unbounded" turns on full flattening.
				// Anything else must parse, after trimming, as a non-negative int. For example, "
				// 2 " gives depth 2, while "-1" or "two" raise XC0119.
				XS_String flattentodepth_string = (XS_String)getOptionValue(controller,Option_FlattenToDepth,Default_FlattenToDepth);
				int depth = 0;
				boolean unbounded = false;
				String str = flattentodepth_string.getStringValue();
				if (str.length() != 0) {
					if (str.contentEquals("unbounded"))
						unbounded = true;
					else {
						try {
							depth = Integer.parseInt(str.trim());
							// A negative number is turned into the same exception so that it
							// follows the XC0119 path used for non-numeric text.
							if (depth<0)
								throw new NumberFormatException();
						} catch (NumberFormatException e) { // not a non-negative integer
							raiseError(controller, DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XC0119, theSignature.getType(),
									getStepName(controller), getLocator(controller),
									"Value of '"+Option_FlattenToDepth.getLocalPart()+"' should be either 'unbounded"+
									"' or a non-negative integer, but is: '"+str+"'.",
									getDynamicContext(controller).getNodeModel()));
							return;
						}
					}
				}
				try {
					for (XProcDocument doc : sources) {
						if (doc instanceof JSONDocument) {
							// Only the first item of the JSON representation is used.
							final XdmItem item = ((JSONDocument)doc).getRepresentation().first();
							XdmSequence seq = flatten(item,depth,unbounded);
							Iterator iter = seq.iterator();
							while (iter.hasNext()) {
								// Array positions are 1-based, so inserting before length+1
								// appends. For example, the input [[1,2],3] with depth 1 flattens
								// to the items [1,2] and 3, which are appended as two members;
								// with depth 0 the whole array becomes one member.
								joined = Array.insertBefore(joined, (int)joined.length()+1, (XdmItem)iter.next());
							}
						} else if (doc instanceof XMLDocument || doc instanceof TextDocument) {
							joined = Array.insertBefore(joined, (int)joined.length()+1, copy(doc,getNodeModel(controller)));
						} else {
							raiseError(controller, DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XC0111, theSignature.getType(),
									getStepName(controller), getLocator(controller),
									"Document type '"+doc.getContentType()+"' not supported.",
									getDynamicContext(controller).getNodeModel()));
							return;
						}
					}
					// The result is written only after every source is handled, so an early return
					// on error writes nothing. With no sources the result is an empty array.
					putXProcDocument(controller, "result",
							JSONDocument.makeJSONDocument("application/json",getNodeModel(controller),Map.EmptyMap,joined));
				} catch (final XPathException e) {
					raiseError(controller, DynamicXProcError.makeError(
							XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(),
							getStepName(controller), getLocator(controller),
							"XPath exception: "+e.getMessage(),
							getDynamicContext(controller).getNodeModel()));
				}
			}

		};
	}

	/**
	 * Creates a copy of the given document in a given NodeModel, using as base URI the one of the document
	 * @param doc XProcDocument to be copied
	 * @param model NodeModel to use for the copied documents
	 * @return The root node of the copied document.
	 */
	private ModelNode copy(XProcDocument doc, NodeModel model) {
		// The emitter takes the document's base URI, so the copy keeps it. getDocument returns the
		// copied document node.
		final ModelNodeEmitter emitter = model.newEmitter(doc.getBaseURI());
		emitter.emit(doc);
		return emitter.getDocument();
	}
	
	/**
	 * Flattens an XPath value to a given depth or completely.
	 * @param input An XPath item whose depth is to be reduced.
	 * @param depth The number of array nesting levels to be flattened.
	 * @param all Flatten all levels (this overrides the 'depth' parameter).
	 * @return The items resulting from flattening the given item.
	 * @throws XPathException
	 */
	private XdmSequence flatten(final XdmItem input, final int depth, final boolean all) throws XPathException {
		// Items that are not arrays are returned unchanged at any depth.
		if (!(input instanceof Array)) return input;
		// With depth 0 the array is kept whole, so one level is removed per recursive call. When
		// all is true, depth goes negative and is ignored.
		if (depth == 0 && !all) return input;
		XdmSequence result = EmptySequence.EmptySequence;
		Iterator iter = ((Array)input).values().iterator();
		while (iter.hasNext()) {
			result = result.concat(flatten((XdmItem)iter.next(),depth-1,all));
		}
		return result;
	}


	
	
	private final StepSignature theSignature = new StepSignature();
	
	final static QName theStepName = new QName("http://www.w3.org/ns/xproc","json-join");
		
	private final static QName Option_FlattenToDepth = new QName("flatten-to-depth");
	
	/**
	 * The default "0" keeps each JSON input's array intact as a single member.
	 */
	private final static XS_String Default_FlattenToDepth = new XS_String("0");
}
