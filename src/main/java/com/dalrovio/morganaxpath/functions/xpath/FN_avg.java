/*
 * Implements fn:avg over one sequence of atomic values, returning the empty sequence for empty
 * input and otherwise a single average. The call hands the argument to FN_sum.sum and divides the
 * first returned value, the total, by the second, the item count. Numeric division or duration
 * division is chosen by the runtime type of the total, and any other total type ends in an error.
 * The remaining methods only describe the one-parameter signature.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XS_yearMonthDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_avg implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[1];

    static {
        ParType[0] = SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE);
    }

    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "avg");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> argumentTypes) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        // An empty argument is answered before summing, so FN_sum.sum is only reached with at
        // least one item.
        if (arguments.get(0).isEmpty()) return EmptySequence.EmptySequence;
        XdmValue[] res = FN_sum.sum(arguments.get(0), "fn:avg");

        if (res[0] instanceof XS_Numeric) {
            if (res[0] instanceof XS_Float) {
                XS_Float f = (XS_Float) res[0];
                // A NaN or infinite float or double total is returned without dividing, so the
                // division below only sees finite float and double totals.
                if (f.isNaN()) return XS_Float.NaN;
                if (f.isInfinite()) return f;
            } else if (res[0] instanceof XS_Double) {
                XS_Double f = (XS_Double) res[0];
                if (f.isNaN()) return XS_Double.NaN;
                if (f.isInfinite()) return f;
            }

            // makeOperands pairs the total with the count as numeric operands, and the first is
            // divided by the second; a total of 10 over 4 items gives 10 div 4.
            XS_Numeric[] ops = XS_Numeric.makeOperands((XS_Numeric) res[0], res[1]);
            return ops[0].arithmetic(XS_Numeric.Operations.Div, ops[1]);
        } else if (res[0] instanceof XS_yearMonthDuration) {
            // Durations are divided by the count turned into an xs:double through its string
            // value, so a yearMonthDuration total over 3 items is divided by the double 3.
            return XS_yearMonthDuration.divide((XS_yearMonthDuration) res[0], XS_Double.makeXS_Double(res[1].getStringValue()));
        } else if (res[0] instanceof XS_dayTimeDuration) {
            return XS_dayTimeDuration.divide((XS_dayTimeDuration) res[0], XS_Double.makeXS_Double(res[1].getStringValue()));
        } else {
            // Any total that is neither numeric nor one of the two duration types raises
            // XPATH_NOT_IMPLEMENTED.
            throw new XPathException(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED, "fn:avg for non numerics");
        }
    }
}
