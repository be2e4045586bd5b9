/*
 * Adds a duration to, or subtracts it from, an xs:date, xs:time or xs:dateTime. Each operand must
 * hold at most one item, and an empty operand gives the empty sequence. Dates and times are
 * widened to xs:dateTime, shifted by XS_DateTime.addDuration or subDuration, and converted back to
 * the original calendar type. The result type stored at construction comes from the matching table
 * entry and is only reported, never used in the computation.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Duration;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class CalendarDurationArithmetics extends ArithmeticInstruction {
    /**
     * Holds the result type supplied by the table entry that created this instruction.
     */
    private final SequenceType theResult;

    public CalendarDurationArithmetics(XS_Numeric.Operations iOperator, SequenceType iResult) {
        super(iOperator);
        theResult = iResult;
    }

    @Override
    public SequenceType getResultType() {
        return theResult;
    }

    @Override
    public XdmSequence perform(XdmSequence iLeft, XdmSequence iRight, DynamicXQueryContext iDContext) throws XPathException {
        // Checking for emptiness first means an empty operand never reaches the casts or the arity
        // checks.
        if (iLeft.isEmpty() || iRight.isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        XdmItemIterator aLIt = iLeft.iterator();
        XdmItemIterator aRIt = iRight.iterator();
        XdmValue aLeft = (XdmValue) aLIt.next();
        XdmValue aRight = (XdmValue) aRIt.next();
        // Each operand may hold at most one item, so a second item on either side is a type error.
        if (aLIt.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Sequence with ZERO_OR_ONE expected for argument #1 of " + theOperation.toString());
        }
        if (aRIt.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Sequence with ZERO_OR_ONE expected for argument #2 of " + theOperation.toString());
        }
        // Operand order is normalized: whichever side is the duration is always passed second, so
        // a duration plus a date and a date plus a duration give the same result.
        switch (theOperation) {
            case Add:
                // Example: an xs:date plus a duration is widened to xs:dateTime, shifted, and
                // narrowed back with makeToXS_Date, so the result stays an xs:date.
                if ((aLeft instanceof XS_Date) && (aRight instanceof XS_Duration)) {
                    return XS_DateTime.addDuration(((XS_Date) aLeft).makeToXS_DateTime(), (XS_Duration) aRight).makeToXS_Date();
                }
                if ((aLeft instanceof XS_Duration) && (aRight instanceof XS_Date)) {
                    return XS_DateTime.addDuration(((XS_Date) aRight).makeToXS_DateTime(), (XS_Duration) aLeft).makeToXS_Date();
                }
                if ((aLeft instanceof XS_DateTime) && (aRight instanceof XS_Duration)) {
                    return XS_DateTime.addDuration((XS_DateTime) aLeft, (XS_Duration) aRight);
                }
                if ((aLeft instanceof XS_Duration) && (aRight instanceof XS_DateTime)) {
                    return XS_DateTime.addDuration((XS_DateTime) aRight, (XS_Duration) aLeft);
                }
                if ((aLeft instanceof XS_Time) && (aRight instanceof XS_Duration)) {
                    return XS_DateTime.addDuration(((XS_Time) aLeft).makeToXS_DateTime(), (XS_Duration) aRight).makeToXS_Time();
                }
                if ((aLeft instanceof XS_Duration) && (aRight instanceof XS_Time)) {
                    return XS_DateTime.addDuration(((XS_Time) aRight).makeToXS_DateTime(), (XS_Duration) aLeft).makeToXS_Time();
                }
                // Reached when no calendar and duration pairing matches the operands, for example
                // two durations.
                throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Arithmetic '+' for xs:calendar and xs:duration unknown for " + aLeft.getClass().getSimpleName() + " and " + aRight.getClass().getSimpleName());
            // Subtraction mirrors addition. The duration-first branches also subtract the duration
            // from the calendar operand.
            case Sub:
                if ((aLeft instanceof XS_Date) && (aRight instanceof XS_Duration)) {
                    return XS_DateTime.subDuration(((XS_Date) aLeft).makeToXS_DateTime(), (XS_Duration) aRight).makeToXS_Date();
                }
                if ((aLeft instanceof XS_Duration) && (aRight instanceof XS_Date)) {
                    return XS_DateTime.subDuration(((XS_Date) aRight).makeToXS_DateTime(), (XS_Duration) aLeft).makeToXS_Date();
                }
                if ((aLeft instanceof XS_DateTime) && (aRight instanceof XS_Duration)) {
                    return XS_DateTime.subDuration((XS_DateTime) aLeft, (XS_Duration) aRight);
                }
                if ((aLeft instanceof XS_Duration) && (aRight instanceof XS_DateTime)) {
                    return XS_DateTime.subDuration((XS_DateTime) aRight, (XS_Duration) aLeft);
                }
                if ((aLeft instanceof XS_Time) && (aRight instanceof XS_Duration)) {
                    return XS_DateTime.subDuration(((XS_Time) aLeft).makeToXS_DateTime(), (XS_Duration) aRight).makeToXS_Time();
                }
                if ((aLeft instanceof XS_Duration) && (aRight instanceof XS_Time)) {
                    return XS_DateTime.subDuration(((XS_Time) aRight).makeToXS_DateTime(), (XS_Duration) aLeft).makeToXS_Time();
                }
        }
        // Reached for any operator other than Add or Sub, and also when a Sub pairing matches no
        // branch, because the Sub case falls through to here.
        throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Only '+' and '-' defined of xs:calendar and xs:duration, but found " + theOperation.toString());
    }
}
