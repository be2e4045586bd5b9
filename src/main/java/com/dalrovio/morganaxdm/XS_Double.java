/*
 * Wraps one boxed Double as the XML Schema double type and implements its XPath behaviour on top
 * of that value. getStringValue picks between special tokens, plain decimal notation and
 * scientific notation by magnitude. arithmetic and function build new instances or return the
 * shared constants for signed zeros, infinities and NaN, so instances are never changed after
 * construction. The static makeXS_Double overloads and newInstance convert other atomic values,
 * mostly by reusing the string parser.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.xml.namespace.QName;

/**
 * Represents the XDM type xs:double
 */
public class XS_Double extends XS_Numeric {
	public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "double");

	/**
	 * Values with magnitude in [1e-6, 1e6) are printed in decimal notation by getStringValue; all
	 * other finite non-zero values use theFormater.
	 */
	private final static double lowerBoundary = Double.valueOf("1e-6");
	private final static double upperBoundary = Double.valueOf("1e6");

	public final static XS_Double NaN = new XS_Double(Double.NaN);
	/**
	 * Double.compareTo against this constant matches only positive zero, because compareTo orders
	 * -0.0 below 0.0.
	 */
	public final static Double NULL = Double.valueOf(0.0);
	public final static Double NEG_NULL = Double.valueOf(-0.0);
	public final static XS_Double ZERO = new XS_Double(NULL);
	public final static XS_Double MINUS_ZERO = new XS_Double(NEG_NULL);
	public final static XS_Double NEG_INFINITY = new XS_Double(Double.NEGATIVE_INFINITY);
	public final static XS_Double INFINITY = new XS_Double(Double.POSITIVE_INFINITY);

	/**
	 * One integer digit, at least one fraction digit and an exponent, so 15000000.0 prints as
	 * 1.5E7; the symbols follow the default locale, hence the comma replacement below.
	 */
	private static DecimalFormat theFormater = new DecimalFormat("0.0##########################E0");

	final Double theValue;

	/**
	 * Creates an instance with the given value
	 * 
	 * @param aValue
	 */
	public XS_Double(double aValue) {
		super();
		theValue = Double.valueOf(aValue);
	}

	/**
	 * Protected copy constructor
	 * 
	 * @param another
	 */
	protected XS_Double(XS_Double another) {
		super();
		theValue = another.theValue;
	}

	@Override
	public QName getTypeName() {
		return TypeName;
	}

	@Override
	public boolean effectiveBooleanValue() {
		// NaN must be tested first because NaN is unequal to every value, so the comparison below
		// would report it as non-zero.
		if (theValue.isNaN()) {

			return false;

		}

		return theValue.doubleValue() != 0.0;
	}

	@Override
	public boolean isNaN() {
		// Double.equals compares canonical bit patterns, so every NaN matches here even though NaN
		// == NaN is false.
		return theValue.equals(Double.NaN);
	}

	public boolean isInfinite() {
		return theValue.isInfinite();
	}

	@Override
	public String getStringValue() {
		if (theValue.isNaN()) {
			return "NaN";
		} else if (theValue.equals(Double.NEGATIVE_INFINITY)) {
			return "-INF";
		} else if (theValue.equals(Double.POSITIVE_INFINITY)) {
			return "INF";
		} else if (Math.abs(theValue) >= lowerBoundary && Math.abs(theValue) < upperBoundary) {
			return new XS_Decimal(BigDecimal.valueOf(theValue)).getStringValue();
		} else if (theValue == 0.0) {
			if (theValue.toString().startsWith("-")) {
				return "-0";
			} else {
				return "0";
			}
		} else {

			return theFormater.format(theValue).replace(",", ".");
		}
	}

	@Override
	public XS_Numeric arithmetic(Operations operation, XS_Numeric other) throws XPathException {
		// null passes this check, and Neg never reads the operand.
		if (other != null && !(other instanceof XS_Double)) {
			throw new XPathException(ExceptionCode.INTERNAL_ERROR, "Type of operand in arithmetics should be XS_Double");
		}
		XS_Double typedOther = (XS_Double) other;
		switch (operation) {
		case Add:
			return new XS_Double(theValue + typedOther.theValue);
		case Sub:
			return new XS_Double(theValue - typedOther.theValue);
		case Times:
			return new XS_Double(theValue * typedOther.theValue);
		case Div:
			// Both zero tests unbox, so 0/0, -0/0 and 0/-0 all give NaN.
			if (theValue == 0.0 && typedOther.theValue == 0.0) {
				return NaN;
			} else if (typedOther.theValue.compareTo(NULL) == 0 && !theValue.isNaN()) {
				if (theValue < 0) {
					return NEG_INFINITY;
				} else {
					return INFINITY;
				}
			} else if (typedOther.isInfinite()) {
				if (theValue.isNaN() || theValue.isInfinite()) {
					return NaN;
				} else if (Math.copySign(1.0, theValue) != Math.copySign(1.0, typedOther.theValue)) {
					return MINUS_ZERO;
				} else {
					return ZERO;
				}
			} else if (theValue.isInfinite()) {
				// For example, INF div -2 gives -INF.
				if (Math.copySign(1.0, theValue) != Math.copySign(1.0, typedOther.theValue)) {
					return NEG_INFINITY;
				} else {
					return INFINITY;
				}
			} else if (theValue.isNaN() || typedOther.theValue.isNaN()) {
				return new XS_Double(Double.NaN);
			} else {
				return new XS_Double(theValue / typedOther.theValue);
			}
		case iDiv:
			// Unboxed comparison catches both signed zeros.
			if (typedOther.theValue.doubleValue() == 0.0) {
				throw new XPathException(ExceptionCode.FOAR0001, "Division by zero.");
			} else if (theValue.isNaN() || typedOther.theValue.isNaN() || theValue.isInfinite()) {
				throw new XPathException(ExceptionCode.FOAR0002, "Cannot divided by 'NaN' or 'INF'");
			} else {
				// toBigInteger truncates toward zero: 7.5 idiv 2 gives 3.75, then 3, and -7.5 idiv
				// 2 gives -3. An infinite divisor yields 0.
				return new XS_Integer(BigDecimal.valueOf(theValue.doubleValue() / typedOther.theValue.doubleValue())
						.toBigInteger());
			}
		case Mod:
			if (typedOther.theValue.compareTo(NULL) == 0) {
				return XS_Double.NaN;
			} else {
				// Java's remainder takes the dividend's sign, so -5 mod 3 gives -2.
				return new XS_Double(theValue % typedOther.theValue);
			}
		case Neg:
			// Multiplying by -1 also flips zero, so 0.0 becomes -0.0.
			return new XS_Double(theValue * -1);
		default:
			throw new XPathException(ExceptionCode.INTERNAL_ERROR, "Unknown arithmetic operation '"
					+ operation.toString());
		}
	}

	@Override
	public XS_Double function(Functions function, int precision) throws XPathException {
		switch (function) {
		case ABS:
			return new XS_Double(Math.abs(theValue));
		case CEILING:
			return new XS_Double(Math.ceil(theValue));
		case ROUND:
			// HALF_DOWN on negatives and HALF_UP on positives both send ties toward positive
			// infinity: -2.5 rounds to -2 and 2.5 to 3.
			if (theValue < 0) {
				return round(RoundingMode.HALF_DOWN, precision);
			} else {
				return round(RoundingMode.HALF_UP, precision);
			}
		case ROUND_HALF_TO_EVEN:
			return round(RoundingMode.HALF_EVEN, precision);
		case FLOOR:
			// The precision argument is ignored, so floor always rounds to a whole number.
			return round(RoundingMode.FLOOR, 0);

		default:
			throw new XPathException(ExceptionCode.INTERNAL_ERROR, function.name() + " is not known in "
					+ getClass().getName());
		}
	}

	public XS_Double round(RoundingMode mode, int precision) {
		if (!(theValue.equals(NULL) || theValue.equals(NEG_NULL)) && !(theValue.isNaN()) && !(theValue.isInfinite())) {
			// new BigDecimal(double) takes the exact binary value, so its scale counts every
			// decimal digit of that value. 2.5 has scale 1, and with precision 0 it is rounded by
			// setScale.
			BigDecimal bigDec = new BigDecimal(theValue.doubleValue());
			if (bigDec.scale() < precision) {
				// there are not so many digits behind '.', no need to round
				return new XS_Double(theValue.doubleValue());
			}
			double d = bigDec.setScale(precision, mode).doubleValue();
			// Rounding a negative value to zero keeps the sign, so -0.3 rounds to -0.
			if (d == 0 && theValue < 0) {
				return MINUS_ZERO;
			}
			return new XS_Double(d);
		}
		// Both zeros, NaN and infinities are returned unchanged.
		return new XS_Double(theValue.doubleValue());
	}

	@Override
	public Double getValue() {
		return theValue;
	}

	@Override
	public int compareValues(XS_AnySimpleType other) {
		// -0.0 and 0.0 are considered equal
		if (theValue.doubleValue() == 0.0 && ((XS_Double) other).theValue.doubleValue() == 0.0) {
			return 0;
		}

		// compareTo ranks NaN above every other value, positive infinity included, and treats NaN
		// as equal to NaN. A non-XS_Double argument fails the cast with ClassCastException.
		return theValue.compareTo(((XS_Double) other).theValue);
	}

	public static XS_Double makeXS_Double(XS_AnyAtomicType value) throws XPathException {
		if (value instanceof XS_Double) {
			return new XS_Double(((Double) (value.getValue())).doubleValue());
		}
		if (value instanceof XS_Float) {
			// The float is widened exactly, so 0.1f becomes 0.10000000149011612.
			return new XS_Double(((Float) (value.getValue())).floatValue());
		}
		if (value instanceof XS_Numeric) {
			// Other numeric types go through their string form and the string parser.
			return makeXS_Double(value.getStringValue());
		}

		if (value instanceof XS_String || value instanceof XS_UntypedAtomic) {
			return makeXS_Double(value.getStringValue());
		}

		if (value instanceof XS_Boolean) {
			if (((XS_Boolean) value).getValue()) {
				return new XS_Double(1);
			} else {
				return new XS_Double(0);
			}
		}
		throw new XPathException(ExceptionCode.FORG0001, "Cannot cast " + value.getClass().getName() + " to xs:double");
	}

	public static XS_Double makeXS_Double(String value) throws XPathException {
		// INF and -INF are matched exactly, before any trimming.
		if ("INF".equals(value)) {
			return INFINITY;
		}
		if ("-INF".equals(value)) {
			return NEG_INFINITY;
		}
		// The pattern is checked against the trimmed text, and parseDouble also ignores
		// surrounding whitespace.
		if (!FloatingPointForm.matcher(value.trim()).matches()) {
			throw new XPathException(ExceptionCode.FORG0001, "Cannot cast '" + value + "' to xs:double");
		}
		try {
			return new XS_Double(Double.valueOf(Double.parseDouble(value)));

		} catch (NumberFormatException e) {
			throw new XPathException(ExceptionCode.FORG0001, "Cannot cast '" + value + "' to xs:double");
		}

	}

	public static Class<? extends XS_AnyType> getRestrictionBase() {
		return XS_Numeric.class;
	}

	public static XS_Double newInstance(XdmValue value) throws XPathException {
		if (value instanceof XS_Double) {
			// The argument itself is returned, not a copy.
			return (XS_Double) value;
		}
		XS_Double result = null;
		if (value instanceof XS_String) {
			// Only string input is trimmed here, while untyped atomic text goes in unchanged.
			result = makeXS_Double(value.getStringValue().trim());
		} else if (value instanceof XS_UntypedAtomic) {
			result = makeXS_Double(value.getStringValue());
		} else if (value instanceof XS_Integer) {
			result = new XS_Double(((XS_Integer) value).getValue().doubleValue());
		} else if (value instanceof XS_Float) {
			result = new XS_Double(((XS_Float) value).theValue.doubleValue());
		} else if (value instanceof XS_Decimal) {
			result = new XS_Double(((XS_Decimal) value).theValue.doubleValue());
		} else if (value instanceof XS_Boolean) {
			result = makeXS_Double(((XS_Boolean) value).getNumericValue());
		} else {
			throw new XPathException(ExceptionCode.XPTY0004, "Cannot cast '" + value.getClass().getSimpleName()
					+ "' to xs:double");
		}

		if (result == null) {
			throw new XPathException(ExceptionCode.FORG0001, "Value '" + value.getStringValue()
					+ "' is no valid value of xs:double.");
		}
		return result;
	}

}
