package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.functions.xpath.FN_reverse;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.kindtest.NamespaceTest;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;

import javax.xml.namespace.QName;

/**
 * Exactly one of theKindtest and theNameTest is non-null. theNodeSelector is set only together
 * with theNameTest and gives the kind of node to collect before the name test is applied.
 */
public class NodeSelectionStep extends Instruction {
	/**
	 * A node selection step consists of a node axis, a kind test or name test and
	 * optional predicates.
	 * 
	 * @XPath.rule AbbrevForwardStep ::= "." | ".." | ("@"? NameTest)
	 * @XPath.rule ForwardStep 		 ::= (ForwardAxis NodeTest) | AbbrevForwardStep
	 */
	
	private final NodeAxis theAxis;
	protected final KindTest theKindtest;
	private final NameTestMatrix theNameTest;
	private final KindTest theNodeSelector;
	protected FilterInstruction theFilters;		// XPath.rule Predicate ::= ("[" Expr "]")* 

	
	public NodeSelectionStep(NodeAxis axis, KindTest kindtest) {
		this.theFilters = null;
		this.theAxis = axis;
		this.theKindtest = kindtest;
		theNameTest = null;
		theNodeSelector = null;
	}

	public NodeSelectionStep(NodeAxis axis, NameTestMatrix nametest) {
		this.theFilters = null;
		this.theAxis = axis;
		// A name test with wildcards cannot become a single kind test. The axis is read for its
		// principal node kind (attributes, namespaces or elements), and the name test filters the
		// nodes in exec.
		if (nametest.hasWildcards()) {
			theKindtest = null;
			theNameTest = nametest;
			if (axis == NodeAxis.ATTRIBUTE) {
				theNodeSelector = AttributeTest.AttributeTest;
			} else if (axis == NodeAxis.NAMESPACE) {
				theNodeSelector = NamespaceTest.NamespaceTest;
			} else {
				theNodeSelector = ElementTest.ElementTest;
			}
		} else {
			theNameTest = null;
			theNodeSelector = null;
			// Without wildcards the name is folded into a kind test, so exec takes the single
			// getAxis path.
			theKindtest = makeKindTest(axis, nametest.makeQName());
		}
	}

	public boolean isChildAxis() {
		return theAxis == NodeAxis.CHILD;
	}
	
	/**
	 * @return true if this node selection is <code>descendant-or-self::node()</code>
	 */
	public boolean isDescendantOrSelfNodeSelect() {
		// This compares by identity with the shared NodeTest instance, so a separately constructed
		// node() test does not count.
		return theAxis == NodeAxis.DESCENDANT_OR_SELF && theKindtest != null && theKindtest == NodeTest.NodeTest;  
	}

	/**
	 * Returns a descendant node selection with the same predicate
	 * @return descendant form of this node selection
	 */
	public NodeSelectionStep makeToDescendant() {
		NodeSelectionStep result = null;
		if (theNameTest != null) {
			result = new NodeSelectionStep(NodeAxis.DESCENDANT, theNameTest);
		} else {
			result = new NodeSelectionStep(NodeAxis.DESCENDANT, theKindtest);
		}
		// The same FilterInstruction object is shared with the new step, not copied.
		result.addFilters(theFilters);
		return result;
	}
	
	public void addFilters(FilterInstruction filters) {
		theFilters = filters;
	}
	
	public boolean isPositional() {
		if (theFilters != null) {
			return theFilters.isPositional();
		}
		return false;
	}
	
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		
		// discard the top of the stack; the selection starts at the context item
		stack.pop(); 
		
		XdmSequence result = null;
		// The context item must be a ModelNode; any other item fails this cast.
		ModelNode n = (ModelNode) context.getContextItem();
		if (theKindtest != null) {
			// this are simple node selections, such as node(), element(), comment(), etc.
			result = n.getAxis(theAxis, theKindtest);
		} else {
			// this is for node selections with a name test
			XdmSequence nodes = n.getAxis(theAxis, theNodeSelector);
			NodeList filteredNodes = new NodeList();
			for (XdmItem node : nodes) {
				if (theNameTest.test((ModelNode)node,theAxis)) {
					filteredNodes.add((ModelNode)node);
				}
			}
			result = XdmSequence.wrap(filteredNodes);
		}

		// apply the predicates, if any
		if (theFilters != null) {
			// Filters take their input from the top of the stack and leave their result there.
			stack.push(result);
			theFilters.exec(stack, context);
			result = stack.pop();			
		}

		// for a reverse axis, reverse the result after the filters have been applied
		if (StaticDefinitions.isReverseAxis(theAxis)) {
			result = FN_reverse.reverse(result);
		}
		
		stack.push(result);
	}
	
	public void rewrite() {
		// only the filters are rewritten
		if (theFilters != null) {
			theFilters.rewrite();
		}		
	}

	public void dump(int indent) {
		tab(indent);
		System.out.print("NodeSelectionStep: " + theAxis.toString() + "::");
		if (theKindtest != null) {
			System.out.print(theKindtest.dump());
		} else {
			System.out.print(theNameTest.dumpText());
		}
		System.out.println();
		if (theFilters != null) {
			theFilters.dump(indent + 1);
		}
	}
	
	/**
	 * Attribute and namespace axes have their own node kinds; every other axis matches elements.
	 */
	public static KindTest makeKindTest(NodeAxis axis, QName qname) {
		if (axis == NodeAxis.ATTRIBUTE) {
			return new AttributeTest(qname);
		} else if (axis == NodeAxis.NAMESPACE) {
			return new NamespaceTest(qname);
		}
		return new ElementTest(qname);
	}

	
	
	
	
}
