package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * fn:hours-from-time accessor function. It returns the hours component of an xs:time, or the
 * empty sequence for an empty argument.
 */
public class FN_hours_from_time implements XPathFunction {
	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.makeSequenceType(XS_Time.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
	/** Definition of result type of function. */
	static private final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "hours-from-time");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(final int arity,final float xpathVersion) {
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(final int arity,final float xpathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(final float xpathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> paramTypes) {
		return ResultType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
		XdmSequence arg = params.get(0);
		// An empty argument gives the empty sequence rather than an error.
		if (arg.isEmpty())
			return EmptySequence.EmptySequence;
		XS_Time d = (XS_Time) arg.first();
		// The hours are read from the value's own field. No timezone adjustment is applied here.
		return XS_Integer.makeXS_Integer(d.getHours());
	}
}
