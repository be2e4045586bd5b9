package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_Short extends XS_Integer {

    public static final QName TypeName =
                                new QName("http://www.w3.org/2001/XMLSchema", "short");
    
    public static final BigInteger MIN_VALUE = BigInteger.valueOf(Short.MIN_VALUE);
    public static final BigInteger MAX_VALUE = BigInteger.valueOf(Short.MAX_VALUE);

    /**
     * Create a new XS_Short based on the given sub-type.
     * @param value the value of the XS_Short
     * @throws XPathException if the given value not fit to the internal object.
     * @see Short
     */
    public XS_Short(Short value) throws XPathException
    {
        // The Short parameter already limits the value to -32768..32767.
        super(value);
    }
    
    /**
     * Create a new XS_Short as a copy of the given one.
     * @param copy the XS_Short to copy
     */
    public XS_Short(XS_Short copy)
    {
        super(copy);
    }
    
    @Override
    public QName getTypeName()
    {
        return TypeName;
    }

    @Override
    public BigInteger getValue()
    {
        // Casting to Short assumes the raw value was stored as a Short. Any other stored type
        // raises ClassCastException.
        return BigInteger.valueOf((Short)getRawValue());
    }

    @Override
    public String getStringValue()
    {
        return ((Short)getRawValue()).toString();
    }

    /**
     * @return the most basic class from witch the XS_AnySimpleType is derrived.
     */
    public static Class<? extends XS_AnyType> getRestrictionBase()
    {
        // The restriction base is XS_Int.
        return XS_Int.class;
    }
    
    /**
     * Converts through XS_Integer, then checks the value against -32768..32767. For example, 40000
     * raises FORG0001.
     */
    public static XS_Short newInstance(XdmValue v) throws XPathException
    {
        XS_Integer tmp = XS_Integer.newInstance(v, "xs:short");
        BigInteger b = tmp.getValue();
        
        if(b.compareTo(MIN_VALUE) < 0 || b.compareTo(MAX_VALUE) > 0)
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+v.getStringValue()+"' is no valid value of xs:short.");
       
        // shortValue() is exact here because the range check above has passed.
        return new XS_Short(b.shortValue());
    }

}
