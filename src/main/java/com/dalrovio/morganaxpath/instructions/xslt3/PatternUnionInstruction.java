/*
 * Evaluates a union pattern by giving the popped value in turn to the left and right instructions
 * on a private stack. Every item of both results is inserted into one NodeList through
 * insertSorted, left result first. Unlike the except and intersect patterns, both sides run every
 * time.
 */
package com.dalrovio.morganaxpath.instructions.xslt3;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;

public class PatternUnionInstruction extends Instruction {
   private final Instruction left, right;
   
   public PatternUnionInstruction (Instruction l, Instruction r) {
	 left = l;
	 right = r;
   }
	
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
        NodeList composite = new NodeList ();
		XdmSequence t = stack.pop ();
		
		ValueStack cloned = new ValueStack ();
	    cloned.push (t);
	    
	    left.exec (cloned, context);
	    for (Iterator<XdmItem> it=cloned.pop ().iterator (); it.hasNext ();)
	       composite.insertSorted ((ModelNode) it.next ());
	    
        // The same input is pushed again so the right instruction sees what the left one saw; the
        // left result was popped just above.
        cloned.push (t);
	    right.exec (cloned, context);
	    for (Iterator<XdmItem> it=cloned.pop ().iterator (); it.hasNext ();)
		   composite.insertSorted ((ModelNode) it.next ());			
	    
        stack.push (XdmSequence.wrap (composite));
	}

	@Override
	public void rewrite() {
		//NOP
	}
	
	/**
	 * Prints the label at the given indent, then both operands one level deeper, separated by a
	 * blank line.
	 */
	@Override
	public void dump (int indent) {
	   tab (indent);
	   System.out.println ("PatternUnionInstruction");
	   left.dump (indent + 1);
	   System.out.println ();
	   right.dump (indent + 1);
	}
}
