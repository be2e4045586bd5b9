/*
 * Implements fn:adjust-dateTime-to-timezone. call takes the target timezone from the second
 * argument or from the context's implicit timezone, and the shared static adjustTimezone does the
 * shift. The date and time variants reuse adjustTimezone after turning their value into a
 * dateTime.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_adjust_dateTime_to_timezone implements XPathFunction {
    
    private static final SequenceType ResultType = 
        SequenceType.makeSequenceType(XS_DateTime.class,
                                      SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    /**
     * The first parameter reuses the optional dateTime result type; the second is an optional
     * dayTimeDuration used as the timezone offset.
     */
    private static final SequenceType[] ParType = new SequenceType[] {
        FN_adjust_dateTime_to_timezone.ResultType,
        SequenceType.makeSequenceType(XS_dayTimeDuration.class,
                                      SequenceType.OccurrenceIndicator.ZERO_OR_ONE)
    };
    private static final QName name =
        new QName("http://www.w3.org/2005/xpath-functions",
                  "adjust-dateTime-to-timezone");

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
        if (orig.isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        final XS_DateTime dt = (XS_DateTime)orig.first();
        
        boolean clearTZ = false;
        XS_dayTimeDuration timezone = null;

        if (params.size()==2) {
            final XdmSequence tz = params.get(1);
            // The assignment records whether the second argument is empty; an explicitly empty
            // timezone means removing the timezone, which differs from leaving the argument out.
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
        // adjustTimezone may change its argument in place, so it gets a copy, leaving the caller's
        // value unchanged as the call contract requires.
        return adjustTimezone(dt.copy(),timezone,clearTZ);
    }
    
    protected final static XS_DateTime adjustTimezone(
            XS_DateTime dt,
            final XS_dayTimeDuration timezone,
            final boolean clearTZ
    ) {
        // A value with no timezone keeps its clock time and only gains the target timezone, or
        // stays as it is when clearing.
        if (!dt.hasTimezone()) {
            if (!clearTZ) {
                dt.setTimezone(timezone);
            }
        }
        else {
            if (clearTZ) {
                // Clearing drops the timezone but keeps the local clock time.
                dt.clearTimezone();
            }
            else {
                // Shifts to UTC first and then to the target: 10:00 at +02:00 adjusted to -05:00
                // gives 08:00 UTC, then 03:00 labelled -05:00.
                XS_DateTime gmt = XS_DateTime.subDuration(
                                     dt,
                                     dt.getTimezoneAsXS_dayTimeDuration()
                                  );
                dt = XS_DateTime.addDuration(
                                               gmt, timezone);
                dt.setTimezone(timezone);
            }
        }
        return dt;
    }
}
