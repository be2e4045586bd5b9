/*
 * Implements +, -, * and div for operands involving xs:dayTimeDuration and xs:yearMonthDuration
 * values. Each operand must hold at most one item, and an empty operand yields an empty result.
 * The pair of runtime operand types then selects the static helper on the duration class that
 * computes the value. The declared result type is fixed at construction and reported unchanged by
 * getResultType.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XS_yearMonthDuration;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

/**
 *  Defines which arithmetic operations are allowed on day time and year month durations
 */
public class DurationArithmetics extends ArithmeticInstruction {
    /**
     * Result type supplied by the caller; perform does not compare it with the value it actually
     * returns.
     */
    private final SequenceType theResult;

    public DurationArithmetics(XS_Numeric.Operations operation, SequenceType result) {
        super(operation);
        theResult = result;
    }

    @Override
    public SequenceType getResultType() {
        return theResult;
    }

    @Override
    public XdmSequence perform(XdmSequence sequence, XdmSequence sequence2, DynamicXQueryContext ctx) throws XPathException {
        // Emptiness is checked first, so an empty operand yields the empty sequence even when the
        // other operand holds several items or an unsupported type.
        if(sequence.isEmpty() || sequence2.isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        XdmItemIterator itLeft = sequence.iterator();
        XdmItemIterator itRight = sequence2.iterator();
        XdmValue left = (XdmValue)itLeft.next();
        XdmValue right = (XdmValue)itRight.next();
        // Only the first item of each side is used; a second item on either side raises XPTY0004
        // naming the argument number.
        if(itLeft.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Sequence with ZERO_OR_ONE expected for argument #1 of " + theOperation.toString());
        }
        if(itRight.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Sequence with ZERO_OR_ONE expected for argument #2 of " + theOperation.toString());
        }
        // The switch on the inherited operation decides which operand type combinations are legal;
        // every unmatched combination throws rather than returning empty.
        switch (theOperation) {
            case Add:
                // Addition, like subtraction below, is defined only between two durations of the
                // same subtype; mixing a dayTimeDuration with a yearMonthDuration, or adding a
                // number, ends in INTERNAL_ERROR.
                if (left instanceof XS_dayTimeDuration && right instanceof XS_dayTimeDuration) {
                    return XS_dayTimeDuration.add((XS_dayTimeDuration) left, (XS_dayTimeDuration) right);
                } else if (left instanceof XS_yearMonthDuration && right instanceof XS_yearMonthDuration) {
                    return XS_yearMonthDuration.add((XS_yearMonthDuration) left, (XS_yearMonthDuration) right);
                } else {
                    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                            "Both operands in + on durations must be of the same subtype. Found: "
                            + left.getClass().getSimpleName() + " and " + right.getClass().getSimpleName()
                    );
                }
            case Sub:
                if (left instanceof XS_dayTimeDuration && right instanceof XS_dayTimeDuration) {
                    return XS_dayTimeDuration.sub((XS_dayTimeDuration) left, (XS_dayTimeDuration) right);
                } else if (left instanceof XS_yearMonthDuration && right instanceof XS_yearMonthDuration) {
                    return XS_yearMonthDuration.sub((XS_yearMonthDuration) left, (XS_yearMonthDuration) right);
                } else {
                    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                            "Both operands in - on durations must be of the same subtype. Found: "
                            + left.getClass().getSimpleName() + " and " + right.getClass().getSimpleName()
                    );
                }
            case Times:
                // A duration and a numeric are accepted in either order. The numeric side is
                // converted with XS_Double.newInstance and the duration is always passed first, so
                // 3 * PT2H and PT2H * 3 reach the same multiply call. Two durations are rejected.
                if (left instanceof XS_dayTimeDuration && right instanceof XS_Numeric) {
                    return XS_dayTimeDuration.multiply((XS_dayTimeDuration) left, XS_Double.newInstance(right));
                } else if (left instanceof XS_Numeric && right instanceof XS_dayTimeDuration) {
                    return XS_dayTimeDuration.multiply((XS_dayTimeDuration) right, XS_Double.newInstance(left));
                } else if (left instanceof XS_yearMonthDuration && right instanceof XS_Numeric) {
                    return XS_yearMonthDuration.multiply((XS_yearMonthDuration) left, XS_Double.newInstance(right));
                } else if (left instanceof XS_Numeric && right instanceof XS_yearMonthDuration) {
                    return XS_yearMonthDuration.multiply((XS_yearMonthDuration) right, XS_Double.newInstance(left));
                } else {
                    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                            "Operands in * on durations must be a subtype and a xs:double. Found: "
                            + left.getClass().getSimpleName() + " and " + right.getClass().getSimpleName()
                    );
                }
            case Div:
                // Branch order matters here: duration div numeric uses divide with a double,
                // numeric div duration is the type error XPTY0004, and duration div duration is
                // accepted only for matching subtypes, so a yearMonthDuration divided by a
                // dayTimeDuration falls through to the final INTERNAL_ERROR.
                if (left instanceof XS_dayTimeDuration && right instanceof XS_Numeric) {
                    return XS_dayTimeDuration.divide((XS_dayTimeDuration) left, XS_Double.newInstance(right));
                } else if (left instanceof XS_Numeric && right instanceof XS_dayTimeDuration) {
                    throw new XPathException(XPathException.ExceptionCode.XPTY0004, "A number cannot be divided by a duration in " + theOperation.toString());
                } else if (left instanceof XS_yearMonthDuration && right instanceof XS_Numeric) {
                    return XS_yearMonthDuration.divide((XS_yearMonthDuration) left, XS_Double.newInstance(right));
                } else if (left instanceof XS_Numeric && right instanceof XS_yearMonthDuration) {
                    throw new XPathException(XPathException.ExceptionCode.XPTY0004, "A number cannot be divided by a duration in " + theOperation.toString());
                } else if (left instanceof XS_yearMonthDuration && right instanceof XS_yearMonthDuration) {
                    // Two durations of the same subtype use the two-argument divide overload,
                    // unlike the numeric-divisor branches above.
                    return XS_yearMonthDuration.divide((XS_yearMonthDuration) left, (XS_yearMonthDuration) right);
                } else if (left instanceof XS_dayTimeDuration && right instanceof XS_dayTimeDuration) {
                    return XS_dayTimeDuration.divide((XS_dayTimeDuration) left, (XS_dayTimeDuration) right);
                } else {
                    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                            "Undefined combination of operands for div on durations. Found: "
                            + left.getClass().getSimpleName() + " and " + right.getClass().getSimpleName());
                }
            // Any other operation is rejected here rather than at construction, so it fails only
            // once perform runs with non-empty operands.
            default:
                throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Operation '" + theOperation.toString() + "' is not defined for durations");
        }
    }
}
