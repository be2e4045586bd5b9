package com.dalrovio.morganaxproc3.saxon10connector;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.BuildingContentHandler;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SAXDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

import org.xml.sax.SAXException;

/**
 * Moves values between the processor's XDM and Saxon's: nodes as SAX events, atomic values by
 * type name and lexical form, maps and arrays member by member.
 */
final class XdmConverter {

	/**
	 * Only static methods, so no instance is ever made.
	 */
	private XdmConverter() {
	}

	static QName toSaxonName(final XS_QName theName) {
		return new QName(theName.getValue());
	}

	static javax.xml.namespace.QName fromSaxonName(final QName theName) {
		// The prefix carries over together with namespace and local name, so error codes and QName
		// values keep the prefix Saxon had.
		return new javax.xml.namespace.QName(theName.getNamespaceURI(), theName.getLocalName(), theName.getPrefix());
	}

	/**
	 * Turns a map of XS_QName keys (parameters, external variables) into Saxon names and values.
	 */
	static java.util.Map<QName, XdmValue> toSaxonParameters(final Map theParameters, final Processor theProcessor)
			throws XPathException, SaxonApiException, SAXException {
		final java.util.Map<QName, XdmValue> theResult = new HashMap<QName, XdmValue>();
		// Every key must be an XS_QName, because the cast fails on any other key.
		for (final XdmItem theKey : theParameters.keys()) {
			theResult.put(toSaxonName((XS_QName) theKey), toSaxon(theParameters.get((XS_AnyAtomicType) theKey), theProcessor));
		}
		return theResult;
	}

	/**
	 * Documents go by their representation: a JSON document by its value, every other document as
	 * its document node.
	 */
	static XdmValue toSaxon(final XdmSequence theValue, final Processor theProcessor) throws XPathException, SaxonApiException, SAXException {
		final List<XdmValue> theItems = new ArrayList<XdmValue>();
		for (final XdmItem theItem : theValue) {
			if (theItem instanceof JSONDocument) {
				// A JSON document is converted through its representation, so it reaches Saxon as
				// a map, array or atomic value rather than as a document.
				theItems.add(toSaxon(((JSONDocument) theItem).getRepresentation(), theProcessor));
			} else if (theItem instanceof ModelNode) {
				theItems.add(toSaxonNode((ModelNode) theItem, theProcessor));
			} else if (theItem instanceof Map) {
				final Map theMap = (Map) theItem;
				final java.util.Map<XdmAtomicValue, XdmValue> theEntries = new HashMap<XdmAtomicValue, XdmValue>();
				for (final XdmItem theKey : theMap.keys()) {
					// Keys go through toSaxonAtomic and values through toSaxon, so nested maps and
					// arrays are converted at any depth.
					theEntries.put(toSaxonAtomic((XS_AnyAtomicType) theKey, theProcessor), toSaxon(theMap.get((XS_AnyAtomicType) theKey), theProcessor));
				}
				theItems.add(new XdmMap(theEntries));
			} else if (theItem instanceof Array) {
				final Array theArray = (Array) theItem;
				final List<XdmValue> theMembers = new ArrayList<XdmValue>();
				// Array entries are numbered from 1, so a length of 3 reads entries 1, 2 and 3.
				for (int i = 1; i <= theArray.length(); i++) {
					theMembers.add(toSaxon(theArray.getEntry(i), theProcessor));
				}
				theItems.add(new XdmArray(theMembers));
			} else if (theItem instanceof XS_AnyAtomicType) {
				theItems.add(toSaxonAtomic((XS_AnyAtomicType) theItem, theProcessor));
			} else {
				// Any other item kind, such as a function item, is refused with XPTY0004.
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot pass a " + theItem.getClass().getSimpleName() + " to Saxon.");
			}
		}
		// A single item is returned as itself and keeps its own type, such as XdmMap or XdmNode;
		// empty input yields XdmEmptySequence.
		if (theItems.size() == 1) {
			return theItems.get(0);
		}
		XdmValue theResult = XdmEmptySequence.getInstance();
		for (final XdmValue theItem : theItems) {
			theResult = theResult.append(theItem);
		}
		return theResult;
	}

