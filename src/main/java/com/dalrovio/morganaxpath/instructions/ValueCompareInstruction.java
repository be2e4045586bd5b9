/*
 * Implements value comparisons such as eq and lt, with at most one atomic value per side. perform
 * atomizes each operand through makeOperand and returns the empty sequence if either side is
 * empty. Otherwise it passes both, with the default collation and the implicit timezone, to
 * compareValues, which picks a comparison from the operands' types. checkStaticTypes only writes a
 * warning when the static types are not one common atomic type.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Duration;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.ItemType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;
import com.dalrovio.morganaxquery.configuration.MessageListener;

public class ValueCompareInstruction extends DyadicInstruction {
    /**
     * Static, so it is shared by all instances; the warning is written at most once while the
     * class is loaded, and the flag is cleared even when no listener was given.
     */
    static private boolean WriteWarning = true;

    private final XS_AnyAtomicType.ValueComparers theOperation;

    /**
     * @param theOperation The comparison type
     * @see DyadicInstruction
     */
    public ValueCompareInstruction(XS_AnyAtomicType.ValueComparers theOperation) {
        this.theOperation = theOperation;
    }

    /**
     * Never rejects an expression: mismatched or non-atomic static types return after the possible
     * warning, and equal atomic types return with no message.
     */
    public void checkStaticTypes(SequenceType[] theParams, MessageListener messageListener) throws XPathException {
        // Check types; a warning is written once if the operands
        // are not of the same atomic type.
        ItemType theType1 = theParams[0].getItemType();
        ItemType theType2 = theParams[1].getItemType();
        if (!(theType1 instanceof AtomicType) || !(theType2 instanceof AtomicType)) {
            if (WriteWarning) {
                if (messageListener != null) {
                    messageListener.writeMessage("Warning: No static type checking for comparism of non equal " +
                            "atomic types.");
                }
                WriteWarning = false;
            }

            return;
        }

        AtomicType theValue1 = (AtomicType) theType1;
        AtomicType theValue2 = (AtomicType) theType2;
        if (theValue1.getAtomicType() != theValue2.getAtomicType()) {
            if (WriteWarning) {
                if (messageListener != null) {
                    messageListener.writeMessage("Warning: No static type checking for comparism of non equal " +
                            "atomic types.");
                }
                WriteWarning = false;
            }

            return;
        }
    }

    /**
     * @see DyadicInstruction#perform(XdmSequence, XdmSequence, DynamicXQueryContext)
     */
    public XdmSequence perform(XdmSequence theLeftSequence, XdmSequence theRightSequence, DynamicXQueryContext theDynamicContext) throws XPathException {
        // The left operand is checked first, so for () eq (1, 2) the result is empty and the
        // two-item right side is never reported.
        XdmValue theLeft = makeOperand(theLeftSequence, 1, theOperation);
        if (theLeft == null) {
            return EmptySequence.EmptySequence;
        }

        XdmValue theRight = makeOperand(theRightSequence, 2, theOperation);
        if (theRight == null) {
            return EmptySequence.EmptySequence;
        }

        XS_AnyAtomicType.ValueComparers theNewOperation = theOperation;

        return compareValues(theNewOperation,
                theLeft,
                theRight,
                theDynamicContext.getStaticContext().getCollation(theDynamicContext.getStaticContext().getDefaultCollation()),
                theDynamicContext.getImplicitTimezone());
    }

    public static XdmSequence compareValues(XS_AnyAtomicType.ValueComparers theOperation,
                                            XdmValue theLeft,
                                            XdmValue theRight,
                                            Collation collation, XS_dayTimeDuration timezone)
            throws XPathException {
        // Handle untypedAtomic values. They are cast to String.
        XdmValue theLeftValue = theLeft;
        // makeOperand has already done this for perform; compareValues is public static and
        // repeats it for values passed in directly.
        if (theLeftValue instanceof XS_UntypedAtomic) {
            theLeftValue = new XS_String(theLeftValue.getStringValue());
        }

        XdmValue theRightValue = theRight;
        if (theRightValue instanceof XS_UntypedAtomic) {
            theRightValue = new XS_String(theRightValue.getStringValue());
        }

        if (theLeftValue instanceof XS_Numeric && theRightValue instanceof XS_Numeric) {
            // Mixed numeric kinds go through makeOperands, and the comparison runs on the pair it
            // returns.
            XS_Numeric[] theOperands = XS_Numeric.makeOperands(theLeftValue, theRightValue);
            return theOperands[0].compareValue(theOperation, theOperands[1], collation, timezone);
        }

        // Values of the same runtime class compare directly; the checks below apply only to
        // distinct classes.
        if (theLeftValue.getClass() == theRightValue.getClass()) {
            return ((XS_AnyAtomicType) theLeftValue).compareValue(theOperation,
                    (XS_AnyAtomicType) theRightValue,
                    collation, timezone);
        } else if ((theLeftValue instanceof XS_Duration) &&
                (theRightValue instanceof XS_Duration)) {
            // Durations of different subtypes support only eq and ne; lt or gt on them falls
            // through to the XPTY0004 error.
            if (theOperation == XS_AnyAtomicType.ValueComparers.EQ ||
                    theOperation == XS_AnyAtomicType.ValueComparers.NE) {
                return ((XS_Duration) theLeftValue).compareSubTypes(theOperation == XS_AnyAtomicType.ValueComparers.EQ,
                        (XS_Duration) theRightValue);
            }
        } else if ((theLeftValue instanceof XS_String) && (theRightValue instanceof XS_String)) {
            // Two different string classes are both rewrapped as plain XS_String, so compareValue
            // sees a single class.
            return new XS_String(theLeftValue.getStringValue()).
                    compareValue(theOperation, new XS_String(theRightValue.getStringValue()),
                            collation, timezone);
        } else if (((theLeftValue instanceof XS_String) && (theRightValue instanceof XS_AnyURI))
                || ((theLeftValue instanceof XS_AnyURI) && (theRightValue instanceof XS_String))) {
            // xs:string and xs:anyURI compare by their string values, in either order.
            return new XS_String(theLeftValue.getStringValue()).
                    compareValue(theOperation, new XS_String(theRightValue.getStringValue()),
                            collation, timezone);
        }

        // Reached for any other pair, such as a string against a number.
        throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                "Values of '" + theLeftValue.getClass().getSimpleName() +
                        "' and '" + theRightValue.getClass().getSimpleName() +
                        "' cannot be compared.");
    }

    /**
     * Atomizes the sequence and returns null when it holds no value. More than one value throws
     * XPTY0004, as in (1, 2) eq 1. Otherwise it returns the single value, with an untyped atomic
     * value turned into a string.
     */
    private XdmValue makeOperand(XdmSequence theSequence, int theArgNo, XS_AnyAtomicType.ValueComparers theOperation) throws XPathException {
        AtomizingIterator theIterator = theSequence.atomize();
        if (!theIterator.hasNext())
            return null;

        XdmValue theValue = theIterator.next();
        if (theIterator.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                    "Sequence with ZERO_OR_ONE expected for argument #" + theArgNo + " of " +
                            theOperation.toString());
        }

        // Untyped atomic values are cast to string.
        if (theValue instanceof XS_UntypedAtomic) {
            return new XS_String(theValue.getStringValue());
        }

        return theValue;
    }

}
