/*
 * Holds xs:unsignedInt values in a signed Java int and recovers the unsigned number when read.
 * newInstance parses through the general integer conversion, checks the 0 to 4294967295 range,
 * then narrows to int; getValue and getStringValue undo the sign by adding 4294967296 to negative
 * stored ints.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_unsignedInt extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "unsignedInt");

    public static final BigInteger MIN_VALUE = BigInteger.ZERO;

    public static final BigInteger MAX_VALUE = new BigInteger("4294967295");

    /**
     * Equals 4294967296, the span of the 32-bit range, added to a negative stored int to map it
     * back onto the upper half.
     */
    private static final BigInteger COMPLEMENT = MAX_VALUE.add(BigInteger.ONE);

    /**
     * Receives the raw stored bits, so an Integer of -1 stands for 4294967295.
     */
    public XS_unsignedInt(final Integer l) throws XPathException {
        super(l);
    }

    public XS_unsignedInt(final XS_unsignedInt l) {
        super(l);
    }

    @Override
    public BigInteger getValue() {
        // Example: 3000000000 is stored as -1294967296, and adding 4294967296 gives back
        // 3000000000; non-negative stored ints pass through unchanged.
        BigInteger value = BigInteger.valueOf(((Integer)getRawValue()).intValue());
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
     * Built from getValue so the text shows the unsigned number, not the signed raw int.
     */
    @Override
    public String getStringValue() {
        return getValue().toString();
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_unsignedLong.class;
    }
    
    public static XS_unsignedInt newInstance(final XdmValue arg) throws XPathException {
        BigInteger i = XS_Integer.newInstance(arg, true,
            "xs:unsignedInt").getValue();
        // This range check has to come before the narrowing below, since intValue keeps only the
        // low 32 bits and would silently turn 4294967296 into 0.
        if (i.compareTo(MIN_VALUE) < 0 || i.compareTo(MAX_VALUE) > 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' is no valid value of xs:unsignedInt.");
        }
        return new XS_unsignedInt(Integer.valueOf(i.intValue()));
    }
}
