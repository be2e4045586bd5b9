/*
 * Builds the default message for one named box from a sequence of document bindings, as a
 * DefaultMessageProvider. createDefaultmessage walks the bindings in order. Inline documents are
 * taken as they are after a media-type check, and static document references are loaded through
 * the dynamic XProc context. Any other binding adds an empty message sequence. When the binding
 * sequence carries a selector, each document goes through selectDocument, which evaluates the
 * selector and wraps every result item as its own XML, text or JSON document. Variables in that
 * selector are resolved from the message box the caller passes in.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.DefaultMessageProvider;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.StaticDocumentBinding;
import com.dalrovio.morganaxproc3.binding.StaticInlineBinding;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.datamodel.XDM_Message;
import com.dalrovio.morganaxproc3.runtime.datamodel.XProc_Message;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * This class creates a MoPLMessage based on document bindings (which in turn 
 * can point to inline documents or document references).
 */
public class DefaultDocumentCreator implements DefaultMessageProvider {

    private final String theBoxName;
    /**
     * Holds both the bindings and the optional selector; the selector belongs to the whole
     * sequence and is applied to every document the bindings yield.
     */
    private final BindingSequence theBindings;

    public DefaultDocumentCreator(String boxName, BindingSequence docBindings) {
        theBoxName = boxName;
        theBindings = docBindings;
    }

    @Override
    public String getBoxName() {
        return theBoxName;
    }

