package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

/**
 * Internal representation of the xs:date primitive data type in Morgana.
 * Inherits from XS_Calendar and AnyAtomicType.
 * <br>TODO: Handle out of range dates in arithmetic operations and in 
 * getDate siganturs.
 *
 */
public class XS_Date extends XS_Calendar {

    /**
     * TypeName for this object.
     *
     * @see XS_AnyType
     */
    public final static QName TypeName = new QName( XMLConstants.W3C_XML_SCHEMA_NS_URI, "date" );

    /**
     *
     * @return TypeName for this object
     */
    @Override
    public QName getTypeName() {
        return TypeName;
    }
    /**
     * Base time for calculation of the "day in week".
     * Need to have a base time and it is arbitrarily the Julian days for 07.01.1900
     * which is a Sunday
     */
    private static final long JulianBaseDate = toJulianDays( 1900, 1, 7 );
    
    /**
     * This table is zero-based and gives 28 days for February, unlike the table in XS_Calendar.
     * lastDayOfMonth indexes it with month - 1 and handles February itself.
     */
    private static final byte[] DaysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private XS_Date.Date theDate;

    /**
     * Construct a new XS_Date instance based on the value of the parameter-String
     *
     * @param dateAndZone the value from which the XS_Date instance is to be set up
     *
     * @throws XPathException if the string contains not a legal xs:date instance
     */
    protected XS_Date( final String dateAndZone ) throws XPathException {
        String[] split = null;
        try {
            // A leading '+' is rejected outright with its own message.
            if( dateAndZone.startsWith( "+" ) ) {
                throw new XPathException( ExceptionCode.FORG0001,
                  "Error in format for xs:date: Trailing '+' not allowed. Value is " + dateAndZone );
            }
            split = this.splitTimezoneAndDate( dateAndZone );
            // The timezone is parsed before the date; an empty remainder means no timezone.
            if( split[1].length() != 0 ) {
                this.parseTimezone( split[1] );
            }
            theDate = parseDate( split[0] );

        } catch( final NumberFormatException ex ) {
            throw new XPathException( ExceptionCode.FODT0001,
              "Number to big in date: " + dateAndZone );
        } catch( final IllegalArgumentException ex ) {
            throw new XPathException( ExceptionCode.FORG0001,
              "Error in format for xs:date: " + ex.getMessage() + ". Value is " + dateAndZone );
        }
        // GregorianCalendar is lenient by default, so a day past the end of the month rolls over.
        // 2021-02-30 becomes 2 March, whose day 2 differs from 30, so the value is rejected.
        if( this.isValid() == false ) {
            throw new XPathException( ExceptionCode.FORG0001,
              "Illegal date for xs:date:" + dateAndZone );
        }
    }

    /**
     * Construct a new XS_Date instance based on the value of the parameters
     *
     * @param explicitTimezone 
     * @param date
     */
    protected XS_Date( final int explicitTimezone, final Date date ) {
        this.setTimezone( explicitTimezone );
        this.theDate = new Date( date );
    }

    /**
     * Construct a new XS_Date instance based on the value of the parameters
     *
     * @param explicitTimezone
     * @param date
     */
    protected XS_Date( final int explicitTimezone, final GregorianCalendar date ) {
        this.setTimezone( explicitTimezone );
        this.theDate = new Date( date );
    }

    /**
     *
     * @param other the XS_Date instance whose values are copied into the newly constructed object
     */
    public XS_Date( final XS_Date other ) {
        // The Date instance is shared with other rather than copied.
        this.setTimezone( other.getTimezone() );
        this.theDate = other.theDate;
    }

    /**
     * Return the string value of the current XS_Date instance
     *
     * @return the string value of the current XS_Date instance
     */
    @Override
    public String getStringValue() {
        return this.theDate.getStringValue() + this.getTimezoneXMLValue();
    }

    /**
     *
     * @return the value part of the string-representation of an xs:date
     */
    @Override
    public Object getValue() {
        return this.theDate;
    }

    /**
     *
     * @return the date part of the value
     */
    public Date getDate() {
        return this.theDate;
    }

    /**
     *
     * @return the year component of the date value
     */
    public int getYear() {
        final Date date = this.getDate();
        return date.year;
    }

    /**
     *
     * @return the month component of the date value
     */
    public int getMonth() {
        final Date date = this.getDate();
        return date.month;
    }

    /**
     *
     * @return the day component of the date value
     */
    public int getDay() {
        final Date date = this.getDate();
        return date.day;
    }

