/*
 * Holds xs:unsignedLong values in a signed Java long and recovers the unsigned number when read.
 * newInstance parses through the general integer conversion, checks the 0 to 18446744073709551615
 * range, then narrows to long; getValue and getStringValue undo the sign by adding
 * 18446744073709551616 to negative stored longs.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_unsignedLong extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "unsignedLong");

    public static final BigInteger MIN_VALUE = BigInteger.ZERO;

    public static final BigInteger MAX_VALUE = new BigInteger("18446744073709551615");

    /**
     * Equals 18446744073709551616, the span of the 64-bit range, added to a negative stored long
     * to map it back onto the upper half.
     */
    private static final BigInteger COMPLEMENT = MAX_VALUE.add(BigInteger.ONE);

    /**
     * Receives the raw stored bits, so a Long of -1 stands for 18446744073709551615.
     */
    public XS_unsignedLong(final Long l) throws XPathException {
        super(l);
    }

    public XS_unsignedLong(final XS_unsignedLong l) {
        super(l);
    }

    @Override
    public BigInteger getValue() {
        // Example: the maximum value is stored as -1, and -1 + 18446744073709551616 gives back
        // 18446744073709551615; non-negative stored longs pass through unchanged.
        BigInteger value = BigInteger.valueOf(((Long)getRawValue()).longValue());
        if (value.compareTo(BigInteger.ZERO) < 0) {
            value = value.add(COMPLEMENT);
        }
        return value;
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    /**
     * Built from getValue so the text shows the unsigned number, not the signed raw long.
     */
    @Override
    public String getStringValue() {
        return getValue().toString();
    }
    
    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_nonNegativeInteger.class;
    }

    public static XS_unsignedLong newInstance(final XdmValue arg) throws XPathException {
        BigInteger i = XS_Integer.newInstance(arg, true,
            "xs:unsignedLong").getValue();
        // This range check has to come before the narrowing below, since longValue keeps only the
        // low 64 bits and would silently turn 18446744073709551616 into 0.
        if (i.compareTo(MIN_VALUE) < 0 || i.compareTo(MAX_VALUE) > 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' is no valid value of xs:unsignedLong.");
        }
        return new XS_unsignedLong(Long.valueOf(i.longValue()));
    }

}
