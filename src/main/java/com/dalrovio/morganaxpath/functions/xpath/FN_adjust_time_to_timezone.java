/*
 * Implements fn:adjust-time-to-timezone the same way as the date variant: the time becomes a
 * dateTime, adjustTimezone shifts or sets its timezone, and makeToXS_Time turns it back into a
 * time.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_adjust_time_to_timezone implements XPathFunction {
        /**
         * The first parameter reuses this optional time type; the second is the optional
         * dayTimeDuration offset.
         */
        private static final SequenceType ResultType = 
        SequenceType.makeSequenceType(XS_Time.class, 
                                      SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final SequenceType[] ParType = new SequenceType[] {
        FN_adjust_time_to_timezone.ResultType,
        SequenceType.makeSequenceType(XS_dayTimeDuration.class, 
                                      SequenceType.OccurrenceIndicator.ZERO_OR_ONE)
    };
    private static final QName name =
        new QName("http://www.w3.org/2005/xpath-functions",
                  "adjust-time-to-timezone");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int num, final float version) {
        return (num==1 || num==2);
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }
    
    public SequenceType[] getParameterDefinitions(final float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> inputs) {
        return ResultType;
    }

    @Override
    public XdmSequence call(
        final List<XdmSequence> params,
        final DynamicXQueryContext context
    ) throws XPathException {
        final XdmSequence orig = params.get(0);
        // No time means an empty result, whatever the timezone argument is.
        if (orig.isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        XS_Time time = (XS_Time)orig.first();
        XS_DateTime dt = time.makeToXS_DateTime();
        
        boolean clearTZ = false;
        // Stays null when clearing, since adjustTimezone does not read it in that case.
        XS_dayTimeDuration timezone = null;

        if (params.size()==2) {
            final XdmSequence tz = params.get(1);
            // True here means the second argument was given but is empty, which removes the
            // timezone; with one argument, the implicit timezone from the context is used instead.
            if (clearTZ = tz.isEmpty()) {
                ;
            }
            else {
                timezone = (XS_dayTimeDuration)tz.first();
                // do some checks
                if (!timezone.isValidTimezone()) {
                    throw new XPathException(
                            XPathException.ExceptionCode.FODT0003,
                            "Invalid timezone: "+timezone.getStringValue());
                }
            }
        }
        else {
            // use the implicit timezone
            timezone=context.getImplicitTimezone();
        }
        // For example, 10:00 at +02:00 adjusted to -05:00 becomes 03:00 at -05:00, while a time
        // with no timezone keeps 10:00 and gains the target one.
        XS_DateTime dt2 = FN_adjust_dateTime_to_timezone.adjustTimezone(dt,timezone,clearTZ);
        time = dt2.makeToXS_Time();
        return time;
    }
}
