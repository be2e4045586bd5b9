/*
 * Evaluates an intersect expression. Each operand runs on its own private stack and only its top
 * result is taken. The result is the nodes of the smaller operand that also occur in the larger
 * one, found with ExceptInstruction.contains and gathered in a NodeList through insertSorted. An
 * empty operand short-circuits, and any non-node value raises XPTY0004.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;

public class IntersectInstruction extends Instruction {
    private final Instruction left, right;
    public IntersectInstruction(Instruction l, Instruction r) {
        left = l;
        right = r;
    }
    public void rewrite() {
        left.rewrite();
        right.rewrite();
    }

    public void exec(ValueStack stack, DynamicXQueryContext dc) throws XPathException {
        ValueStack lstack = new ValueStack();
        left.exec(lstack, dc);
        XdmSequence l = lstack.pop();
        // An empty left side is pushed as the result, and the right operand is never evaluated.
        if (l.isEmpty())
            stack.push(l);
        else {
            ValueStack rstack = new ValueStack();
            right.exec(rstack, dc);
            XdmSequence r = rstack.pop();
            if (r.isEmpty())
                stack.push(r);
            else {
                // The node-only check happens only after both sides are known to be non-empty.
                if (l.hasValues() || r.hasValues())
                    throw new XPathException(XPathException.ExceptionCode.XPTY0004, "'intersect' is only defined for sequences of nodes");
                NodeList nl = new NodeList();
                Iterator<?> iterator = null;
                XdmSequence smallest = null, largest = null;
                // The smaller side is iterated and the larger one probed; with sizes 3 and 10,
                // only 3 lookups happen. On equal sizes the left side is iterated.
                if (l.size() <= r.size()) {
                    smallest = l;
                    largest = r;
                } else {
                    smallest = r;
                    largest = l;
                }
                iterator = smallest.iterator();
                while (iterator.hasNext()) {
                    XdmItem n = (XdmItem) iterator.next();
                    // Each kept node is placed with insertSorted, so the NodeList order comes from
                    // insertSorted and not from the iteration order.
                    if (ExceptInstruction.contains(largest, (ModelNode) n))
                        nl.insertSorted((ModelNode) n);
                }
                stack.push(XdmSequence.wrap(nl));
            }
        }
    }
}
