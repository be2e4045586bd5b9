/*
 * Holds an xs:float as a boxed Float and implements casting into it, arithmetic, rounding
 * functions, ordering and the string form. newInstance dispatches on the source type, narrowing
 * numerics directly and parsing text through makeXS_Float, whose null result becomes FORG0001.
 * Division and idiv give zero, NaN and infinity their own cases, and getStringValue picks decimal
 * or scientific notation by magnitude, patching some scientific strings through a fixed lookup
 * table.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.namespace.QName;

public class XS_Float extends XS_Numeric {
    static final public QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "float");
    @Override
    public QName getTypeName() { return TypeName; }
    public static Class<? extends XS_AnyType> getRestrictionBase() { return XS_Numeric.class; }
    /**
     * Keys are strings that theFormat produces; correctedResult swaps a key for its value and
     * passes other strings through.
     */
    private static final HashMap<String, String> correctionMap = new HashMap<String, String>();
    static {
        correctionMap.put("-9.9999998E10", "-1.0E11");
        correctionMap.put("-9.9999998E12", "-1.0E13");
        correctionMap.put("-9.9999999E14", "-1.0E15");
        correctionMap.put("-9.9999998E16", "-1.0E17");
        correctionMap.put("9.9999998E16", "1.0E17");
        correctionMap.put("9.9999999E14", "1.0E15");
        correctionMap.put("9.9999998E12", "1.0E13");
        correctionMap.put("9.9999998E10", "1.0E11");
        correctionMap.put("9.9999999E-9", "1.0E-8");
        correctionMap.put("9.9999997E-10", "1.0E-9");
        correctionMap.put("9.9999998E-14", "1.0E-13");
        correctionMap.put("9.9999998E-15", "1.0E-14");
        correctionMap.put("9.9999998E-18", "1.0E-17");
        correctionMap.put("-9.9999998E-18", "-1.0E-17");
        correctionMap.put("-9.9999998E-15", "-1.0E-14");
        correctionMap.put("-9.9999998E-14", "-1.0E-13");
        correctionMap.put("-9.9999997E-10", "-1.0E-9");
        correctionMap.put("-9.9999999E-9", "-1.0E-8");
    }
    /**
     * "INF" and "-INF" are handled here, and any other text in the xs:float lexical form goes to
     * Float.parseFloat. Text outside that form or unparsable
     * input returns null so the caller can raise FORG0001 with the original value.
     */
    public static XS_Float makeXS_Float(String s) {
        if ("INF".equals(s)) return new XS_Float(Float.POSITIVE_INFINITY);
        if ("-INF".equals(s)) return new XS_Float(Float.NEGATIVE_INFINITY);
        // Only the trimmed text is matched against FloatingPointForm; Float.parseFloat gets the
        // text as passed.
        if (!FloatingPointForm.matcher(s.trim()).matches()) return null;
        try {
            return new XS_Float(Float.parseFloat(s));
        }
        catch (java.lang.NumberFormatException e) {
            return null;
        }
    }

    public static XS_Float newInstance(XdmValue v) throws XPathException {
        // Other numerics are narrowed with floatValue, so magnitudes beyond float range become
        // infinities and extra digits are rounded away.
        if (v instanceof XS_Float) return (XS_Float) v;
        XS_Float res = null;
        if (v instanceof XS_String)      res = makeXS_Float(v.getStringValue().trim());
        else if (v instanceof XS_UntypedAtomic) res = makeXS_Float(v.getStringValue());
        else if (v instanceof XS_Integer)       res = new XS_Float(((XS_Integer) v).getValue().floatValue());
        else if (v instanceof XS_Double)        res = new XS_Float(((XS_Double) v).theValue.floatValue());
        else if (v instanceof XS_Decimal)       res = new XS_Float(((XS_Decimal) v).theValue.floatValue());
        else if (v instanceof XS_Boolean)       res = makeXS_Float(((XS_Boolean)v).getNumericValue());
        else throw new XPathException(ExceptionCode.XPTY0004, "Cannot cast '"+ v.getClass().getSimpleName() +"' to xs:float");
        if (res == null) throw new XPathException(ExceptionCode.FORG0001,
            "Value '"+ v.getStringValue() +"' is no valid value of xs:float.");
        return res;
    }
    /**
     * getStringValue prints magnitudes below 1.0E-6 or from 1.0E6 up in scientific notation, and
     * the rest in decimal notation.
     */
    private static final float lowerBoundary = Float.valueOf((float) 0.000001);
    private static final float upperBoundary = Float.valueOf((float) 1000000);
    /**
     * One integer digit and one to seven fraction digits, with US symbols so the separator is
     * always a dot, e.g. 1234567 becomes 1.234567E6.
     */
    private static final DecimalFormat theFormat =
        new DecimalFormat("0.0######E0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * DecimalFormat formats the value widened to double, so the float nearest 1.0E11 comes out as
     * 9.9999998E10, which the table maps back to 1.0E11. Every call also writes a warning to
     * standard error.
     */
    private static final String correctedResult(String s) {
        System.err.println("Warning: Fomatting of floating points is only sketchy.");
        String res = correctionMap.get(s);
        if (res != null) return res;
        return s;
    }
    public static final XS_Float NaN = new XS_Float(Float.NaN);
    /**
     * Float.equals and Float.compareTo tell these two zeros apart, unlike ==.
     */
    public static final Float NULL = (float)0;
    public static final Float NEG_NULL = -(float)0;
    protected final Float theValue;
    public XS_Float(float d) { theValue = Float.valueOf(d); }
    public XS_Float(XS_Float that) { theValue = that.theValue; }
    @Override
    public Float getValue() { return theValue; }
    @Override
    public boolean isNaN() { return theValue.equals(Float.NaN); }
    public boolean isInfinite() { return theValue.isInfinite(); }
    @Override
    public boolean effectiveBooleanValue() {
        // NaN and both zeros are false; infinities are true.
        if (theValue.isNaN()) return false;
        return theValue.floatValue() != 0;
    }
    @Override
    public XS_Numeric arithmetic(Operations Op, XS_Numeric A) throws XPathException {
        // A null operand passes this check and only works with Neg, the one case that never reads
        // it.
        if (A == null || A instanceof XS_Float) {
            XS_Float operand = (XS_Float) A;
            switch (Op) {
                case Add:   return new XS_Float(theValue.floatValue() + operand.theValue.floatValue());
                case Sub:   return new XS_Float(theValue.floatValue() - operand.theValue.floatValue());
                case Times: return new XS_Float(theValue.floatValue() * operand.theValue.floatValue());
                case Div:
                if (theValue.floatValue() == 0 && operand.theValue.floatValue() == 0)
                    return new XS_Float(Float.NaN);
                // Float.compareTo tells -0 from 0, so only a positive-zero divisor lands here,
                // giving an infinity signed like the dividend, e.g. -3 div 0 is -INF; a
                // negative-zero divisor falls through to plain float division.
                if (operand.theValue.compareTo(NULL) == 0 && !theValue.isNaN()) {
                    if (theValue < 0) return new XS_Float(Float.NEGATIVE_INFINITY);
                    return new XS_Float(Float.POSITIVE_INFINITY);
                }
                if (theValue.isNaN() || operand.theValue.isNaN())
                    return new XS_Float(Float.NaN);
                if (theValue.isInfinite()) return new XS_Float(theValue.floatValue() / operand.theValue.floatValue());
                return new XS_Float(theValue.floatValue() / operand.theValue.floatValue());
                case iDiv:
                // A zero divisor is FOAR0001; a NaN operand or an infinite dividend is FOAR0002,
                // while an infinite divisor yields 0.
                if (operand.theValue.floatValue() == 0)
                    throw new XPathException(ExceptionCode.FOAR0001, "Division by zero.");
                if (theValue.isNaN() || operand.theValue.isNaN() || theValue.isInfinite())
                    throw new XPathException(ExceptionCode.FOAR0002, "Cannot divided by 'NaN' or 'INF'");
                // The quotient is truncated toward zero via BigDecimal, e.g. -7 idiv 2 is -3.5 and
                // then -3; a float overflow is FOAR0002.
                Float buf = theValue / operand.theValue;
                if (buf.isInfinite())
                    throw new XPathException(ExceptionCode.FOAR0002, "Numeric overflow: "+ theValue +" idiv "+ operand.theValue);
                return new XS_Integer(BigDecimal.valueOf(buf.floatValue()).toBigInteger());
                case Mod:
                // Java's % keeps the dividend's sign, e.g. -7 mod 2 is -1.
                if (operand.theValue.compareTo(NULL) == 0) return NaN;
                return new XS_Float(theValue.floatValue() % operand.theValue.floatValue());
                case Neg: return new XS_Float(theValue.floatValue() * -1);
            }
            throw new XPathException(ExceptionCode.INTERNAL_ERROR, "Unknown arithmetic operation '"+ Op.toString());
        }
        throw new XPathException(ExceptionCode.INTERNAL_ERROR, "Type of operand in arithmetics should be XS_Float");
    }
    private XS_Float round(RoundingMode mode, int scale) {
        // Zeros, NaN and infinities come back unchanged, which keeps zero's sign and keeps NaN and
        // infinity away from BigDecimal, which cannot hold them.
        if (theValue.equals(NULL) || theValue.equals(NEG_NULL) || theValue.isNaN() || theValue.isInfinite())
            return new XS_Float(theValue.floatValue());
        BigDecimal res = new BigDecimal(theValue.floatValue());
        res = res.setScale(scale, mode);
        float floatRes = res.floatValue();
        // A negative value rounded to zero keeps its sign, e.g. -0.4 at scale 0 gives -0.
        if (floatRes == 0 && theValue < 0) return new XS_Float(NEG_NULL);
        return new XS_Float(floatRes);
    }
    @Override
    public XS_Float function(Functions Op, int scale) throws XPathException {
        switch (Op) {
            case ROUND_HALF_TO_EVEN: return round(RoundingMode.HALF_EVEN, scale);
            case ROUND: 
                // Ties go toward positive infinity: -2.5 becomes -2 with HALF_DOWN, and 2.5
                // becomes 3 with HALF_UP.
                if (theValue < 0) return round(RoundingMode.HALF_DOWN, scale);
                return round(RoundingMode.HALF_UP, scale);
            // CEILING ignores scale and uses Math.ceil on the double; FLOOR always rounds at scale
            // 0.
            case CEILING: return new XS_Float((float) Math.ceil(theValue.doubleValue()));
            case FLOOR:   return round(RoundingMode.FLOOR, 0);
            case ABS:     return new XS_Float(Math.abs(theValue.floatValue()));
        }
        throw new XPathException(ExceptionCode.INTERNAL_ERROR, Op.name() +" is not known in "+ getClass().getName());
    }
    @Override
    public int compareValues(XS_AnySimpleType that) {
        // The argument must be an XS_Float; both zeros compare equal here, and Float.compareTo
        // sorts NaN above everything.
        if (theValue.floatValue() == 0 && ((XS_Float) that).theValue.floatValue() == 0) return 0;
        return theValue.compareTo(((XS_Float) that).theValue);
    }
    @Override
    public String getStringValue() {
        if (theValue.isNaN()) return "NaN";
        if (theValue.equals(Float.NEGATIVE_INFINITY)) return "-INF";
        if (theValue.equals(Float.POSITIVE_INFINITY)) return "INF";
        if (theValue.floatValue() == 0) {
            if (theValue.toString().startsWith("-")) return "-0";
            else return "0";
        }
        if (Math.abs(theValue.floatValue()) < lowerBoundary || Math.abs(theValue.floatValue()) >= upperBoundary) {
            return correctedResult(theFormat.format(theValue));
        }
        // Float.toString gives only the digits needed to tell the float apart, so 0.1f reaches
        // XS_Decimal as 0.1, not as its exact binary expansion.
        return new XS_Decimal(new BigDecimal(theValue.toString())).getStringValue();
    }
}
