/*
 * Represents an xs:gMonthDay value: a month and day pair, kept in the inner MonthDay object, plus
 * the timezone held by XS_Calendar. newInstance handles casts. Strings and untyped atomics are
 * trimmed and parsed from --MM-DD with an optional timezone, date and dateTime values supply their
 * month, day and timezone, an existing value is copied, and other types fail with XPTY0004. The
 * parser checks the day against DaysInMonth for the parsed month. getStringValue writes the value
 * back in the --MM-DD form, and makeToXS_DateTime adds StandardDate's year.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import javax.xml.namespace.QName;

/**
 * Class XS_gMonthDay defines the xs:gMonthDay type
 * <p/>
 * No derived information.
 * <p/>
 * No normalisation to UTC
 * 
 * 
 */
public class XS_gMonthDay extends XS_Calendar {
    public static final QName TypeName = new QName( "http://www.w3.org/2001/XMLSchema", "gMonthDay" );

    /**
     * Set by each constructor. The copy constructor shares the same MonthDay object with the copy.
     */
    private MonthDay theMonthDay;

    /**
     * Copy constructor.
     * 
     * @param monthDay
     */
    public XS_gMonthDay( XS_gMonthDay monthDay ) {
        setTimezone( monthDay.getTimezone() );
        theMonthDay = monthDay.theMonthDay;
    }

    /**
     * Constructor for xs:gMonthDay<br>
     * Allowed format is --MM-DD or --MM-DDZ or --MM-DD(+|-)HH:MM For time zones keep in mind that Z=+00:00
     * 
     * <p/>
     * 
     * @param stringData
     *            The string to be parsed into a xs:gMonthDay
     * @throws XPathException
     *             In case of illegal value or format
     */
    private XS_gMonthDay( String stringData ) throws XPathException {
        if ( !stringData.startsWith( "--" ) ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gMonthDay: Trailing '--' missing. Value is " + stringData );
        } else if ( stringData.length() < 7 ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gMonthDay: Format is --MM-DD. Value is " + stringData );
        } else {
            try {
                // Characters from index 7 on are the timezone. For example "--12-31Z" passes "Z",
                // and "--12-31+05:00" passes "+05:00". The timezone is parsed before the month and
                // day are checked.
                if ( stringData.length() > 7 ) {
                    parseTimezone( stringData.substring( 7 ) );
                }
                // The limit -1 keeps trailing empty strings. For example the five characters
                // "12-3-" split into three parts and fail the part count test.
                String[] temp = stringData.substring( 2, 7 ).split( "\\-", -1 );
                // The slice has five characters, so when part 0 has two and one separator is
                // consumed, part 1 is also two characters long. '-' cannot occur in either part,
                // which leaves '+' as the only sign parseByte would accept.
                if ( temp.length != 2 || temp[0].length() != 2 || temp[0].startsWith( "+" ) || temp[1].startsWith( "+" ) ) {
                    throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gMonthDay: Format is --MM-DD. Value is " + stringData );
                } else {
                    byte month = Byte.parseByte( temp[0] );
                    byte day = Byte.parseByte( temp[1] );
                    // The month is range-checked before DaysInMonth[month] is read, so the index
                    // stays in 1..12. For example "--02-30" fails whenever 30 exceeds
                    // DaysInMonth[2].
                    if ( month > (byte) 12 || month == (byte) 0 ) {
                        throw new XPathException( ExceptionCode.FORG0001, "Error in value for xs:gMonthDay: Range of month is [1..12]. Value is " + stringData );
                    } else if ( day <= (byte) 0 || day > DaysInMonth[month] ) {
                        throw new XPathException( ExceptionCode.FORG0001, "Error in value for xs:gMonthDay: Value of day in illegal. Value is " + stringData );
                    }
                    theMonthDay = new MonthDay( month, day );
                }
            } catch ( IllegalArgumentException e ) {
                // NumberFormatException from parseByte on input such as "--1a-05" arrives here as
                // an IllegalArgumentException and is reported as FORG0001.
                throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gMonthDay: " + e.getMessage() + ". Value is " + stringData );
            }
        }
    }

    /**
     * No range check; callers pass month and day from an existing date or dateTime.
     */
    private XS_gMonthDay( int timezone, byte month, byte day ) {
        setTimezone( timezone );
        theMonthDay = new MonthDay( month, day );
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        return "--" + make2Digits( theMonthDay.getMonth() ) + "-" + make2Digits( theMonthDay.getDay() ) + getTimezoneXMLValue();
    }

    @Override
    public Object getValue() {
        return theMonthDay;
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    /**
     * @param value
     * @return XS_gMonthDay
     * @throws XPathException
     */
    public static XS_gMonthDay newInstance( XdmValue value ) throws XPathException {
        if ( value instanceof XS_String || value instanceof XS_UntypedAtomic ) {
            // Trimmed because the parsing constructor does not skip blanks.
            return new XS_gMonthDay( value.getStringValue().trim() );
        } else if ( value instanceof XS_DateTime ) {
            XS_DateTime temp = (XS_DateTime) value;
            return new XS_gMonthDay( temp.getTimezone(), temp.getDate().getMonth(), temp.getDate().getDay() );
        } else if ( value instanceof XS_Date ) {
            XS_Date temp = (XS_Date) value;
            return new XS_gMonthDay( temp.getTimezone(), temp.getDate().getMonth(), temp.getDate().getDay() );
        } else if ( value instanceof XS_gMonthDay ) {
            return new XS_gMonthDay( (XS_gMonthDay) value );
        } else {
            throw new XPathException( ExceptionCode.XPTY0004, "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:gMonthDay" );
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
        // The year comes from StandardDate, and the month and day come from the inner object's
        // fields. For example "--07-04" becomes day 4 of month 7 in that year.
        return new XS_DateTime( getTimezone(), new XS_Date.Date( StandardDate.getYear(), theMonthDay.theMonth, theMonthDay.theDay ) );
    }

    /**
     * A non-static inner class, so each instance also holds a reference to the XS_gMonthDay that
     * created it. Within the shown code its fields are assigned only in its constructor.
     */
    private class MonthDay {
        private byte theMonth;
        private byte theDay;

        private MonthDay( byte month, byte day ) {
            super();
            this.theMonth = month;
            this.theDay = day;
        }

        private byte getMonth() {
            return theMonth;
        }

        private byte getDay() {
            return theDay;
        }
    }
}
