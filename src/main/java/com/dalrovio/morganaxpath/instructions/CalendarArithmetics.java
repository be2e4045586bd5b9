/*
 * Computes the difference of two calendar values as a dayTimeDuration and supports subtraction
 * only. Both operands are converted to xs:dateTime before XS_DateTime.diff produces the result.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Calendar;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class CalendarArithmetics extends ArithmeticInstruction {
    /**
     * The result type argument is accepted to fit the reflective constructor signature but is not
     * stored, because getResultType always reports dayTimeDuration.
     */
    public CalendarArithmetics(XS_Numeric.Operations iOperator, SequenceType iResult) {
        super(iOperator);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.makeSequenceType(XS_dayTimeDuration.class);
    }

    @Override
    public XdmSequence perform(XdmSequence iLeft, XdmSequence iRight, DynamicXQueryContext iDContext) throws XPathException {
        // Any operator other than Sub is rejected as an internal error, matching the table, which
        // registers this class only for subtraction.
        if (theOperation != XS_Numeric.Operations.Sub) {
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Operation '" + theOperation.toString() + "' not defined for subtypes of xs_calendar");
        }
        // An empty operand on either side yields the empty sequence before any conversion is
        // attempted.
        if (iLeft.isEmpty() || iRight.isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        XdmItemIterator aLIt = iLeft.iterator();
        XdmItemIterator aRIt = iRight.iterator();
        XS_DateTime aLeft = ((XS_Calendar)aLIt.next()).makeToXS_DateTime();
        XS_DateTime aRight = ((XS_Calendar)aRIt.next()).makeToXS_DateTime();
        // A second item on either side raises XPTY0004, but only after the first items have been
        // converted.
        if (aLIt.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Sequence with ZERO_OR_ONE expected for argument #1 of " + theOperation.toString());
        }
        if (aRIt.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Sequence with ZERO_OR_ONE expected for argument #2 of " + theOperation.toString());
        }
        return XS_DateTime.diff(aLeft, aRight, iDContext);
    }
}
