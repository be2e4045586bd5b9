/*
 * Holds xs:unsignedByte values in a signed Java byte and recovers the unsigned number when read.
 * newInstance parses through the general integer conversion, checks the 0 to 255 range, then
 * narrows to byte; getValue and getStringValue undo the sign by adding 256 to negative stored
 * bytes.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_unsignedByte extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "unsignedByte");

    public static final BigInteger MIN_VALUE = BigInteger.ZERO;

    public static final BigInteger MAX_VALUE = new BigInteger("255");

    /**
     * Equals 256, the span of the byte range, added to a negative stored byte to map it back onto
     * 128 to 255.
     */
    private static final BigInteger COMPLEMENT = MAX_VALUE.add(BigInteger.ONE);

    /**
     * Receives the raw stored bits, so a Byte of -1 stands for 255.
     */
    public XS_unsignedByte(final Byte l) throws XPathException {
        super(l);
    }

    public XS_unsignedByte(final XS_unsignedByte l) {
        super(l);
    }

    @Override
    public BigInteger getValue() {
        // Example: 200 is stored as byte -56, and -56 + 256 gives back 200; stored values 0 to 127
        // pass through unchanged.
        BigInteger value = BigInteger.valueOf(((Byte)getRawValue()).byteValue());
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
     * Built from getValue so the text shows the unsigned number, not the signed raw byte.
     */
    @Override
    public String getStringValue() {
        return getValue().toString();
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_unsignedShort.class;
    }

    public static XS_unsignedByte newInstance(final XdmValue arg) throws XPathException {
        BigInteger i = XS_Integer.newInstance(arg, true,
            "xs:unsignedByte").getValue();
        // This range check has to come before the narrowing below, since byteValue keeps only the
        // low eight bits and would silently turn 256 into 0.
        if (i.compareTo(MIN_VALUE) < 0 || i.compareTo(MAX_VALUE) > 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' is no valid value of xs:unsignedByte.");
        }
        return new XS_unsignedByte(Byte.valueOf(i.byteValue()));
    }
}
