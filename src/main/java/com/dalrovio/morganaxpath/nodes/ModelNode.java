/*
 * Abstract XDM node item whose subclasses supply the tree structure (parent, children, attributes,
 * namespace nodes), names, values and axis evaluation. The concrete methods here build on those
 * primitives: namespace prefix and URI lookups climb the parent chain until a match or the root,
 * document lookup climbs to the document node, and name-based axis calls are turned into kind
 * tests. The string value always comes from getXS_StringValue.
 */
package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.kindtest.NamespaceTest;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.sax.SAXSource;

public abstract class ModelNode extends XdmItem {


    public abstract NodeModel getNodeModel();

    private boolean directlyConstructed = false;

    public void setNotConstructed() {
        directlyConstructed = false;
    }

    public boolean isDirectlyConstructed() {
        return directlyConstructed;
    }

    /**
     * The base implementation records no source position and reports -1; the same holds for the
     * column number.
     */
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    @Override
    public String getStringValue() {
        try {
            // On failure an unchecked exception carrying the cause is thrown.
            return getXS_StringValue().getStringValue();
        } catch (com.dalrovio.morganaxquery.XPathException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public Object getValue() {
        // A node is its own value, and isValue reports false for it.
        return this;
    }

    @Override
    public boolean isValue() {
        return false;
    }


    public abstract Iterable<ModelNode> getAttributes();

    public abstract Iterable<ModelNode> getChildren();

    public abstract XS_AnyURI getDocumentBaseURI();

    public abstract XS_AnyURI getBaseURI();

    public abstract XS_AnyURI getRawBaseURI();

    public abstract String getXMLLang();

    public abstract boolean isID();

    public abstract boolean isIdrefs();

    public abstract Iterable<ModelNode> getNamespaceNodes();


    public abstract boolean isNilled();

    /**
     * Shared empty list; being backed by a fixed-size array, any attempt to add to it throws
     * UnsupportedOperationException.
     */
    public static final List<ModelNode> EmptyNodeList = Arrays.asList(new ModelNode[]{});


    public abstract NodeKinds getNodeKind();

    public abstract XS_QName getNodeName();

    public abstract ModelNode getParent();

    public abstract XS_String getXS_StringValue() throws XPathException;

    public abstract XS_QName getTypeName();

    public abstract XdmValue getTypedValue();

    public abstract NodeNumber getNodeNumber();

    public enum NodeAxis {
        CHILD, DESCENDANT, ATTRIBUTE, SELF, DESCENDANT_OR_SELF, FOLLOWING_SIBLING, FOLLOWING, NAMESPACE, PARENT, ANCESTOR, PRECEDING_SIBLING, PRECEDING, ANCESTOR_OR_SELF
    }

    public enum NodeKinds {
        DOCUMENT_NODE,
        ELEMENT,
        SCHEMA_ELEMENT,
        ATTRIBUTE,
        SCHEMA_ATTRIBUTE,
        PROCESSING_INSTRUCTION,
        COMMENT,
        TEXT,
        NODE, NAMESPACE
    }

    public abstract class NodeOrderNumber {

        public abstract int compareTo(NodeOrderNumber other);
    }


    /**
     * By default a node carries no unparsed entities, and getNotations likewise returns the empty
     * sequence.
     */
    public XdmSequence getUnparsedEntities() {
        return EmptySequence.EmptySequence;
    }

    public XdmSequence getNotations() {
        return EmptySequence.EmptySequence;
    }


    /**
     * Uses NodeTest.NodeTest as the kind test for this axis.
     */
    public XdmSequence getAxis(NodeAxis axis) throws XPathException {
        return getAxis(axis, NodeTest.NodeTest);
    }

    public abstract XdmSequence getAxis(NodeAxis axis, KindTest kt) throws XPathException;


    /**
     * The kind test is chosen by axis: the ATTRIBUTE axis gets an AttributeTest and NAMESPACE gets
     * a NamespaceTest. Every other axis, including PARENT or FOLLOWING, gets an ElementTest, so a
     * name on those axes is tested as an element name.
     */
    public XdmSequence getAxis(NodeAxis axis, QName qn) throws XPathException {
        KindTest kt = null;
        if (axis == NodeAxis.ATTRIBUTE) {
            kt = new AttributeTest(qn);
        } else if (axis == NodeAxis.NAMESPACE) {
            kt = new NamespaceTest(qn);
        } else {
            kt = new ElementTest(qn);
        }
        return getAxis(axis, kt);
    }

    /**
     * Get the children of the node in the reverse document order: Last child first
     *
     * @return the children in reverse order
     */
    public abstract Iterable<ModelNode> getChildrenReverse();

    public abstract int compareTo(ModelNode node);

    /**
     * A non-document node is replaced by its document node, so the source always covers the whole
     * tree. A node whose ancestors contain no document node yields null.
     */
    public SAXSource asSource() {
        ModelNode theNode = this;
        if (theNode.getNodeKind() != NodeKinds.DOCUMENT_NODE) {
            theNode = theNode.getDocumentNode();
        }
        if (theNode != null) {
            return new NodeModelSource(theNode);
        } else {
            return null;
        }
    }

    /**
     * Only elements answer; any other node kind returns null at once, without asking its parent. A
     * namespace node with a null name stands for the default namespace and matches the prefix "".
     * With no local match the search recurses to the parent. For example, prefix "a" declared on a
     * grandparent is found after two unsuccessful levels.
     */
    public String getUriForPrefix(String prefix) throws XPathException {
        if (this.getNodeKind() != NodeKinds.ELEMENT) {
            return null;
        }
        for (ModelNode nsnode : getNamespaceNodes()) {
            XS_QName name = nsnode.getNodeName();
            if ((name == null && "".equals(prefix)) || (name != null && name.getValue().getLocalPart().equals(prefix))) {
                return nsnode.getXS_StringValue().getStringValue();
            }
        }
        if (getParent() != null) {
            return getParent().getUriForPrefix(prefix);
        } else {
            return null;
        }
    }


    public String getPrefixForURI(String uri) {
        if (uri == null) {
            return null;
        }
        // A document node holds no declarations. Attributes, text and other non-element nodes
        // delegate to their parent element.
        if (this.getNodeKind() == NodeKinds.DOCUMENT_NODE) {
            return null;
        } else if (this.getNodeKind() != NodeKinds.ELEMENT) {
            ModelNode parent = this.getParent();
            if (parent == null) {
                return null;

            } else {
                return parent.getPrefixForURI(uri);
            }
        } else {
            // special case to discover the xml namespace
            if ("http://www.w3.org/XML/1998/namespace".equals(uri)) {
                return "xml";
            }
            // normal case where it isn't XML
            for (ModelNode node : getNamespaceNodes()) {
                try {
                    if (node.getXS_StringValue().toString().equals(uri)) {
                        return node.getNodeName().getValue().getLocalPart();
                    }
                } catch (XPathException e) {
                    // A namespace node whose value can't be read is skipped, and the search goes
                    // on with the next one.
                    continue;
                }
            }
            ModelNode parent = this.getParent();
            if (parent != null) {
                return parent.getPrefixForURI(uri);
            } else {
                return null;
            }
        }
    }

    /**
     * Collects the prefixes in scope, from this node up to, but not including, the document node,
     * with "xml" always present. The set records every prefix already seen, so the nearest
     * declaration decides it. A declaration with an empty value is recorded but not output, which
     * hides outer declarations of the same prefix. For example, if the child maps p to "" and the
     * parent maps p to "u", then p is absent from the result.
     */
    public XdmSequence getInscopePrefixes() {
        HashSet<String> prefixes = new HashSet<>();
        prefixes.add("xml");
        XdmSequence result = new XS_String("xml");
        ModelNode curr = this;
        while (curr != null && curr.getNodeKind() != NodeKinds.DOCUMENT_NODE) {
            for (ModelNode namespaceNode : curr.getNamespaceNodes()) {
                XS_QName nsName = namespaceNode.getNodeName();
                // A null name is the default namespace, listed as the prefix "".
                String prefix = nsName == null ? "" : nsName.getValue().getLocalPart();
                if (!prefixes.contains(prefix)) {
                    prefixes.add(prefix);
                    try {
                        if ( !"".equals(namespaceNode.getStringValue())) {
                            result = result.concat(new XS_String(prefix));
                        }
                    } catch (com.dalrovio.morganaxquery.XPathException e) {
                    }
                }
            }
            curr = curr.getParent();
        }
        return result;
    }

    /**
     * Returns this node if it is a document; otherwise it climbs the parents. It returns null when
     * the tree has no document root.
     */
    public ModelNode getDocumentNode() {
        ModelNode theNode = null;
        if (this.getNodeKind() == NodeKinds.DOCUMENT_NODE) {
            theNode = this;
        } else {
            theNode = this.getParent();
            while (theNode != null && theNode.getNodeKind() != NodeKinds.DOCUMENT_NODE) {
                theNode = theNode.getParent();
            }
        }
        return theNode;
    }

    /**
     * Linear scan comparing node names with equals; it returns the first match, or null.
     */
    public ModelNode getAttribute(XS_QName name) {
        for (ModelNode anAttribute : getAttributes()) {
            if (anAttribute.getNodeName().equals(name)) {
                return anAttribute;
            }
        }
        return null;
    }


    /**
     * Returns the first element among the children, or null when there is none; text and other
     * node kinds are not counted.
     */
    public ModelNode getFirstChildElement() throws XPathException {
        XdmSequence children = getAxis(NodeAxis.CHILD, ElementTest.ElementTest);
        if (children.isEmpty()) {
            return null;
        } else {
            return (ModelNode)children.first();

        }
    }

    public XdmSequence getChildElements() throws XPathException {
        return getAxis(NodeAxis.CHILD, ElementTest.ElementTest);
    }
}
