/*
 * Base for the Java code of an atomic step: the final perform hands the controller to the
 * subclass's run. Helpers read port messages and option messages from that controller and turn
 * their chunks into documents or XDM sequences. Writers wrap results back into chunks on output
 * ports. Error helpers build dynamic errors that carry the controller's step name and locator.
 */
package com.dalrovio.morganaxproc3.steplibraries;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLLibraryInterface;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.EnhancedStaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.datamodel.DefaultBindingMessage;
import com.dalrovio.morganaxproc3.runtime.datamodel.XDM_Message;
import com.dalrovio.morganaxproc3.runtime.datamodel.XProc_Message;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Models the default code running an atomic step. This class provides methods for navigating 
 * through input ports and options, and raising errors.
 *
 */


public abstract class AtomicXProcStepImplementation implements MoPLLibraryInterface {

	/**
	 * Final, so subclasses put their logic in run; every helper below takes the same controller
	 * that is passed in here.
	 */
	@Override
	final public void perform(final MessageSupplier controller) throws SuspendExecution, MoPLRuntimeException  {
		run(controller);
	}

	public abstract void run(MessageSupplier controller) throws SuspendExecution; 
/*
 * Getters for parts of various XDM kinds.
 */
	/**
	 * The (XProc implementation specific) result of a call to getMessages(portName) is a set of MessageChunks.
	 * In XProc, we have different kinds of MessageChunks, basically document-related chunks, and XDM chunks. 
	 * The {@link DefaultBindingMessage} is a bit special, it can be "solved" to a document in the context
	 * implied by the controller.
	 */
	final public List<XProcDocument> getXProcDocuments(final MessageSupplier controller, final String portName) {
		// Chunks are taken in port order. XProc_Message chunks give their document directly,
		// default bindings are resolved through the dynamic context, and any other chunk kind is
		// skipped.
		final MoPLMessage messageSet = controller.getMessages(portName);
		final List<XProcDocument> resultDocuments = new LinkedList<>();
		for (MessageChunk chunk: messageSet)
			if  (chunk instanceof XProc_Message)
				resultDocuments.add(((XProc_Message)chunk).getDocument());
			else if (chunk instanceof DefaultBindingMessage)
				try {
					resultDocuments.add(((DefaultBindingMessage)chunk).makeDocument((DynamicXProcContext)controller.getDynamicContext()));
				} catch (Exception e) {
					// Only the message survives; the original exception and its stack trace are
					// dropped.
					throw new RuntimeException(e.getMessage());
				}
		return resultDocuments;
	}

