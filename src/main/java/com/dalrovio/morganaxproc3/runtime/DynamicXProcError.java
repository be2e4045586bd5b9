/*
 * Represents a dynamic XProc runtime error and renders it as a c:errors document in the step
 * namespace as soon as it is constructed. The error holds a code, an optional cause, a step type
 * and name, a location and a list of message nodes. The static makeError factories wrap a plain
 * message string in a message element built with the caller's node model, then call a constructor.
 * The four-argument copy constructor reissues an existing error for a new step and location; it
 * keeps that error's code and message list but not its cause. getErrorString builds a one-line
 * summary, and toData wraps the error document as an application/xml message.
 */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.datamodel.XProc_Message;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class DynamicXProcError extends MoPLRuntimeException {

    /**
     * Root of the error document; the single c:error element is nested inside it, and the
     * attribute names below have no namespace.
     */
    private static final XS_QName ErrorDocumentRoot = new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "errors", "c"));
    public static final XS_QName ErrorElement = new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "error", "c"));
    public static final XS_QName CodeAttribute = new XS_QName(new QName("code"));
    public static final XS_QName CauseAttribute = new XS_QName(new QName("cause"));
    public static final XS_QName NameAttribute = new XS_QName(new QName("name"));
    public static final XS_QName TypeAttribute = new XS_QName(new QName("type"));
    public static final XS_QName HrefAttribute = new XS_QName(new QName("href"));
    public static final XS_QName LineAttribute = new XS_QName(new QName("line"));
    public static final XS_QName ColumnAttribute = new XS_QName(new QName("column"));

    private static final long serialVersionUID = 1L;
    private final QName theErrorCode;
    private final QName theCause;
    private final QName theStepType;
    private final String theStepName;
    private final MoPLLocator theLocator;
    /**
     * Holds exactly one node in the single-message constructors; the list constructor keeps the
     * caller's list reference rather than copying it.
     */
    private final List<ModelNode> theMessages;
    /**
     * Built last in every constructor because makeErrorDocument reads all the other fields; it is
     * null when building failed with an XPathException.
     */
    private final ModelNode theErrorDocument;

    public DynamicXProcError(QName aErrorCode, QName aStepType, String aStepName,
                             MoPLLocator aLocator, ModelNode aMessage, NodeModel model) {
        theErrorCode = aErrorCode;
        theCause = null;
        theStepType = aStepType;
        theStepName = aStepName;
        theLocator = aLocator;
        theMessages = new LinkedList<>();
        theMessages.add(aMessage);
        this.theErrorDocument = makeErrorDocument(model);
    }

    public DynamicXProcError(QName aErrorCode, QName aCause, QName aStepType, String aStepName,
                             MoPLLocator aLocator, ModelNode aMessage, NodeModel model) {
        theErrorCode = aErrorCode;
        theCause = aCause;
        theStepType = aStepType;
        theStepName = aStepName;
        theLocator = aLocator;
        theMessages = new LinkedList<>();
        theMessages.add(aMessage);
        this.theErrorDocument = makeErrorDocument(model);
    }

    public DynamicXProcError(QName aErrorCode, QName aStepType, String aStepName,
                             MoPLLocator aLocator, List<ModelNode> aMessages, NodeModel model) {
        theErrorCode = aErrorCode;
        theCause = null;
        theStepType = aStepType;
        theStepName = aStepName;
        theLocator = aLocator;
        // The copy constructor passes the original's list here, so both errors share one message
        // list.
        theMessages = aMessages;
        this.theErrorDocument = makeErrorDocument(model);
    }

    public DynamicXProcError(DynamicXProcError original, QName aStepType, String aStepName,
                             MoPLLocator aLocator, NodeModel model) {
        // The cause is not passed on, so the new error document gets no cause attribute.
        this(original.theErrorCode, aStepType, aStepName, aLocator, original.theMessages, model);
    }

    @Override
    public String getErrorString() {

        if(theMessages.size() == 0) {
            return theErrorCode.toString();
        }

        if(theLocator != null) {
            return theErrorCode.toString()+" at "+theLocator.getLineNumber()+"/"+theLocator.getColumnNumber()+": "+theMessages.get(0).getStringValue();
        } else {
            return theErrorCode.toString()+": "+theMessages.get(0).getStringValue();
        }

    }

    public QName getErrorCode() { return theErrorCode; }

    public QName getCauseCode() { return theCause; }

    @Override
    public String getErrorCodeAsString() {
        // Falls back to a fixed text when the error was built without a code.
        if(theErrorCode == null) {
            return("unknown error");
        } else {
            return(theErrorCode.toString());
        }
    }

    /**
     * The code is a QName in the XProc error namespace with prefix err, whose local part is the
     * enum constant's name.
     */
    public static final DynamicXProcError makeError(
            XProcRuntimeException.DynamicErrors anErrorCode,
            QName aStepType, String aStepName,
            MoPLLocator aLocator, String theMessage, ModelNode location) {

        NodeModel model = location.getNodeModel();
        ModelNodeEmitter emitter = model.newEmitter(null);
        emitter.startElement(new XS_QName(new QName("message")), null);
        emitter.addText(new XS_String(theMessage));
        emitter.endElement();
        // The location node is emitted after the message element through the same emitter, so both
        // become part of the one message node passed to the constructor.
        emitter.emit(location);

        // Because the message is not a text node, makeErrorDocument copies its children, the
        // message element and the location, into c:error.
        return (new DynamicXProcError(
                new QName("http://www.w3.org/ns/xproc-error", anErrorCode.name(), "err"),
                aStepType, aStepName, aLocator, emitter.getDocument(),
                location.getNodeModel()));
    }

    /**
     * Delegates with no cause.
     */
    public static final DynamicXProcError makeError(
            XProcRuntimeException.DynamicErrors anErrorCode,
            QName aStepType, String aStepName,
            MoPLLocator aLocator, String theMessage, NodeModel model) {

        return(makeError(anErrorCode, (QName)null, aStepType, aStepName, aLocator, theMessage, model));
    }

    public static final DynamicXProcError makeError(
            XProcRuntimeException.DynamicErrors anErrorCode,
            QName aCause, QName aStepType, String aStepName,
            MoPLLocator aLocator, String theMessage, NodeModel model) {

        return(makeError(new QName("http://www.w3.org/ns/xproc-error", anErrorCode.name(), "err"), aCause, aStepType, aStepName, aLocator, theMessage, model));
    }

    /**
     * Every other makeError overload without a location node ends here after converting or
     * defaulting its arguments.
     */
    public static final DynamicXProcError makeError(
            QName anErrorCode,
            QName aCause, QName aStepType, String aStepName,
            MoPLLocator aLocator, String theMessage, NodeModel model) {

        ModelNodeEmitter emitter = model.newEmitter(null);
        emitter.startElement(new XS_QName(new QName("message")), null);
        emitter.addText(new XS_String(theMessage));
        emitter.endElement();

        return(new DynamicXProcError(
                anErrorCode, aCause, aStepType, aStepName, aLocator, emitter.getDocument(), model));
    }

    /**
     * With step type, name and locator all null, c:error carries only the code attribute and the
     * message.
     */
    public static final DynamicXProcError makeError(
            XProcRuntimeException.DynamicErrors anErrorCode, String theMessage, NodeModel model) {

        return(makeError(anErrorCode, (QName)null, (String)null, (MoPLLocator) null, theMessage, model));
    }

    @Override
    public MessageChunk toData() {

        // Wraps the error document with an empty property map; the document is built once at
        // construction and not rebuilt here.
        XMLDocument theDocument = new XMLDocument("application/xml", Map.EmptyMap, this.getErrorDocument());
        return(new XProc_Message(theDocument));
    }

    public ModelNode getErrorDocument() {
        return theErrorDocument;
    }

    /**
     * Namespaces are gathered before c:error is started so they can be declared on it ahead of its
     * attributes.
     */
    private ModelNode makeErrorDocument(NodeModel model)  {

        try {
            ModelNodeEmitter emitter = model.newEmitter(null);
            emitter.startElement(ErrorDocumentRoot, null);

            List<String[]> namespaces = new ArrayList<String[]>();

            if(theStepType != null) {
                discoverNamespaces(namespaces, theStepType);
            }
            if(theCause != null) {
                discoverNamespaces(namespaces, theCause);
            }
            // The code is added last, so when the code shares a URI with the step type or cause,
            // makeName resolves that URI to the code's prefix.
            discoverNamespaces(namespaces, theErrorCode);

            emitter.startElement(ErrorElement, null);

            // A URI seen more than once produces one declaration per list entry.
            for(String[] namespace : namespaces) {
                emitter.addNamespace(new XS_QName(new QName(namespace[0])), new XS_String(namespace[1]));
            }

            // Attribute values are prefixed names, for example err:X, resolved against the same
            // list declared above.
            emitter.addAttribute(CodeAttribute, new XS_String(makeName(namespaces, theErrorCode)));

            if(theCause != null) {
                emitter.addAttribute(CauseAttribute, new XS_String(makeName(namespaces, theCause)));
            }

            if(theStepName != null) {
                emitter.addAttribute(NameAttribute, new XS_String(theStepName));
            }

            if (theStepType != null) {
                emitter.addAttribute(TypeAttribute, new XS_String(makeName(namespaces, theStepType)));
            }

            // href is written only when the locator has a step URI, but line and column are always
            // written when a locator exists.
            if(theLocator != null) {
                if(theLocator.getStepURI() != null) {
                    emitter.addAttribute(HrefAttribute, new XS_String(theLocator.getStepURI()));
                }

                emitter.addAttribute(LineAttribute, new XS_String(""+theLocator.getLineNumber()));
                emitter.addAttribute(ColumnAttribute, new XS_String(""+theLocator.getColumnNumber()));
            }

            // Messages follow the attributes as the content of c:error, in list order.
            for(ModelNode message : theMessages) {
                if(message.getNodeKind() == ModelNode.NodeKinds.TEXT) {
                    emitter.addText(new XS_String(message.getStringValue()));
                } else {
                    // Only the children of a non-text message are copied into c:error
                    XdmItemIterator mi = message.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                    while(mi.hasNext()) {
                        emitter.emit((ModelNode) mi.next());
                    }
                }
            }

            // Closes c:error, then c:errors.
            emitter.endElement();
            emitter.endElement();

            return emitter.getDocument();
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Scans every entry and keeps the last one whose URI matches; an empty or unmatched prefix
     * yields the bare local name.
     */
    private static String makeName(List<String[]> namespaces, QName name) {
        String prefix = "";
        String lname = name.getLocalPart();

        for(String[] namespace : namespaces) {
            if(namespace[1].equals(name.getNamespaceURI())) {
                prefix = namespace[0];
            }
        }

        if(!"".equals(prefix)) {
            return prefix+":"+lname;
        } else {
            return lname;
        }
    }

    /**
     * Names without a namespace add nothing; otherwise the entry is a prefix and URI pair.
     */
    private static void discoverNamespaces(List<String[]> namespaces, QName name) {
        if(!name.getNamespaceURI().equals("")) {

            String[] namespace = new String[2];
            namespace[1] = name.getNamespaceURI();
            // The QName's own prefix wins; only unprefixed names fall back to the well-known
            // prefixes p, c and err, and to an empty prefix for any other URI.
            if(!name.getPrefix().equals("")) {
                namespace[0] = name.getPrefix();
            } else {
                if("http://www.w3.org/ns/xproc".equals(namespace[1])) {
                    namespace[0] = "p";
                } else if("http://www.w3.org/ns/xproc-step".equals(namespace[1])) {
                    namespace[0] = "c";
                } else if("http://www.w3.org/ns/xproc-error".equals(namespace[1])) {
                    namespace[0] = "err";
                } else {
                    namespace[0] = "";
                }
            }
            namespaces.add(namespace);
        }
    }

}
