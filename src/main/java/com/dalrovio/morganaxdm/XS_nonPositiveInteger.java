/*
 * Builds non-positive integers by parsing through the general integer conversion, where a leading
 * plus is allowed, then rejecting any result above zero with FORG0001; the negative integer type
 * names this class as its restriction base.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_nonPositiveInteger extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "nonPositiveInteger");

    private static final boolean LeadingPlusAllowed = true;

    private XS_nonPositiveInteger(final BigInteger b) throws XPathException {
        super(b);
    }

    public XS_nonPositiveInteger(final XS_nonPositiveInteger i) {
        super(i);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_Integer.class;
    }
    
    public static XS_nonPositiveInteger newInstance(final XdmValue arg) throws XPathException {
        XS_nonPositiveInteger result = new XS_nonPositiveInteger(XS_Integer.newInstance(arg,
            LeadingPlusAllowed, "xs:nonPositiveInteger").getValue());
        // "0" and "-8" are kept; "+3" parses because a leading plus is allowed, but compareTo
        // gives 1 and it is refused.
        if (result.getValue().compareTo(BigInteger.ZERO) > 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' not allowed for xs:nonPositiveInteger");
        }
        return result;
    }

}
