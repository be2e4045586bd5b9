/*
 * Builds non-negative integers by parsing through the general integer conversion, where a leading
 * plus is allowed, then rejecting any negative result with FORG0001; the unsigned-long and
 * positive integer types name this class as their restriction base.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_nonNegativeInteger extends XS_Integer {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "nonNegativeInteger");

    private static final boolean LeadingPlusAllowed = true;

    /**
     * Takes an Object rather than a BigInteger and hands it straight to the integer superclass, so
     * the range check in newInstance is what keeps values non-negative.
     */
    private XS_nonNegativeInteger(final Object b) throws XPathException {
        super(b);
    }

    public XS_nonNegativeInteger(final XS_nonNegativeInteger i) {
        super(i);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_Integer.class;
    }
    
    public static XS_nonNegativeInteger newInstance(final XdmValue arg) throws XPathException {
        XS_nonNegativeInteger result = new XS_nonNegativeInteger(XS_Integer.newInstance(
            arg, LeadingPlusAllowed, "xs:nonNegativeInteger").getValue());
        // "0" gives compareTo 0 and is kept, while "-1" gives -1 and is refused.
        if (result.getValue().compareTo(BigInteger.ZERO) < 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + arg.getStringValue() + "' not allowed for xs:nonNegativeInteger");
        }
        return result;
    }

}