    /**
     * This method returns a MoPLMessage based on the bindings.
     * Inline and static document bindings provide documents (filtered by the
     * selector, if there is one); other bindings provide an empty message
     * sequence. Errors are added as exception messages.
     */
    @Override
    public MoPLMessage createDefaultmessage(MessageBox messageBox, DynamicMoPLContext context, String stepName, MoPLLocator locator, NodeModel model) {
        // Receives one add call per binding, in binding order, whether that binding gives a
        // document, a selection, an empty sequence or an exception message.
        MoPLMessage theDefaultDocumentMessage = new MoPLMessage();
        // Resolves selector variables only from boxes already present in messageBox, and a name
        // without a box yields null. When a box exists, its first message is cast to XDM_Message
        // and its sequence is reused.
        VariableValueProvider theVariableValueProvider = new VariableValueProvider(){

            @Override
            public XdmSequence resolveVariable(QName name, XQueryConfiguration xqueryconfiguration) {
                // Boxes are looked up by EQName, so the QName is converted before the lookup.
                String eqName = Address.makeToEQName(name);
                XdmSequence theValue = null;
                if (messageBox.hasMessageBox(eqName)) {
                    // This value is already known from earlier evaluation
                    // (in this scope of course); try to reuse it..
                    theValue = ((XDM_Message) messageBox.getMessages(eqName).first()).getSequence();
                }
                return theValue;
            }
        };
        for (Binding aBinding : theBindings.getBindings()) {
            // The try sits inside the loop, so one failing binding adds an exception message and
            // the remaining bindings are still processed. For example, an inline document followed
            // by a reference that fails to load gives a message holding the document, then the
            // exception.
            try {
                XProcDocument defaultDocument = null;
                if (aBinding instanceof StaticInlineBinding) {
                    defaultDocument = ((StaticInlineBinding) aBinding).getDocument();
                    // Only inline documents are checked for a valid media type in this method;
                    // static references are handed to loadDocument without a check here.
                    if (!MediatypeChecker.checkMediatype(defaultDocument.getContentType())) {
                        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0079, new QName("pipeline"), stepName, locator, "Value '" + defaultDocument.getContentType() + "' used in attribute 'content-type'  is not a valid media type.", model);
                    }
                } else if (aBinding instanceof StaticDocumentBinding) {
                    // The cast requires the runtime to pass a DynamicXProcContext; a
                    // ClassCastException would not be caught by the DynamicXProcError handler
                    // below.
                    defaultDocument = ((DynamicXProcContext) context).loadDocument((StaticDocumentBinding) aBinding);
                }
                if (defaultDocument != null) {
                    if (theBindings.hasSelector()) {
                        // The whole selection for this document is added as one nested message,
                        // which may hold zero, one or many documents.
                        theDefaultDocumentMessage.add(selectDocument(theBindings.getSelector(), theVariableValueProvider, defaultDocument, (DynamicXProcContext)context, stepName, locator));
                    } else {
                        theDefaultDocumentMessage.add(new XProc_Message(defaultDocument));
                    }
                } else {
                    // Other bindings provide no document here.
                    theDefaultDocumentMessage.add(MoPLMessage.EmptyMessageSequence);
                }
            } catch (DynamicXProcError dxe) {
                // Errors become data instead of being rethrown, so whoever reads the box sees the
                // failure in place of that binding's document.
                theDefaultDocumentMessage.add(new MoPLMessage(new ExceptionMessage(dxe)));
            }
        }
        return theDefaultDocumentMessage;
    }


    /**
     * Applies the selector to the document and turns every selected item
     * into a document message.
     */
    public static MoPLMessage selectDocument(
            XPathEngine.XPathSelectorCapsule aSelector,
            VariableValueProvider theVariableValueProvider,
            XProcDocument defaultDocument,
            DynamicXProcContext theContext,
            String stepName, 
            MoPLLocator locator) throws DynamicXProcError {
        try {
            MoPLMessage theSelectionMessage = new MoPLMessage();
            // The document is the context item, and the iteration position and size come from the
            // context, so the selector sees the current iteration.
            XdmSequence theSelectionResult = aSelector.evaluate(
                    defaultDocument, theVariableValueProvider, theContext.getIterationPosition(), theContext.getIterationSize());
            Iterator theItems = theSelectionResult.iterator();
            while (theItems.hasNext()) {
                XdmItem anItem = (XdmItem) theItems.next();
                // Maps, arrays and atomic values take the last else branch and become JSON
                // documents. Anything else must be a ModelNode or it is rejected with XD0016.
                if (!(anItem instanceof Map ||
                        anItem instanceof Array ||
                        anItem instanceof XS_AnyAtomicType)) {
                    // This must be a node...
                    if (anItem instanceof ModelNode) {
                        ModelNode theNode = (ModelNode) anItem;
                        // The new document inherits the source document's properties, with only
                        // the content-type entry replaced.
                        Map theNodeProperties = defaultDocument.getProperties();
                        String theMimeType = "application/xml";
                        Map theDocumentProperties;
                        // Text nodes get text/plain both as the document's mime type and in its
                        // properties. Every other accepted node kind keeps application/xml and the
                        // default content type string.
                        if (theNode.getNodeKind() == ModelNode.NodeKinds.TEXT) {
                            theMimeType = "text/plain";
                            theDocumentProperties = new Map(theNodeProperties,
                                    XProcDocument.TheContentTypeProperty, XProcDocument.TextContentTypeString);
                        } else {
                            theDocumentProperties = new Map(theNodeProperties,
                                    XProcDocument.TheContentTypeProperty, XProcDocument.DefaultContentTypeString);
                        }
                        // A document node is wrapped without copying. Elements and other
                        // non-attribute nodes are emitted into a fresh document built by the
                        // source document's node model with its base URI.
                        if (theNode.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) {
                            theSelectionMessage.add(new XProc_Message(
                                    XProcDocument.makeXProcDocument(theMimeType, 
                                            theDocumentProperties, 
                                            theNode, 
                                            null, null)));
                        } else if (theNode.getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE ||
                                theNode.getNodeKind() == ModelNode.NodeKinds.SCHEMA_ATTRIBUTE) {
                            // Attribute nodes must be rejected according to the spec...
                            throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0016, null, 
                                            stepName, locator,
                                            "Select results contain not allowed node type 'attribute.",
                                            theContext.getNodeModel());
                        } else {
                            // Other nodes are copied into a new document
                            ModelNodeEmitter theEmitter = 
                                    defaultDocument.getNodeModel().newEmitter(
                                    defaultDocument.getDocumentBaseURI());
                            // The selected node is written through the emitter, and getDocument
                            // then returns the document that holds it.
                            theEmitter.emit(theNode);
                            theSelectionMessage.add(new XProc_Message(
                                    XProcDocument.makeXProcDocument(
                                            theMimeType, theDocumentProperties,
                                            theEmitter.getDocument(), 
                                            null, null)));
                            
                        }
                    } else {
                        // The exception leaves before the return, so documents already collected
                        // in theSelectionMessage are discarded along with it.
                        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0016, null,
                    stepName, locator, "Select results contain '" + anItem.getClass().getSimpleName(), theContext.getNodeModel());
                    }
                } else {
                    // Maps, arrays and atomic values become JSON documents
                    theSelectionMessage.add(new XProc_Message(
                            JSONDocument.makeJSONDocument(
                                    JSONDocument.JSON_Mimetype.getStringValue(), 
                                    theContext.getNodeModel(), 
                                    new Map(Map.EmptyMap, XProcDocument.TheContentTypeProperty, JSONDocument.JSON_Mimetype), 
                                    anItem)));
                }
            }
            return theSelectionMessage;
            
        } catch (XPathException xe) {
                    // XPath failures during evaluation are reported as XD0030, keeping only the
                    // message text of the original exception.
                    throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, null,
                    stepName, locator, xe.getMessage(), theContext.getNodeModel());
        } catch (XProcRuntimeException exe) {
            // Other XProcRuntimeException errors raised in the loop keep their own error code but
            // are rebuilt with this step's name, locator and node model.
            throw DynamicXProcError.makeError(exe.getErrorCode(), null, 
                    stepName, locator, exe.getMessage(), theContext.getNodeModel());           
        }
    }
}
