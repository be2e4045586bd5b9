/*
 * Builds a square-bracket array. Each constructor list is evaluated in order on the shared value
 * stack, and its popped result becomes one member, so [1, (2, 3)] gives two members, the second a
 * two-item sequence.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class SquareArrayConstrInstruction extends Instruction {

    private final InstructionList constructors[];

    public SquareArrayConstrInstruction(InstructionList[] theConstructors) {
        constructors = theConstructors;
    }

    /**
     * @see Instruction
     */
    public void exec(ValueStack theValueStack, DynamicXQueryContext theDynamicContext)
            throws XPathException {

        XdmSequence theInitialContents[] = new XdmSequence[constructors.length];
        for (int i = 0; i < constructors.length; i++) {
            InstructionList theConstructor = constructors[i];

            // Execute all the instructions in the list. Afterwards,
            // the value is on top of the value stack. This seems to
            // be a very good convention ;-)
            theConstructor.exec(theValueStack, theDynamicContext);

            // Each list leaves one sequence on top, and it is taken off before the next list runs;
            // with no constructors the array is empty.
            theInitialContents[i] = theValueStack.pop();
        }

        theValueStack.push(new Array(theInitialContents));
    }

    /**
     * @see Instruction
     */
    public void rewrite() {
        // Rewriting is handed on to each member's list.
        for (int i = 0; i < constructors.length; i++) {
            InstructionList aConstructor = constructors[i];

            aConstructor.rewrite();
        }
    }

    public void dump(int i) {
        super.dump(i);

        for (int k = 0; k < constructors.length; k++) {
            tab(i + 1);
            System.out.println("Element " + k);
            constructors[k].dump(i + 2);
        }
    }

}
