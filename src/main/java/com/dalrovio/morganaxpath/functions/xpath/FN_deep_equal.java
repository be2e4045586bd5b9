/*
 * Implements fn:deep-equal by comparing two sequences item by item under a collation and the
 * implicit timezone. call picks the default collation, or the one named by the optional third
 * argument, and hands both sequences to the sequence overload of deepEqual. That overload sends
 * each pair of items by kind: atomic values go to the atomic overload, map and array entries
 * recurse back into the sequence overload, and nodes go to the node overload. For elements and
 * documents, the node overload flattens children with getElementsOrText and matches attributes in
 * both directions with checkAttributes and isInSequence.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyAtomicType.ValueComparers;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_deep_equal implements XPathFunction {
	/**
	 * The third entry, the collation name, is used only for a three-argument call.
	 */
	private static final SequenceType[] ParType = new SequenceType[] {SequenceType.ANY_SEQUENCE,SequenceType.ANY_SEQUENCE,
		SequenceType.STRING_ONE};
	private static final SequenceType ResultType = SequenceType.BOOLEAN_ONE;
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions","deep-equal");
	
	public FN_deep_equal() {	
	}
	
	@Override
	public QName getName() {
		return FN_deep_equal.name;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity==2 || arity==3;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}
	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return FN_deep_equal.ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		return FN_deep_equal.ResultType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence seq1 = args.get(0);
		XdmSequence seq2 = args.get(1);
		// The default collation is looked up first and replaced only when a third argument is
		// present, using the string value of that argument's first item as the collation name.
		Collation collation = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
		if (args.size()==3) {
			collation = context.getStaticContext().getCollation(args.get(2).first().getStringValue());
		}
		return XS_Boolean.makeXS_Boolean(FN_deep_equal.deepEqual(seq1, seq2, collation,context.getImplicitTimezone()));
	}
	
	/**
	 * Both sequences need equal size and pairwise deep-equal items in order, and two empty
	 * sequences are equal at once. A pair of different kinds, such as a map against an array or a
	 * node against an atomic value, gives false.
	 */
	public static final boolean deepEqual(XdmSequence s1, XdmSequence s2, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
		if (s1.isEmpty() && s2.isEmpty()) return true;
		if (s1.size()!=s2.size()) return false;
		XdmItemIterator it1 = s1.iterator();
	    Iterator<XdmItem> it2 = s2.iterator();
	    // The sizes are already known to be equal, so driving the loop by it2 keeps it1 in step
	    // without overrunning it.
	    while (it2.hasNext()) {
	    	XdmItem i2 = it2.next();
	    	XdmItem i1 = it1.next();
	    	// This check comes before the kind dispatch, so a function item on either side raises
	    	// FOTY0015 even when the other item is of a different kind.
	    	if (i1 instanceof FunctionItem || i2 instanceof FunctionItem) throw new XPathException(XPathException.ExceptionCode.FOTY0015,
	    			"Functions are not allowed as arguments in fn:deep-equal().");
	    	if (i1 instanceof XdmValue && i2 instanceof XdmValue) {
	    		if (!FN_deep_equal.deepEqual((XS_AnyAtomicType) i1,(XS_AnyAtomicType) i2,c,implicitTimezone)) return false;
	    	}
	    	else if (i1 instanceof Map && i2 instanceof Map) {
	    		Map m1 = (Map) i1;
	    		Map m2 = (Map) i2;
	    		// With equal entry counts, finding every key of m1 in m2 is enough to show both
	    		// maps have the same key set, so m2 is never walked.
	    		if (m1.length()!=m2.length()) return false;
	    		Iterator<XdmItem> i = m1.keys().iterator();
	    		while (i.hasNext()) {
	    			XS_AnyAtomicType k1 = (XS_AnyAtomicType) i.next();
	    			if (!m2.contains(k1)) return false;
	    			// Map values are sequences, so they go back through this same overload, which
	    			// allows nesting to any depth.
	    			if (!FN_deep_equal.deepEqual(m1.get(k1), m2.get(k1), c, implicitTimezone)) return false;  
	    		}
	    	}
	    	else if (i1 instanceof Array && i2 instanceof Array) {
	    		Array a1 = (Array) i1;
	    		Array a2 = (Array) i2;
	    		if (a1.length()!=a2.length()) return false;
	    		// Array entries are addressed from 1 to length inclusive, and each entry is itself
	    		// a sequence compared recursively.
	    		for (int m = 1; m<=a1.length(); m++) {
	    			if (!FN_deep_equal.deepEqual(a1.getEntry(m),a2.getEntry(m), c, implicitTimezone)) return false;
	    		}
	    	}
	    	else if (i1 instanceof ModelNode && i2 instanceof ModelNode) {
	    		if (!FN_deep_equal.deepEqual((ModelNode) i1,(ModelNode) i2,c,implicitTimezone)) return false;
	    	}
	    	else return false; //mixed type
	    }
		return true;
	}
	/**
	 * Compares two atomic values with the eq value comparison, except that NaN matches only NaN:
	 * NaN against 1.0 gives false and two NaNs give true. An error from the comparison, such as a
	 * string against a number, makes the values unequal, except XPATH_NOT_IMPLEMENTED, which is
	 * rethrown to the caller.
	 */
	public static final boolean deepEqual(XS_AnyAtomicType a1, XS_AnyAtomicType a2, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
		try {
			if (a1 instanceof XS_Numeric && a2 instanceof XS_Numeric && (((XS_Numeric) a1).isNaN() || ((XS_Numeric) a2).isNaN())) {
				return ((XS_Numeric) a1).isNaN() && ((XS_Numeric) a2).isNaN();
			}
			else return (Boolean) ValueCompareInstruction.compareValues(ValueComparers.EQ,a1,a2, c, implicitTimezone).first().getValue(); 
		}
		catch (XPathException ex) {
			if (ex.is(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED)) throw ex;
			
			return false;
		}
	}
	/**
	 * Nodes of different kinds are never equal. Attributes compare by name and typed value,
	 * comments and text nodes by exact string equality without the collation, and processing
	 * instructions by name and string value.
	 */
	public static final boolean deepEqual(ModelNode n1, ModelNode n2, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
		NodeKinds kind = n1.getNodeKind();
		if (kind!=n2.getNodeKind()) return false;
		switch (kind) { //compare respective to kind
		case ATTRIBUTE : return n1.getNodeName().getValue().equals(n2.getNodeName().getValue()) && n1.getTypedValue().compareValues(n2.getTypedValue(), c, implicitTimezone)==0;
		case COMMENT :
		case TEXT : return n1.getStringValue().equals(n2.getStringValue());
		case PROCESSING_INSTRUCTION : return n1.getNodeName().getValue().equals(n2.getNodeName().getValue()) && n1.getStringValue().equals(n2.getStringValue());
		// An element must match in name and attribute set, then falls through into the
		// DOCUMENT_NODE case to compare its children. A break or return added after the attribute
		// check would skip the child comparison.
		case ELEMENT :
		{	//check name and attributes
			if (!n1.getNodeName().getValue().equals(n2.getNodeName().getValue())) return false;
			XdmSequence a1 = n1.getAxis(NodeAxis.ATTRIBUTE);
			XdmSequence a2 = n2.getAxis(NodeAxis.ATTRIBUTE);
			// Equal counts plus the two-way membership test in checkAttributes make the attribute
			// sets match regardless of their order.
			if (a1.size()!=a2.size()) return false;			
			if (!FN_deep_equal.checkAttributes(a1,a2,c, implicitTimezone)) return false;
			// !! continue with Document node, intented
		}
		case DOCUMENT_NODE :
			//For an element node or document node, the two nodes must have the same number of child nodes, 
			//the children must pair up such that corresponding children are deep-equal, 
			//comments and processing instructions are ignored, 
			//and text nodes are compared by comparing the string values, 
			//after merging adjacent text nodes.
			return FN_deep_equal.deepEqual(FN_deep_equal.getElementsOrText(n1),FN_deep_equal.getElementsOrText(n2), c,implicitTimezone);
		default :
			// Any node kind not handled above ends here with an internal error instead of a
			// result.
			throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,"Unkown kind of node in deep-equal:"+kind.toString());
		}
	}
	/**
	 * Compares the flattened child lists from getElementsOrText position by position. Element
	 * nodes go through the node overload and text strings through the collation, and an element
	 * facing a string gives false.
	 */
	private static final boolean deepEqual(List<Object> l1, List<Object> l2, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
		if (l1.isEmpty() && l2.isEmpty()) return true;
		if (l1.size()!=l2.size()) return false;		
		for (int i=0; i<l1.size();i++) {
			if (l1.get(i) instanceof ModelNode && l2.get(i) instanceof ModelNode) {
				if(!FN_deep_equal.deepEqual((ModelNode) l1.get(i),(ModelNode) l2.get(i),c,implicitTimezone)) return false;
			}
			else if (l1.get(i) instanceof String && l2.get(i) instanceof String) {
				if (c.compare(new XS_String(l1.get(i).toString()),new XS_String(l2.get(i).toString()))!=0) return false;
			}
			else return false;		
		}
		return true;
	}
	/**
	 * Adjacent text children are joined into one String, each element child is added as itself,
	 * and comments and processing instructions are dropped but still end the current text run.
	 * Runs that trim to nothing are left out, so the children text ' ', element b, a comment, text
	 * 'x' and text 'y' give the list [b, "xy"].
	 */
	private static final List<Object> getElementsOrText(ModelNode n) throws XPathException {
		XdmSequence children = n.getAxis(NodeAxis.CHILD);
		StringBuilder text = new StringBuilder();
		List<Object> result = new LinkedList<>();
		Iterator<XdmItem> i = children.iterator();
		while (i.hasNext()) {
			ModelNode child = (ModelNode) i.next();
			NodeKinds kind = child.getNodeKind();
			if (kind==NodeKinds.TEXT) {
				//dont add textnode but save content for later
				text.append(child.getStringValue());
			}
			else {
				//first add textnode and immediate reset value
				if (text.toString().trim().length()!=0) result.add(text.toString());
				// Every non-text child resets the buffer, so text on either side of a comment
				// becomes two separate strings rather than one.
				text.delete(0, text.length());
				if (kind==NodeKinds.ELEMENT) result.add(child);				
			}
		}
		//add any new added textnodes since last element or text only
		String  s = text.toString();
		// Flushes the trailing text run, which no later non-text child has closed.
		if (s.trim().length()!=0) result.add(s);
		
		return result;	
	}
	/**
	 * True when every attribute in a1 deep-equals some attribute in a2, and every attribute in a2
	 * deep-equals some attribute in a1. The second pass catches an attribute of a2 that no
	 * attribute of a1 matches.
	 */
	private static final boolean checkAttributes(XdmSequence a1, XdmSequence a2, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
		Iterator<XdmItem> j = a1.iterator();
		while (j.hasNext()) {
			ModelNode a = (ModelNode) j.next();
			if (!FN_deep_equal.isInSequence(a,a2,c,implicitTimezone)) return false;
		}
		
		j = a2.iterator();
		while (j.hasNext()) {
			ModelNode a = (ModelNode) j.next();
			if (!FN_deep_equal.isInSequence(a,a1,c,implicitTimezone)) return false;
		}
		return true;
	}
	/**
	 * Linear search that returns true at the first attribute in a that deep-equals n, and false
	 * for an empty sequence.
	 */
	private static final boolean isInSequence(ModelNode n, XdmSequence a, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
		Iterator<XdmItem> j = a.iterator();
		while (j.hasNext()) {
			ModelNode a2 = (ModelNode) j.next();
			if (FN_deep_equal.deepEqual(a2,n,c,implicitTimezone)) return true;
		}
		return false;
	}
}
