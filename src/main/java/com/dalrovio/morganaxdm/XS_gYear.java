package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import javax.xml.namespace.QName;

/**
 * Class XS_gYear defines the xs:gYear type<br>
 * A gYear consists of an optional '-' followed by at least four digits of the year
 * <p/>
 * No derived information.
 * <p/>
 * No normalisation to UTC
 * 
 * 
 */
public class XS_gYear extends XS_Calendar {
    public static final QName TypeName = new QName( "http://www.w3.org/2001/XMLSchema", "gYear" );

    private Integer theYear;

    /**
     * Copy constructor.
     * 
     * @param year
     */
    public XS_gYear( XS_gYear year ) {
        setTimezone( year.getTimezone() );
        theYear = year.theYear;
    }

    /**
     * Constructor for xs:gYear<br>
     * Allowed format is YYYY or YYYYZ or YYYY(+|-)HH:MM For time zones keep in mind that Z=+00:00
     * 
     * <p/>
     * 
     * @param stringData
     *            The string to be parsed into a xs:gYear
     * @throws XPathException
     *             In case of illegal value or format
     */
    private XS_gYear( String stringData ) throws XPathException {
        try {
            String[] temp = null;
            boolean negative = false;
            // A leading '-' marks a negative year. It is removed before splitting so that the
            // length and digit checks see only digits.
            if ( stringData.startsWith( "-" ) ) {
                negative = true;
                temp = splitTimezoneFromTime( stringData.substring( 1 ) );
            } else {
                temp = splitTimezoneFromTime( stringData );
            }
            if ( temp[1] != null ) {
                parseTimezone( temp[1] );
            }
            // At least four digits. More than four must not start with 0, so "0044" is accepted
            // and "02010" is rejected. A '+' is refused because Integer.parseInt would accept it.
            if ( temp[0].length() < 4 || temp[0].startsWith( "+" ) || ( temp[0].length() > 4 && temp[0].startsWith( "0" ) ) ) {
                throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gYear: Format is 'YYYY'. Value is " + stringData );
            } else {
                checkDigits( temp[0] );
                // NumberFormatException is an IllegalArgumentException. It must be caught here so
                // that a too-large year is reported as FODT0001, not FORG0001 by the outer catch.
                try {
                    theYear = Integer.parseInt( temp[0] );
                } catch ( NumberFormatException e ) {
                    throw new XPathException( ExceptionCode.FODT0001, "Number to big in gYear: " + stringData );
                }
                // The sign is applied after parsing, so "-0044" becomes 44 and then -44.
                if ( negative ) {
                    theYear = Integer.valueOf( theYear.intValue() * -1 );
                }
                // Year zero is refused even with a sign, so "-0000" fails here as well.
                if ( theYear.intValue() == 0 ) {
                    throw new XPathException( ExceptionCode.FORG0001, "Error in value for xs:gYear: 0 not allowed. Value is " + stringData );
                }
            }
        } catch ( IllegalArgumentException e ) {
            throw new XPathException( ExceptionCode.FORG0001, "Error in format for xs:gYear: " + e.getMessage() + ". Value is " + stringData );
        }
    }

    private XS_gYear( int timezone, int year ) {
        setTimezone( timezone );
        theYear = Integer.valueOf( year );
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public String getStringValue() {
        // The sign is written separately, so make4Digits only ever receives the magnitude.
        if ( theYear.intValue() < 0 ) {
            return "-" + make4Digits( theYear.intValue() * -1 ) + getTimezoneXMLValue();
        } else {
            return make4Digits( theYear.intValue() ) + getTimezoneXMLValue();
        }
    }

    @Override
    public Object getValue() {
        return theYear;
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    /**
     * @param value
     * @return XS_gYear
     * @throws XPathException
     */
    public static XS_gYear newInstance( XdmValue value ) throws XPathException {
        if ( value instanceof XS_String || value instanceof XS_UntypedAtomic ) {
            // Trimming comes first because the constructor rejects surrounding blanks. Date and
            // dateTime give their year and keep their timezone.
            return new XS_gYear( value.getStringValue().trim() );
        } else if ( value instanceof XS_DateTime ) {
            XS_DateTime temp = (XS_DateTime) value;
            return new XS_gYear( temp.getTimezone(), temp.getDate().getYear() );
        } else if ( value instanceof XS_Date ) {
            XS_Date temp = (XS_Date) value;
            return new XS_gYear( temp.getTimezone(), temp.getDate().getYear() );
        } else if ( value instanceof XS_gYear ) {
            return new XS_gYear( (XS_gYear) value );
        } else {
            throw new XPathException( ExceptionCode.XPTY0004, "Cannot cast '" + value.getClass().getSimpleName() + "' to xs:gYear" );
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
        // Month and day come from StandardDate; only the year and timezone come from this value.
        return new XS_DateTime( getTimezone(), new XS_Date.Date( theYear.intValue(), StandardDate.getMonth(), StandardDate.getDay() ) );
    }
}
