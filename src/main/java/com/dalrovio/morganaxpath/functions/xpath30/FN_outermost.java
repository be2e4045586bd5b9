/*
 * Implements fn:outermost: of the input nodes, it keeps those that have no ancestor among the
 * other input nodes. For each node it takes the ancestor axis and scans a fresh iterator over the
 * input, checking each other node for membership in that axis. Nodes that survive go into a
 * NodeList through insertSorted. Empty input gives the empty sequence, and a single node is
 * returned unchanged.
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

import java.util.List;

import javax.xml.namespace.QName;

public class FN_outermost implements XPathFunction {
    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions", "outermost");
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
        ModelNode node = (ModelNode) node_iterator.next();
        // With only one node there is nothing to compare against, so the node is returned as is.
        if (! node_iterator.hasNext())
            return node;

        NodeList result = new NodeList();
        do {
            // Iterate through all nodes of input sequence and skip ones that have an ancestor in the sequence
            XdmItemIterator ancestor_iterator = node.getAxis(ModelNode.NodeAxis.ANCESTOR).iterator();

            XdmItemIterator test_iterator = node_iterator.newIterator();
            boolean is_ancestor = false;
            while (test_iterator.hasNext() && ! is_ancestor) {
                ModelNode test_node = (ModelNode) test_iterator.next();
                // A node equal to the current one is skipped. That node is the current node
                // itself, or a duplicate of it, and it must not count as its own ancestor.
                if (! test_node.equals(node)) {
                    // For example, with input (a, a/b), while b is being tested a is found on b's
                    // ancestor axis, so b is dropped and the result is a.
                    is_ancestor = contains(ancestor_iterator.newIterator(), test_node);
                }
            }

            if (! is_ancestor)
                result.insertSorted(node);

            if (node_iterator.hasNext())
                node = (ModelNode) node_iterator.next();
            else
                node = null;
        } while (node != null);

        return XdmSequence.wrap(result);

    }

    /**
     * Reports whether the iterator yields a node equal to the given one, comparing with equals. It
     * consumes the iterator, so FN_innermost and FN_outermost both pass a fresh copy on each call.
     */
    static boolean contains(XdmItemIterator iterator, ModelNode node) {
        while (iterator.hasNext()) {
            if (((ModelNode) iterator.next()).equals(node))
                return true;
        } // while

        return false;

    }

}
