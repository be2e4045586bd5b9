package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxdm.XS_Numeric.Functions.ROUND_HALF_TO_EVEN;
import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:round-half-to-even with an optional precision, in every version.
 */
public class FN_round_half_to_even implements XPathFunction {
	
	/**
	 * Upper limit for the precision so intValue below stays in int range.
	 */
	private static final BigInteger MaxPrecision = BigInteger.valueOf(Integer.MAX_VALUE);
	
	private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Numeric.class, ZERO_OR_ONE);
	private static final SequenceType[] ParType = { FN_round_half_to_even.ResultType, SequenceType.INTEGER_ONE };
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "round-half-to-even");
	
	public QName getName() {
		return name;
	}

	public boolean acceptsArity(int number, float version) {
		return number==1||number==2;
	}

	public boolean dependsOnContextItem(int number, float version) {
		return false;
	}

	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	public SequenceType getResultType(List<SequenceType> arguments) {
		return ResultType;
	}

	public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {
		
		if(xargs.get(0).isEmpty())
			return EmptySequence.EmptySequence;
		
		XS_Numeric value = (XS_Numeric)xargs.get(0).first();
		// Precision 0 when the second argument is absent rounds to a whole number.
		BigInteger params = BigInteger.ZERO;
		if (xargs.size()==2) params = ((XS_Integer)xargs.get(1).first()).getValue();
		
		// compareTo returns 1 only when params is larger; for example 10000000000 becomes
		// 2147483647.
		if(params.compareTo(MaxPrecision)==1)
			params = MaxPrecision;
		// A precision further below zero than the value has digits (or than an xs:double exponent
		// reaches) rounds every finite value to zero, so it is raised to such a bound. That keeps
		// intValue in range and spares the numeric types a huge power of ten.
		params = params.max(BigInteger.valueOf(-400 - value.getStringValue().length()));

		// The rounding mode is applied by the numeric type's ROUND_HALF_TO_EVEN implementation.
		return value.function(ROUND_HALF_TO_EVEN, params.intValue());
	}

}
