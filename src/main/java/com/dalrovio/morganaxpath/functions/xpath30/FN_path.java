/*
 * Implements fn:path, which turns a node into a path string built from EQName steps with
 * positional predicates. The node comes from the argument or, with no arguments, from the context
 * item. getNodePath walks the ancestor-or-self axis and prepends one step per node. The steps are
 * numbered by getElementNumber, getNodeNumber and getPINumber, which count same-kind siblings
 * under the parent. A document node gives "/", and an empty argument gives the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_path implements XPathFunction {

    private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions", "path");
    private final static SequenceType[] Par_Type = {
            SequenceType.NODE_ZERO_OR_ONE
    };
    /**
     * This is the path returned for a document node.
     */
    private static final String DocumentResult = "/";

    public QName getName() {
        return theName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        // A zero-argument call reads the context item, and a one-argument call reads its argument.
        return arity == 1 || arity == 0;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) { return arg_no == 0; }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        return Par_Type;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        return SequenceType.STRING_ZERO_OR_ONE;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {

        ModelNode node = null;
        if (parameters.size() == 0) {
            XdmItem con_item = context.getContextItem();
            if (con_item == null)
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item found for fn:path#0");
            // Atomic values and other non-nodes, such as function items, are rejected here before
            // the cast to ModelNode.
            if (con_item.isValue() || !(con_item instanceof ModelNode))
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item for fn:path#0 must be node, but is '" + con_item.getClass().getSimpleName() + "'");
            node = (ModelNode) con_item;
        }
        else {
            // Here emptiness is tested with isEmpty rather than by identity with the shared empty
            // instance.
            if (parameters.get(0).isEmpty())
                return EmptySequence.EmptySequence;
            // Only the first item is used, since the parameter type permits at most one node.
            node = (ModelNode) parameters.get(0).first();
        }

        return new XS_String(getNodePath(node));
    }

    /**
     * Each ancestor-or-self step is inserted at the front of the builder, so the step read first
     * ends up last. The document node adds no step. For example, the second b child of the root
     * element a, both without a namespace, gives "/Q{}a[1]/Q{}b[2]". A tree whose root is not a
     * document node starts with the fn root() step in place of the root's step, e.g. "Q{...}root()/Q{}b[1]".
     */
    public static String getNodePath(ModelNode node) throws XPathException {

        // A document node has no steps of its own, so it returns "/" at once. Without this check,
        // the loop below would add no steps and produce an empty string.
        if (node.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE)
            return FN_path.DocumentResult;

        // Generate consumable ancestor axis
        StringBuilder builder = new StringBuilder();
        XdmItemIterator aa_axis = node.getAxis(ModelNode.NodeAxis.ANCESTOR_OR_SELF).iterator();
        while (aa_axis.hasNext()) {
            ModelNode step = (ModelNode) aa_axis.next();
            // A non-document node with no parent is the root of a tree that is not a document. Its
            // own step is replaced by the root() step, and the walk stops there, because the
            // ancestor axis has nothing beyond it.
            if (step.getNodeKind() != ModelNode.NodeKinds.DOCUMENT_NODE && step.getAxis(ModelNode.NodeAxis.PARENT).isEmpty()) {
                // The root() step uses the namespace URI of this function's QName, the XPath
                // functions namespace.
                builder.insert(0, "Q{" + theName.getNamespaceURI() + "}root()");
                break;
            }
            switch (step.getNodeKind()) {
                case ELEMENT: {
                    // For example, the third element named item in namespace urn:x among its
                    // siblings adds "/Q{urn:x}item[3]".
                    builder.insert(0, "/" + getName(step.getNodeName().getValue()) + "[" + getElementNumber(step) + "]");
                    break;
                }
                case DOCUMENT_NODE: {
                    // Nothing to do here
                    break;
                }
                case ATTRIBUTE: {
                    QName attr_name = step.getNodeName().getValue();
                    // An attribute without a namespace uses its bare local name, as in "/@id". An
                    // attribute in a namespace uses the EQName form, as in "/@Q{urn:x}id".
                    // Attributes get no positional predicate.
                    if ("".equals(attr_name.getNamespaceURI()))
                        builder.insert(0, "/@" + attr_name.getLocalPart());
                    else
                        builder.insert(0, "/@" + getName(attr_name));
                    break;
                }
                case TEXT: {
                    // Text and comment steps are both numbered by getNodeNumber, which counts
                    // preceding siblings of the same kind.
                    builder.insert(0, "/text()[" + getNodeNumber(step) + "]");
                    break;
                }
                case COMMENT: {
                    builder.insert(0, "/comment()[" + getNodeNumber(step) + "]");
                    break;
                }
                case PROCESSING_INSTRUCTION: {
                    // Processing-instruction steps name their target and are numbered only among
                    // siblings with that same target.
                    builder.insert(0, "/processing-instruction(" + step.getNodeName().getValue().getLocalPart() + ")[" + getPINumber(step) + "]");
                    break;
                }
                // Any other node kind adds no step.
                default: { }
            } // switch
        } // while

        return builder.toString();

    }

    /**
     * Builds an EQName. For example, a QName with namespace urn:x and local part item gives
     * "Q{urn:x}item", and a QName without a namespace gives "Q{}item".
     */
    private static String getName(QName qname) {
        return "Q{" + qname.getNamespaceURI() + "}" + qname.getLocalPart();
    }

    /**
     * Returns the 1-based position of a processing instruction among the parent's children that
     * are processing instructions with the same target. For example, if the children are (pi x, pi
     * y, pi x), the last one gives 2. A node without a parent gives 1.
     */
    private static int getPINumber(ModelNode pi_node) throws XPathException {

        XdmSequence parents = pi_node.getAxis(ModelNode.NodeAxis.PARENT);
        if (parents.isEmpty())
            return 1;

        int position = 1;
        XdmItemIterator children = ((ModelNode) parents.first()).getAxis(ModelNode.NodeAxis.CHILD).iterator();
        while (children.hasNext()) {
            ModelNode check = (ModelNode) children.next();
            // The node is matched by reference equality of the underlying values, not by equals.
            // This lets it tell apart two siblings whose content is identical.
            if (check.getValue() == pi_node.getValue()) {
                return position;
            }
            else {
                if ((check.getNodeKind() == ModelNode.NodeKinds.PROCESSING_INSTRUCTION) && (check.getNodeName().getValue().equals(pi_node.getNodeName().getValue())))
                    position++;
            }
        } // while

        // Should never reach this
        return position;

    }

    /**
     * Returns the 1-based position of a text or comment node among the preceding siblings of the
     * same node kind. For example, if the children are (text, element, text), the second text node
     * gives 2. A node without a parent gives 1.
     */
    private static int getNodeNumber(ModelNode text_node) throws XPathException {

        XdmSequence parents = text_node.getAxis(ModelNode.NodeAxis.PARENT);
        if (parents.isEmpty())
            return 1;

        int position = 1;
        XdmItemIterator children = ((ModelNode) parents.first()).getAxis(ModelNode.NodeAxis.CHILD).iterator();
        while (children.hasNext()) {
            ModelNode check = (ModelNode) children.next();
            if (check.getValue() == text_node.getValue())
                return position;
            else
                if (check.getNodeKind() == text_node.getNodeKind())
                    position++;
        } // while

        // Should never reach this
        return position;

    }

    /**
     * Returns the 1-based position of an element among the parent's child elements with the same
     * name. For example, if the children are (c, b, c), the second c gives 2 while b gives 1. A
     * parentless element gives 1.
     */
    private static int getElementNumber(ModelNode element_node) throws XPathException {

        QName name = element_node.getNodeName().getValue();
        int position = 1;

        XdmSequence parents = element_node.getAxis(ModelNode.NodeAxis.PARENT);
        if (parents.isEmpty())
            return 1;

        XdmItemIterator children = ((ModelNode) parents.first()).getAxis(ModelNode.NodeAxis.CHILD).iterator();
        while (children.hasNext()) {
            ModelNode check = (ModelNode) children.next();
            if ((check.getNodeKind() == ModelNode.NodeKinds.ELEMENT) && check.getNodeName().getValue().equals(name)) {
                // As in the other counters, position is matched by reference identity of the
                // underlying values, so same-named siblings with equal content are still numbered
                // separately.
                if (element_node.getValue() == check.getValue())
                    return position;
                else
                    position++;
            };
        } // while

        // Should never reach this
        return position;

    }

}
