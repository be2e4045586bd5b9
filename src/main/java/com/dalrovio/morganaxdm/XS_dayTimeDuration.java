/*
 * Implements xs:dayTimeDuration on top of XS_Duration, wrapping a Duration whose months are
 * cleared when it is built from another Duration. Factory methods cast from strings, other
 * durations and an integer timezone. The static arithmetic methods each build a Duration with new
 * Duration(...) from the operands and wrap the result, which also strips months. isValidTimezone
 * checks whether the value can serve as a timezone offset.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.namespace.QName;

/**
 * Implementation of the xs:dayTimeDuration datatype.
 *
 */
public class XS_dayTimeDuration extends XS_Duration {

    public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "dayTimeDuration");
    /**
     * Maximal timezone allowed (14 hours).
     */
    private static final long MaximalTimezone = 14 * 3600L;

    /**
     * Copy-constructor.
     *
     * @param doc an instance of XS_dayTimeDuration
     */
    public XS_dayTimeDuration(final XS_dayTimeDuration doc) {
        super(doc);
    }

    /**
     * Private constructor.
     *
     * @param duration the value
     * @param allowedStates the allowed designators
     */
    private XS_dayTimeDuration(final String duration, final String allowedStates) throws XPathException {
        super(duration, allowedStates);
    }

    /**
     * Constructs the object from a Duration, dropping its months.
     * 
     * @param duration a Duration
     */
    protected XS_dayTimeDuration(final Duration duration) {
        super(duration);
        // Months are cleared on the held Duration after super stores it, so any year or month part
        // of the source is dropped.
        getDuration().clearMonths();
    }

    private XS_dayTimeDuration() {
        super();
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public XS_dayTimeDuration copy() {
        // Goes through the Duration constructor, so the new object also has its months cleared.
        return new XS_dayTimeDuration(getDuration());
    }

    @Override
    public String getStringValue() {
        return getDuration().toXML("PT0S");
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    /**
     * @return true only, if the timezone is shown in hours and minutes only (no
     * microseconds or seconds)
     */
    public boolean isValidTimezone() {
        // The limit is 14 * 3600 = 50400 seconds. Example: 5 hours 30 minutes is 19800 seconds, a
        // multiple of 60 with no microseconds, so the result is true; 14 hours 1 minute is 50460
        // seconds and fails.
        if (getDuration().getSeconds() <= MaximalTimezone && getDuration().getSeconds() % 60L == 0 && getDuration().getMicroseconds() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Factory-method for more easy object creation in the framework.
     *
     * @param t an instance of any descendant of XdmValue
     * @return the result of casting t to an xs:dayTimeDuration object
     */
    public static XS_dayTimeDuration newInstance(XdmValue t) throws XPathException {
        if (t instanceof XS_String || t instanceof XS_UntypedAtomic) {
            // String input is trimmed and parsed with only the D, T, H, M and S designators
            // allowed.
            return new XS_dayTimeDuration(t.getStringValue().trim(), "DTHMS");
        } else if (t instanceof XS_yearMonthDuration) {
            // XS_yearMonthDuration is tested before the general XS_Duration branch, so it gets the
            // no-argument constructor instead of its own Duration.
            return new XS_dayTimeDuration();
        } else if (t instanceof XS_Duration) {
            Duration d = ((XS_Duration) t).getDuration();
            // Any other duration keeps its day and time parts; the constructor clears its months.
            return new XS_dayTimeDuration(d);
        } else {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot cast '" + t.getClass().getSimpleName() + "' to xs:dayTimeDuration");
        }
    }

    public static XS_dayTimeDuration newInstance(int timezone) {
        Duration d = null;
        // The first argument carries the sign and the third the magnitude divided by 1000, with
        // integer division dropping any remainder: -3600000 gives (true, 0, 3600).
        if (timezone < 0) {
            d = new Duration(true, 0, -timezone / 1000);
        } else {
            d = new Duration(false, 0, timezone / 1000);
        }
        return new XS_dayTimeDuration(d).copy();
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_Duration.class;
    }

    public static XS_dayTimeDuration add(final XS_dayTimeDuration m1, final XS_dayTimeDuration m2) {
        Duration v1 = new Duration(m1.getDuration());
        return new XS_dayTimeDuration(v1.add(m2.getDuration()));
    }

    public static XS_dayTimeDuration sub(final XS_dayTimeDuration m1, final XS_dayTimeDuration m2) {
        Duration v1 = new Duration(m1.getDuration());
        Duration v2 = new Duration(m2.getDuration());
        // Subtraction is done by adding the negation of a Duration built from m2.
        return new XS_dayTimeDuration(v1.add(v2.negate()));
    }

    public static XS_dayTimeDuration multiply(final XS_dayTimeDuration m1, final XS_Double m2) throws XPathException {
        Duration v1 = new Duration(m1.getDuration());
        // The double factor is read directly from m2's theValue field.
        return new XS_dayTimeDuration(v1.multiply(m2.theValue));
    }

    public static XS_dayTimeDuration divide(final XS_dayTimeDuration m1, final XS_Double m2) throws XPathException {
        Duration v1 = new Duration(m1.getDuration());
        return new XS_dayTimeDuration(v1.divide(m2.theValue));
    }

    public static XS_Decimal divide(final XS_dayTimeDuration m1, final XS_dayTimeDuration m2) throws XPathException {
        // Each operand becomes seconds plus microseconds / 1000000 as a BigDecimal. Dividing by
        // 1000000 always terminates, so this step needs no rounding scale.
        BigDecimal total2 = BigDecimal.valueOf(m2.getDuration().getMicroseconds()).divide(
                XS_Time.MaxMicroSecondsBIG).add(
                BigDecimal.valueOf(m2.getDuration().getSeconds()));
        // A zero divisor raises FOAR0001 here instead of reaching the BigDecimal division below.
        if (total2.equals(BigDecimal.ZERO)) {
            throw new XPathException(XPathException.ExceptionCode.FOAR0001, "Division of xs:dayTimeDuration by 0");
        }
        int factor = 1;
        // The sign comes from the two isNegative flags combined with XOR and is applied only after
        // the division.
        if (m1.getDuration().isNegative() ^ m2.getDuration().isNegative()) {
            factor = -1;
        }
        // The quotient has 20 decimal places, rounded half up: a dividend of 5400 seconds over a
        // divisor of 3600 gives 1.50000000000000000000, and with opposite signs it gives
        // -1.50000000000000000000.
        BigDecimal total1 = BigDecimal.valueOf(m1.getDuration().getMicroseconds()).divide(
                XS_Time.MaxMicroSecondsBIG).add(
                BigDecimal.valueOf(m1.getDuration().getSeconds())).divide(total2, 20, RoundingMode.HALF_UP);
        if( factor == -1 ) {
            total1 = total1.negate();
        }
        return new XS_Decimal(total1);
    }
}
