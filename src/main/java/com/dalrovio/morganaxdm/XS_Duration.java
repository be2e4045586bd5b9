package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.namespace.QName;

/**
 * Represents the XML DataModel type xs:duration
 */
public class XS_Duration extends XS_AnyAtomicType {
	public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "duration");

	/**
	 * Number of seconds in a day
	 */
	public static final int SecondsPerDay = 86400;
	
	/**
	 * Scale used by divide: quotients keep 20 fraction digits and are truncated.
	 */
	protected static final int Precision = 20;

	/**
	 * Represents the actual value of the type
	 */
	private Duration theDuration;

	/**
	 * Copy Constructor
	 * 
	 * @param another
	 */
	public XS_Duration(XS_Duration another) {
		// Shares the Duration object. negate, add, multiply and divide change it in place, so such
		// changes are seen through both instances.
		theDuration = another.theDuration;
	}

	/**
	 * Constructs an instance by parsing the given representation
	 * 
	 * @param rep
	 * @param units
	 * @throws XPathException
	 */
	protected XS_Duration(String rep, String units) throws XPathException {
		theDuration = scan(rep, units);
	}

	/**
	 * Creates an instance with value "PT0S"
	 */
	protected XS_Duration() {
		theDuration = new Duration();
	}

	/**
	 * Creates an instance with the given value
	 * 
	 * @param duration
	 */
	protected XS_Duration(Duration duration) {
		// Copies, so the new instance never shares state with its argument.
		theDuration = new Duration(duration);
	}

	@Override
	public QName getTypeName() {
		return TypeName;
	}

	@Override
	public String getStringValue() {
		return theDuration.toXML("PT0S");
	}

	@Override
	public Object getValue() {
		return theDuration;
	}

	/**
	 * returns the duration object
	 * 
	 * @return
	 */
	protected Duration getDuration() {
		return theDuration;
	}

	/**
	 * returns the number of months for this object
	 * 
	 * @return
	 */
	public int getMonths() {
		// The sign is stored separately. Fields hold magnitudes, and getters apply the sign.
		return theDuration.negative ? -theDuration.months : theDuration.months;
	}

	/**
	 * returns the number of seconds for this object
	 * 
	 * @return
	 */
	public long getSeconds() {
		return theDuration.negative ? -theDuration.getSeconds() : theDuration.seconds;
	}

	/**
	 * returns the number of microseconds for this object
	 * 
	 * @return
	 */
	public double getMicroSeconds() {
		return theDuration.isNegative() ? -(double) theDuration.microseconds : theDuration.microseconds;
	}

	@Override
	public int compareValues(XS_AnySimpleType other, Collation collation, XS_dayTimeDuration implicitTimezone)
			throws XPathException {
		// The result is only a sign, not a distance.
		return getDuration().compare(((XS_Duration) other).getDuration());
	}

	public XdmSequence compareSubTypes(boolean inEqualOp, XS_Duration other) throws XPathException {
		Duration otherDuration = other.getDuration();
		Duration myDuration = getDuration();
		// Two instances of xs:duration subtypes are equal only when both are zero, whatever the
		// other fields hold.
		if (getClass() != XS_Duration.class && other.getClass() != XS_Duration.class) {
			/** both instances are sub types of xs:duration: equal only if both are zero */
			return XS_Boolean.makeXS_Boolean(inEqualOp == (myDuration.isZero() && otherDuration.isZero()));
		} else {
			/** at least one instance is an xs:duration: compare the full values */
			return XS_Boolean.makeXS_Boolean(inEqualOp == (myDuration.compare(otherDuration) == 0));
		}
	}

	@Override
	public boolean isOrdered() {
		// xs:duration values are only compared for equality, never ordered.
		return false;
	}

	/**
	 * Attempts to create an instance from the dynamic type of the given argument
	 * or by parsing the String value. If the conversion fails an XPathException
	 * is thrown.
	 * 
	 * @param arg
	 * @return
	 * @throws XPathException
	 */
	public static XS_Duration newInstance(XdmValue arg) throws XPathException {
		if ((arg instanceof XS_String) || (arg instanceof XS_UntypedAtomic)) {
			// "YMDTHMS" fixes the allowed units and their order. M appears twice, once for months
			// before T and once for minutes after it.
			return new XS_Duration(arg.getStringValue().trim(), "YMDTHMS");
		} else if (arg instanceof XS_yearMonthDuration) {
			Duration a = ((XS_yearMonthDuration) arg).getDuration();
			return new XS_Duration(a);
		} else if (arg instanceof XS_dayTimeDuration) {
			Duration a = ((XS_dayTimeDuration) arg).getDuration();
			return new XS_Duration(a);
		} else if (arg instanceof XS_Duration) {
			return new XS_Duration((XS_Duration) arg);
		} else {
			throw new XPathException(ExceptionCode.XPTY0004, "Cannot cast '" + arg.getClass().getSimpleName()
					+ "' to xs:duration");
		}
	}

	/**
	 * Parses the lexical representation of a duration. Only the units listed in
	 * <code>units</code> are allowed, in the given order.
	 * 
	 * @param rep
	 * @param units
	 * @return
	 * @throws XPathException
	 */
	private final Duration scan(String rep, String units) throws XPathException {
		if (rep == null || rep.length() == 0) {
			throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. " + rep);
		}
		int pos = 0;
		Duration duration = new Duration();
		if (rep.charAt(pos) == '-') {
			duration.negative = true;
			pos++;
		}
		if (rep.charAt(pos) != 'P') {
			throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. Must start with [-[P" + rep);
		}
		pos++;

		boolean valueFound = false;
		// true while the date part (before 'T') is parsed
		boolean inDatePart = true;
		// true after 'T' as long as no time value follows
		boolean timeValueMissing = false;
		for (Snippet snippet = nextSnippet(rep, pos); snippet != null; snippet = nextSnippet(rep, snippet.pos)) {
			int unitIndex = units.indexOf(snippet.unit);
			if (unitIndex == -1) {
				throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. Unit '" + snippet.unit
						+ "' not allowed here." + rep);
			}
			// in the date part only the units before 'T' are allowed
			if (inDatePart && units.indexOf('T') != -1 && unitIndex > units.indexOf('T')) {
				throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. Unit '" + snippet.unit
						+ "' not allowed here." + rep);
			}
			// each unit may only appear once and in the given order
			units = units.substring(unitIndex + 1);
			// Only T may appear without a number. A value of -1 marks a missing number.
			if (snippet.value == -1 && snippet.unit != 'T') {
				throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. Unit '" + snippet.unit
						+ "' not allowed here." + rep);
			}
			switch (snippet.unit) {
			case 'D':
				// The long literal keeps the day multiplication in long arithmetic.
				duration.seconds = duration.seconds + snippet.value * 86400L;
				break;
			case 'H':
				if (inDatePart) {
					throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. Unit '"
							+ snippet.unit + "' not allowed here." + rep);
				}
				duration.seconds = duration.seconds + snippet.value * 3600L;
				timeValueMissing = false;
				break;
			case 'M':
				if (inDatePart) {
					duration.months = duration.months + snippet.value;
					break;
				}
				timeValueMissing = false;
				duration.seconds = duration.seconds + snippet.value * 60L;
				break;
			case 'S':
				if (inDatePart) {
					throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. Unit '"
							+ snippet.unit + "' not allowed here." + rep);
				}
				duration.seconds = duration.seconds + snippet.value;
				if (snippet.fraction != 0) {
					// The fraction is already in microseconds: "1.5S" stores 500000.
					duration.microseconds = snippet.fraction;
				}
				timeValueMissing = false;
				break;
			case 'T':
				if (snippet.value != -1) {
					throw new XPathException(ExceptionCode.FORG0001,
							"Invalid format for duration, probably missing unit. " + rep);
				}
				inDatePart = false;
				timeValueMissing = true;
				break;
			case 'Y':
				// Assigned rather than added. Y can only come first, so months is still 0 here.
				duration.months = snippet.value * 12;
				break;
			default:
				throw new XPathException(ExceptionCode.FORG0001, "Error in value for duration. Unknown separator");
			}
			valueFound = true;
		}
		if (!valueFound) {
			throw new XPathException(ExceptionCode.FORG0001,
					"Error in value for duration. At least one value required");
		}
		// Rejects a trailing "T" with no hour, minute or second after it, as in "P1DT".
		if (timeValueMissing) {
			throw new XPathException(ExceptionCode.FORG0001,
					"Error in value for duration. At least one value required after 'T'");
		}
		return duration;
	}

	/**
	 * Reads the next number and its unit starting at the given position.
	 * Returns <code>null</code> at the end of the string.
	 * 
	 * @param rep
	 * @param pos
	 * @return
	 * @throws IllegalArgumentException
	 */
	private final Snippet nextSnippet(String rep, int pos) throws IllegalArgumentException {
		if (pos >= rep.length()) {
			return null;
		}
		int start = pos;
		while (pos < rep.length() && ((rep.charAt(pos) >= '0' && rep.charAt(pos) <= '9') || rep.charAt(pos) == '.')) {
			pos++;
		}
		Snippet snippet = new Snippet();
		if (start != pos) {
			String number = rep.substring(start, pos);
			if (number.contains(".")) {
				String[] parts = number.split("\\.", -1);
				if (parts.length != 2 || parts[0].length() == 0 || parts[1].length() == 0) {
					// A malformed number gets '?', which no unit list contains, so scan rejects it.
					snippet.unit = '?';
					return snippet;
				}
				snippet.value = Integer.parseInt(parts[0]);
				// The fraction is rounded to six digits: ".1234567" gives 123457. Integer parts
				// beyond int range throw NumberFormatException, which scan does not catch.
				snippet.fraction = (int) Math.round(Double.parseDouble("." + parts[1]) * 1E06);
			} else {
				snippet.value = Integer.parseInt(number);
			}
		} else {
			// no number in front of the unit
			snippet.value = -1;
		}
		if (pos < rep.length()) {
			snippet.unit = rep.charAt(pos);
			snippet.pos = pos + 1;
		} else {
			// A number at the end of the string with no unit gets '?', which no unit list
			// contains, so scan rejects it.
			snippet.unit = '?';
		}
		return snippet;
	}

	/**
	 * returns the restriction base of this data type
	 * 
	 * @return
	 */
	public static Class<? extends XS_AnyType> getRestrictionBase() {
		return XS_AnyAtomicType.class;
	}

	/**
	 * helper class to hold a snippet of XML / text. It holds its value, its type
	 * and the position where it ends
	 * 
	 */
	private class Snippet {
		/**
		 * integer value of the snippet
		 */
		int value;
		/**
		 * fraction of the snippet
		 */
		int fraction = 0;
		/**
		 * type of the snippet
		 */
		char unit;
		/**
		 * ending position
		 */
		int pos;
	}

	/**
	 * 
	 * This class glues a few numbers that make up a duration together
	 * 
	 */
	protected static class Duration {
		/**
		 * True, if negative
		 */
		private boolean negative = false;

		/**
		 * Number of months
		 */
		private int months = 0;

		/**
		 * Seconds
		 */
		private long seconds = 0;
		/**
		 * Micro seconds
		 */
		private int microseconds = 0;

		private Duration() {
		}

		protected Duration(Duration another) {
			negative = another.negative;
			months = another.months;
			seconds = another.seconds;
			microseconds = another.microseconds;
		}

		/**
		 * Constructs a duration object
		 * 
		 * @param neg
		 *            negative sign
		 * @param mon
		 *            number of months
		 * @param sec
		 *            number of seconds
		 */
		protected Duration(boolean neg, int mon, long sec) {
			negative = neg;
			months = mon;
			seconds = sec;
			microseconds = 0;
		}

		protected boolean isNegative() {
			return negative;
		}

		protected int getMonths() {
			return months;
		}

		protected long getSeconds() {
			return seconds;
		}

		protected int getMicroseconds() {
			return microseconds;
		}

		/**
		 * Returns <code>true</code> if the duration is zero
		 * 
		 * @return
		 */
		protected boolean isZero() {
			return months == 0 && seconds == 0 && microseconds == 0;
		}

		/**
		 * clears the months part of the duration
		 */
		protected void clearMonths() {
			months = 0;
		}

		/**
		 * reverses the sign of the duration
		 * 
		 * @return
		 */
		protected Duration negate() {
			negative = !negative;
			return this;
		}

		/**
		 * Compares two instances of this class
		 * 
		 * @param other
		 * @return
		 */
		protected int compare(Duration other) {
			// special case: both durations are zero, regardless of the sign
			if (seconds == other.seconds && microseconds == other.microseconds && (seconds + microseconds == 0)
					&& months == other.months && months == 0) {
				return 0;
			}

			// Signs are compared before magnitudes.
			if (negative && !other.negative) {
				return -1;
			} else if (!negative && other.negative) {
				return 1;
			} else if (months != other.months) {
				return months - other.months;
			} else if (seconds != other.seconds) {
				return (int) (seconds - other.seconds);
			} else {
				return microseconds - other.microseconds;
			}
		}

		/**
		 * Sets the months duration
		 * 
		 * @param neg
		 * @param mon
		 */
		protected void setMonth(boolean neg, int mon) {
			negative = neg;
			months = mon;
		}

		/**
		 * formats this object as xml
		 * 
		 * @param zeroValue
		 *            value to be used in case the duration equals 0 (zero).
		 * @return
		 */
		protected String toXML(String zeroValue) {
			StringBuilder ret = new StringBuilder();
			if (negative) {
				ret.append('-');
			}
			ret.append('P');
			// Months are split back into years: 14 prints as "1Y2M".
			add(ret, months / 12, 'Y');
			add(ret, months % 12, 'M');
			// Seconds are split into days, and the remainder into hours, minutes and seconds.
			// 273600 prints as "3DT4H".
			add(ret, (int) (seconds / SecondsPerDay), 'D');

			int rest = (int) (seconds % SecondsPerDay);
			// "T" is written only when a time component is non-zero.
			if (rest != 0 || microseconds != 0) {
				ret.append('T');
			}
			add(ret, rest / 3600, 'H');
			rest = rest % 3600;
			add(ret, rest / 60, 'M');
			rest = rest % 60;
			if (rest != 0) {
				ret.append(rest);
				if (microseconds != 0) {
					ret.append("." + formatMicroSeconds(microseconds));
				}
				ret.append("S");
			} else if (microseconds != 0) {
				ret.append("0." + formatMicroSeconds(microseconds) + "S");
			}

			String result = ret.toString();
			// Nothing after "P" means zero. This also covers "-P", so the caller's zero string is
			// returned without a sign.
			if (result.endsWith("P")) {
				// duration is 0 (zero)
				return zeroValue;
			} else {
				return result;
			}
		}

		/**
		 * Adds a non-zero number followed by a unit to the builder
		 * 
		 * @param builder
		 * @param number
		 * @param unit
		 */
		private void add(StringBuilder builder, int number, char unit) {
			if (number != 0) {
				builder.append(number);
				builder.append(unit);
			}
		}

		private String formatMicroSeconds(int microseconds) {
			String microSecsStr = BigDecimal.valueOf(microseconds).divide(XS_Time.MaxMicroSecondsBIG).toPlainString();
			// Keeps the digits after the leading "0." of the quotient and strips trailing zeros.
			microSecsStr = microSecsStr.substring(2);
			while (microSecsStr.endsWith("0")) {
				microSecsStr = microSecsStr.substring(0, microSecsStr.length() - 1);
			}
			return microSecsStr;
		}

		/**
		 * Adds the other duration to this duration and returns this duration
		 * 
		 * @param other
		 * @return
		 */
		protected Duration add(Duration other) {
			int thisM = isNegative() ? -1 : 1;
			int otherM = other.isNegative() ? -1 : 1;

			// Works on signed totals, then stores magnitudes plus a flag. -PT10S + PT3S gives -7,
			// which is flipped to 7 with negative set.
			long totSeconds = seconds * thisM + other.seconds * otherM;
			int totMicroSeconds = microseconds * thisM + other.microseconds * otherM;
			int totMonths = months * thisM + other.months * otherM;

			// carry or borrow between seconds and microseconds so both get the same sign
			int perSecond = XS_Time.MaxMicroSecondsBIG.intValue();
			totSeconds = totSeconds + totMicroSeconds / perSecond;
			totMicroSeconds = totMicroSeconds % perSecond;
			if (totSeconds > 0 && totMicroSeconds < 0) {
				totSeconds--;
				totMicroSeconds += perSecond;
			} else if (totSeconds < 0 && totMicroSeconds > 0) {
				totSeconds++;
				totMicroSeconds -= perSecond;
			}

			if (totMonths < 0 || totSeconds < 0 || totMicroSeconds < 0) {
				totSeconds = -totSeconds;
				totMonths = -totMonths;
				totMicroSeconds = -totMicroSeconds;
				negative = true;
			} else {
				// The result stays negative only if both operands were negative, or the other
				// operand is zero.
				negative = (other.isNegative() || other.isZero()) && negative;
			}
			seconds = totSeconds;
			microseconds = totMicroSeconds;
			months = totMonths;

			return this;
		}

		/**
		 * Multiplies this duration with the given factor, returns the changed
		 * duration.
		 * 
		 * @param factor
		 * @return
		 * @throws XPathException
		 */
		protected Duration multiply(Double factor) throws XPathException {
			// Double.equals matches NaN, which == would not.
			if (factor.equals(Double.NaN)) {
				throw new XPathException(ExceptionCode.FOCA0005, "NaN not allowed in multiplication of durations");
			}
			if (factor.equals(Double.NEGATIVE_INFINITY) || factor.equals(Double.POSITIVE_INFINITY)) {
				throw new XPathException(ExceptionCode.FODT0002,
						"Overflow/underflow in multiplication of duration by (+/-) INFINITY");
			}

			// Totals are built in BigDecimal and made absolute. The sign is applied separately
			// below.
			BigDecimal totSeconds = BigDecimal.valueOf(microseconds).divide(XS_Time.MaxMicroSecondsBIG)
					.add(BigDecimal.valueOf(seconds)).multiply(BigDecimal.valueOf(factor.doubleValue())).abs();

			// Whole seconds come from the floor, and the remainder is scaled back into
			// microseconds.
			seconds = (long) Math.floor(totSeconds.doubleValue());
			microseconds = (totSeconds.subtract(BigDecimal.valueOf(seconds))).multiply(XS_Time.MaxMicroSecondsBIG)
					.intValue();
			// Months are rounded to the nearest whole month: P1M * 1.5 gives P2M.
			months = Math.abs((int) Math.round(months * factor.doubleValue()));

			// < binds tighter than ^, so this flips the sign only for a negative factor. -0.0
			// leaves it unchanged.
			negative = negative ^ factor < 0;

			return this;
		}

		/**
		 * Divides this duration by the given divisor, returns the changed
		 * duration.
		 * 
		 * @param divisor
		 * @return
		 * @throws XPathException
		 */
		protected Duration divide(Double divisor) throws XPathException {
			if (divisor.equals(Double.NaN)) {
				throw new XPathException(ExceptionCode.FOCA0005, "NaN not allowed in multiplication of durations");
			}
			if (divisor.equals(Double.NEGATIVE_INFINITY) || divisor.equals(Double.POSITIVE_INFINITY)) {
				// Returns a new zero duration and leaves this one unchanged, so callers must use
				// the return value.
				return new Duration(false, 0, 0);
			}

			// Both 0.0 and -0.0 are rejected here.
			if (divisor.doubleValue() == 0) {
				throw new XPathException(ExceptionCode.FODT0002, "Overflow/underflow in dividing duration by 0");
			}

			BigDecimal totSeconds = BigDecimal.valueOf(microseconds).divide(XS_Time.MaxMicroSecondsBIG)
					.add(BigDecimal.valueOf(seconds)).divide(BigDecimal.valueOf(divisor.doubleValue()), Precision, RoundingMode.DOWN).abs();

			seconds = (long) Math.floor(totSeconds.doubleValue());
			microseconds = (totSeconds.subtract(BigDecimal.valueOf(seconds))).multiply(XS_Time.MaxMicroSecondsBIG)
					.intValue();
			// Months are rounded to the nearest whole month: P3M div 2 gives P2M.
			months = Math.abs((int) Math.round(months / divisor.doubleValue()));
			negative = negative ^ divisor < 0;
			return this;
		}

	}
}
