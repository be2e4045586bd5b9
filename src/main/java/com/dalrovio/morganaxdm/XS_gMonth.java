/*
 * Represents an xs:gMonth value: a month from 1 to 12 plus the timezone held by XS_Calendar.
 * newInstance dispatches casts. Strings and untyped atomics are trimmed and parsed from the --MM
 * form, date and dateTime values give their month and timezone, an existing gMonth is copied, and
 * other types fail with XPTY0004. getStringValue writes --MM with the timezone suffix, and
 * makeToXS_DateTime builds a full dateTime from StandardDate's year and a day looked up in
 * DaysInMonth.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import javax.xml.namespace.QName;

/**
 * Class XS_gMonth represents xs:gMonth
 * 
 * 
 */
public class XS_gMonth extends XS_Calendar {
    public static final QName TypeName = new QName( "http://www.w3.org/2001/XMLSchema", "gMonth" );
    /**
     * Has no default; each constructor either assigns it or throws.
     */
    private Byte theMonth;

    /**
     * Copy constructor.
     * 
     * @param month
     */
    public XS_gMonth( XS_gMonth month ) {
        setTimezone( month.getTimezone() );
        theMonth = month.theMonth;
    }

    /**
     * Constructor. The supplied string must be in the format --MM<br>
     * There must not be leading or trailing blanks or values allowed.<br>
     * 
     * @param stringData
     * @throws XPathException
     */
    private XS_gMonth( String stringData ) throws XPathException {
        if ( !stringData.startsWith( "--" ) ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gMonth: Trailing '--' missing. Value is " + stringData );
        }
        try {
            // For example "--05Z" leaves "05Z". Slot 0 of the split must then be the month digits,
            // and a non-null slot 1 is parsed as the timezone.
            String[] temp = splitTimezoneFromTime( stringData.substring( 2 ) );
            if ( temp[1] != null ) {
                parseTimezone( temp[1] );
            }
            // Rejects signed input such as "+5" that Byte.parseByte would accept, and forces two
            // characters. A non-digit pair makes parseByte throw an IllegalArgumentException,
            // reported as FORG0001 by the catch below.
            if ( temp[0].length() != 2 || temp[0].startsWith( "+" ) || temp[0].startsWith( "-" ) ) {
                throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gMonth: Format is --MM. Value is " + stringData );
            }
            theMonth = Byte.parseByte( temp[0] );
            // "--13" and "--00" fail here while "--12" passes. Keeping the value in 1..12 matters
            // because makeToXS_DateTime uses it as an index into DaysInMonth.
            if ( theMonth.byteValue() > 12 || theMonth.byteValue() == (byte) 0 ) {
                throw new XPathException( ExceptionCode.FORG0001, "Error in value for xs:gMonth: Range is [1..12]. Value is " + stringData );
            }
        } catch ( IllegalArgumentException e ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gMonth: " + e.getMessage() + ". Value is " + stringData );
        }
    }

    private XS_gMonth( int timezone, byte month ) {
        setTimezone( timezone );
        theMonth = Byte.valueOf( month );

    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        return "--" + make2Digits( theMonth.byteValue() ) + getTimezoneXMLValue();
    }

    @Override
    public Object getValue() {
        return theMonth;
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    /**
     * @param value
     * @return XS_gMonth
     * @throws XPathException
     */
    public static XS_gMonth newInstance( XdmValue value ) throws XPathException {
        if ( value instanceof XS_String || value instanceof XS_UntypedAtomic ) {
            // Trimmed because the parsing constructor accepts no surrounding blanks.
            return new XS_gMonth( value.getStringValue().trim() );
        } else if ( value instanceof XS_DateTime ) {
            XS_DateTime temp = (XS_DateTime) value;
            return new XS_gMonth( temp.getTimezone(), temp.getDate().getMonth() );
        } else if ( value instanceof XS_Date ) {
            XS_Date temp = (XS_Date) value;
            return new XS_gMonth( temp.getTimezone(), temp.getDate().getMonth() );
        } else if ( value instanceof XS_gMonth ) {
            return new XS_gMonth( (XS_gMonth) value );
        } else {
            throw new XPathException( ExceptionCode.XPTY0004, "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:gMonth" );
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
        // The month number is used directly as the DaysInMonth index to pick the day. For --02 the
        // result is StandardDate's year, month 2 and day DaysInMonth[2].
        XS_Date.Date theDate = new XS_Date.Date( StandardDate.getYear(), theMonth.byteValue(), DaysInMonth[theMonth.byteValue()] );
        return new XS_DateTime( getTimezone(), theDate );
    }

}
