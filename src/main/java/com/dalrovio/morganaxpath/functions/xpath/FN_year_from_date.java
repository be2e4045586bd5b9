/*
 * Implements fn:year-from-date, returning the year of an optional date as an integer, or the empty
 * sequence when no date is supplied. The engine reads the name, arity and type descriptors from
 * the static fields, then calls call with one evaluated operand.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class implements fn:year-from-date($arg as xs:date?) as xs:integer?
 *
 */
public class FN_year_from_date  implements XPathFunction {
    /**
     * The argument may be absent, so its occurrence indicator is zero-or-one, and the result type
     * mirrors that with an optional integer.
     */
    private final static SequenceType[] ParType = {SequenceType.makeSequenceType(XS_Date.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
    private final static SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private final static QName name = new QName("http://www.w3.org/2005/xpath-functions", "year-from-date");

    @Override
    public QName getName() { return name; }

    @Override
    public boolean acceptsArity(final int arity, final float version) {
        return arity == 1;
    }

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
        final XdmSequence sequence = operands.get(0);

        // An empty input gives the shared empty sequence instead of an error.
        if( sequence.isEmpty())
            return EmptySequence.EmptySequence;

        // Only the first item is read. It is cast to XS_Date, the declared parameter type, so an
        // item of another class would raise ClassCastException.
        final XS_Date date = (XS_Date)sequence.first();

        // The int from getYear is wrapped by makeXS_Integer as the single integer item returned.
        return XS_Integer.makeXS_Integer(date.getYear());
    }
}