    /**
     * Return the day in the week. Monday = 1 to Sunday = 7 
     *
     * @return the day part of the value according to the day in week (1 == Monday ... 7 == Sunday)
     */
    public int getDayInWeek() {
        return XS_Date.getDayInWeek( this.getYear(), this.getMonth(), this.getDay() );
    }
   
    /**
     * Return the day in the Year. The count of days starts at January first in 
     * every year
     *
     * @return the day of the current date in the year
     */
    public int getDayInYear() {
        return XS_Date.getDayInYear( this.getYear(), this.getMonth(), this.getDay() );
    }

    /**
     * Return the week in the year. The count of weeks starts in the first week of every year
     *
     * @return the week in which the current date is located beginning with 1
     */
    public int getWeekInYear() {
        return XS_Date.getWeekInYear( this.getYear(), this.getMonth(), this.getDay() );
    }

    /**
     * Return the week in the month. The count of weeks starts in the first week of every month
     *
     * @return the week in which the current date is located in its month beginning with 1
     */
    public int getWeekInMonth() {
        return XS_Date.getWeekInMonth( this.getYear(), this.getMonth(), this.getDay() );
    }

    @Override
    public boolean isOrdered() {
    	return true;
    }

    /**
     * Make the <code>this</code> object a <code>XS_DateTime</code>object with 
     * or without timezone to be used for the comparison algorithm of 
     * <code>XS_Calendars</code>
     * 
     * @return XS_DateTime: this value as a XS_DateTime instance
     * 
     * @see #compareValues( XS_AnySimpleType, Collation, XS_dayTimeDuration )
     */
    @Override
    public XS_DateTime makeToXS_DateTime() {
    	// A new XS_DateTime is built on each call, so compareValues can set a timezone on it.
    	return new XS_DateTime( 
    	    this.getTimezone(), this.theDate ); 
    }
    
    /**
     * Return a long value representing the julian dates since 
     * Jan 1, 4713 BC. This function can be used for compare dates
     *
     * @return the calculation of the julian days of this date
     */
    public long toJulianDays() {
        return XS_Date.toJulianDays( this.getYear(), this.getMonth(), this.getDay() );
    }
    
    
    /**
     * Return a BigDecimal value representing the julian seconds since 
     * Jan 1, 4713 BC. This function can be used at has_time arithmetics
     *
     * @return BigDecimal the calculation of the julian days of this date
     */
    public BigDecimal toJulianSeconds() {
        // This is long arithmetic: 2,483,590 days times 86400 is 214,582,176,000 seconds.
        return new BigDecimal( toJulianDays() * 24 * 3600 );
    }

    /**
     * This method calculates the week in the month for this instance.
     *
     * @param year
     * @param month
     * @param day
     *
     * @return the week in month.
     */
    public static int getWeekInMonth( final int year, final int month, final int day ) {
        final int dayweek = XS_Date.getDayInWeek( year, month, 1 );
        // Same rule per month: if the 1st is a Friday to Sunday, the days before the first Monday
        // belong to the last week of the previous month. January falls back to December of the
        // previous year.
        if( dayweek > 4 && dayweek + day <= 8 ) {
            Date lastmonth = null;
            if( month == 1 ) {
                lastmonth = XS_Date.lastDayOfMonth( year - 1, 12 );
            } else {
                lastmonth = XS_Date.lastDayOfMonth( year, month - 1 );
            }
            return XS_Date.getWeekInMonth( lastmonth.year, lastmonth.month, lastmonth.day );
        } else {
            int j = 0;
            if( dayweek < 5 ) {
                j++;
            }
            return ( ( ( day + dayweek - 2 ) / 7 ) + j );
        }
    }

    /**
     * Return the last day in this month
     *
     * @param year
     * @param month
     *
     * @return last day of the month given as Date instance
     */
    public static Date lastDayOfMonth( final int year, final int month ) {
        if( month != 2 ) {
            return new Date( year, ( byte ) month, XS_Date.DaysInMonth[month - 1] );
        } else {
            if( isLeapYear( year ) ) {
                return new Date( year, ( byte ) 2, ( byte ) 29 );
            } else {
                return new Date( year, ( byte ) 2, ( byte ) 28 );
            }
        }
    }

    /**
     * Check whether the year given is a leap year or not.
     *
     * @param year
     *
     * @return true if year is leap year
     *
     */
    public static boolean isLeapYear( final int year ) {
        // The Gregorian rule is applied to all years: 1900 is not a leap year, while 2000 and 2024
        // are.
        if( ( year % 100 ) == 0 ) {
            return ( ( year % 400 ) == 0 );
        } else {
            return ( ( year % 4 ) == 0 );
        }
    }

