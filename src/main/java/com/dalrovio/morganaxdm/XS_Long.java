/*
 * Represents xs:long as an XS_Integer subtype that keeps a Long raw value: newInstance parses any
 * value through XS_Integer.newInstance, range-checks it against the Long bounds, and then builds
 * the instance, while getValue and getStringValue read the stored Long back.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_Long extends XS_Integer {

    public static final QName TypeName =
                                new QName("http://www.w3.org/2001/XMLSchema", "long");
    
    /**
     * These bounds are used by newInstance to reject values outside the Java long range.
     */
    public static final BigInteger MIN_VALUE = BigInteger.valueOf(Long.MIN_VALUE);
    public static final BigInteger MAX_VALUE = BigInteger.valueOf(Long.MAX_VALUE);

    public XS_Long(Long value) throws XPathException
    {
        super(value);
    }
    
    public XS_Long(XS_Long v)
    {
        super(v);
    }

    @Override
    public QName getTypeName()
    {
        return TypeName;
    }

    @Override
    public BigInteger getValue()
    {
        // The cast needs the raw value to be a Long, the type the constructor passes up.
        return BigInteger.valueOf((Long)getRawValue());
    }

    @Override
    public String getStringValue()
    {
        return ((Long)getRawValue()).toString();
    }

    public static Class<? extends XS_AnyType> getRestrictionBase()
    {
        return XS_Integer.class;
    }
    
    public static XS_Long newInstance(XdmValue value) throws XPathException
    {
        XS_Integer tmp = XS_Integer.newInstance(value, "xs:long");
        BigInteger b = tmp.getValue();
        
        // This check must run before longValue(), which would keep only the low 64 bits; for
        // example, 9223372036854775808 exceeds MAX_VALUE and raises FORG0001 instead of wrapping
        // to a negative number.
        if(b.compareTo(MIN_VALUE) < 0 || b.compareTo(MAX_VALUE) > 0)
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+value.getStringValue()+"' is no valid value of xs:long.");
       
        return new XS_Long(b.longValue());
    }

}
