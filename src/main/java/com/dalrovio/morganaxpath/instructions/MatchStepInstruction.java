/*
 * Tests nodes against a pattern step. It pops a context sequence and keeps each node that passes
 * the kind test, the optional name test and every filter in turn. For each kept node it outputs
 * either the node itself or, when an axis is set, the nodes on that axis, inserted in sorted
 * order. Filters need the node's position, which makeDynamicContext rebuilds: from the parent's
 * matching children, or from the matching descendants of an anchor found by the configured
 * selector. The base step axis is always SELF. setAxis and setXPathSelector are read during exec,
 * so they must be set before exec runs.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatchStepInstruction extends NodeSelectionStep {	
	/**
	 * Null means the name is not tested.
	 */
	private final NameTestMatrix nameTester; 

	/**
	 * When null, the matched node itself is output instead of the nodes on an axis.
	 */
	private ModelNode.NodeAxis theAxis = null;
	private XPathSelector theSelector = null;

	public MatchStepInstruction(KindTest kind) {
		super(ModelNode.NodeAxis.SELF, kind);
		nameTester = null;
	}

	public MatchStepInstruction(KindTest kind, String ns, String localname) {
		super(ModelNode.NodeAxis.SELF, kind);
		nameTester = new NameTestMatrix(ns, localname);
	}

	public void setAxis(NodeAxis axis) {
		theAxis = axis;
	}

	public void setXPathSelector(XPathSelector selector) {
		theSelector = selector;
	}

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		final XdmSequence contextSeq = stack.pop();

		final NodeList resultSeq = new NodeList();

		for (final Iterator<XdmItem> it = contextSeq.iterator(); it.hasNext();) {
			final XdmItem contextItem = it.next();

			// A non-node item is reported through error with the context configuration and error
			// code XPTY0020.
			if (!(contextItem instanceof ModelNode))
				error(new XPathException(XPathException.ExceptionCode.XPTY0020,
						"Context item must be node, is '" + contextItem.getClass().getSimpleName() + "'."), context.getConfiguration());

			ModelNode cnode = (ModelNode)contextItem;

			// match kind

			boolean match = theKindtest.test(cnode);

			// match name, if there is a testMatrix

			if (match && nameTester != null)
				match = nameTester.test(cnode, null);

			// match filters

			if (match) {
				// The position context is computed once per node and shared by all of its filters;
				// it is skipped when there are no filters.
				if (theFilters != null) {
					// set context position for filter matching
					DynamicXQueryContext tempContext = makeDynamicContext(context, cnode);

					for (int fp = 0; match && fp < theFilters.size(); fp++) {
						// match the token

						final ValueStack filtStack = new ValueStack();
						// Each filter gets its own stack holding only the node, so filter results
						// never reach the outer stack.
						filtStack.push(contextItem);
						theFilters.get(fp).exec(filtStack, tempContext);
						final XdmSequence res = filtStack.pop();

						if (res.isEmpty())
							match = false;
						else {
							// Only the first item of the filter result is examined.
							final XdmItem resItem = res.first();

							if (resItem instanceof XS_Numeric) {

								// if numeric test for identity with the
								// context position

								final XS_Integer resPos = (XS_Integer)ValueFactory.castSingleValue((XS_Numeric)resItem, XS_Integer.class);
								// Compares the numeric result with its integer cast. A value like
								// 2.0 equals 2 and matches only the node at context position 2,
								// while a non-integral value compares unequal and never matches.
								final XS_Numeric[] ops = XS_Numeric.makeOperands((XS_Numeric)resItem, resPos);
								if (ops[0].compareValues(ops[1], null, null) == 0)
									match = resPos.getValue().intValue() == tempContext.getContextPosition();
								else
									match = false;
							} else {
								// just test for EBV

								if (resItem instanceof XS_Boolean)
									match = ((XS_Boolean)resItem).getValue() == Boolean.TRUE;
								else
									match = true;
							}
						}
					}
				}

				// match axis, if there is one

				if (match) {
					// insertSorted merges axis nodes from different context nodes in order.
					// Without an axis, nodes are appended in input order.
					if (theAxis != null) {
						final Iterator<XdmItem> iter = cnode.getAxis(theAxis).iterator();
						while (iter.hasNext())
							resultSeq.insertSorted((ModelNode)iter.next());
					} else {
						resultSeq.add(cnode);
					}
				}
			}
		}

		stack.push(XdmSequence.wrap(resultSeq));
	}

	@Override
	public void dump(int level) {
		// Prints kind, name test and axis on one line, then the filters one level deeper.
		for (int i = 0; i < level; i++)
			System.out.print("\t");

		System.out.print("MatchStepInstruction ");

		if (theKindtest == null)
			System.out.print("NO KIND\t");
		else
			System.out.print("kind=" + theKindtest.dump() + "\t");

		if (nameTester != null)
			System.out.print(nameTester.dumpText() + "\t");

		if (theAxis != null)
			System.out.print("Axis=" + theAxis.toString());

		System.out.println();
		if (theFilters != null)
			theFilters.dump(level + 1);
	}

	/**
	 * Without a selector, the position is the node's 1-based index among the parent's children
	 * that pass the kind and name tests. Attributes are used instead of children when the kind
	 * test is an attribute test. For example, the third matching child out of five gets position 3
	 * and size 5. A node with no parent gets 1 of 1. If the node is not found among the
	 * candidates, INTERNAL_ERROR is thrown.
	 */
	private DynamicXQueryContext makeDynamicContext(DynamicXQueryContext context, ModelNode child) throws XPathException {
		// get context positions through reconstructing content tree
		if (theSelector == null) {
			// recompute context from parent nodes
			final XdmSequence parentList = child.getAxis(NodeAxis.PARENT);
			if (parentList.isEmpty())
				return context.createDynamicContext(child, 1, 1);
			final ModelNode parent = (ModelNode)parentList.first();

			ModelNode.NodeAxis axis2 = NodeAxis.CHILD;

			if (theKindtest instanceof AttributeTest)
				axis2 = NodeAxis.ATTRIBUTE;

			final List<ModelNode> children = new ArrayList<ModelNode>();
			final Iterator<XdmItem> iter = parent.getAxis(axis2).iterator();
			while (iter.hasNext()) {
				final ModelNode n = (ModelNode)iter.next();
				if (theKindtest.test(n))
					if (nameTester == null || nameTester.test(n, axis2))
						children.add(n);
			}

			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).equals(child))
					return context.createDynamicContext(child, i + 1, children.size());
			}
		} else {
			// recompute context from anchor node
			final XdmSequence anchors = theSelector.select(child.getDocumentNode(), null);
			// A single anchor is used without checking that it is an ancestor. With several
			// anchors, the first one that is an ancestor of the node is chosen. A result of 0
			// means none was found, and the method throws.
			int anchorIndex = 0;

			if (anchors.size() == 1)
				anchorIndex = 1;
			else
				anchorIndex = getAnchorIndex(anchors, child);

			if (anchorIndex != 0) {
				// anchors.get takes the 1-based index produced above.
				final XdmSequence descendants = ((ModelNode)anchors.get(anchorIndex)).getAxis(NodeAxis.DESCENDANT);

				final List<ModelNode> siblings = new ArrayList<ModelNode>();
				final Iterator<XdmItem> iter = descendants.iterator();
				while (iter.hasNext()) {
					final ModelNode n = (ModelNode)iter.next();
					// The SELF axis makes NameTestMatrix accept only element or schema-element
					// nodes, so named anchor-based matching counts elements only.
					if (theKindtest.test(n))
						if (nameTester == null || nameTester.test(n, NodeAxis.SELF))
							siblings.add(n);
				}

				for (int i = 0; i < siblings.size(); i++) {
					if (siblings.get(i).equals(child))
						return context.createDynamicContext(child, i + 1, siblings.size());
				}
			}
		}

		throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "child not found in parents list");
	}

	/**
	 * Returns the 1-based index of the first anchor that is an ancestor of child, or 0 when none
	 * is.
	 */
	private int getAnchorIndex(XdmSequence anchors, ModelNode child) throws XPathException {
		for (int ap = 1; ap <= anchors.size(); ap++)
			if (isAncestorOf((ModelNode)anchors.get(ap), child))
				return ap;
		return 0;
	}

	/**
	 * Walks the ancestor axis of child and compares each node with equals.
	 */
	private boolean isAncestorOf(ModelNode axNode, ModelNode child) throws XPathException {
		final Iterator<XdmItem> ancIt = child.getAxis(NodeAxis.ANCESTOR).iterator();

		while (ancIt.hasNext()) {
			final ModelNode ancestor = (ModelNode)ancIt.next();
			if (ancestor.equals(axNode))
				return true;
		}

		return false;
	}

}
