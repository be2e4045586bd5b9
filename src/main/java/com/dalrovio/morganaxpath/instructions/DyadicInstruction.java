package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Base class for binary operations
 */
public abstract class DyadicInstruction extends Instruction {

    @Override
    public final void exec(ValueStack theStack, DynamicXQueryContext ctx) throws XPathException {
        // The right operand was pushed last, so it is popped first. Swapping these pops would
        // reverse non-commutative operations such as subtraction and division.
        XdmSequence right = theStack.pop();
        theStack.push(perform(theStack.pop(), right, ctx));
    }

    @Override
    public void rewrite() {
    }

    /**
     * @param left  The first element
     * @param right The second element
     * @param ctx   The dynamic evaluation context
     * @return The result of the operation
     * @throws XPathException Thrown when the operation cannot be performed on left and right
     */
    public abstract XdmSequence perform(XdmSequence left, XdmSequence right, DynamicXQueryContext ctx) throws XPathException;
}
