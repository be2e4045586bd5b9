/*
 * Base for one-operand instructions: exec pops one sequence, hands it to perform and pushes the
 * result, so the stack depth is unchanged. exec is final, which leaves perform as the only method
 * to override.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public abstract class UnaryInstruction extends Instruction {
    public final void exec(ValueStack theValueStack, DynamicXQueryContext theDynamicContext)
            throws XPathException {
        XdmSequence theValue = theValueStack.pop();
        theValueStack.push(perform(theValue, theDynamicContext));
    }

    /**
     * By default there is nothing to rewrite
     */
    public void rewrite() {
    }

    protected abstract XdmSequence perform(XdmSequence theValue, DynamicXQueryContext theDynamicContext) throws XPathException;
}
