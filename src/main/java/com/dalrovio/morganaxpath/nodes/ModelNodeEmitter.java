package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxquery.XPathException;

/**
 * This ModelNodeEmitter is for constructing a ModelNode from java code
 * The emitter does not now any model so it needs to get all information about the node it wants to emit
 *
 *
 * Sending too much or not valid events may result in unpredictable results.
 *
 * 
 *
 */
public abstract class ModelNodeEmitter {

    /**
     * Start an element
     *
     * @param name    The element name
     * @param baseURI The base URI of the element
     */
    public abstract void startElement(XS_QName name, XS_AnyURI baseURI);

    /**
     * End an element
     */
    public abstract void endElement();

    /**
     * Add namespaced defined before the element has started, but an xmlns attribute.
     *
     * @param name       the name of the namespace
     * @param colonToken the namespace uri
     */
    public abstract void addNamespace(XS_QName name, XS_String colonToken);

    /**
     * Add an attribute to the current element
     *
     * @param name  The name
     * @param value The value
     */
    public abstract void addAttribute(XS_QName name, XS_String value);

    /**
     * Add several namespaces; namespace nodes whose value can't be read are skipped
     *
     * @param namespaceNodes the iterable containing the namespace nodes
     */
    public void addNamespaces(Iterable<ModelNode> namespaceNodes) {
        // The iteration order of namespaceNodes decides the order in which namespaces are added.
        for (ModelNode nsnode : namespaceNodes) {
            try {
                // The node name is passed unchanged, so a default namespace node may pass a null
                // name. If the value can't be read, that declaration is dropped silently.
                addNamespace(nsnode.getNodeName(), nsnode.getXS_StringValue());
            } catch (XPathException e) {
            }
        }
    }

    /**
     * Add several attributes; attributes whose value can't be read are skipped
     *
     * @param attributes the iterable containing the attribute nodes
     */
    public void addAttributes(Iterable<ModelNode> attributes) {
        for (ModelNode att : attributes) {
            try {
                // An attribute whose value can't be read is dropped silently. The remaining
                // attributes are still added in order, and no exception reaches the caller.
                addAttribute(att.getNodeName(), att.getXS_StringValue());
            } catch (XPathException e) {
            }
        }
    }

    /**
     * Add a processing instruction
     *
     * @param target The target
     * @param value  The value
     */
    public abstract void addProcessingInstruction(XS_QName target, XS_String value);


    /**
     * Add a comment
     *
     * @param value The value of the comment
     */
    public abstract void addComment(XS_String value);

    /**
     * Add text
     *
     * @param value The text itself
     */
    public abstract void addText(XS_String value);

    /**
     * Emit a node or node sequence.
     *
     * @param node the node to be emitted
     */
    public abstract void emit(ModelNode node);

    /**
     * Get the constructed document
     */
    public abstract ModelNode getDocument();

}
