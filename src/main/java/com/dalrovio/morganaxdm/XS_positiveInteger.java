/*
 * Builds positive integers by parsing through the general integer conversion, where a leading plus
 * is allowed, then rejecting zero and below with FORG0001; its restriction base is the
 * non-negative integer type.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_positiveInteger extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "positiveInteger");

    private static final boolean LeadingPlusAllowed = true;

    private XS_positiveInteger(final BigInteger b) throws XPathException {
        super(b);
    }

    public XS_positiveInteger(final XS_positiveInteger i) {
        super(i);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_nonNegativeInteger.class;
    }
    
    public static XS_positiveInteger newInstance(final XdmValue arg) throws XPathException {
        XS_positiveInteger result = new XS_positiveInteger(XS_Integer.newInstance(
            arg, LeadingPlusAllowed, "xs:positiveInteger").getValue());
        // Zero is excluded as well as negatives: "0" and "-4" both fail, while "+7" parses and
        // passes.
        if (result.getValue().compareTo(BigInteger.ZERO) <= 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' not allowed for xs:positiveInteger");
        }
        return result;
    }
}
