/*
 * Represents an xs:byte value, an xs:integer restricted to -128..127, by storing a Byte in the
 * XS_Integer base. newInstance first converts any XdmValue to an integer through
 * XS_Integer.newInstance, then range-checks it before narrowing. getValue widens the stored Byte
 * back to BigInteger for integer arithmetic, and getRestrictionBase names XS_Short as the next
 * type up.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.math.BigInteger;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

public class XS_Byte extends XS_Integer {

    public static final BigInteger MIN_VALUE = BigInteger.valueOf( -128 );

    public static final BigInteger MAX_VALUE = BigInteger.valueOf( 127 );

    public static final QName TypeName = new QName( XMLConstants.W3C_XML_SCHEMA_NS_URI, "byte" );

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public XS_Byte( Byte value ) throws XPathException {
        super( value );
    }

    public XS_Byte( XS_Byte other ) {
        super( other );
    }

    @Override
    public BigInteger getValue() {
        // Casting the raw value to Byte holds because both constructors only take a Byte or
        // another XS_Byte.
        return BigInteger.valueOf( ( Byte ) getRawValue() );
    }

    @Override
    public String getStringValue() {
        return getRawValue().toString();
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_Short.class;
    }

    public static XS_Byte newInstance( final XdmValue value ) throws XPathException {
        final BigInteger bvalue = XS_Integer.newInstance( value, "xs:byte" ).getValue();
        // The bounds are inclusive, so -128 and 127 pass, while 128 or 200 fail with FORG0001.
        if( bvalue.compareTo( XS_Byte.MIN_VALUE ) >= 0 &&
          bvalue.compareTo( XS_Byte.MAX_VALUE ) <= 0 ) {
            // byteValue is exact only after the range check; unchecked, 200 would wrap to -56.
            return( new XS_Byte( bvalue.byteValue() ) );
        }
        throw new XPathException( ExceptionCode.FORG0001,
          "Value '" + value.getStringValue() + "' is no valid value of xs:byte." );
    }

}
