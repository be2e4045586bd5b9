/*
 * Implements fn:innermost: of the input nodes, it keeps those that are not an ancestor of any
 * other input node. It collects one ancestor-axis iterator per node, then tests each input node
 * against every collected axis through FN_outermost.contains. Nodes that survive are inserted into
 * a NodeList with insertSorted. Empty input returns the empty sequence, and a single node is
 * returned as it is.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_innermost implements XPathFunction {
    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions", "innermost");
    private static final SequenceType[] Par_Type = {
            SequenceType.NODE_ZERO_OR_MORE
    };

    public QName getName() {
        return theName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        return Par_Type;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        return SequenceType.NODE_ZERO_OR_MORE;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {

        if (parameters.get(0).isEmpty())
            return EmptySequence.EmptySequence;

        // Initialize
        XdmItemIterator node_iterator = parameters.get(0).iterator();
        // Every item is cast to ModelNode, matching the declared node* parameter type.
        ModelNode node = (ModelNode) node_iterator.next();
        // A single node cannot be an ancestor of another input node, so it is returned directly
        // without building any ancestor lists.
        if (! node_iterator.hasNext())
            return node;

        // Create list of all ancestor steps for members of input sequence
        List<XdmItemIterator> ancestors = makeAncestors(node_iterator.newIterator());

        // Iterate through all nodes of input sequence and skip ones that are an ancestor of another member
        NodeList result = new NodeList();
        do {
            boolean is_ancestor = false;
            for (int i = 0; i < ancestors.size() && ! is_ancestor; i++) {
                // Each stored ancestor iterator is copied with newIterator before scanning,
                // because contains consumes what it reads and the same axis is checked again for
                // the next candidate. For example, with input (a, a/b), a lies on the ancestor
                // axis of b and is dropped, so only b remains.
                is_ancestor = FN_outermost.contains(ancestors.get(i).newIterator(), node);
            }

            if (! is_ancestor) {
                // insertSorted places each surviving node at its sorted position, so the result
                // does not simply follow input order.
                result.insertSorted(node);
            }

            if (node_iterator.hasNext())
                node = (ModelNode) node_iterator.next();
            else
                node = null;
        } while (node != null);

        return XdmSequence.wrap(result);

    }

    /**
     * Builds one ancestor-axis iterator for each node that the given iterator yields. These serve
     * as reusable templates for the membership checks in call.
     */
    private List<XdmItemIterator> makeAncestors(XdmItemIterator node_iterator) throws XPathException {

        List<XdmItemIterator> ancestors = new ArrayList();
        while (node_iterator.hasNext()) {
            ancestors.add(((ModelNode) node_iterator.next()).getAxis(ModelNode.NodeAxis.ANCESTOR).iterator());
        } // while

        return ancestors;

    }

}
