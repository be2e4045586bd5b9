/*
 * Builds negative integers by parsing through the general integer conversion with a leading plus
 * refused, then rejecting any result of zero or above with FORG0001; the restriction base is the
 * non-positive integer type.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_negativeInteger extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "negativeInteger");

    private static final boolean LeadingPlusAllowed = false;

    private XS_negativeInteger(final BigInteger b) throws XPathException {
        super(b);
    }

    public XS_negativeInteger(final XS_negativeInteger i) {
        super(i);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_nonPositiveInteger.class;
    }
    
    public static XS_negativeInteger newInstance(final XdmValue arg) throws XPathException {
        XS_negativeInteger result = new XS_negativeInteger(XS_Integer.newInstance(
            arg, LeadingPlusAllowed, "xs:negativeInteger").getValue());
        // compareTo gives 0 for "0" and 1 for "5", so both are refused here; only "-1" and lower
        // pass.
        if (result.getValue().compareTo(BigInteger.ZERO) >= 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' not allowed for xs:negativeInteger");
        }
        return result;
    }
    
}
