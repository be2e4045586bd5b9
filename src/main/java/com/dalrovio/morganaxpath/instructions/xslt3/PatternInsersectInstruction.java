/*
 * Evaluates an intersect pattern by running the popped value through the left instruction and, if
 * that gives a non-empty result, through the right one. The items of the left result that are
 * identical objects in the right result are pushed as a NodeList, and an empty result on either
 * side yields the empty sequence.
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

public class PatternInsersectInstruction extends Instruction {
    private final Instruction left, right;
    
    public PatternInsersectInstruction (Instruction l, Instruction r) {
    	left = l;
    	right = r;
    }
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext dyn) throws XPathException {
		XdmSequence s = stack.pop ();
		ValueStack cloned = new ValueStack ();
		cloned.push (s);
		left.exec (cloned, dyn);
		XdmSequence left = cloned.pop ();
		if (left.isEmpty ())
			stack.push (EmptySequence.EmptySequence);
		else {
			cloned.push (s);
			// Here right still names the field, because the local of the same name is declared
			// only on the next statement; moving that declaration up would break this call.
			right.exec (cloned, dyn);
			
			XdmSequence right = cloned.pop ();
			
			if (right.isEmpty())
				stack.push (EmptySequence.EmptySequence);
			else {
				NodeList list = new NodeList ();
				
				for (Iterator<XdmItem> it=left.iterator (); it.hasNext ();) {
					XdmItem item = it.next ();
					if (PatternExceptInstruction.isInSequence (item, right))
					  list.add (item);
				}
				
				stack.push (XdmSequence.wrap (list));
			}
		}
	}

	@Override
	public void rewrite() {
		// NOP
	}
	@Override
	public void dump (int indent) {
	   tab (indent);
	   System.out.println ("PatternInsersectInstruction");
	   left.dump (indent + 1);
	   System.out.println ();
	   right.dump (indent + 1);
	}
}
