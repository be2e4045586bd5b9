/*
 * Implements treat as: the operand passes through unchanged when it matches the stored
 * SequenceType. Otherwise XPDY0050 is raised, with the value's string form and the expected type
 * in the message.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class TreatInstruction extends UnaryInstruction {
    private final SequenceType theTest;

    public TreatInstruction(SequenceType theTest) {
        this.theTest = theTest;
    }

    protected XdmSequence perform(XdmSequence theValue, DynamicXQueryContext theDynamicContext) throws XPathException {
        if (theTest.matches(theValue)) {
            return theValue;
        }

        throw new XPathException(XPathException.ExceptionCode.XPDY0050, "Error in treat as:'" +
                theValue.getStringValue() + "' doesnt match: " + theTest.toString());
    }

}
