/*
 * Implements node comparisons (identity, precedes, follows) as a dyadic instruction. perform
 * receives both operand sequences and returns an empty sequence when either one is empty.
 * Otherwise each side must hold exactly one node, and the result is a boolean. Ordering comes from
 * ModelNode.compareTo through isPreviousTo.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class NodeCompareInstruction extends DyadicInstruction {

	public enum NodeComparers {
		EQUAL, PRECEDES, FOLLOWS
	};

	private final NodeComparers comparer;

	public NodeCompareInstruction(NodeComparers c) {
		comparer = c;
	}

	@Override
	public XdmSequence perform(XdmSequence ls, XdmSequence rs, DynamicXQueryContext context)
			throws XPathException {
		// An empty operand gives an empty sequence, not false.
		if (ls.isEmpty() || rs.isEmpty())
			return EmptySequence.EmptySequence;

		final XdmItemIterator lsIter = ls.iterator();
		final XdmItemIterator rsIter = rs.iterator();

		final XdmItem ln = lsIter.next();
		final XdmItem rn = rsIter.next();

		// A two-item operand fails here, before the node check below.
		if (lsIter.hasNext() || rsIter.hasNext())
			throw new XPathException(XPathException.ExceptionCode.XPTY0004,
					"Single node or empty sequence expected for node comparer");

		// An atomic operand raises the same error as a too-long sequence.
		if (ln instanceof ModelNode && rn instanceof ModelNode) {
			final ModelNode lnode = (ModelNode) ln;
			final ModelNode rnode = (ModelNode) rn;

			switch (comparer) {
			case EQUAL:
				return XS_Boolean.makeXS_Boolean(lnode.equals(rnode));

			case PRECEDES:
				// The node is never said to precede itself, because identical nodes give false.
				return XS_Boolean.makeXS_Boolean(!lnode.equals(rnode) && isPreviousTo(lnode, rnode));

			case FOLLOWS:
				// For distinct nodes, FOLLOWS is the negation of isPreviousTo, so any compareTo
				// result other than -1 counts as following.
				return XS_Boolean.makeXS_Boolean(!lnode.equals(rnode) && !isPreviousTo(lnode, rnode));

			default:
				return EmptySequence.EmptySequence;
			}
		} else
			throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Single node or empty sequence expected for node comparer");
	}

	/**
	 * Only a compareTo result of exactly -1 counts as preceding.
	 */
	private static final boolean isPreviousTo(final ModelNode a, final ModelNode b) {
		if (a.compareTo(b) == -1)
			return true;
		else
			return false;
	}

}
