/*
 * Evaluates a cast or castable test against a target sequence type whose item type is either one
 * atomic type or a local union of atomic types. The constructor rejects xs:NOTATION and
 * xs:anyAtomicType targets with XPST0080 when the instance is built. An exception passed in at
 * construction is held back and thrown only when the instruction is evaluated. In test mode the
 * outcome is reported as an xs:boolean instead of the cast value or an error.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_NOTATION;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.LocalUnionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class CastAsInstruction extends UnaryInstruction {
    private final SequenceType theSequenceType;
    /**
     * When true, perform reports whether the cast succeeds as an xs:boolean rather than returning
     * the cast value.
     */
    private final boolean isTestMode;
    private final XPathException theException;

    public CastAsInstruction(SequenceType type, boolean isTestMode, XPathException exception) throws XPathException {
        theSequenceType = type;
        this.isTestMode = isTestMode;
        this.theException = exception;
        if(theSequenceType.getItemType() instanceof AtomicType) {
            Class theClass = ((AtomicType) theSequenceType.getItemType()).getAtomicType();
            if(theClass == XS_NOTATION.class || theClass == XS_AnyAtomicType.class) {
                throw new XPathException(XPathException.ExceptionCode.XPST0080, "Casting to XS:NOTATION and XS:anyAtomicType is not allowed");
            }
        }
    }


    @Override
    protected XdmSequence perform(XdmSequence cast, DynamicXQueryContext ctx) throws XPathException {
        // A stored exception takes precedence over any casting, so evaluation fails with it
        // whatever the operand is.
        if(theException != null) {
            throw theException;
        }
        AtomicType[] theTypes = null;
        if(theSequenceType.getItemType() instanceof LocalUnionType) {
            theTypes = ((LocalUnionType)theSequenceType.getItemType()).getAtomicTypes().toArray(new AtomicType[0]);
        } else {
            theTypes = new AtomicType[]{(AtomicType)theSequenceType.getItemType()};
        }
        // Union members are tried in declaration order and the first that casts wins: for a union
        // of A and B where A throws and B succeeds, B's result is returned and A's error is
        // discarded.
        XPathException theLastException = null;
        for(int i = 0; i < theTypes.length; i++) {
            try {
                XdmSequence theResult = ValueFactory.cast(cast, theTypes[i].getAtomicType(), theSequenceType.getOccurenceIndicator(),
                        ctx.getStaticContext());
                return isTestMode ? XS_Boolean.TRUE :theResult;
            } catch ( XPathException ex ) {
                theLastException = ex;
            }
        }
        if(isTestMode) {
            return XS_Boolean.FALSE;
        } else {
            throw theLastException;
        }
    }
}
