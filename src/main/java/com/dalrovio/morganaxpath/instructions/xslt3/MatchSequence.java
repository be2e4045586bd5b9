/*
 * Filters the popped top value through a chain of match instructions run on a private stack,
 * stopping once a step leaves an empty result. Each step gets a dynamic context built from the
 * first item of the current intermediate result.
 */
package com.dalrovio.morganaxpath.instructions.xslt3;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class MatchSequence extends Instruction {
    
    private final InstructionList matchSequence;
    
	public MatchSequence (InstructionList ms) { matchSequence = ms; }
	
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
        // A separate stack keeps intermediate results off the caller's stack, which receives
        // exactly one pushed value on every path.
        ValueStack matchStack = new ValueStack ();
		
		XdmSequence t = stack.pop ();
		
		if (t.isEmpty ()) {
		   stack.push (EmptySequence.EmptySequence);
		   return;
		}
		
		matchStack.push (t);
		
		for (int i=0; i < matchSequence.size (); i++) {
		      DynamicXQueryContext dyn = context.createDynamicContext (matchStack.tos().first (), 1, 1);
		      Instruction i1 = matchSequence.get (i);
		      i1.exec (matchStack, dyn);
		      
		      if (matchStack.tos().isEmpty())
		         break;
		}
		
		if (matchStack.pop ().isEmpty())
		  stack.push (EmptySequence.EmptySequence)
		  ;
	    else
          stack.push (t);
	}

	@Override
	public void rewrite() {
		// NOP
	}
	
	@Override
	public void dump (int indent) {
	   tab (indent);
	   System.out.println ("MatchSequence:");
	   matchSequence.dump (indent + 1);
	}
}
