/*
 * Evaluates an except pattern by feeding the popped value separately to the left and right
 * instructions on a private stack. The result keeps the left items that are not the identical
 * object of any right item, in left order. An empty left result short-circuits to the empty
 * sequence without running the right instruction.
 */
package com.dalrovio.morganaxpath.instructions.xslt3;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;

public class PatternExceptInstruction extends Instruction {
	
	private final Instruction left, right;
	public PatternExceptInstruction (Instruction l, Instruction r) {
		left = l;
		right = r;
	}
	

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		XdmSequence t = stack.pop ();
		ValueStack cloned = new ValueStack ();
        cloned.push (t);
        
        left.exec (cloned, context);
        // This local shadows the left field from here on; right.exec below still reaches the field
        // only because the local right is declared after that call.
        XdmSequence left = cloned.pop ();

		if (left.isEmpty ()) {
			stack.push (EmptySequence.EmptySequence);
			return;
		}
		
		cloned.push (t);
		right.exec (cloned, context);
		XdmSequence right = cloned.pop ();
		
		if (right.isEmpty ()) {
			stack.push (t);
			return;
		}
		
		NodeList matches = new NodeList ();
		
		for (Iterator<XdmItem> it=left.iterator (); it.hasNext ();) {
		   XdmItem item = it.next ();
		   
		   if (!isInSequence (item, right))
			  matches.add (item);
		}
		
		stack.push (XdmSequence.wrap (matches));
	}
    
	/**
	 * Linear scan with reference equality, so each call costs the length of seq; the intersect
	 * pattern uses it too.
	 */
	static boolean isInSequence (XdmItem item, XdmSequence seq) {
		for (Iterator<XdmItem> it=seq.iterator (); it.hasNext ();) {
		   XdmItem other = it.next ();
		   
		   if (other == item)
			  return true;
		}
		return false;
	}
	
	@Override
	public void rewrite() {
		// NOP
	}
	
	@Override
	public void dump (int indent) {
	   tab (indent);
	   System.out.println ("PatternExceptInstruction");
	   left.dump (indent + 1);
	   System.out.println ();
	   right.dump (indent + 1);
	}
}
