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

/** $fn:hours-from-duration$ accessor function. */
public class FN_hours_from_duration implements XPathFunction {
	/**
	 * Seconds in one day: 60*60*24 = 86400.
	 */
	private static final long SecondsPerDay = 60*60*24;

	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.makeSequenceType(XS_Duration.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
	/** Definition of result type of function. */
	static private final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "hours-from-duration");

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
		// An empty argument gives the empty sequence, as the ZERO_OR_ONE result type allows.
		if (params.get(0).isEmpty())
			return EmptySequence.EmptySequence;
		XS_Duration d = (XS_Duration) params.get(0).first();
		// Keeps only the seconds inside the current day. For example, 93784 s is 1 day 2 h 3 min
		// 4 s: 93784 % 86400 = 7384, and 7384 / 3600 gives 2. A negative total gives a negative
		// or zero result, because Java's % keeps the sign of the dividend.
		long hours = (d.getSeconds() % SecondsPerDay) / 3600;
		return new XS_Integer(BigInteger.valueOf(hours));
	}
}
