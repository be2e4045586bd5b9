package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of the core function fn:dateTime()
 */

public class FN_dateTime implements XPathFunction {

    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.makeSequenceType(XS_Date.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE),
                                                                      SequenceType.makeSequenceType(XS_Time.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_DateTime.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "dateTime");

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
        return args == 2;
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
        // If either argument is empty, the result is the empty sequence, and no timezone check
        // takes place.
        if (arguments.get(0).isEmpty() || arguments.get(1).isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        // These casts rely on the declared parameter types having been enforced before the call.
        XS_Date date = (XS_Date) arguments.get(0).first();
        XS_Time time = (XS_Time) arguments.get(1).first();
        int timezone;
        // If only one side carries a timezone, that timezone is used. Otherwise the two
        // getTimezone() values must match, or FORG0008 is raised.
        if (date.hasTimezone() && !time.hasTimezone()) {
            timezone = date.getTimezone();
        } else if (!date.hasTimezone() && time.hasTimezone()) {
            timezone = time.getTimezone();
        } else if (date.getTimezone() == time.getTimezone()) {
            timezone = date.getTimezone();
        } else {
            throw new XPathException(XPathException.ExceptionCode.FORG0008, "Timezone of date and time must be identical if present on both in fn:dateTime");
        }
        // Hour, minute and second components are considered to be zero if a xs:time value of 24:00:00
        // (midnight) is supplied as the second argument.
        if (time.getHours() == 24 && time.getMinutes() == 0 && time.getSeconds().equals(BigDecimal.ZERO)) {
            // A time of 24:00:00 is stored as MIDNIGHT. The date component is passed through
            // unchanged and is not advanced to the next day.
            return new XS_DateTime(timezone, date.getDate(), XS_Time.MIDNIGHT);
        } else {
            return new XS_DateTime(timezone, date.getDate(), time.getTime());
        }
    }
}
