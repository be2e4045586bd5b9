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
 * Implementation of the core function fn:day-from-dateTime()
 */

public class FN_day_from_dateTime implements XPathFunction {

    /**
     * The single argument may be empty but holds at most one xs:dateTime.
     */
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.makeSequenceType(XS_DateTime.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
    /**
     * The result is optional because an empty argument yields an empty result.
     */
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "day-from-dateTime");

    /**
     * Get the name of the function.
     *
     * @return the name of the function
     */
    @Override
    public QName getName() {
        return name;
    }

    /**
     * Test whether the function accepts the given number of arguments.
     *
     * @param args number of arguments
     * @param langVersion XPath version for which the function is needed
     */
    @Override
    public boolean acceptsArity(int args, float langVersion) {
        return args == 1;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float langVersion) {
        return false;
    }

    /**
     * Get the definitions of the declared arguments. Used when checking calls
     * statically. If the function has variable arity, returns the list of argument types
     * for the minimum arity.
     */
    @Override
    public SequenceType[] getParameterDefinitions(float langVersion) {
        return ParType;
    }

    /**
     * Get the result type of the function.
     */
    @Override
    public SequenceType getResultType(List<SequenceType> paramTypes) {
        return ResultType;
    }

    /**
     * Call the function
     *
     * @param arguments the values of the arguments
     * @return a Sequence representing the return value
     */
    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        XdmSequence arg0 = arguments.get(0);
        // An empty argument returns the empty sequence and never reaches the cast.
        if (arg0.isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        // The cast relies on the declared parameter type having been enforced before the call.
        XS_DateTime dateTime = (XS_DateTime) arg0.first();
        // The day is read from the value converted by makeToXS_Date, so it is computed the same
        // way as in fn:day-from-date.
        return XS_Integer.makeXS_Integer(dateTime.makeToXS_Date().getDay());
    }
}
