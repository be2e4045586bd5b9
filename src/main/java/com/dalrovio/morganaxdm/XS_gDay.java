/*
 * Represents an xs:gDay value: a day of the month from 1 to 31 plus the timezone held by
 * XS_Calendar. newInstance is the cast entry point. Strings and untyped atomics go through the
 * private parsing constructor. Date and dateTime values contribute their day and timezone, an
 * existing gDay is copied, and any other type fails with XPTY0004. getStringValue writes the ---DD
 * form with its timezone suffix, and makeToXS_DateTime places the day inside StandardDate's year
 * and month.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import javax.xml.namespace.QName;

/**
 * Class for representing an xs:gDay
 * 
 * 
 */
public class XS_gDay extends XS_Calendar {
    public static final QName TypeName = new QName( "http://www.w3.org/2001/XMLSchema", "gDay" );
    /**
     * Starts as 0, a value the string constructor rejects. Each constructor either overwrites it
     * or throws. Byte is immutable, so the copy constructor can share the same object.
     */
    private Byte theDay = Byte.valueOf( (byte) 0 );

    /**
     * Copy constructor.
     * 
     * @param day
     */
    public XS_gDay( XS_gDay day ) {
        setTimezone( day.getTimezone() );
        theDay = day.theDay;
    }

    /**
     * Constructor. The supplied string must be in the format ---DD<br>
     * There must not be leading or trailing blanks or values allowed.<br>
     * 
     * @param stringData
     * @throws XPathException
     */
    private XS_gDay( String stringData ) throws XPathException {
        if ( !stringData.startsWith( "---" ) ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gDay: Trailing '---' missing. Value is " + stringData );
        }
        try {
            // substring( 3 ) drops the "---" prefix. Slot 0 of the result holds the day digits,
            // and slot 1 is checked for null before it is parsed as a timezone.
            String[] temp = splitTimezoneFromTime( stringData.substring( 3 ) );
            if ( temp[1] != null ) {
                parseTimezone( temp[1] );
            }
            // Byte.parseByte would accept a signed value such as "+5", so exactly two characters
            // with no leading sign are required. Non-digits such as "1a" make parseByte throw
            // NumberFormatException, an IllegalArgumentException, which the catch below turns into
            // FORG0001.
            if ( temp[0].length() != 2 || temp[0].startsWith( "+" ) || temp[0].startsWith( "-" ) ) {
                throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gDay: Format is ---DD. Value is " + stringData );
            }
            theDay = Byte.parseByte( temp[0] );
            // For example "---32" parses to 32 and "---00" to 0, and both fail. No month is known
            // here, so 31 is the only upper bound.
            if ( theDay.byteValue() > 31 || theDay.byteValue() == (byte) 0 ) {
                throw new XPathException( ExceptionCode.FORG0001, "Error in value for xs:gDay: Range is [1..31]. Value is " + stringData );
            }
        } catch ( IllegalArgumentException e ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gDay: " + e.getMessage() + ". Value is " + stringData );
        }
    }

    private XS_gDay( int timezone, byte day ) {
        setTimezone( timezone );
        theDay = Byte.valueOf( day );

    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        return "---" + make2Digits( theDay.byteValue() ) + getTimezoneXMLValue();
    }

    @Override
    public Object getValue() {
        return theDay;
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    /**
     * @param value
     * @return XS_gDay
     * @throws XPathException
     */
    public static XS_gDay newInstance( XdmValue value ) throws XPathException {
        if ( value instanceof XS_String || value instanceof XS_UntypedAtomic ) {
            // Trimmed first because the parsing constructor accepts no leading or trailing blanks.
            return new XS_gDay( value.getStringValue().trim() );
        } else if ( value instanceof XS_DateTime ) {
            XS_DateTime temp = (XS_DateTime) value;
            return new XS_gDay( temp.getTimezone(), temp.getDate().getDay() );
        } else if ( value instanceof XS_Date ) {
            XS_Date temp = (XS_Date) value;
            return new XS_gDay( temp.getTimezone(), temp.getDate().getDay() );
        } else if ( value instanceof XS_gDay ) {
            return new XS_gDay( (XS_gDay) value );
        } else {
            throw new XPathException( ExceptionCode.XPTY0004, "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:gDay" );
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

    @Override
    public XS_DateTime makeToXS_DateTime() {
        // Only the day and timezone come from this value. For example "---15" yields day 15 of
        // StandardDate's year and month.
        return new XS_DateTime( getTimezone(), new XS_Date.Date( StandardDate.getYear(), StandardDate.getMonth(), theDay.byteValue() ) );
    }
}
