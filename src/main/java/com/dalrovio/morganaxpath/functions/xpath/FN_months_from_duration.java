/*
 * Implements fn:months-from-duration as an XPathFunction with one optional xs:duration parameter
 * and an optional xs:integer result, independent of the context item. call takes the duration's
 * month count and keeps only the months left after whole years are removed.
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

/** $fn:months-from-duration$ accessor function. */
public class FN_months_from_duration implements XPathFunction {

	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.makeSequenceType(XS_Duration.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
	/** Definition of result type of function. */
	static private final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "months-from-duration");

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
		// An empty argument yields the empty sequence, so no cast is attempted on a missing item.
		if (params.get(0).isEmpty())
			return EmptySequence.EmptySequence;
		XS_Duration d = (XS_Duration) params.get(0).first();
		// Whole years are discarded with % 12, so a month count of 14 gives 2 and 12 gives 0.
		// Java's remainder keeps the sign of the dividend, so -14 gives -2.
		return new XS_Integer(BigInteger.valueOf(d.getMonths() % 12));
	}
}
