/*
 * Represents an xs:dateTime value as a date part and a time part kept in an inner holder, while
 * the timezone lives in the XS_Calendar superclass and is set through setTimezone. Values are
 * built from lexical text split at 'T', from casts of dates or date-times in newInstance, or from
 * a GregorianCalendar or epoch milliseconds in create. Arithmetic copies first and then changes
 * the copy through addDuration, which moves the time of day and carries the overflow into the
 * date. adjustToZ, diff and asFileTime build on that step to bring values to offset zero.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigDecimal;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;

public class XS_DateTime extends XS_Calendar
{

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "dateTime");

    // Actual data type
    private class DateTime
    {
        private XS_Time.Time time;
        private XS_Date.Date date;
    }

    private DateTime theDateTime = new DateTime();

    /**
     * Accepts only text with exactly one 'T' and nonempty text on both sides, so input with no 'T'
     * or a second 'T' fails with FORG0001; the date half is parsed by XS_Date and the time half,
     * including any zone suffix, by XS_Time, whose timezone becomes this value's timezone.
     */
    private XS_DateTime(String value) throws XPathException
    {
        String[] p = value.split("T");
        if (p.length != 2 || p[0].length() == 0 || p[1].length() == 0) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Error in format for xs:dateTime. Value is " + value);
        }
        theDateTime.date = new XS_Date(p[0]).getDate();
        XS_Time xs = new XS_Time(p[1]);
        setTimezone(xs.getTimezone());
        theDateTime.time = xs.getTime();
    }

    /**
     * Copies the date and time parts so that addDuration can later change the new value without
     * touching src.
     */
    public XS_DateTime(XS_DateTime src)
    {
        setTimezone(src.getTimezone());
        theDateTime.time = src.getTime().copy();
        theDateTime.date = src.getDate().copy();
    }

    @Override
    public QName getTypeName()
    {
        return TypeName;
    }

    protected XS_DateTime(int tz, XS_Date.Date date)
    {
        this(tz, date, new XS_Time.Time());
    }
    
    protected XS_DateTime(int tz, XS_Time.Time time)
    {
        this(tz, XS_Calendar.StandardDate, time);
    }
    
    /**
     * Stores the given date and time objects directly, so a caller passing another value's parts
     * shares them with it; copy() passes copies instead.
     */
    public XS_DateTime(int tz, XS_Date.Date date, XS_Time.Time time)
    {
        setTimezone(tz);
        theDateTime.time = time;
        theDateTime.date = date;
    }

    /**
     * adjustToZ() without a context leaves a value that has no zone unadjusted, so its string may
     * lack the zone that Instant.parse needs, and the parse then throws DateTimeParseException.
     */
    public FileTime asFileTime() throws DateTimeParseException
    {
        return FileTime.from(Instant.parse(adjustToZ().getStringValue()));
    }

    @Override
    public String getStringValue()
    {
        // A midnight time is written by moving the calendar date forward one day and printing the
        // time as T00:00:00.
        if (theDateTime.time.isMidnight()) {
            GregorianCalendar g = theDateTime.date.toCalendar();
            g.add(GregorianCalendar.DAY_OF_WEEK, 1);
            XS_Date xd = new XS_Date(XS_Calendar.NoTimeZone, g);
            return (xd.getStringValue() + "T00:00:00" + getTimezoneXMLValue());
        }
        return (theDateTime.date.getStringValue() + "T" + theDateTime.time.getStringValue() + getTimezoneXMLValue());
    }

    protected XS_Time.Time getTime()
    {
        return theDateTime.time;
    }

    protected XS_Date.Date getDate()
    {
        return theDateTime.date;
    }

    @Override
    public Object getValue()
    {
        return theDateTime;
    }

    @Override
    public boolean isOrdered()
    {
        return true;
    }

    public static XS_DateTime newInstance(XdmValue a) throws XPathException
    {
        if (a instanceof XS_String || a instanceof XS_UntypedAtomic) {
            return new XS_DateTime(a.getStringValue().trim());
        }
        if (a instanceof XS_Date) {
            XS_Date xd = (XS_Date)a;
            return new XS_DateTime(xd.getTimezone(), xd.getDate());
        }
        if (a instanceof XS_DateTime) {
            return new XS_DateTime((XS_DateTime)a);
        }
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot cast '" + a.getClass().getSimpleName() + "' to xs:dateTime");
    }

    public static Class<? extends XS_AnyType> getRestrictionBase()
    {
        return XS_AnyAtomicType.class;
    }

    public long getRandomSeed()
    {
        return theDateTime.date.getRandomSeed() + theDateTime.time.getRandomSeed();
    }

    @Override
    public XS_DateTime makeToXS_DateTime()
    {
        // The new value shares its date and time objects with this one, because the constructor it
        // calls does not copy them.
        return new XS_DateTime(getTimezone(), getDate(), getTime());
    }

    public XS_Date makeToXS_Date()
    {
        return new XS_Date(getTimezone(), getDate());
    }

    public XS_Time makeToXS_Time()
    {
        return new XS_Time(getTimezone(), getTime());
    }

    /**
     * Orders by date first and by time only on a tie; timezones are not adjusted here.
     */
    protected int compare(XS_DateTime a) throws XPathException
    {
        int r = theDateTime.date.compare(a.theDateTime.date);
        if (r != 0) 
        {
            return r;
        }
        return theDateTime.time.compare(a.theDateTime.time);
    }

    public XS_DateTime adjustToZ()
    {
        return adjustToZ(null);
    }
    
    private XS_DateTime adjustToZ(DynamicXQueryContext context)
    {
        // Works on a copy so that the receiver keeps its own offset.
        XS_DateTime dt = copy();
        
        // Already at offset zero
        if (dt.getTimezone() == 0) 
        {
            return dt;
        };

        XS_Duration.Duration du = null;
        // A value with no zone takes the context's implicit timezone; with no context it is
        // returned unchanged.
        if (!dt.hasTimezone()) 
        {
            if (context != null) 
            {
                du = context.getImplicitTimezone().getDuration();
            }
        } 
        else 
        {
            du = dt.getTimezoneAsDuration();
        }
        if (du == null) 
        {
            return dt;
        }
        // Subtracting the offset turns local time into UTC, e.g. 10:00 at +02:00 gets a duration
        // of minus two hours and becomes 08:00 before the zone is set to 0.
        du.negate();
        dt.addDuration(du);

        dt.setTimezone(0);
        return dt;
    }

    protected void addDuration(XS_Duration.Duration du)
    {
        int mon = du.getMonths();
        // Seconds and the microsecond part are folded into one long, scaled by
        // XS_Time.MaxMicroSeconds, and both it and the months take the duration's sign.
        long sec = du.getSeconds() * XS_Time.MaxMicroSeconds + du.getMicroseconds();

        if (du.isNegative()) 
        {
            mon *= -1;
            sec *= -1;
        }
        // Time.add applies the signed amount to the time of day, and its result is added to the
        // calendar as whole days after the months.
        long usec = getTime().add(sec);

        GregorianCalendar c = getDate().toCalendar();
        // Months go in before days, so the 31st of a month plus one month is first clamped by
        // GregorianCalendar to the shorter month's last day.
        c.add(GregorianCalendar.MONTH, mon);
        c.add(GregorianCalendar.DATE, (int )usec);

        theDateTime.date = new XS_Date.Date(c);
    }

    public XS_DateTime copy()
    {
        return new XS_DateTime(getTimezone(), getDate().copy(), getTime().copy());
    }

    public static XS_DateTime addDuration(XS_DateTime a, XS_Duration d)
    {
        XS_DateTime r = a.copy();
        r.addDuration(d.getDuration());
        return r;
    }

    public static XS_DateTime subDuration(XS_DateTime a, XS_Duration d)
    {
        XS_DateTime r = a.copy();
        XS_Duration.Duration du = d.getDuration();
        // Subtraction reuses addDuration by negating the duration taken from d.
        du.negate();
        r.addDuration(du);
        return r;
    }

    public static XS_DateTime create(long epochMilli)
    {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(epochMilli);
        return create(c);
    }

    public static XS_DateTime create(GregorianCalendar c)
    {
        XS_Date.Date date = new XS_Date.Date(c);
        // Milliseconds are scaled by 10000 into the time's fractional unit.
        XS_Time.Time time = new XS_Time.Time((byte )c.get(GregorianCalendar.HOUR_OF_DAY),
                (byte )c.get(GregorianCalendar.MINUTE), (byte )c.get(GregorianCalendar.SECOND),
                c.get(GregorianCalendar.MILLISECOND) * 10000);
        int tzo = c.get(GregorianCalendar.ZONE_OFFSET);
        // ZONE_OFFSET excludes daylight saving, so the DST amount is added while the calendar's zone
        // is in DST.
        if (c.getTimeZone().inDaylightTime(new Date(c.getTimeInMillis()))) 
        {
            tzo += c.getTimeZone().getDSTSavings();
        }
        // The offset in milliseconds becomes minutes, e.g. a +1h zone in DST gives 3600000 +
        // 3600000 ms, which is 120 minutes.
        return new XS_DateTime((tzo) / 60 / 1000, date, time);
    }

    public static XS_DateTime getCurrentDateTime()
    {
        return create(System.currentTimeMillis());
    }

    public static XS_dayTimeDuration diff(XS_DateTime a, XS_DateTime b, DynamicXQueryContext context)
    {
        XS_DateTime ca = a.copy();
        XS_DateTime cb = b.copy();

        // If either side has a zone, both are brought to UTC, with the context supplying the
        // implicit zone for a side that has none; if neither has a zone, the local values are
        // compared as they stand.
        if (ca.hasTimezone() || cb.hasTimezone()) 
        {
            ca = ca.adjustToZ(context);
            cb = cb.adjustToZ(context);
        }
        // Each side becomes Julian seconds of its date plus seconds of its time; longValue drops
        // any fractional second in the difference.
        long r = ca.makeToXS_Date().toJulianSeconds().add(new BigDecimal(ca.getTime().toSeconds())).subtract(
                cb.makeToXS_Date().toJulianSeconds().add(new BigDecimal(cb.getTime().toSeconds()))).longValue();

        boolean neg = false;
        if (r < 0) 
        {
            r = -r;
            neg = true;
        }
        // The magnitude is stored as seconds with zero months and the sign as a flag, e.g. a
        // 30-second gap on the same day gives a positive 30-second duration.
        XS_Duration.Duration d = new XS_Duration.Duration(neg, 0, r);

        return new XS_dayTimeDuration(d);
    }
}
