package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.XPathException;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * The value stack for all instructions. They all just eat this stack up
 * and leave something on the front. The first instruction in an evaluation
 * just assumes that the stack is empty.
 */
public class ValueStack {

    /**
     * Last in, first out. Every instruction pops its operands and pushes its result here.
     */
    private final Stack<XdmSequence> theStack = new Stack<XdmSequence>();

    /**
     * Pops one XdmSequence from the value stack and returns it
     *
     * @return The popped value
     */
    public XdmSequence pop() throws XPathException {
        // An empty stack means the instructions are unbalanced, so this surfaces as INTERNAL_ERROR
        // rather than EmptyStackException.
        try {
            return theStack.pop();
        } catch (EmptyStackException e) {
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                    "Trying to pop from an empty stack.");
        }
    }

    /**
     * Pushes one additional XdmSequence onto the value stack (makes it the new
     * top of the stack). This XdmSequence will be the return value of the
     * instruction
     *
     * @param theSequence The value to push
     */
    public void push(XdmSequence theSequence) throws XPathException {
        theStack.push(theSequence);
    }

    /**
     * Returns true if no element is on this stack.
     */
    public boolean isEmpty() {
        return theStack.isEmpty();
    }

    /**
     * Returns the top of the stack but does not remove it. Check
     * whether the stack is empty, before invoking this method.
     */
    public XdmSequence tos() throws XPathException {
        // As with pop, an empty stack is reported as INTERNAL_ERROR.
        try {
            return theStack.peek();
        } catch (EmptyStackException e) {
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                    "Trying to peek from an empty stack.");
        }
    }

}
