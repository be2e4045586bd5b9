package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;
import com.dalrovio.morganaxquery.configuration.Collation;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * Binary data coded as hexadecimal text (xs:hexBinary).<br>
 * <p/>
 * Uses Apache commons for decoding base64 values
 * 
 */
public class XS_hexBinary extends XS_AnyAtomicType {
    public static final QName TypeName = new QName( "http://www.w3.org/2001/XMLSchema", "hexBinary" );
    private byte[] theValue;

    /**
     * Keeps the given array itself; the copy constructor and getValue share the same array.
     */
    private XS_hexBinary( byte[] value ) {
        theValue = value;
    }

    /**
     * Copy constructor.
     * 
     * @param hexBinary
     */
    public XS_hexBinary( XS_hexBinary hexBinary ) {
        theValue = hexBinary.theValue;
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        return formatHex( theValue );
    }

    @Override
    public Object getValue() {
        return theValue;
    }

    @Override
    public int compareValues( XS_AnySimpleType value, Collation collation, XS_dayTimeDuration timezone ) throws XPathException {
        // The argument is cast without a check, so only xs:hexBinary values may be passed.
        return compareValues( theValue, ( (XS_hexBinary) value ).theValue );
    }

    /**
     * Special compare function.
     * <p/>
     * Will compare byte by byte
     */
    private int compareValues( byte[] value1, byte[] value2 ) {
        // Compares the bytes as unsigned values, one position at a time. An array that is a prefix of the
        // other sorts first, so {1} against {1, 2} gives -1.
        int i = 0;
        while ( true ) {
            if ( value1.length == i && value2.length == i ) {
                return 0;
            } else if ( value2.length == i ) {
                return 1;
            } else if ( value1.length == i ) {
                return -1;
            } else if ( ( value1[i] & 0xFF ) < ( value2[i] & 0xFF ) ) {
                return -1;
            } else if ( ( value1[i] & 0xFF ) > ( value2[i] & 0xFF ) ) {
                return 1;
            } else {
                i++;
            }
        }
    }

    @Override
    public boolean isOrdered() {
        // Unlike the g* calendar types, hexBinary values are ordered by compareValues.
        return true;
    }

    /**
     * @param value
     * @return XS_hexBinary
     * @throws XPathException
     */
    public static XS_hexBinary newInstance( XdmValue value ) throws XPathException {
        if ( value instanceof XS_String || value instanceof XS_UntypedAtomic ) {
            try {
                // A NumberFormatException from parseHex is an IllegalArgumentException and becomes
                // FORG0001 here.
                return new XS_hexBinary( parseHex( value.getStringValue().trim() ) );
            } catch ( IllegalArgumentException e ) {
                throw new XPathException( ExceptionCode.FORG0001, "Illegal value for xs:hexBinary. Value is " + value.getStringValue() );
            }
        } else if ( value instanceof XS_base64Binary ) {
            // The bytes returned by the base64 value's getValue are turned into a String and
            // decoded with commons-codec.
            return new XS_hexBinary( Base64.decodeBase64( new String( (byte[]) ( (XS_base64Binary) value ).getValue() ) ) );
        } else if ( value instanceof XS_hexBinary ) {
            return new XS_hexBinary( (XS_hexBinary) value );
        } else {
            throw new XPathException( ExceptionCode.XPTY0004, "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:hexBinary" );
        }
    }

    /**
     * Get the base class used for restriction.<br>
     * 
     * @return XS_AnyType
     */
    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }

    /**
     * Format the supplied byte array as a hex string
     * 
     * @param value
     * @return String
     */
    public static String formatHex( byte[] value ) {
        // Null and empty arrays both give the empty string.
        if ( value == null || value.length == 0 ) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for ( int i = 0; i < value.length; i++ ) {
            // Convert signed byte to unsigned value.
            int octet = value[i];
            // Java bytes are signed, so -1 becomes 255. Integer.toHexString then gives "ff", not
            // "ffffffff".
            if ( octet < 0 ) {
                octet += 256;
            }
            final String toAppend = Integer.toHexString( octet );
            // Single digits are padded so that every byte takes two characters. For example 10
            // gives "a", which becomes "0a".
            if ( toAppend.length() == 1 ) {
                result.append( "0" );
            }
            result.append( toAppend );
        }
        // The output is always upper case, so 10 ends up as "0A".
        return result.toString().toUpperCase();
    }

    /**
     * Parse the supplied string into an array of bytes.
     * 
     * @param value
     * @return byte[]
     * @throws IllegalArgumentException
     *             if string is illegal
     */
    public static byte[] parseHex( String value ) throws IllegalArgumentException {
        // The empty string is valid and gives an empty array.
        if ( value.length() == 0 ) {
            return new byte[0];
        }
        byte[] result;
        int len = value.length();
        // Each byte needs two digits, so an odd length cannot be split into pairs.
        if ( ( len % 2 ) != 0 ) {
            throw new IllegalArgumentException( "Odd number of digits" );
        } else {
            result = new byte[len / 2];
            for ( int i = 0; i < result.length; i++ ) {
                // Each pair is read in base 16 in either case and cast to a byte, so "FF" is 255,
                // stored as -1.
                if ( Character.digit( value.charAt( 2 * i ), 16 ) < 0 || Character.digit( value.charAt( 2 * i + 1 ), 16 ) < 0 ) {
                    throw new IllegalArgumentException( "Illegal hex digit" );
                }
                result[i] = (byte) Integer.parseInt( value.substring( 2 * i, 2 * i + 2 ), 16 );
            }
        }
        return result;
    }
}