    /**
     * This method calculate the week in year for this instance.
     *
     * @param year
     * @param month
     * @param day
     *
     * @return int the week in year.
     */
    public static int getWeekInYear( final int year, final int month, final int day ) {
        final int dayInYear = XS_Date.getDayInYear( year, month, day );
        final int startdayOfyear = XS_Date.getDayInWeek( year, 1, 1 );
        int j = 0;
        // If 1 January is a Friday, Saturday or Sunday, the days before the first Monday count as
        // the last week of the previous year, found by recursing on 31 December. Otherwise week 1
        // is the week holding 1 January. Example for 2021, which starts on a Friday (5): 1 January
        // falls back to 2020, and 4 January gives (4 + 5 - 2) / 7 = 1.
        if( startdayOfyear > 4 && startdayOfyear + dayInYear <= 8 ) {
            return XS_Date.getWeekInYear( year - 1, 12, 31 );
        }
        if( startdayOfyear < 5 ) {
            j++;
        }
        return ( ( ( dayInYear + startdayOfyear - 2 ) / 7 ) + j );
    }

    /**
     * Return the date in the week of the given parameter. 
     * The return value is in the range from 1 = Monday to 7 = Sunday
     *
     * @param year
     * @param month
     * @param day
     *
     * @return the date in the week of the given parameter
     */
    public static int getDayInWeek( final int year, final int month, final int day ) {
        final long jDays = XS_Date.toJulianDays( year, month, day );
        // Java's % keeps the sign of the dividend, so dates before the base day give a negative
        // remainder, which is folded up by adding 7. Examples: 1900-01-08 gives 1 (Monday);
        // 1900-01-06 gives -1 and then 6 (Saturday).
        final int offset = ( int ) ( ( jDays - XS_Date.JulianBaseDate - 1 ) % 7 ) + 1;
        if( offset <= 0 ) {
            return 7 + offset;
        } else {
            return offset;
        }
    }

    /**
     * Return the day of the year of the components passed by argument.
     * The return value is in the range from 1 to 365  (366 if leap year)
     *
     * @param year
     * @param month
     * @param day
     *
     * @return the day in the year of the given parameter
     */
    public static int getDayInYear( final int year, final int month, final int day ) {
        final long jDays = XS_Date.toJulianDays( year, month, day );
        final long newYearDays = XS_Date.toJulianDays( year, 1, 1 );
        // Example: 2020-03-01 gives 31 + 29 + 1 = 61.
        return ( int ) ( ( jDays - newYearDays ) ) + 1;
    }

    /**
     * Return a long value representing the julian dates since 
     * Jan 1, 4713 BC. This function can be used for compare dates.
     *
     * @param year
     * @param month, range 1 to 12
     * @param day
     *
     * @return the calculation of the julian days
     */
    public static long toJulianDays( final int year, final int month, final int day ) {
        // Integer division makes a 1 for January and February and 0 otherwise, so the year is
        // counted from March and a leap day falls at its end. month must be 1 to 12. For
        // 2000-01-01 the result is 2,483,590; the code here uses only differences between two
        // results.
        final double a = Math.floor( ( 14 - month ) / 12 );
        final double y = year + 4800 - a;
        final double m = month + 12D * a - 3;
        return ( long ) (day + Math.floor( ( ( 153 * ( m ) + 2 ) / 5 ) ) + y * 365 +
          Math.floor( y / 4 ) - Math.floor( y / 100 ) + Math.floor( y / 400 ));
    }

    /**
     * Return a XS_Date which represents the XS_AnyValue
     * <code>value</code>, or throw an XPathException
     *
     * @param value
     * .
     * @return a XS_Date
     *
     * @see XS_AnyAtomicType
     *
     * @throws XPathException
     */
    public static XS_Date newInstance( final XdmValue value ) throws XPathException {
        if( ( value instanceof XS_String ) ||
          ( value instanceof XS_UntypedAtomic ) ) {
            // Strings and untyped values are trimmed before parsing; an xs:dateTime keeps its
            // timezone and date.
            return new XS_Date( value.getStringValue().trim() );

        } else if( value instanceof XS_DateTime ) {
            final XS_DateTime dat = ( XS_DateTime ) value;
            return new XS_Date( dat.getTimezone(), dat.getDate() );
        } else if( value instanceof XS_Date ) {
            return new XS_Date( ( XS_Date ) value );
        } else {
            throw new XPathException( ExceptionCode.XPTY0004,
              "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:date" );
        }
    }

