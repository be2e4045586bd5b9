/*
 * Pushes the context item of the dynamic context onto the value stack, and reports XPDY0002
 * through error when no context item is set.
 */
package com.dalrovio.morganaxpath.instructions.statics;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

public class ContextItemInstruction extends Instruction {
    @Override
    public void exec (ValueStack stack, DynamicXQueryContext context)
       throws XPathException
    {
   	   // A null context item means the expression runs without a focus.
   	   XdmItem item = context.getContextItem ();
   	   
   	   error (item==null, new XPathException (ExceptionCode.XPDY0002, "Context item is not defined"), context.getConfiguration ());
   	   
   	   stack.push (item);
    }

	/**
	 * Nothing to rewrite, since the instruction has no operands or sub-instructions.
	 */
	@Override
	public void rewrite() {
		// NOP
	}
}