	/**
	 * Builds a Saxon tree from the node's SAX events. A node other than a document is built inside
	 * a document and its copy is returned; an attribute goes as its untyped string value.
	 */
	static XdmValue toSaxonNode(final ModelNode theNode, final Processor theProcessor) throws SaxonApiException, SAXException {
		final ModelNode.NodeKinds theKind = theNode.getNodeKind();
		// A standalone attribute or namespace node cannot be sent as SAX events, so it is passed
		// as its string value.
		if (theKind == ModelNode.NodeKinds.ATTRIBUTE || theKind == ModelNode.NodeKinds.NAMESPACE) {
			return new XdmAtomicValue(theNode.getStringValue(), ItemType.UNTYPED_ATOMIC);
		}
		// Each call builds its own tree with a fresh builder.
		final BuildingContentHandler theHandler = theProcessor.newDocumentBuilder().newBuildingContentHandler();
		final XS_AnyURI theBaseURI = theNode.getBaseURI();
		if (theBaseURI != null) {
			// The locator's system id becomes the base URI of the Saxon document being built.
			theHandler.setDocumentLocator(new org.xml.sax.helpers.LocatorImpl() {
				@Override
				public String getSystemId() {
					return theBaseURI.getStringValue();
				}
			});
		}
		if (theKind == ModelNode.NodeKinds.DOCUMENT_NODE) {
			theNode.getNodeModel().newSender().emit(theNode, theHandler);
			return theHandler.getDocumentNode();
		}
		// Only non-document nodes are wrapped in explicit startDocument and endDocument calls.
		theHandler.startDocument();
		theNode.getNodeModel().newSender().emit(theNode, theHandler);
		theHandler.endDocument();
		// For an element, the built document holds that element as its only child, and that child
		// is returned.
		return theHandler.getDocumentNode().children().iterator().next();
	}

	static XdmAtomicValue toSaxonAtomic(final XS_AnyAtomicType theValue, final Processor theProcessor) throws SaxonApiException {
		if (theValue instanceof XS_QName) {
			// QName values are built from the name itself, because a lexical form would need its
			// prefix bound.
			return new XdmAtomicValue(new QName(((XS_QName) theValue).getValue()));
		}
		// Saxon looks up the atomic type by this value's type name and parses the string value as
		// that type; a type name Saxon does not know makes this fail.
		return new XdmAtomicValue(theValue.getStringValue(), new ItemTypeFactory(theProcessor).getAtomicType(new QName(theValue.getTypeName())));
	}

	/**
	 * Saxon values back to the processor's XDM; nodes are rebuilt as documents by theModel.
	 */
	static XdmSequence fromSaxon(final XdmValue theValue, final NodeModel theModel, final Processor theProcessor)
			throws XPathException, SaxonApiException, TransformerException {
		final ItemList theItems = new ItemList();
		for (final net.sf.saxon.s9api.XdmItem theItem : theValue) {
			if (theItem instanceof XdmNode) {
				// A null base URI makes fromSaxonNode use the node's own base URI.
				theItems.add(fromSaxonNode((XdmNode) theItem, null, theModel, theProcessor));
			} else if (theItem instanceof XdmAtomicValue) {
				theItems.add(fromSaxonAtomic((XdmAtomicValue) theItem));
			} else if (theItem instanceof XdmMap) {
				final XdmMap theMap = (XdmMap) theItem;
				// Keys and values fill parallel arrays at the same index, in entrySet order.
				final XS_AnyAtomicType[] theKeys = new XS_AnyAtomicType[theMap.mapSize()];
				final XdmSequence[] theValues = new XdmSequence[theMap.mapSize()];
				int i = 0;
				for (final java.util.Map.Entry<XdmAtomicValue, XdmValue> theEntry : theMap.entrySet()) {
					theKeys[i] = fromSaxonAtomic(theEntry.getKey());
					theValues[i] = fromSaxon(theEntry.getValue(), theModel, theProcessor);
					i++;
				}
				theItems.add(new Map(theKeys, theValues));
			} else if (theItem instanceof XdmArray) {
				final List<XdmSequence> theMembers = new ArrayList<XdmSequence>();
				// Members keep their order, and each member becomes a sequence in its own right.
				for (final XdmValue theMember : ((XdmArray) theItem).asList()) {
					theMembers.add(fromSaxon(theMember, theModel, theProcessor));
				}
				theItems.add(new Array(theMembers));
			} else {
				// Only function items reach this branch, because nodes, atomic values, maps and
				// arrays are handled above.
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot take a function item from Saxon.");
			}
		}
		return XdmSequence.wrap(theItems);
	}

