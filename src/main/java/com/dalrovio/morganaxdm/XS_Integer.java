/*
 * Holds an xs:integer, normally as a BigInteger, and implements casting into it, integer
 * arithmetic, rounding functions and comparison. Subclasses such as xs:int store a different raw
 * object and override getValue, while the arithmetic, comparison and function code here reads
 * every value through getValue. newInstance dispatches on the source type: text is parsed by
 * makeXS_Integer, which returns null on bad input, and a null result is turned into FORG0001 with
 * the caller's target name.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import javax.xml.namespace.QName;

public class XS_Integer extends XS_Numeric {
    static final public QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "integer");
    @Override
    public QName getTypeName() { return TypeName; }
    public static Class<? extends XS_AnyType> getRestrictionBase() { return XS_Decimal.class; } 
    private final static BigInteger NEG_ONE = new BigInteger("-1");
    public static final XS_Integer ZERO = new XS_Integer(BigInteger.valueOf(0));
    public static final XS_Integer ONE = new XS_Integer(BigInteger.valueOf(1));
    public static final XS_Integer MINUS_ONE = new XS_Integer(NEG_ONE);
    /**
     * The values 0, -1 and 1 reuse the shared constants; any other value gets a new instance.
     */
    public static XS_Integer makeXS_Integer(long i) {
        if (i == 0) return ZERO;
        if (i == -1) return MINUS_ONE;
        if (i == 1) return ONE;
        return new XS_Integer(BigInteger.valueOf(i));
    }
    /**
     * Stores any raw object, which lets subclasses keep a narrower boxed type such as the Integer
     * of xs:int; getValue casts to BigInteger, so a subclass that stores another type has to
     * override it.
     */
    protected XS_Integer(Object v) { theValue = v; }
    /**
     * Castability is judged by type only for strings, untyped atomics and numerics; the text
     * itself is checked by newInstance.
     */
    public static boolean canCast(XdmValue v) {
        return v instanceof XS_String || v instanceof XS_UntypedAtomic || v instanceof XS_Numeric;
    }
    /**
     * Returns null instead of throwing for text that is not an integer, e.g. empty, "5.0" or
     * "1e3", so that newInstance can raise FORG0001.
     */
    protected static XS_Integer makeXS_Integer(String s, boolean plusIsOK) throws XPathException {
        String trimmed = s.trim(); // XPath does not allow White Space inside numbers,
        if (trimmed.length() == 0) return null; // but this is allowed before or after.
        // At most one leading plus is accepted: the recursive call forbids another, and the
        // remaining text must not start or end with whitespace, so "+ 5" and "++5" return null.
        if (trimmed.charAt(0) == '+') {
            if (!plusIsOK) return null;
            String rest_s = trimmed.substring(1);
            if (rest_s.trim().length() != rest_s.length()) return null;
            return makeXS_Integer(rest_s, false);
        }
        try {
            XS_Integer result = new XS_Integer(new BigInteger(trimmed));
            return result;
        }
        catch (java.lang.NumberFormatException nfe) {
            return null;
        }
    }

    public static XS_Integer newInstance(XdmValue v) throws XPathException { return newInstance(v, true, "xs:integer"); }
    protected static XS_Integer newInstance(XdmValue v, String targetName) throws XPathException { 
        return newInstance(v, true, targetName); 
    }
    /**
     * An XS_Integer, including a subclass instance, is returned as is; targetName only names the
     * requested type in error messages.
     */
    protected static XS_Integer newInstance(XdmValue v, boolean plusIsOK, String targetName) throws XPathException {
        if (v instanceof XS_Integer) return (XS_Integer)v;
        XS_Integer res = null;
        if (v instanceof XS_String)         res = makeXS_Integer(v.getStringValue(), plusIsOK);
        else if (v instanceof XS_UntypedAtomic)    res = makeXS_Integer(v.getStringValue(), plusIsOK);
        else if (v instanceof XS_Double) {
            Double num = ((XS_Double)v).theValue; // XS_Double is an object wrapped around Double
            if (num.isInfinite() || num.isNaN()) throw new XPathException(ExceptionCode.FOCA0002,
                "'"+ num.toString() +"' is not a valid value for "+ targetName);
            // new BigDecimal(double) holds the exact binary value, and toBigInteger truncates
            // toward zero, e.g. -2.7 becomes -2.
            res = new XS_Integer(new BigDecimal(num.doubleValue()).toBigInteger());
        }
        else if (v instanceof XS_Float) {
            Float num = ((XS_Float)v).theValue; // XS_Float is an object wrapped around Float
            if (num.isInfinite() || num.isNaN()) throw new XPathException(ExceptionCode.FOCA0002,
                "Value '"+ v.getStringValue() +"' is no valid value of "+ targetName);
            res = new XS_Integer(new BigDecimal(num.floatValue()).toBigInteger());
        }
        else if (v instanceof XS_Decimal)   res = new XS_Integer(((XS_Decimal)v).theValue.toBigInteger());
        else if (v instanceof XS_Boolean)   res = makeXS_Integer(((XS_Boolean)v).getNumericValue(), plusIsOK);
        else throw new XPathException(ExceptionCode.XPTY0004, "Cannot cast '"+ v.getClass().getSimpleName() +
            "' to "+ targetName);
        if (res == null) throw new XPathException(ExceptionCode.FORG0001,
            "Value '"+ v.getStringValue() +"' is no valid value of "+ targetName);
        return res;
    }
    private final Object theValue; // for the subclasses, I need a wider type
    public XS_Integer(XS_Integer that) { theValue = that.theValue; }

    public XS_Integer(BigInteger v) { theValue = v; }
    @Override
    public BigInteger getValue() { return (BigInteger) theValue; }
    protected Object getRawValue() { return theValue; }

    @Override
    public boolean isNaN() { return false; }
    @Override
    public String getStringValue() {
        // For zero the leading-zero loop removes the only digit, and the empty check restores "0".
        String result = theValue.toString();
        if (result.startsWith("+")) result = result.substring(1);
        while (result.startsWith("0")) result = result.substring(1);
        if (result.length() == 0) return "0";
        return result;
    }
    @Override
    public boolean effectiveBooleanValue() { return getValue().compareTo(BigInteger.ZERO) != 0; }
    @Override
    public XS_Numeric arithmetic(Operations Op, XS_Numeric A) throws XPathException {
        // A null operand passes this check and only Neg works with it; the binary cases read the
        // operand's value.
        if (A == null || A instanceof XS_Integer) {
            XS_Integer operand = (XS_Integer) A;
            // Results are plain XS_Integer even when either side is a subclass such as xs:int.
            switch (Op) {
                case Add: return new XS_Integer(getValue().add(operand.getValue()));
                case Sub: return new XS_Integer(getValue().subtract(operand.getValue()));
                case Times: return new XS_Integer(getValue().multiply(operand.getValue()));
                case Div: 
                    if (operand.getValue().compareTo(BigInteger.ZERO) == 0)
                        throw new XPathException(ExceptionCode.FOAR0001, "Division by zero.");
                    // Operands converted from BigInteger have scale 0, so the quotient is computed
                    // to the larger of that and XS_Decimal.MAX_SCALE fraction digits with
                    // HALF_DOWN, and div between integers always yields an xs:decimal.
                    BigDecimal enumerator = new BigDecimal(getValue());
                    BigDecimal denominator = new BigDecimal(operand.getValue());
                    int scale = Math.max(enumerator.scale(), denominator.scale());
                    if (scale < XS_Decimal.MAX_SCALE) scale = XS_Decimal.MAX_SCALE;
                    return new XS_Decimal(enumerator.divide(denominator, scale, RoundingMode.HALF_DOWN));
                case iDiv:
                    if (operand.getValue().compareTo(BigInteger.ZERO) == 0)
                        throw new XPathException(ExceptionCode.FOAR0001, "Division by zero.");
                    // BigInteger.divide truncates toward zero, e.g. -7 idiv 2 is -3.
                    return new XS_Integer(getValue().divide(operand.getValue()));
                case Mod:
                    if (operand.getValue().compareTo(BigInteger.ZERO) == 0)
                        throw new XPathException(ExceptionCode.FOAR0001, "Modulo by zero.");
                    // The remainder is taken on absolute values and given the dividend's sign,
                    // e.g. -7 mod 3 is -1 and 7 mod -3 is 1.
                    BigInteger thisU = getValue().abs(), otherU = operand.getValue().abs();
                    BigInteger resU = thisU.mod(otherU);
                    if (getValue().compareTo(BigInteger.ZERO) == -1) return new XS_Integer(resU.multiply(NEG_ONE));
                    return new XS_Integer(resU);
                case Neg: return new XS_Integer(getValue().multiply(NEG_ONE));
            }
            throw new XPathException(ExceptionCode.INTERNAL_ERROR, "Unknown arithmetic operation '"+ Op.toString() + "'");
        }
        throw new XPathException(ExceptionCode.INTERNAL_ERROR, "Type of operand in arithmetics should be XS_Integer");
    }
    @Override
    public int compareValues(XS_AnySimpleType that) {
        // The argument must be an XS_Integer; comparing through getValue lets subclasses with
        // other raw types take part.
        return getValue().compareTo(((XS_Integer) that).getValue());
    }
    @Override
    public XS_Integer function(Functions Op, int scale) throws XPathException {
        // A negative scale rounds to tens, hundreds and so on: HALF_EVEN for ROUND_HALF_TO_EVEN,
        // ties toward positive infinity for ROUND, e.g. 1250 at scale -2 becomes 1200 or 1300
        // respectively. With a non-negative scale, every function except ABS
        // returns the value unchanged.
        if (scale < 0 && (Op == Functions.ROUND_HALF_TO_EVEN || Op == Functions.ROUND)) {
            BigDecimal d = new BigDecimal(getValue());
            RoundingMode mode = RoundingMode.HALF_EVEN;
            // ROUND sends ties toward positive infinity, so -1250 at scale -2 becomes -1200 with
            // HALF_DOWN.
            if (Op == Functions.ROUND) mode = getValue().signum() < 0 ? RoundingMode.HALF_DOWN : RoundingMode.HALF_UP;
            d = d.setScale(scale, mode);
            // setScale with a negative scale keeps only the digits above it, and toBigInteger
            // expands them back to a full integer.
            return new XS_Integer(d.toBigInteger());
        }
        switch (Op) {
            // Results are new plain XS_Integer objects, also for subclass receivers.
            case ROUND_HALF_TO_EVEN: return new XS_Integer(getValue());
            case CEILING: return new XS_Integer(getValue());
            case FLOOR:   return new XS_Integer(getValue());
            case ROUND : return new XS_Integer(getValue());
            case ABS:    return new XS_Integer(getValue().abs());
        }
        throw new XPathException(ExceptionCode.INTERNAL_ERROR, 
            Op.name()+" is not implemented in "+ getClass().getName());
    }
}
