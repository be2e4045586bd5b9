/*
 * Represents year-month durations on top of the general duration type and implements their
 * arithmetic. newInstance parses strings, or cuts any other duration down to its sign and month
 * count. add, sub, multiply and divide each work on a new Duration built from an operand's and
 * wrap the outcome in a fresh instance. Dividing one year-month duration by another yields a
 * decimal ratio.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class XS_yearMonthDuration extends XS_Duration {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "yearMonthDuration");

    public XS_yearMonthDuration(final XS_yearMonthDuration duration) {
        super(duration);        
    }

    private XS_yearMonthDuration(final String s, final String defaultString) throws XPathException {
        super(s,defaultString);
    }
    
    /**
     * Only the sign and the month count are set, so the day and time parts of a source duration
     * are not carried over.
     */
    private XS_yearMonthDuration(boolean isNegative, int months) {
        getDuration().setMonth(isNegative, months);
    }

    private XS_yearMonthDuration(Duration duration) {
        super(duration);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        return getDuration().toXML("P0M");
    }
    
    /**
     * Reports that values of this type can be put in order, which callers can check before
     * comparing them.
     */
    @Override
    public boolean isOrdered() {
        return true;
    }
    
    /**
     * Strings and untyped atomics are trimmed and parsed with "YM" as the second argument. Any
     * other XS_Duration instance keeps just its sign and months, and every other input type raises
     * XPTY0004.
     */
    public static XS_yearMonthDuration newInstance(final XdmValue value) throws XPathException {
        if (value instanceof XS_String || value instanceof XS_UntypedAtomic) {
            return new XS_yearMonthDuration(value.getStringValue().trim(), "YM");
        }
        if (value instanceof XS_Duration) {
            Duration temp = ((XS_Duration)value).getDuration();
            return new XS_yearMonthDuration(temp.isNegative(), temp.getMonths());
        }
        throw new XPathException(XPathException.ExceptionCode.XPTY0004,
            "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:yearMonthDuration");
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_Duration.class;
    }
    
    public static XS_yearMonthDuration add(final XS_yearMonthDuration d1, final XS_yearMonthDuration d2) {
        Duration result = new Duration(d1.getDuration());
        return new XS_yearMonthDuration(result.add(d2.getDuration()));
    }
    
    /**
     * Subtraction is done as d1 plus the negation of a new Duration built from d2.
     */
    public static XS_yearMonthDuration sub(final XS_yearMonthDuration d1, final XS_yearMonthDuration d2) {
        Duration result1 = new Duration(d1.getDuration());
        Duration result2 = new Duration(d2.getDuration());
        return new XS_yearMonthDuration(result1.add(result2.negate()));
    }
    
    /**
     * Multiplies by the double that d2 holds; how a fractional month count comes out is left to
     * Duration.multiply.
     */
    public static XS_yearMonthDuration multiply(final XS_yearMonthDuration d1, final XS_Double d2) throws XPathException {
        Duration result = new Duration(d1.getDuration());
        return new XS_yearMonthDuration(result.multiply(d2.theValue));
    }
      
    public static XS_yearMonthDuration divide(final XS_yearMonthDuration d1, final XS_Double d2) throws XPathException {
        Duration result = new Duration(d1.getDuration());
        return new XS_yearMonthDuration(result.divide(d2.theValue));
    }
    
    /**
     * Example: with month counts 18 and 6 and only d1 negative, the XOR gives sign -1, so the
     * result is 18 / 6.0 * -1, handed over as the string "-3.0".
     */
    public static XS_Decimal divide(final XS_yearMonthDuration d1, final XS_yearMonthDuration d2) throws XPathException {
        double divisor = d2.getDuration().getMonths();
        // A zero month count in d2 raises FOAR0001 before the division, instead of yielding a
        // double infinity or NaN.
        if (divisor == 0) {
            throw new XPathException(XPathException.ExceptionCode.FOAR0001, "Division of xs:yearMonthsDuration by 0");
        }
        int sign = 1;
        if (d1.getDuration().isNegative() ^ d2.getDuration().isNegative()) {
            sign = -1;
        }    
        return XS_Decimal.makeXS_Decimal(""+ d1.getDuration().getMonths()/(divisor) * sign);
        
    }
    
}
