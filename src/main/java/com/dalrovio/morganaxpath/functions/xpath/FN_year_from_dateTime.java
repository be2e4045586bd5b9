/*
 * Implements fn:year-from-dateTime, returning the year of an optional dateTime as an integer, or
 * the empty sequence when the argument is empty. It follows the date variant, except that the year
 * is read after converting the dateTime to a date.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class implements fn:year-from-dateTime($arg as xs:dateTime?) as xs:integer?
 *
 */
public class FN_year_from_dateTime  implements XPathFunction {
    /**
     * A zero-or-one dateTime parameter. The result is an optional integer because an empty
     * argument gives an empty result.
     */
    private final static SequenceType[] ParType = {SequenceType.makeSequenceType(XS_DateTime.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
    private final static SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private final static QName name = new QName("http://www.w3.org/2005/xpath-functions", "year-from-dateTime");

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

        // When no dateTime is supplied, the shared empty sequence is returned rather than an error
        // being raised.
        if( sequence.isEmpty())
            return EmptySequence.EmptySequence;

        // Only the first item is used, cast to XS_Date's dateTime counterpart as the parameter
        // type declares.
        final XS_DateTime dateTime = (XS_DateTime)sequence.first();

        // The year is taken from the date produced by makeToXS_Date, so that conversion's getYear
        // supplies the value.
        return XS_Integer.makeXS_Integer(dateTime.makeToXS_Date().getYear());
    }
}
