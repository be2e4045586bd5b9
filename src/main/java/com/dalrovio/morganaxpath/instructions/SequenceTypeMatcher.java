/*
 * Backs an instance-of test: pops one sequence and pushes a boolean telling whether it matches the
 * stored SequenceType. A mismatch raises no error.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class SequenceTypeMatcher extends UnaryInstruction {

    private final SequenceType theSequenceType;

    private SequenceTypeMatcher(SequenceType theType) {
        theSequenceType = theType;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static SequenceTypeMatcher makeSequenceTypeMatcher(SequenceType theType) {
        return new SequenceTypeMatcher(theType);
    }

    protected XdmSequence perform(XdmSequence theValue, DynamicXQueryContext theDynamicContext) throws XPathException {
        return XS_Boolean.makeXS_Boolean(theSequenceType.matches(theValue));
    }

}
