package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import javax.xml.namespace.QName;

/**
 * Class XS_gYearMonth defines the xs:gYearMonth type<br>
 * A gYearMonth consists of an optional '-' followed by the digits of the year, then '-' followed by two digits of the month
 * <p/>
 * No derived information.
 * <p/>
 * No normalisation to UTC
 * 
 * 
 */
public class XS_gYearMonth extends XS_Calendar {
    public static final QName TypeName = new QName( "http://www.w3.org/2001/XMLSchema", "gYearMonth" );

    private YearMonth theYearMonth;

    /**
     * Copy constructor.
     * 
     * @param yearMonth
     */
    public XS_gYearMonth( XS_gYearMonth yearMonth ) {
        setTimezone( yearMonth.getTimezone() );
        theYearMonth = yearMonth.theYearMonth;
    }

    /**
     * Constructor for xs:gYearMonth<br>
     * Allowed format is yyyy-MM or yyyy-MMZ or yyyy-MM(+|-)HH:MM For time zones keep in mind that Z=+00:00
     * 
     * <p/>
     * 
     * @param stringData
     *            The string to be parsed into a xs:gYearMonth
     * @throws XPathException
     *             In case of illegal value or format
     */
    private XS_gYearMonth( String stringData ) throws XPathException {
        try {
            // parse returns null when no month separator follows the year or fewer than two
            // characters follow it.
            String[] temp = parse( stringData );
            if ( temp == null ) {
                throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gYearMonth: Format is \'YYYY-MM\'. Value is " + stringData );
            } else {
                // The digit check skips a leading '-'. parseInt below needs the sign, so the sign
                // is removed only afterwards.
                if ( temp[0].charAt( 0 ) == '-' ) {
                    checkDigits( temp[0].substring( 1 ) );
                } else {
                    checkDigits( temp[0] );
                }
                checkDigits( temp[1] );
                int year = 0;
                // Caught here so that overflow is reported as FODT0001, not FORG0001 by the outer
                // IllegalArgumentException catch.
                try {
                    year = Integer.parseInt( temp[0] );
                } catch ( NumberFormatException e ) {
                    throw new XPathException( ExceptionCode.FODT0001, "Number to big in gYear: " + stringData );
                }
                // The sign is removed now so that the length and leading-zero rule below sees the
                // digits only.
                if ( temp[0].charAt( 0 ) == '-' ) {
                    temp[0] = temp[0].substring( 1 );
                }
                // temp[1] has already passed checkDigits and holds two characters, so it fits in a
                // byte.
                byte month = Byte.parseByte( temp[1] );
                if ( temp[2] != null ) {
                    parseTimezone( temp[2] );
                }
                // A year of more than four digits must not start with 0. For example "-02010-05"
                // is rejected and "-0044-05" is accepted.
                if ( temp[0].length() > 4 && temp[0].charAt( 0 ) == '0' ) {
                    throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gYearMonth: No trailing 0 allowed in year with more than 4 digits. Value is "
                                    + stringData );
                } else if ( month <= (byte) 0 || month > (byte) 12 ) {
                    throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gYearMonth: Range of month is [1..12]. Value is " + stringData );
                } else if ( year == 0 ) {
                    throw new XPathException( ExceptionCode.FORG0001, "Error in value for xs:gYear: 0 not allowed. Value is " + stringData );
                }
                theYearMonth = new YearMonth( year, month );
            }
        } catch ( IllegalArgumentException e ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gYearM: " + e.getMessage() + ". Value is " + stringData );
        }
    }

    private XS_gYearMonth( int timezone, int year, byte month ) {
        setTimezone( timezone );
        theYearMonth = new YearMonth( year, month );
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        // The sign is written separately so that make4Digits only receives the magnitude of the
        // year.
        if ( theYearMonth.getYear() < 0 ) {
            return "-" + make4Digits( theYearMonth.getYear() * -1 ) + "-" + make2Digits( theYearMonth.getMonth() ) + getTimezoneXMLValue();
        } else {
            return make4Digits( theYearMonth.getYear() ) + "-" + make2Digits( theYearMonth.getMonth() ) + getTimezoneXMLValue();
        }
    }

    @Override
    public Object getValue() {
        return theYearMonth;
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    @Override
    public XS_DateTime makeToXS_DateTime() {
        // The day comes from DaysInMonth for the stored month, which is 1..12 after parsing. Year
        // and month are this value's own.
        XS_Date.Date theDate = new XS_Date.Date( theYearMonth.theYear, theYearMonth.theMonth, DaysInMonth[theYearMonth.theMonth] );
        return new XS_DateTime( getTimezone(), theDate );
    }

    /**
     * Split the supplied string into year, month and the optional time zone part.
     * Returns null if no month separator is found.
     */
    private String[] parse( String stringData ) {
        String[] result = new String[3];
        int index = 0;
        // Searching starts after a leading sign so that the sign is never taken as the separator.
        if ( stringData.startsWith( "-" ) ) {
            index = 1;
        }
        index = stringData.indexOf( '-', index );
        // The year, without its sign, must have at least four characters. At least two characters
        // must follow the separator. For example "2010-05" has its separator at 4 and needs
        // length 7.
        if ( index == -1 || index - ( stringData.startsWith( "-" ) ? 1 : 0 ) < 4 || stringData.length() < index + 3 ) {
            return null;
        }
        // "2010-05+01:00" yields "2010", "05" and "+01:00". Without a timezone part, result[2]
        // stays null.
        result[0] = stringData.substring( 0, index );
        result[1] = stringData.substring( index + 1, index + 3 );
        if ( stringData.length() >= index + 4 ) {
            result[2] = stringData.substring( index + 3 );
        }
        return result;
    }

    /**
     * @param value
     * @return XS_gYearMonth
     * @throws XPathException
     */
    public static XS_gYearMonth newInstance( XdmValue value ) throws XPathException {
        if ( value instanceof XS_String || value instanceof XS_UntypedAtomic ) {
            return new XS_gYearMonth( value.getStringValue().trim() );
        } else if ( value instanceof XS_DateTime ) {
            XS_DateTime temp = (XS_DateTime) value;
            return new XS_gYearMonth( temp.getTimezone(), temp.getDate().getYear(), temp.getDate().getMonth() );
        } else if ( value instanceof XS_Date ) {
            XS_Date temp = (XS_Date) value;
            return new XS_gYearMonth( temp.getTimezone(), temp.getDate().getYear(), temp.getDate().getMonth() );
        } else if ( value instanceof XS_gYearMonth ) {
            return new XS_gYearMonth( (XS_gYearMonth) value );
        } else {
            throw new XPathException( ExceptionCode.XPTY0004, "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:gYearMonth" );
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
     * Inner holder for the year and month; getValue returns it as is.
     */
    private class YearMonth {
        int theYear;
        byte theMonth;

        private YearMonth( int year, byte month ) {
            super();
            this.theYear = year;
            this.theMonth = month;
        }

        private int getYear() {
            return theYear;
        }

        private byte getMonth() {
            return theMonth;
        }
    }
}
