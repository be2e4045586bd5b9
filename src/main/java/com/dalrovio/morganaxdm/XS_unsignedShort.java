/*
 * Holds xs:unsignedShort values in a signed Java short and recovers the unsigned number when read.
 * newInstance parses through the general integer conversion, checks the 0 to 65535 range, then
 * narrows to short; getValue and getStringValue undo the sign by adding 65536 to negative stored
 * shorts.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_unsignedShort extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "unsignedShort");

    public static final BigInteger MIN_VALUE = BigInteger.ZERO;

    public static final BigInteger MAX_VALUE = new BigInteger("65535");

    /**
     * Equals 65536, the span of the 16-bit range, added to a negative stored short to map it back
     * onto 32768 to 65535.
     */
    private static final BigInteger COMPLEMENT = MAX_VALUE.add(BigInteger.ONE);

    /**
     * Receives the raw stored bits, so a Short of -1 stands for 65535.
     */
    public XS_unsignedShort(final Short s) throws XPathException {
        super(s);
    }

    public XS_unsignedShort(final XS_unsignedShort s) {
        super(s);
    }

    @Override
    public BigInteger getValue() {
        // Example: 40000 is stored as -25536, and -25536 + 65536 gives back 40000; stored values 0
        // to 32767 pass through unchanged.
        BigInteger value = BigInteger.valueOf(((Short)getRawValue()).shortValue());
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
     * Built from getValue so the text shows the unsigned number, not the signed raw short.
     */
    @Override
    public String getStringValue() {
        return getValue().toString();
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_unsignedInt.class;
    }
    
    public static XS_unsignedShort newInstance(final XdmValue arg) throws XPathException {
        BigInteger i = XS_Integer.newInstance(arg, true,
            "xs:unsignedShort").getValue();
        // This range check has to come before the narrowing below, since shortValue keeps only the
        // low 16 bits and would silently turn 65536 into 0.
        if (i.compareTo(MIN_VALUE) < 0 || i.compareTo(MAX_VALUE) > 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' is no valid value of xs:unsignedShort.");
        }
        return new XS_unsignedShort(Short.valueOf(i.shortValue()));
    }

}