	/**
	 * Groups the representations of documents into sequences split at separator chunks. For
	 * example, doc A, doc B, separator, doc C gives [A B] and [C].
	 */
	final public List<XdmSequence> getChunks(final MessageSupplier controller, final String portName) {
		final MoPLMessage messageSet = controller.getMessages(portName);
		final List<XdmSequence> resultDocuments = new LinkedList<>();
		XdmSequence	chunk = EmptySequence.EmptySequence;
		try {
			for (MessageChunk messageChunk: messageSet) {
				if  (messageChunk instanceof XProc_Message)
					chunk = chunk.concat(((XProc_Message)messageChunk).getDocument().getRepresentation());
				else if (MoPLMessage.SeparatorMessage.toString().trim().endsWith(messageChunk.toString())) {
					// A separator closes the group even when the group is empty: separator, doc A
					// gives [] and [A].
					resultDocuments.add(chunk);
					chunk = EmptySequence.EmptySequence;
				}
			}
			// Only a non-empty trailing group is kept, so a final separator adds no empty group.
			if (! chunk.isEmpty())
				resultDocuments.add(chunk);
			return resultDocuments;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}	

	final public VariableValueProvider getVariableValueProvider(final MessageSupplier controller) {
		// Each variable lookup reads the option of the same name from the controller at call time;
		// the configuration argument is not used.
		return new VariableValueProvider() {
			@Override
			public XdmSequence resolveVariable(QName variableName,
					XQueryConfiguration configuration) {
				return getOptionValues(controller,variableName);
			}
		}; 
	}
	
	final public XProcDocument getXProcDocument(final MessageSupplier controller, final String portName) {
		// Takes the first document only. A port with no documents makes get(0) throw
		// IndexOutOfBoundsException.
		return getXProcDocuments(controller, portName).get(0);
	}

	final public XMLDocument getXMLDocument(final MessageSupplier controller, final String portName) {
		// Throws ClassCastException when the first document is not an XMLDocument.
		return (XMLDocument) getXProcDocument(controller, portName);
	}

	public boolean hasOptionValue(MessageSupplier controller, QName optionName) {
		// Uses the same EQName address that getOptionValues reads from.
		return controller.hasMessages(Address.makeToEQName(optionName));
	}
	
	final public XdmSequence getOptionValues(final MessageSupplier controller, final QName optionName) {
		final MoPLMessage messageSet = controller.getMessages(Address.makeToEQName(optionName));
		// An identity check against the shared empty message returns early without iterating.
		if (messageSet == MoPLMessage.EmptyMessageSequence)
			return EmptySequence.EmptySequence;
		XdmSequence result = EmptySequence.EmptySequence;
		// Only XDM_Message chunks contribute, concatenated in order; for example, chunks (1) and
		// (2, 3) give (1, 2, 3).
		for (MessageChunk message: messageSet)
			try {
				if  (message instanceof XDM_Message)
					result = result.concat(((XDM_Message)message).getSequence());
			} catch (XPathException e) {
				throw new RuntimeException(e.getMessage());
			}
		return result;
	}

	final public XdmItem getOptionValue(final MessageSupplier controller, final QName optionName) {
		final XdmSequence optionValue = getOptionValues(controller,optionName);
		// An empty option yields null rather than an empty sequence; for a longer sequence only
		// the first item is returned.
		if (optionValue.isEmpty())
			return null;
		else
			return optionValue.first();
	}
	
	final public XS_AnyURI getAbsoluteURI(final MessageSupplier controller, final QName optionName) {
		final XdmItem optionValue = getOptionValue(controller, optionName);
		if (optionValue == null)
			return null;
		// Throws ClassCastException when the first item is not an xs:anyURI.
		final XS_AnyURI anyURI = (XS_AnyURI)optionValue;
		if (anyURI.isAbsolute())
			return anyURI;
		else
			return getStaticContext(controller).getOptionsBaseURI(optionName).resolve(anyURI);
	}
	
	/**
	 * Same as the two-argument form, but gives defaultValue instead of null for an empty option.
	 */
	final public XdmItem getOptionValue(final MessageSupplier controller, final QName optionName, final XdmItem defaultValue) {
		final XdmSequence optionValue = getOptionValues(controller,optionName);
		if (optionValue.isEmpty())
			return defaultValue;
		else
			return optionValue.first();
	}
	
	
	/*
	 *  "Senders" for all kinds we encounter, mainly for the convenience of collecting
	 *  results
	 */
	
	final public void putXProcDocument(final MessageSupplier controller, final String portName, final XProcDocument document) throws SuspendExecution  {
		// A one-element list lets single and multiple documents share one sending path.
		final List<XProcDocument> singletonList = new ArrayList<>(1);
		singletonList.add(document);
		putXProcDocuments(controller, portName, singletonList);
	}
	
	final public void putXProcDocuments(final MessageSupplier controller, final String portName, final List<XProcDocument> documents) throws SuspendExecution  {
		// Every document becomes one XProc_Message, and all of them are sent in a single
		// putMessages call; an empty list sends an empty message.
		final MoPLMessage messages = new MoPLMessage();
		for (XProcDocument document: documents)
			messages.add(new XProc_Message(document));
		controller.putMessages(portName, messages);
	}

	final public void putXdmSequence(final MessageSupplier controller, final String portName, final XdmSequence sequence) {
		// Sends the whole sequence as one XDM chunk, not one chunk per item.
		controller.putMessage(portName, new XDM_Message(sequence));
	}

	final public void putXMLDocument(final MessageSupplier controller, final String portName, final Map parameters, final ModelNode content) throws SuspendExecution {
		putXMLDocument(controller, portName, parameters, false, content);
	}

	final public void putXMLDocument(final MessageSupplier controller, final String portName, final Map parameters, final boolean isCache, final ModelNode content) throws SuspendExecution {
		try {
			String contentType = "application/xml";
			Map p = parameters;
			final ModelNode document;
			// A document node is sent as it is; any other node is wrapped in a new document that
			// keeps the node's base URI.
			if (content.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE)
				document = content;
			else {
				final List<ModelNode> nodes = new LinkedList<>();
				nodes.add(content);
				document = getNodeModel(controller).makeDocument(nodes,content.getBaseURI());
			}
			// A document whose children are all text is sent as text/plain: the content type key
			// is set and the serialization key removed. Otherwise an existing content type key
			// wins over the application/xml default.
			if (isAllText(document)) {
				contentType = "text/plain";
				// put and remove return the map that is used from here on, so their results must
				// be reassigned to p. parameters must not be null.
				p = (Map)p.put(XProcCompiler.ContentTypeKey, new XS_String(contentType));
				p = (Map)p.remove(XProcCompiler.SerializationKey);
			} else if (p.contains(XProcCompiler.ContentTypeKey))
				contentType = p.get(XProcCompiler.ContentTypeKey).getStringValue();
			putXProcDocument(controller, portName, XMLDocument.makeXProcDocument(contentType, p, document, null, null));
		} catch (SuspendExecution e) {
			// SuspendExecution is rethrown before the general catch, so the fiber can still
			// suspend instead of the suspension turning into a RuntimeException.
			throw e;
		} catch (Exception e) {
			// Any failure while building or sending is rethrown unchecked with only its message.
			throw new RuntimeException(e.getMessage());
		}
		}
	
	final public void putMessages(final MessageSupplier controller, final String portAddress, final MoPLMessage messages) {
		controller.putMessages(portAddress, messages);
	}
	
	final public void sendError(final MessageSupplier controller, final String portAddress, final MoPLRuntimeException theError) {
		controller.sendError(portAddress, theError);
	}
	
	
	/*
	 *  "Error" sending auxiliary
	 */
	
	final public void raiseError(final MessageSupplier controller, final QName stepType, final XProcRuntimeException.DynamicErrors errorCode, final String message, final NodeModel model)  throws SuspendExecution {
		// Callers pass the step type here: it goes on as the step type, with no cause.
		raiseError(controller, null, stepType, errorCode, message, model);
	}

	final public void raiseError(final MessageSupplier controller, final QName staticErrorCode, final QName refQName, final XProcRuntimeException.DynamicErrors errorCode, final String message, final NodeModel model)  throws SuspendExecution {
		// The step name and locator always come from the controller; the caller supplies only the
		// codes, the message and the node model.
		controller.raiseError(DynamicXProcError.makeError(errorCode, staticErrorCode, refQName, controller.getStepName(), controller.getStaticContext().getLocator(), message, model));
	}

	final public void raiseError(final MessageSupplier controller, final QName staticErrorCode, final QName refQName, final QName errorCodeName, final String message, final NodeModel model)  throws SuspendExecution {
		// Same as the form above, but the dynamic error code is given as a QName instead of an
		// enum value.
		controller.raiseError(DynamicXProcError.makeError(errorCodeName, staticErrorCode, refQName, controller.getStepName(), controller.getStaticContext().getLocator(), message, model));
	}

	final public void raiseError(final MessageSupplier controller, final MoPLRuntimeException error)  throws SuspendExecution {
		// Passes a prebuilt error to the controller unchanged, adding no step name or locator.
		controller.raiseError(error);
	}
	

	/*
	 * Generic getters and auxiliaries
	 */
	
	final public String getStepName(final MessageSupplier controller) {
		return controller.getStepName();
	}
	
	final public MoPLLocator getLocator(final MessageSupplier controller) {
		return controller.getStaticContext().getLocator();
	}

	final public XS_AnyURI getBaseURI(final MessageSupplier controller, final QName optionName) {
		return getStaticContext(controller).getOptionsBaseURI(optionName);
	}

	final public XS_AnyURI getBaseURI(final MessageSupplier controller) {
		return getStaticContext(controller).getBaseURI();
	}

	final public XPathEngine getXPathEngine(final MessageSupplier controller) {
		// Takes the XPath version from the static context, which must be an
		// EnhancedStaticXProcContext or the cast fails.
		return getDynamicContext(controller).getXPathEngine(((EnhancedStaticXProcContext)getStaticContext(controller)).getXPathVersion());
	}

	final public XPathEngine getXPathEngine(final MessageSupplier controller, final XS_Decimal version) {
		return getDynamicContext(controller).getXPathEngine(version);
	}

	final public DynamicXProcContext getDynamicContext(final MessageSupplier controller) {
		return (DynamicXProcContext)controller.getDynamicContext();
	}

	final public StaticXProcContext getStaticContext(final MessageSupplier controller) {
		return (StaticXProcContext)controller.getStaticContext();
	}

	final public NodeModel getNodeModel(final MessageSupplier controller) {
		return getDynamicContext(controller).getNodeModel();
	}
	
	/**
	 * True only when the node has at least one child and every direct child is a text node. Text
	 * alone gives true, an element or mixed content gives false, no children gives false, and an
	 * XPathException also gives false.
	 */
	private static final boolean isAllText(final ModelNode node) {
		try {
			final XdmItemIterator i = node.getAxis(ModelNode.NodeAxis.CHILD).iterator();
			if (!i.hasNext())
				return false;
			// The first hasNext test has already ruled out the no-children case, so reaching the
			// end of the iterator here means every child was text.
			for (;;) {
				if (!i.hasNext())
					return true;
				if (((ModelNode)i.next()).getNodeKind() != ModelNode.NodeKinds.TEXT)
					return false;
			} 
		} catch (XPathException e) {
			return false;
		}
	}
}
