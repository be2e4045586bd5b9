package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigDecimal;

import javax.xml.namespace.QName;

/**
 * Implementation of the xs:time datatype.
 *
 */
public class XS_Time extends XS_Calendar {

    /**
     * The TypeName of XS_Time objects.
     * (a QName with xsd-namespace)
     */
    public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "time");
    public final static Time MIDNIGHT = new Time((byte) 0, (byte) 0, (byte) 0, 0);
    /**
     * Maximal number of microseconds
     */
    public static final int MaxMicroSeconds = 1000000;
    /**
     * MaxMicroSeconds is one second in microseconds; the BigDecimal form is used for exact decimal
     * division.
     */
    public static final java.math.BigDecimal MaxMicroSecondsBIG = java.math.BigDecimal.valueOf(MaxMicroSeconds);
    /**
     * The value of the xs:time object
     */
    private Time theTime;

    /**
     * Constructs an XS_Time object from its string representation.
     *
     * @param value a String representing a time value according to the lexical space of xs:time.
     *
     * @throws XPathException with code FORG0001, if the argument is an illegal value for xs:time.
     */
    protected XS_Time(String value) throws XPathException {
        // Only IllegalArgumentException is turned into FORG0001. NumberFormatException from the
        // setters is a subclass, so it is covered too.
        try {
            String time[] = splitTimezoneFromTime(value);

            if (time[1] != null) {
                parseTimezone(time[1]);
            }
            // 24:00:00 is the same as 00:00:00
            if ("24:00:00".equals(time[0])) {
                time[0] = "00:00:00";
            }
            // "24:00:00" with a fraction, e.g. "24:00:00.0", reaches parseTime with hour 24 and is
            // mapped to 00:00:00 as well.
            theTime = parseTime(time[0]);
            if (theTime.getHours() == 24) {
                theTime = MIDNIGHT.copy();
            }
        } catch (IllegalArgumentException e) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                    "Error in format for xs:time: " + e.getMessage() + ". Value is " + value);
        }
    }

    /**
     * Constructs an XS_Time object, based on a time and a timezone.
     *
     * @param timezone the timezone
     * @param time the time part of the result
     */
    protected XS_Time(int timezone, Time time) {
        setTimezone(timezone);
        // The Time is copied, so a later add() on either object cannot change the other.
        theTime = new Time(time);
    }

    /**
     * Copy-constructor
     *
     * @param time an XS_Time
     */
    public XS_Time(XS_Time time) {
        setTimezone(time.getTimezone());
        theTime = new Time(time.theTime);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        return theTime.getStringValue() + getTimezoneXMLValue();
    }

    @Override
    public Object getValue() {
        return theTime;
    }

    /**
     * For internal use only
     *
     * @return the time object
     */
    public Time getTime() {
        return theTime;
    }

    /**
     * Hours of the time part of the object (range 0-24)
     *
     * @return the hours in the time part of the object
     */
    public int getHours() {
        return theTime.getHours();
    }

    /**
     * Returns the number of minutes of the time part of the object (range 0-59)
     * 
     * @return the number of minutes of the time part of the object
     */
    public int getMinutes() {
        return theTime.getMinutes();
    }

    /**
     * Returns the number of seconds of the time part of the object as an xs:decimal object (range 0-60).
     * The seconds will include any fractions of the seconds as specified in i.e. 45.134 seconds.
     * 
     * @return the seconds of the time part of the object as an xs:decimal object
     */
    public BigDecimal getSeconds() {
        // Dividing by 10^6 always terminates, so the unscaled divide cannot throw. E.g. 45 s and
        // 134000 µs give 0.134 + 45 = 45.134.
        return new BigDecimal(theTime.getMicroseconds()).divide(MaxMicroSecondsBIG).add(new BigDecimal(theTime.getSeconds()));
    }

    /**
     * Returns the fractions of the seconds of the time part of the object in microseconds.
     * 
     * @return the fractions of the seconds of the time part of the object in microseconds
     */
    public int getFractions() {
        return theTime.getMicroseconds();
    }

    @Override
    public String getMicrosecondsAsString() {
        return theTime.getMicrosecondsAsString();
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    /**
     * Factory-method for more easy object creation in the
     * framework.
     *
     * @param t an instance of any descendant of XdmValue
     * @return the result of casting t to an xs:time object
     */
    public static XS_Time newInstance(XdmValue t) throws XPathException {
        if (t instanceof XS_String || t instanceof XS_UntypedAtomic) {
            // Lexical input is trimmed before parsing. A dateTime contributes its timezone and its
            // time of day.
            return new XS_Time(t.getStringValue().trim());
        } else if (t instanceof XS_DateTime) {
            XS_DateTime dateTime = (XS_DateTime) t;
            return new XS_Time(dateTime.getTimezone(), dateTime.getTime());
        } else if (t instanceof XS_Time) {
            return new XS_Time((XS_Time) t);
        } else {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                    "Cannot cast '" + t.getClass().getSimpleName() + "' to xs:time");
        }
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }

    /**
     * Constructs a time object from the string representation
     * @param temp the string
     */
    public static Time parseTime(String temp) throws IllegalArgumentException {
        Time t = new Time();
        String[] values = temp.split("\\:");
        // Hours and minutes must be exactly two characters. Seconds need at least two; the rest is
        // an optional fraction.
        if (values.length != 3 || values[0].length() != 2 || values[1].length() != 2 || values[2].length() < 2) {
            throw new IllegalArgumentException("Format of time must be hh:mm:ss(.zzzzzz)?");
        }
        t.setHours(values[0]);
        t.setMinutes(values[1]);
        // Checked explicitly because String.split drops trailing empty strings. Without this,
        // "12." would split to just ["12"] and pass.
        if (values[2].endsWith(".")) {
            throw new IllegalArgumentException("Format of time must be hh:mm:ss(.zzzzzz)?");
        }
        String[] secondsAndMicro = values[2].split("\\.");
        // More than one dot, e.g. "12.3.4", is rejected.
        if (secondsAndMicro.length > 2) {
            throw new IllegalArgumentException("Format of time must be hh:mm:ss(.zzzzzz)?");
        }
        t.setSeconds(secondsAndMicro[0]);
        if (secondsAndMicro.length == 2) {
            t.setMicroseconds(secondsAndMicro[1]);
        }

        // Hour 24 is allowed only as 24:00:00 with no fraction.
        if (t.hours == 24 && (t.minutes != 0 || t.seconds != 0 || t.microseconds > 0)) {
            throw new IllegalArgumentException("Illegal value for time: Max is 24:00:00.00000");
        }
        return t;
    }

    @Override
    /**
     * Makes an xs:dateTime object from an XS_Time object.
     * 
     * @return an xs:dateTime object
     */
    public XS_DateTime makeToXS_DateTime() {
        return new XS_DateTime(this.getTimezone(), theTime);
    }

    /**
     * inner classes defines a time (without a date).
     *
     */
    static class Time {

        /**
         * The hours
         */
        private byte hours = 0;
        /**
         * The minutes
         */
        private byte minutes = 0;
        /**
         * The seconds
         */
        private byte seconds = 0;
        /**
         * The fraction-part of the seconds in microseconds precision
         */
        private int microseconds = 0;

        protected Time() {
        }

        /**
         * Copy-contructor
         *
         * @param time a time object
         */
        private Time(Time time) {
            this.hours = time.hours;
            this.minutes = time.minutes;
            this.seconds = time.seconds;
            this.microseconds = time.microseconds;
        }

        /**
         * A time part
         *
         * @param hours the hour (byte) -- note 24:00:00.000 is valid
         * @param minutes the minutes (byte)
         * @param seconds the seconds (byte)
         * @param microseconds the number of microseconds (0-999999)
         */
        protected Time(byte hours, byte minutes, byte seconds, int microseconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            this.microseconds = microseconds;
        }

        /**
         * Sum of hours, minutes and seconds, e.g. 10:20:30 gives 60. Different times can share a
         * seed.
         */
        public long getRandomSeed() {
            return getHours() + getMinutes() + getSeconds();
        }

        protected byte getHours() {
            return hours;
        }

        protected byte getMinutes() {
            return minutes;
        }

        protected byte getSeconds() {
            return seconds;
        }

        protected int getMicroseconds() {
            return microseconds;
        }

        /**
         * The time converted to seconds
         *
         * @return the time as seconds
         */
        protected long toSeconds() {
            // E.g. 01:02:03 gives 3723; microseconds are ignored.
            return getHours() * 3600L + getMinutes() * 60L + getSeconds();
        }

        protected Time copy() {
            return new Time(this);
        }

        protected boolean isMidnight() {
            // True only for hour 24; a Time of 00:00:00 does not count.
            return hours == 24;
        }

        protected String getStringValue() {
            // Hour 24 is printed as 00:00:00 without any fraction.
            if (hours == 24) {
                return "00:00:00";
            }
            return XS_Calendar.make2Digits(hours) + ":"
                    + XS_Calendar.make2Digits(minutes) + ":"
                    + XS_Calendar.make2Digits(seconds) + getMicrosecondsAsString();
        }

        /**
         * Adds a number of microseconds (only whole seconds are taken into account)
         *
         * @param microSeconds the number of microseconds to add.
         * @return carryover to day
         */
        protected long add(long microSeconds) {
            // Microseconds are divided with truncation, so fractions of a second are dropped and
            // the microseconds field is left untouched. Java's % keeps the sign of the dividend,
            // so a negative remainder is lifted by one unit and borrowed from the next field. E.g.
            // 00:00:05 plus -10000000 gives 23:59:55 and returns -1 day. 23:59:50 plus 15000000
            // gives 00:00:05 and returns 1.
            long carryOver = (long) seconds + microSeconds / (long) MaxMicroSeconds;
            seconds = (byte) (carryOver % 60L);
            if (seconds < 0) {
                seconds = (byte) (seconds + 60);
                minutes = (byte) (minutes - 1);
            }
            carryOver = (long) minutes + carryOver / 60L;
            minutes = (byte) (carryOver % 60L);
            if (minutes < 0) {
                minutes = (byte) (minutes + 60);
                hours = (byte) (hours - 1);
            }
            carryOver = (long) hours + carryOver / 60L;
            hours = (byte) (carryOver % 24);
            if (hours < 0) {
                hours = (byte) (24 + hours);
                return (carryOver / 24L) - 1L;
            }
            return carryOver / 24L;
        }

        protected int compare(Time time) {
            // Fields are compared from hours down; only the sign of the result is meaningful.
            int hourDifference = hours - time.hours;
            if (hourDifference != 0) {
                return hourDifference;
            }
            int minuteDifference = minutes - time.minutes;
            if (minuteDifference != 0) {
                return minuteDifference;
            }
            int secondDifference = seconds - time.seconds;
            if (secondDifference != 0) {
                return secondDifference;
            }
            return microseconds - time.microseconds;
        }

        private void setHours(String hours) throws IllegalArgumentException {
            try {
                // Non-numeric text and values outside the byte range fail in Byte.parseByte and
                // are reported below.
                this.hours = Byte.parseByte(hours);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal value for hour in time");
            }
            if (this.hours > 24 || this.hours < 0) {
                throw new IllegalArgumentException("Illegal value for hour in time. Max is 24.");
            }
        }

        private void setMinutes(String minutes) throws IllegalArgumentException {
            try {
                this.minutes = Byte.parseByte(minutes);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal value for minutes in time");
            }
            if (this.minutes > 59 || this.minutes < 0) {
                throw new IllegalArgumentException("Illegal value for minutes in time. Max is 59.");
            }

        }

        private void setSeconds(String seconds) throws IllegalArgumentException {
            try {
                this.seconds = Byte.parseByte(seconds);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal value for seconds in time");
            }
            if (this.seconds > 59 || this.seconds < 0) {
                throw new IllegalArgumentException("Illegal value for seconds in time. Max is 59.");
            }
        }

        private void setMicroseconds(String microseconds) throws IllegalArgumentException {
            try {
                // The digits are read as a decimal fraction and rounded to six places, e.g.
                // "1234567" gives 123456.7, which rounds to 123457. "9999996" would round to
                // 1000000 and is clamped below.
                this.microseconds = (int) Math.round(Double.parseDouble("." + microseconds) * MaxMicroSeconds);
                if (this.microseconds == MaxMicroSeconds) {
                    // rounding must not overflow into the next second
                    this.microseconds = 999999;
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal value for microseconds in time");
            }
        }

        private String getMicrosecondsAsString() {
            // Zero and -1 both produce no fraction at all.
            if (microseconds == -1 || microseconds == 0) {
                return "";
            }
            // Zero-padded to six digits before trailing zeros are stripped, e.g. 134000 gives
            // ".134" and 5 gives ".000005".
            String micro = String.format("%06d", microseconds);
            // strip trailing zeros of the fraction
            while( micro.endsWith("0") ) {
                micro = micro.substring(0,micro.length()-1);
            }
            if (micro.length() != 0) {
                return "." + micro;
            } else {
                return "";
            }
        }
    }
}
