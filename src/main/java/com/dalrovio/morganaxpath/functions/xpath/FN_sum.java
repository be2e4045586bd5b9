/*
 * Implements the XPath fn:sum function by adding the items of its first argument into a single
 * value. call handles an empty sequence itself, returning the second argument when there is one or
 * integer zero otherwise, and passes any other sequence to the shared sum helper. That helper
 * reads the first item and, by its type, picks one of three accumulators: numeric values (with
 * untyped atomic values converted to double), year-month durations or day-time durations. Each
 * accumulator walks the rest of the iterator, rejects items of another kind with FORG0006, and
 * returns the total with the count of items added.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Int;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XS_yearMonthDuration;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_sum implements XPathFunction{
	
	private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyAtomicType.class,SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	/**
	 * The second parameter, the value returned for an empty input, uses the same optional atomic
	 * type as the result.
	 */
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.makeSequenceType(XS_AnyAtomicType.class,SequenceType.OccurrenceIndicator.ZERO_OR_MORE),ResultType};
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "sum");
	
	public FN_sum()
	{
		
	}
	
	public QName getName()
	{
		return name;
	}	
	
	public boolean acceptsArity(int arity, float version)
	{
		return (arity == 1 || arity == 2);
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
		// The empty check must come first, because sum reads the first item without testing
		// hasNext. For fn:sum((), 0.0) the second argument is returned as given, and fn:sum(())
		// yields integer zero.
		if (args.get(0).isEmpty())
		{
			if (args.size() == 2)
				return args.get(1);
			return XS_Integer.ZERO;
		}
		// Only the total at index 0 is returned; index 1 holds the item count.
		XdmValue[] sum = sum(args.get(0), "fn:sum");
		return sum[0];
	}	
	 
	// Returns the sum and the number of summed items
	protected static final XdmValue[] sum(XdmSequence seq, String name)
	  throws XPathException
	{
		XdmItemIterator iter = seq.iterator();
		// Precondition: seq has at least one item. The type of this first item alone decides which
		// accumulator is used, so (1, xs:dayTimeDuration('PT1H')) fails on the second item.
		XdmValue dest = (XdmValue)iter.next();
	if ((dest instanceof XS_Numeric) || ((dest instanceof XS_UntypedAtomic))) {
		return numericSum(iter, dest, name);
	}
if ((dest instanceof XS_yearMonthDuration))
{
	return yearDurationSum(iter, dest, name);
}
if ((dest instanceof XS_dayTimeDuration))
{
	return dayDurationSum(iter, dest, name);
}
throw new XPathException(XPathException.ExceptionCode.FORG0006, "Invalid argument type '" + dest.getClass().getSimpleName() + "' in function " + name);
}

private static final XdmValue[] numericSum(XdmItemIterator iter, XdmItem dest, String name)
  throws XPathException
{
XS_Numeric ret = makeNumeric(dest, name);
int args = 1;
while (iter.hasNext()) {
	XdmItem it = iter.next();
	// makeOperands pairs the running total with the next value before Add. For example, items 1,
	// 2, 3 give totals 3 and then 6, and args ends at 3.
	XS_Numeric[] xx = XS_Numeric.makeOperands(ret, makeNumeric(it, name));
XS_Numeric result = xx[0].arithmetic(XS_Numeric.Operations.Add, xx[1]);
	ret = result;
	args++;
}

return new XdmValue[] {ret, new XS_Int(args)};
}


private static final XS_Numeric makeNumeric(XdmItem dest, String name)
  throws XPathException
{
if ((dest instanceof XS_Numeric)) {
	return (XS_Numeric)dest;
}
if ((dest instanceof XS_UntypedAtomic)) {
	// Untyped atomic values become xs:double, so a sequence that begins with an untyped '3' starts
	// its total from a double.
	return XS_Double.makeXS_Double((XS_UntypedAtomic)dest);
}
throw new XPathException(XPathException.ExceptionCode.FORG0006, "Invalid argument type '" + dest.getClass().getSimpleName() + "' in function " + name + ". Expected type is subtype of 'xs:numeric' or xs:untypedAtomic");
}

private static final XdmValue[] yearDurationSum(XdmItemIterator iter, XdmItem dest, String name)
  throws XPathException
{
XS_yearMonthDuration ret = (XS_yearMonthDuration)dest;
int args = 1;
while (iter.hasNext()) {
	XdmItem it = iter.next();
	// Once the first item is a year-month duration, every later item must be one too. A day-time
	// duration mixed in raises FORG0006.
	if (!(it instanceof XS_yearMonthDuration)) {
		throw new XPathException(XPathException.ExceptionCode.FORG0006, "Invalid argument type '" + it.getClass().getSimpleName() + "' in function " + name + ". Expected type is 'xs:yearMonthDuration'");
	}
	ret = XS_yearMonthDuration.add(ret, (XS_yearMonthDuration)it);
	args++;
}

return new XdmValue[] {ret, new XS_Int(args)};
}

private static final XdmValue[] dayDurationSum(XdmItemIterator iter, XdmItem dest, String name) throws XPathException
{
XS_dayTimeDuration ret = (XS_dayTimeDuration)dest;
int args = 1;
while (iter.hasNext()) {
	XdmItem it = iter.next();
	if (!(it instanceof XS_dayTimeDuration)) {
		throw new XPathException(XPathException.ExceptionCode.FORG0006, "Invalid argument type '" + it.getClass().getSimpleName() + "' in function " + name + ". Expected type is 'xs:dayTimeDuration'");
	}
	// Follows the same scheme as yearDurationSum with day-time durations; adding PT1H and PT30M
	// gives a total of 90 minutes.
	ret = XS_dayTimeDuration.add(ret, (XS_dayTimeDuration)it);
	args++;
}

return new XdmValue[] {ret, new XS_Int(args)};
}
}
