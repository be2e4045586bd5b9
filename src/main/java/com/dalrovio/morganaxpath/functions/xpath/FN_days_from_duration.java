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

/**
 * XPath 2.0 function: days-from-duration
 */

public class FN_days_from_duration implements XPathFunction {

	/**
	 * One day has 60 * 60 * 24 = 86400 seconds.
	 */
	private static final long SecondsPerDay = 60*60*24;
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.makeSequenceType(XS_Duration.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
	private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "days-from-duration");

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
	 * @param args  number of arguments
	 * @param langVersion XPath version for which the function is needed
	 */
	@Override
	public boolean acceptsArity(int args, float langVersion)
	{
		return (args == 1);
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
	 * @param paramTypes The types of the arguments
	 * @return the return type of the function ie. XS_Integer
	 */
    @Override
	public SequenceType getResultType(List<SequenceType> paramTypes)
	{
		return ResultType;
	}

	/**
	 * Call the function
	 * @param arguments the values of the arguments
	 * @return a Sequence representing the return value
	 * @throws com.dalrovio.morganaxquery.XPathException
	 */
	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
		// An empty argument returns the empty sequence, and the duration is never read.
		if (arguments.get(0).isEmpty()) {
			return EmptySequence.EmptySequence;
		}
		XS_Duration duration = (XS_Duration)arguments.get(0).first();
		// The total seconds are divided with integer division, which truncates toward zero and
		// drops the remainder. For example, P1DT1H is 90000 seconds and gives 1 day, while -90000
		// seconds gives -1.
		long days = duration.getSeconds() / SecondsPerDay;
		// The long quotient is widened to BigInteger to build the xs:integer result.
		return new XS_Integer(BigInteger.valueOf(days));
	}
}