	/**
	 * The node's SAX events go to a receiver of the node model, which gives a document node. With
	 * a base URI given, it becomes the document's base URI.
	 */
	static ModelNode fromSaxonNode(final XdmNode theNode, final XS_AnyURI theBaseURI, final NodeModel theModel, final Processor theProcessor)
			throws SaxonApiException, TransformerException {
		XS_AnyURI theURI = theBaseURI;
		// A base URI given by the caller wins over the node's own base URI.
		if (theURI == null && theNode.getBaseURI() != null) {
			theURI = new XS_AnyURI(theNode.getBaseURI());
		}
		final ModelNodeReceiver theReceiver = theModel.newReceiver(theURI, true, Map.EmptyMap);
		// Saxon streams the node as SAX events into the model's receiver.
		theProcessor.writeXdmValue(theNode, new SAXDestination(theReceiver));
		return theReceiver.getResult().get(0);
	}

	static XS_AnyAtomicType fromSaxonAtomic(final XdmAtomicValue theValue) throws XPathException {
		// QName values are recognised by their underlying Java value, not by their type name.
		final Object theQName = theValue.getValue();
		if (theQName instanceof QName) {
			return new XS_QName(fromSaxonName((QName) theQName));
		}
		// Strings and untyped atomic values are made directly, as they have no factory method.
		if (theValue.getTypeName().equals(ItemType.STRING.getTypeName())) {
			return new XS_String(theValue.getStringValue());
		}
		if (theValue.getTypeName().equals(ItemType.UNTYPED_ATOMIC.getTypeName())) {
			return new XS_UntypedAtomic(theValue.getStringValue());
		}
		try {
			// Any other type goes by its own type name and lexical form.
			return ValueFactory.makeValue(fromSaxonName(theValue.getTypeName()), theValue.getStringValue());
		} catch (XPathException e) {
			// A type the processor does not know goes by its primitive type.
			return ValueFactory.makeValue(fromSaxonName(theValue.getPrimitiveTypeName()), theValue.getStringValue());
		}
	}

	/**
	 * Each result item becomes a document: nodes (a document holding only text gives a text
	 * document), maps, arrays and atomic values JSON documents. A base URI given is the base URI
	 * of every document.
	 */
	static List<XProcDocument> toDocuments(final XdmValue theValue, final XS_AnyURI theBaseURI, final NodeModel theModel, final Processor theProcessor)
			throws XPathException, SaxonApiException, TransformerException, XProcRuntimeException {
		final List<XProcDocument> theDocuments = new ArrayList<XProcDocument>();
		for (final net.sf.saxon.s9api.XdmItem theItem : theValue) {
			if (theItem instanceof XdmNode) {
				final XdmNode theNode = (XdmNode) theItem;
				// An attribute cannot stand as a document, so it raises XD0016.
				if (theNode.getNodeKind() == XdmNodeKind.ATTRIBUTE) {
					throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0016);
				}
				// The type is text/plain unless some child is not a text node. A document holding
				// only "abc", and an empty document, stay text/plain. A document holding an
				// element becomes application/xml. A standalone node is tested by itself, so an
				// element gives application/xml.
				String theContentType = "text/plain";
				for (final XdmNode theChild : theNode.getNodeKind() == XdmNodeKind.DOCUMENT ? theNode.children() : java.util.Collections.singletonList(theNode)) {
					if (theChild.getNodeKind() != XdmNodeKind.TEXT) {
						theContentType = "application/xml";
					}
				}
				theDocuments.add(XProcDocument.makeXProcDocument(theContentType, Map.EmptyMap,
						fromSaxonNode(theNode, theBaseURI, theModel, theProcessor), null, null));
			} else {
				// Non-node items get the JSON content type, plus the base URI property when a base
				// URI is given.
				Map theProperties = new Map(Map.EmptyMap, XProcDocument.TheContentTypeProperty, JSONDocument.JSON_Mimetype);
				if (theBaseURI != null) {
					theProperties = new Map(theProperties, XProcDocument.TheBaseURIProperty, theBaseURI);
				}
				theDocuments.add(JSONDocument.makeJSONDocument(JSONDocument.JSON_MimetypeString, theModel, theProperties,
						(XdmItem) fromSaxon(theItem, theModel, theProcessor)));
			}
		}
		return theDocuments;
	}
}
