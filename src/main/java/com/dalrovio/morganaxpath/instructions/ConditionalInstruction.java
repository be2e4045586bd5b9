/*
 * Runs one of two instruction lists, chosen by the effective boolean value of the condition
 * operand, and returns the value that branch leaves on top of its stack.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class ConditionalInstruction extends UnaryInstruction {
    private final InstructionList thenClause, elseClause;

    public ConditionalInstruction(InstructionList thenList, InstructionList elseList) {
        thenClause = thenList;
        elseClause = elseList;
    }

    @Override
    protected XdmSequence perform(XdmSequence cond, DynamicXQueryContext ctx) throws XPathException {
        // The branch runs on a fresh stack, so the caller's stack is untouched and only the popped
        // top value is handed back.
        ValueStack theStack = new ValueStack();
        if (XS_Boolean.effectiveBooleanValue(cond)) {
            thenClause.exec(theStack, ctx);
        } else {
            elseClause.exec(theStack, ctx);
        }
        return theStack.pop();
    }

    /**
     * Prints the branch structure to standard output, indenting each nested list one level deeper.
     */
    public void dump(int ntab) {
        tab(ntab);
        System.out.println("ConditionalInstruction");
        tab(ntab);
        System.out.println("then:");
        thenClause.dump(ntab + 1);
        tab(ntab);
        System.out.println("else:");
        elseClause.dump(ntab + 1);
    }
}
