/*
 * Implements fn:timezone-from-time, which returns the timezone of an optional time as a day-time
 * duration. It takes exactly one argument, reads no context item, and yields an empty sequence
 * both for an empty argument and for a time without a timezone.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Calendar;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_timezone_from_time implements XPathFunction{

	/**
	 * The single parameter is an optional xs:time, so call may receive an empty sequence and
	 * checks for it first.
	 */
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.makeSequenceType(XS_Time.class,SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
	private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_dayTimeDuration.class,SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "timezone-from-time");
	
	public FN_timezone_from_time()
	{
		
	}
	
	public QName getName()
	{
		return name;
	}	
	
	public boolean acceptsArity(int arity, float version)
	{
		return (arity == 1);
	}
	
	public boolean dependsOnContextItem(int arity, float version)
	{
		return false;
	}
	
	public SequenceType[] getParameterDefinitions(float version)
	{
		return ParType;
	}	
	
	public SequenceType getResultType(List<SequenceType> parameterTypes)
	{
		return ResultType;
	}
	
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

		XdmSequence arg0 = args.get(0);
		if (arg0.isEmpty())
			return EmptySequence.EmptySequence;
		// The cast to the common calendar type relies on the argument being an xs:time; a time
		// ending in Z gives a zero-length duration.
		XS_Calendar cal = (XS_Calendar) arg0.first();
		// A time with no timezone has no offset to report, so the empty sequence is returned.
		if(cal.hasTimezone())
			return cal.getTimezoneAsXS_dayTimeDuration();
		return EmptySequence.EmptySequence;
	}
}
