/*
 * Implements fn:years-from-duration, deriving the whole-year component of an optional duration
 * from its month count alone. An empty argument yields the empty sequence; otherwise the result is
 * one integer.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Duration;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class implements fn:years-from-duration($arg as xs:duration?) as xs:integer?
 *
 */
public class FN_years_from_duration implements XPathFunction {
    private final static SequenceType[] ParType = {SequenceType.makeSequenceType(XS_Duration.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
    private final static SequenceType ResultType =
                SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private final static QName name = new QName("http://www.w3.org/2005/xpath-functions", "years-from-duration");

    @Override
    public QName getName() { return name; }

    @Override
    public boolean acceptsArity(final int arity, final float version) { return (arity == 1);}

    @Override
    public boolean dependsOnContextItem(final int arity, final float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(final float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(final List<SequenceType> ParameterTypes) {
        return ResultType;
    }

    @Override
    public XdmSequence call(final List<XdmSequence> operands, final DynamicXQueryContext dynamicXQueryContext) throws XPathException {
        // An empty argument short-circuits to the empty sequence, matching the optional result
        // type.
        if( operands.get(0).isEmpty())
            return EmptySequence.EmptySequence;

        final XS_Duration duration = (XS_Duration)operands.get(0).first();
        // Years come from the month total by Java integer division, which truncates toward zero.
        // For example, 30 months gives 2, and -14 months gives -1 rather than -2, so the sign
        // follows the duration. Only getMonths is read, so any day or time part has no effect.
        final int years = duration.getMonths() / 12;

        // BigInteger.valueOf widens the int to the arbitrary-precision value that the integer item
        // holds.
        return new XS_Integer(BigInteger.valueOf(years));
    }
}
