package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;
import com.dalrovio.morganaxquery.configuration.Collation;

/**
 * Base, abstract class for XS_Date, XS_Time and XS_DateTime.
 * There is no corresponding class in the XPath/Xquery-specification. 
 * The concept of the calendars is just used to simplify the implementation in Morgana.
 * Subclasses are XS_Date, XS_Time and XS_DateTime.
 *
 */
public abstract class XS_Calendar extends XS_AnyAtomicType {

    /**
     * Internal representation of the value timezone = 'not set'. 
     * Original timezones are in [-14 * 60, ..., 14*60]
     */
    public static final int NoTimeZone = Integer.MIN_VALUE; // == -2147483648
    /**
     * Number of days per month, indexed 1 to 12; index 0 is unused.
     * February is counted with 29 days.
     */
    protected static final byte[] DaysInMonth = new byte[]{0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * The standard date to be used if there is no <code>current date</code>.
     */
    protected static final XS_Date.Date StandardDate = new XS_Date.Date(
      1972, ( byte ) 12, ( byte ) 31 );
    /**
     * Picture letters handled by getComponent. Date letters are checked first, so a letter in both
     * sets would be treated as a date letter.
     */
    private static final String DateComponents = "YMDdFWwE";
    private static final String TimeComponents = "HhPmsf";
    /*
     * Internal representation of the time zone of an xml-value
     */
    private int theTimeZone = XS_Calendar.NoTimeZone;

    /**
     * Compares two XS Values <code>this</code> and <code>other</code> and
     * return an integer with the following semantic:
     * <ul>
     * <li>lhsValue < rhsValue   : a negative value</li>
     * <li>lhsValue = rhsValue   : 0</li>
     * <li>lhsValue > rhsValue   : a positive value</li>
     * </ul>
     *
     *
     * <code>lhsValue</code> and <code>rhsValue</code> are the value-representation 
     * of <code>this</code> and <code>other</code> respectively
     *
     * @param rhsValue the other XS data to compare this value to
     * @param collation collation to be used for String comparison
     * @param implTimeZone implicit timezone
     *
     * @return an integer with the value of the comparison
     *
     * @throws XPathException
     */
    @Override
    public final int compareValues( final XS_AnySimpleType rhsValue, Collation collation, XS_dayTimeDuration implTimeZone ) throws XPathException {
        // Both operands become xs:dateTime, so date, time and dateTime values compare with one
        // algorithm. rhsValue must itself be an XS_Calendar or the cast fails.
        final XS_DateTime lhsDate = this.makeToXS_DateTime();
        final XS_DateTime rhsDate = ((XS_Calendar)rhsValue).makeToXS_DateTime();

        // If a value in the date or time value space does not have a timezone
        // and the other one does, set the timezone to implicit timezone
        // before comparison
        if( ! lhsDate.hasTimezone() && rhsDate.hasTimezone() ) {
            lhsDate.setTimezone( implTimeZone );
        } else if( lhsDate.hasTimezone() && ! rhsDate.hasTimezone() ) {
            rhsDate.setTimezone( implTimeZone );
        }

        // compare xs_calendars
        return lhsDate.adjustToZ().compare( rhsDate.adjustToZ() );
    }

    /**
     * Make the <code>this</code> object a <code>XS_DateTime</code>object with
     * or without timezone to be used for the comparison algorithm of
     * <code>XS_Calendars</code>
     *
     * @return this value as a XS_DateTime instance
     *
     * @see #compareValues( XS_AnySimpleType, Collation, XS_dayTimeDuration )
     */
    public abstract XS_DateTime makeToXS_DateTime();

    /**
     * Set the timezone for this value.
     *
     *
     * @param arg the timezone to be set
     */
    public void setTimezone( final XS_dayTimeDuration arg ) {
        // The cast applies to getSeconds() before the division, and leftover seconds are dropped.
        // The sign comes only from isNegative(), so a negative duration of 19800 seconds gives 330
        // and then -330 minutes.
        this.theTimeZone =  ( int ) arg.getDuration().getSeconds() / 60;
        if( arg.getDuration().isNegative() ) {
            this.theTimeZone = -this.theTimeZone;
        }
    }

    /**
     * Set the timezone for this value.
     * The value needs to between -14*60 and 14 * 60 or == Integer.MIN_VALUE
     * 
     * @param arg the timezone to be set in minutes, 
     *        need to be -14*60 & lt;= value & lt;= 14 * 60 or int.MIN_VALUE
     */
    protected void setTimezone( final int arg ) {
        // No range check here, so callers must keep the value within -840 to 840 or NoTimeZone.
        this.theTimeZone = arg;
    }

    /**
     * Remove the timezone
     */
    public void clearTimezone() {
        this.theTimeZone = XS_Calendar.NoTimeZone;
    }

    /**
     * This method returns the timezone of this object in minutes.
     * If the timezone is not set, <code>Integer.MIN_VALUE</code> is returned.
     * If the the timezone is set, it is in the range -14 * 60 &lt;= return value &lt;= 14 * 60.
     *
     * @return the timezone in minutes or Integer.MIN_VALUE if not timezone set
     */
    public int getTimezone() {
        return this.theTimeZone;
    }

    /**
     * Return the timezone of this object as a duration.
     *
     * @return the timezone as a duration, or null if no timezone is set
     *
     */
    protected XS_Duration.Duration getTimezoneAsDuration() {
        // null stands for no timezone.
        if( this.theTimeZone == XS_Calendar.NoTimeZone ) {
            return null;
        } else {
            // The sign is passed as a flag and the magnitude in seconds, so -330 minutes becomes a
            // negative duration of 19800 seconds.
            return new XS_Duration.Duration(
            this.theTimeZone < 0, 0, Math.abs( this.theTimeZone * 60 ) );

        }
    }

    /**
     * Return the timezone of <code>this</code> object as an
     * <code>XS_dayTimeDuration</code> instance.
     *
     *
     *
     * @return the timezone as a XS_dayTimeDuration
     */
    public XS_dayTimeDuration getTimezoneAsXS_dayTimeDuration() {
        return new XS_dayTimeDuration( this.getTimezoneAsDuration() );
    }

    /**
     *
     * @return true, if this object has a timezone set
     */
    public boolean hasTimezone() {
        return( this.getTimezone() != XS_Calendar.NoTimeZone );
    }

    /**
     * Return the value of a component of <code>this</code>.
     * 
     * Components are (YMDdFWwE for XS_Date), (HhPms for XS_Time), both for XS_DateTime, Z/z
     * 
     * @param component the component to request
     *
     * @return the value of the component
     *
     * @throws XPathException if the component is not in the calendar
     */
    public final int getComponent( char component ) throws XPathException {
        // Date letters fail on xs:time, time letters fail on xs:date, and any other letter except
        // Z or z fails with FOFD1340. 'f' is in the time set but has no case below, so it ends in
        // the default branch; fractional seconds come from getMicrosecondsAsString.
        if( XS_Calendar.DateComponents.indexOf(component) != -1) {
            if( ( this instanceof XS_Time ) ) {
                throw new XPathException( ExceptionCode.FOFD1350,
                  "Component '" + component + "' not allowed for xs:time" );
            }
            XS_Date date =  this.makeToDate();
            switch( component ) {
            case 'Y':
                // 'Y' drops the sign while 'E' keeps it, so year -44 gives 44 for 'Y' and -44 for
                // 'E'.
                return Math.abs( date.getYear() );
            case 'M':
                return date.getMonth();
            case 'F':
                return date.getDayInWeek();
            case 'w':
                return date.getWeekInMonth();
            case 'W':
                return date.getWeekInYear();
            case 'E':
                return date.getYear();
            case 'D':
                return date.getDay();
            case 'd':
                return date.getDayInYear();
            default:
                throw new XPathException( ExceptionCode.FOFD1340,
                  "Component '" + component + "' not allowed in picture xs:calendar." );
            }
        } else if( XS_Calendar.TimeComponents.indexOf(component) != -1) {
            if( ( this instanceof XS_Date ) ) {
                throw new XPathException( ExceptionCode.FOFD1350,
                  "Component '" + component + "' not allowed for xs:date" );
            }
            final XS_Time time = this.makeToTime();
            switch( component ) {
            case 'H':
                return time.getHours();
            case 'm':
                return time.getMinutes();
            case 's':
                return time.getSeconds().intValue();
            // 0 for hours before noon, 1 from noon on.
            case 'P':
                if(time.getHours() < 12) {
                    return 0;
                } else {
                    return 1;
                }
            // 12-hour clock: hour 0 becomes 12, 1 to 12 stay as they are, 13 to 23 become 1 to 11.
            case 'h':
                final int hours = time.getHours();
                if( hours == 0 ) {
                    return 12;
                } else if ( hours < 13 ) {
                    return hours;
                } else {
                    return hours - 12;
                }
            default:
                throw new XPathException( ExceptionCode.FOFD1340,
                  "Component '" + component + "' not allowed in picture xs:calendar." );
            }
        } else if (    component != 'Z' && component != 'z' ) {
                throw new XPathException( ExceptionCode.FOFD1340,
                  "Component '" + component + "' not allowed in picture xs:calendar." );
        }
        // Z or z yields the offset in minutes, which is NoTimeZone when none is set.
        return this.theTimeZone;
             
    }

    /**
     * Helper method for xs:time and xs:dateTime.
     * Returns the microseconds as a string.
     * 
     * @return the microseconds of <code>this</code>
     * 
     * @throws XPathException if this is a xs:date
     */
    public String getMicrosecondsAsString() throws XPathException {
        // Only xs:date is rejected here; everything else goes through makeToTime.
        if (this instanceof XS_Date) {
            throw new XPathException(ExceptionCode.FOFD1350,
              "Component 'f' not allowed for xs:date");
        } else {
            return this.makeToTime().getMicrosecondsAsString();
        }
    }

    /**
     * A calendar that is not an XS_Date is taken to be an XS_DateTime. getComponent rejects
     * xs:time before calling this.
     */
    private XS_Date makeToDate() {
        if( this instanceof XS_Date ) {
            return ( XS_Date ) this;
        } else {
            return ( ( XS_DateTime ) this ).makeToXS_Date();
        }
    }

    /**
     * Callers reject xs:date first; anything that is not an XS_Time is cast to XS_DateTime.
     */
    private XS_Time makeToTime() {
        if( this instanceof XS_Time ) {
            return ( XS_Time ) this;
        } else {
            return ( ( XS_DateTime ) this ).makeToXS_Time();
        }
    }

    /**
     * parse the value of the string part of the timezone and set the timezone of the current instance
     *
     * @param timezone
     * 
     * @throws IllegalArgumentException
     */
    protected void parseTimezone( final String timezone ) throws IllegalArgumentException {
        // Accepts "", "Z", or an optionally signed "hh:mm" with hours 0 to 14, minutes 0 to 59 and
        // nothing past 14:00. An empty string clears the timezone, and a missing sign means
        // positive. Example: "-05:30" stores -330, "+14:00" stores 840, "14:30" is rejected.
        int mplus = 1;
        int firstindex = 0;
        if( timezone == null ) {
            throw new IllegalArgumentException( "Timezone cannot be 'null'" );
        }
        if( timezone.length() == 0 ) {
            this.clearTimezone();
            return;
        }
        if( "Z".equals( timezone ) ) {
            this.theTimeZone = 0;
            return;
        }
        if( timezone.startsWith( "-" ) ) {
            firstindex = 1;
            mplus = -1;
        } else if( timezone.startsWith( "+" ) ) {
            firstindex = 1;
            mplus = 1;
        }
        final String[] tzstring = (timezone.substring( firstindex )).split("\\:");
        if( tzstring.length != 2 ||
          tzstring[0].length() != 2 ||
          tzstring[1].length() != 2 ) {
            throw new IllegalArgumentException( "Format of timezone must be hh:mm" );
        }
        // Integer.parseInt accepts a leading sign, so a two-character hour such as "-5" would pass
        // the length check. This rejects input like "+-5:00" once the first sign has been
        // stripped.
        if( tzstring[0].startsWith( "+" ) || tzstring[0].startsWith( "-" ) ) {
            throw new IllegalArgumentException( "Double algebraic sign not allowed in offset." );
        }
        int hours;
        try {
            hours = Integer.parseInt( tzstring[0] );
        } catch( NumberFormatException ex ) {
            throw new IllegalArgumentException( "Illegal value of hours in timezone" );
        }
        // Same reason for minutes: "+5" is two characters long and parseInt would accept it.
        if( tzstring[1].startsWith( "+" ) || tzstring[1].startsWith( "-" ) ) {
            throw new IllegalArgumentException( "No algebraic sign allowed for minutes in timezone" );
        }
        int minutes;
        try {
            minutes = Integer.parseInt( tzstring[1] );
        } catch( NumberFormatException ex ) {
            throw new IllegalArgumentException( "Illegal value of minutes in timezone" );
        }
        // The range checks come after parsing, so non-numeric parts get their own message first.
        if( hours > 14 || hours < 0 ) {
            throw new IllegalArgumentException( "Illegal value of hours in timezone. Max is 14." );
        }
        if( minutes > 59 || minutes < 0 ) {
            throw new IllegalArgumentException( "Illegal value of minutes in timezone. Max is 59." );
        }
        if( hours == 14 && minutes != 0 ) {
            throw new IllegalArgumentException( "Illegal value for timezone: Max is 14:00" );
        }
        if( mplus == -1 ) {
            this.setTimezone( ( hours * 60 + minutes ) * -1 );
        } else {
            this.setTimezone( hours * 60 + minutes );
        }
    }

    /**
     * Return the XML-string representation of the timezone.
     * It is of the form "-hh:mm", "+hh:mm", "Z" or "".
     * 
     * @return the string of the timezone
     */
    protected String getTimezoneXMLValue() {
        // Example: -330 gives "-05:30", 0 gives "Z", 60 gives "+01:00".
        int tz;
        if( this.hasTimezone() == false ) {
            return "";
        }
        tz = this.getTimezone();
        if( tz == 0 ) {
            return "Z";
        }
        final char c = tz < 0 ? '-' : '+';
        tz = tz < 0 ? -tz : tz;
        return c + make2Digits( tz / 60 ) + ":" + make2Digits( tz % 60 );
    }

    /**
     * Produce a String-representation of a number with at least 2 digits,
     * if the number of digits is smaller 2, return a "0" followed by the digit
     * 
     * @param number the number to be converted to a string with at least 2 digits
     *
     * @return a string with at least 2 digits representing <code>number</code>
     *
     */
    protected static String make2Digits( final int number ) {
        // Example: 7 gives "07", 12 stays "12".
        if( number > 9 ) {
            return ( "" + number );
        } else {
            return ( "0" + number );
        }
    }

    /**
     * Produce a String-representation of a number with at least 4 digits,
     * if the number of digits is smaller 4, return the number preceded by
     * appropriate number of "0", e.g., "0003", "0004", "0005", "0006", such
     * that the length of the returned string is 4.
     * 
     * @param number the number to be converted to a string with at least 4 digits
     *
     * @return a string with at least 4 digits representing <code>number</code>
     *
     */
    protected static String make4Digits( final int number ) {
        // Example: 44 gives "0044", 12345 stays "12345".
        if( number < 10 ) {
            return ( "000" + number );
        } else if( number < 100 ) {
            return ( "00" + number );
        } else if( number < 1000 ) {
            return ( "0" + number );
        } else { // >= 1000
            return ( "" + number );
        }
    }

    /**
     * For time strings, a trailing "Z", else the first '+', else the first '-' starts the
     * timezone, so the time part must contain neither sign. "12:00:00-05:00" splits into
     * "12:00:00" and "-05:00". Without a zone the second element is null.
     */
    protected String[] splitTimezoneFromTime( final String value ) {
        final String[] time = new String[2];

        if( value.endsWith( "Z" ) ) {
            time[0] = value.substring( 0, value.length() - 1 );
            time[1] = "Z";
        } else {
            int index = value.indexOf( "+" );
            if( index == -1 ) {
                index = value.indexOf( "-" );
            }
            if( index == -1 ) {
                time[0] = value;
                time[1] = null; // no timezone
            } else {
                time[0] = value.substring( 0, index );
                time[1] = value.substring( index );
            }
        }
        return time;
    }

    /**
     * Throws an IllegalArgumentException if param is not of digits zero to nine
     *
     * @param numerals
     *
     * @throws IllegalArgumentException
     */
    protected static void checkDigits( final String numerals ) throws IllegalArgumentException {
        // Only ASCII 0 to 9 pass. Integer.parseInt on its own would also accept a leading sign and
        // other Unicode digits. An empty string passes.
        for( int j = 0; j < numerals.length(); j++ ) {
            if( numerals.charAt( j ) < '0' || numerals.charAt( j ) > '9' ) {
                throw new IllegalArgumentException( "Char '" + numerals.charAt( j ) + "' not allowed in number" );
            }
        }
    }
}
