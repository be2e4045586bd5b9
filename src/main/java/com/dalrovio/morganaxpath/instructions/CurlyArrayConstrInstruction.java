/*
 * Builds an array from the single value its entry instruction list produces and pushes that array
 * onto the stack.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class CurlyArrayConstrInstruction extends Instruction {
    private final InstructionList entryConstructors;

    public CurlyArrayConstrInstruction(InstructionList entries) {
        entryConstructors = entries;
    }

    @Override
    public void exec(ValueStack theStack, DynamicXQueryContext ctx) throws XPathException {
        // With no entry instructions an empty sequence is pushed so that the pop below still has a
        // value to wrap.
        if(entryConstructors.size() != 0) {
            entryConstructors.exec(theStack, ctx);
        } else {
            theStack.push(EmptySequence.EmptySequence);
        }
        theStack.push(new Array(theStack.pop()));
    }

    @Override
    public void rewrite() {
        entryConstructors.rewrite();
    }

    public void dump(int ntab) {
        super.dump(ntab);
        entryConstructors.dump(ntab +1);
    }
}