    /**
     *
     * @return the restriction base for this atomic type. In effect, it is
     * always "XS_AnyAtomicType".
     *
     */
    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }

    /**
     * @param date String with format {-}yyyy-mm-dd
     * .
     * @return XS_Date.Date the parsed date value
     *
     * @throws NumberFormatException
     * @throws IllegalArgumentException
     */
    public static XS_Date.Date parseDate( final String date ) throws IllegalArgumentException, NumberFormatException {
        final XS_Date.Date thisDate = new XS_Date.Date();
        String[] month = null;
        boolean isminus = false;
        // A leading '-' marks a negative year and is removed before splitting on '-'.
        if( date.startsWith( "-" ) ) {
            isminus = true;
            month = date.substring( 1 ).split("\\-");
        } else {
            month = date.split("\\-");
        }
        //If not 3 pieces or the first digits don't represent an at least 4-digit number, throw a fit:  YYYY-MM-DD
        if( month.length != 3 ||
          month[0].length() < 4 ||
          month[1].length() != 2 ||
          month[2].length() != 2 ) {
            throw new IllegalArgumentException( "Format of date must be (-)yyyy:mm:dd" );
        }
        // The digit checks come before parsing because Byte.parseByte and Integer.parseInt would
        // accept a sign, such as "+1" as a two-character month.
        checkDigits( month[0] );
        checkDigits( month[1] );
        checkDigits( month[2] );
        thisDate.setYear( isminus, month[0] );
        thisDate.setMonth( month[1] );
        thisDate.setDay( month[2] );
        return thisDate;
    }

    private String[] splitTimezoneAndDate( final String value ) {
        final String[] date = new String[2];
        if( value.startsWith( "-" ) ) {
            // The leading sign is stripped so it is not taken as the first separator. Example:
            // "2020-03-15+01:00" gives "2020-03-15" and "+01:00".
            date[0] = "-" + this.getDate( value.substring( 1 ) );
        } else {
            date[0] = this.getDate( value );
        }
        date[1] = value.substring( date[0].length() );
        return date;
    }

    private String getDate( final String value ) {
        try {
            // Cuts two characters after the second '-'. If the string is too short for that, it is
            // returned whole and the timezone part is empty.
            return value.substring( 0, value.indexOf( '-', value.indexOf( '-' ) + 1 ) + 3 );
        } catch( final StringIndexOutOfBoundsException ex ) {
            return value;
        }
    }

    private boolean isValid() {
        final GregorianCalendar cal = new GregorianCalendar();
        cal.clear();
        cal.setGregorianChange( new java.util.Date( Long.MIN_VALUE ) );
        cal.set( this.theDate.getYear(), this.theDate.getMonth() - 1, this.theDate.getDay() );
        return ( cal.get( Calendar.DAY_OF_MONTH ) == this.theDate.getDay() );
    }

    /**
     * Internal class for the Date component of an xs:date
     */
    protected static class Date {

        private int year;
        private byte month;
        private byte day;

        /**
         * Default constructor representing 31.12.1972
         */
        protected Date() {
            // Copies StandardDate, 1972-12-31.
            this( StandardDate );
        }

        /**
         * Constructor for component values
         *
         * @param year
         * @param month
         * @param day
         */
        protected Date( final int year, final byte month, final byte day ) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Internal constructor used to clone
         * the date passed
         *
         * @param other
         */
        private Date( final Date other ) {
            this.day = other.getDay();
            this.month = other.getMonth();
            this.year = other.getYear();
        }

        /**
         * Constructor for Calendar-based components
         *
         * @param cal
         */
        protected Date( final GregorianCalendar cal ) {
            this.day = ( byte ) cal.get( Calendar.DATE );
            this.month = ( byte ) ( cal.get( Calendar.MONTH ) + 1 );
            this.year = cal.get( Calendar.YEAR );
            // Calendar years count upward in both eras, so 1 BC becomes -1. There is no year 0,
            // which matches setYear.
            if( cal.get( GregorianCalendar.ERA ) == GregorianCalendar.BC ) {
                this.year = -this.year;
            }
        }

        /**
         * Returns a copy of this date-object
         *
         * @return the copy
         */
        protected Date copy() {
            return new XS_Date.Date( this.year, this.month, this.day );
        }

        /**
         * Compare this date with other date
         *
         * @param otherDate
         *
         * @return res <  0 if this date is before otherDate
         *             res == 0 if same date
         *             res >  0 if this date is after otherDate
         */
        protected int compare( final Date otherDate ) {
            // Returns a difference rather than -1, 0 or 1; only its sign is meaningful.
            int res = this.year - otherDate.year;

            if( res != 0 ) {
                return res;
            } else {
                res = this.month - otherDate.month;
                if( res != 0 ) {
                    return res;
                } else {
                    return this.day - otherDate.day;
                }
            }
        }

        /**
         * getter method for day part of the date
         *
         * @return day part of the date
         */
        protected byte getDay() {
            return this.day;
        }

        /**
         * getter method for month part of the date
         *
         * @return month part of the date
         */
        protected byte getMonth() {
            return this.month;
        }

        /**
         * getter method for year part of the date
         *
         * @return the year part of the date
         */
        protected int getYear() {
            return this.year;
        }

        /**
         * Build a seed value from the components of this date.
         *
         * @return the sum of day, month and year
         */
        public long getRandomSeed() {
            // Different dates can share a seed: 2020-03-15 and 2020-04-14 both give 2038.
            return this.day + this.month + this.year;
        }

        /**
         * Build a GregorianCalendar representation of this date with the time set to 00:00:00.
         * This method is used to calculate addition and subtraction of dates.
         *
         * @return the same as a gregorian calendar
         */
        public GregorianCalendar toCalendar() {
            // Calendar months are zero-based, hence month - 1. The time is midnight in the default
            // time zone.
            return new GregorianCalendar( this.year, this.month - 1, this.getDay() );
        }

        /**
         * Produce a String-representation of the date value 
         * 
         * @return the string representation of the date value
         */
        protected String getStringValue() {
            // Negative years are printed with a leading '-' and at least four digits, so -44 gives
            // "-0044".
            if( this.year < 0 ) {
                return "-" + make4Digits( this.year * -1 ) + "-" +
                  make2Digits( this.month ) + "-" +
                  make2Digits( this.getDay() );

            } else {
                return make4Digits( this.year ) + "-" +
                  make2Digits( this.month ) + "-" +
                  make2Digits( this.getDay() );
            }
        }

        /**
         * Set the year component of a date.
         * <p>
         * Legal values are: '0001', '14081', '-0001' and so on
         *
         * @param yearSign boolean of sign of the year
         * @param yearPart String with the year as numeric digits can have more
         * than 4 digits but without leading zeros
         *
         * @throws IllegalArgumentException if year is 0,  leading zeros (more than 4 digits) are used
         * @throws NumberFormatException
         */
        private void setYear( final boolean yearSign, final String yearPart ) throws IllegalArgumentException, NumberFormatException {

            // Years of more than four digits may not start with '0', so "01234" fails while "0123"
            // is accepted.
            if( yearPart.length() > 4 && yearPart.charAt( 0 ) == '0' ) {
                throw new IllegalArgumentException( "Illegal value for year in date. No trailing '0' allowed when more than 4 digits" );
            }
            this.year = Integer.parseInt( yearPart );
            // Zero is checked before the sign is applied, so both "0000" and "-0000" fail.
            if( this.year == 0 ) {
                throw new IllegalArgumentException( "Illegal value for year in date. year = 0 is not allowed" );
            }
            if( yearSign ) {
                this.year *= -1;
            }
        }

        /**
         * Sets the month component of a date
         *
         * @param monthPart the month component of the date to change
         *
         * @throws IllegalArgumentException if the month is set to <code>0</code> or a number greater than 12
         * @throws NumberFormatException
         */
        private void setMonth( final String monthPart ) throws IllegalArgumentException, NumberFormatException {
            // Two digits always fit in a byte; the 1 to 12 range is checked here.
            this.month = Byte.parseByte( monthPart );
            if( this.month < 1 || this.month > 12 ) {
                throw new IllegalArgumentException( "Illegal value for month in date. Range is [1..12]" );
            }
        }

        /**
         * Sets the day component of <code>this</code> date
         *
         * @param dayPart the day in the month to change
         *
         * @throws IllegalArgumentException if the day is set to <code>0</code> or a number greater than <code>31</code>
         * @throws NumberFormatException
         */
        private void setDay( final String dayPart ) throws IllegalArgumentException, NumberFormatException {
            this.day = Byte.parseByte( dayPart );
            // Only 1 to 31 is checked here. The limit for the given month is checked later by
            // isValid.
            if( this.day < 1 || this.day > 31 ) {
                throw new IllegalArgumentException( "Illegal value for day in date. Range is [1..31]" );
            }
        }
    }
}
