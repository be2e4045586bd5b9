/*
 * Base for steps that carry an optional XPath selector. It keeps the selector capsule and offers
 * two helpers. One normalizes the 'serialization' entry of a document-properties map. The other,
 * select, evaluates the capsule on a document and turns each resulting item into a document. Both
 * are used by subclasses such as DocumentProducer inside run.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.functions.P_ForceQName_Keys;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Selector  extends  AtomicXProcStepImplementation {

	/**
	 * Null when no selector is configured. hasSelector, getSelector and select all test against
	 * this.
	 */
	private final XPathSelectorCapsule  theSelector;

	public Selector(XPathSelectorCapsule selector) {
		theSelector = selector;
	}

	public boolean hasSelector() {
		return theSelector != null;
	}

	protected XPathSelectorCapsule getSelector() {
		return theSelector;
	}

	/**
	 * Returns props unchanged when it has no serialization key, or when the value already matches
	 * XProcCompiler.QNameMap. A map value that does not match has its keys forced to QNames; if
	 * the coerced map then matches, the map returned by props.put with the replaced entry is the
	 * result. Every other case returns null. That includes a non-map value such as a string, a
	 * coerced map that still fails to match, and an XPathException or XProcRuntimeException during
	 * coercion. Callers treat null as XD0070.
	 */
	protected Map checkSerializationInDocumentProperties(Map props, NamespaceResolver resolver, StaticXQueryContext context) {
		//->serialization property
		if (props.contains(XProcCompiler.SerializationKey)) {
			final XdmSequence value = props.get(XProcCompiler.SerializationKey);
			try {
				if (XProcCompiler.QNameMap.matches(value)) {
					return props;
				} else {
					if (value instanceof Map) {
						//Try to force the keys to QNames; if the result still does not match, null is returned
						Map serialization = P_ForceQName_Keys.forceQNameKeys((Map) value, resolver, context);
						if (XProcCompiler.QNameMap.matches(serialization))
							return (Map) props.put(XProcCompiler.SerializationKey, serialization);
					}
				}
			} catch (XPathException | XProcRuntimeException e) {
				return null;
			}
			return null;
		}
		return props;
	}

	/**
	 * Evaluates the configured selector on given document. If no selector is configured, the document is passed on unchanged.
	 * @param supply the message supplier for communication
	 * @param out the port name errors are sent on
	 * @param doc the document to evaluate the selector on
	 */
	public void select(MessageSupplier supply, String out, XProcDocument doc) throws SuspendExecution {
		// With no selector the document is forwarded as is. Documents always go to "result", while
		// errors go to the port named by out.
		if (theSelector == null) {
			putXProcDocument(supply, "result", doc);
			return;
		}
		try {
			// The capsule evaluates with doc as context, together with the current variables and
			// iteration position and size.
			final XdmSequence selected = theSelector.evaluate(doc, getVariableValueProvider(supply), getDynamicContext(supply).getIterationPosition(),
					getDynamicContext(supply).getIterationSize());
			final List<XProcDocument> selectedDocs = new ArrayList<XProcDocument>();
			boolean abort = false;
			Iterator<XdmItem> result = selected.iterator();
			while (result.hasNext()) {
				final XdmItem wrapped = result.next();
				// Each map, array or atomic value becomes its own JSON document with the JSON
				// content type. Properties of doc are not carried over.
				if ((wrapped instanceof Map)||(wrapped instanceof Array)||(wrapped instanceof XS_AnyAtomicType)) {
					selectedDocs.add(JSONDocument.makeJSONDocument(JSONDocument.JSON_Mimetype.getStringValue(), getNodeModel(supply), new Map(Map.EmptyMap, XProcDocument.TheContentTypeProperty, JSONDocument.JSON_Mimetype), wrapped));
				} else if (wrapped instanceof ModelNode) {
					final ModelNode node = (ModelNode) wrapped;
					// Node results inherit doc's properties, or none when doc is null. The content
					// type is then overridden: text content type for a text node, the default
					// content type for any other node.
					Map docProperties = Map.EmptyMap;
					if (doc != null) {
						docProperties = doc.getProperties();
					}

					final String type = "application/xml";
					final Map properties;

					if (node.getNodeKind() == NodeKinds.TEXT) {
						properties = new Map(docProperties, XProcDocument.TheContentTypeProperty, XProcDocument.TextContentTypeString);
					} else {
						properties = new Map(docProperties, XProcDocument.TheContentTypeProperty, XProcDocument.DefaultContentTypeString);
					}
					// A document node is wrapped directly. Other allowed nodes are copied into a
					// new document through an emitter using doc's base URI.
					if (node.getNodeKind() == NodeKinds.DOCUMENT_NODE) {
						selectedDocs.add(XProcDocument.makeXProcDocument(type, properties, node, null, null));
					} else {
						// An attribute in the result stops the loop with XD0016. abort then
						// suppresses output, so earlier selected documents are discarded.
						if ((node.getNodeKind() == NodeKinds.ATTRIBUTE)||(node.getNodeKind() == NodeKinds.SCHEMA_ATTRIBUTE)) {
							abort = true;
							sendError(supply, out, DynamicXProcError.makeError(DynamicErrors.XD0016, null, getStepName(supply), getLocator(supply),
											"Select results contain not allowed node type 'attribute.", getDynamicContext(supply).getNodeModel()));
							break;
						} else {
							final ModelNodeEmitter emitter = getNodeModel(supply).newEmitter(doc != null ? doc.getDocumentBaseURI() : null);
							emitter.emit(node);
							selectedDocs.add(XProcDocument.makeXProcDocument(type, properties, emitter.getDocument(), null, null));
						}
					}
				} else {
					// Any item that is neither a map, array, atomic value nor node, for example a
					// function item, also ends with XD0016. The message names its Java class.
					abort = true;
					sendError(supply, out, DynamicXProcError.makeError(DynamicErrors.XD0016, null, getStepName(supply), getLocator(supply),
									"Select results contain '" + wrapped.getClass().getSimpleName(), getDynamicContext(supply).getNodeModel()));
					break;
				}
			}
			// Either every selected document is emitted together or only the error is sent.
			if (!abort)
				putXProcDocuments(supply, "result", selectedDocs);
		} catch (XPathException xpe) {
			// XPath errors default to XD0030. An error already in the XProc error namespace keeps
			// its code and its raw message when that code names a DynamicErrors constant.
			DynamicErrors error = DynamicErrors.XD0030;
			String msg = xpe.getMessage();
			if (XProcRuntimeException.dynamicErrorOf(xpe.getErrorName()) != null) {
				error = XProcRuntimeException.dynamicErrorOf(xpe.getErrorName());
				msg = xpe.getRawMessage();
			}
			sendError(supply, out, DynamicXProcError.makeError(error, null, getStepName(supply), getLocator(supply),
					msg, getDynamicContext(supply).getNodeModel()));
		} catch (XProcRuntimeException xpre) {
			// Runtime failures keep their own error code and message.
			sendError(supply, out, DynamicXProcError.makeError(xpre.getErrorCode(), null, getStepName(supply), getLocator(supply),
					xpre.getMessage(), getDynamicContext(supply).getNodeModel()));
		}
	}


}
