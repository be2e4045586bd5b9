/*
 * Implements the XPath function parse-ietf-date, turning an IETF-style date string into an
 * xs:dateTime with a timezone, or an empty sequence for empty input. call() splits the text into
 * tokens and walks them with one index, in one of two layouts: day, month, year, time and optional
 * zone, or month, day, time, optional zone and year. parseTime writes hour, minute, second and
 * millisecond into a shared GregorianCalendar and returns any zone text glued to the time, which
 * parseTimezone or parseTimezoneName turns into an offset. Running out of tokens or an invalid
 * calendar field is reported as FORG0010.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_parse_ietf_date implements XPathFunction {
	/**
	 * Function name in the standard XPath functions namespace.
	 */
	private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions","parse-ietf-date");
	/**
	 * One optional string parameter, so call() must handle an empty argument.
	 */
	private static final SequenceType[] TheParTypes = { SequenceType.STRING_ZERO_OR_ONE };
	
	/**
	 * Matched case-insensitively by isDayOfWeek and used only to skip an optional leading token;
	 * the weekday is never checked against the date.
	 */
	private static final String[] DaysOfWeek = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun",
		"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
	};
	/**
	 * The array index is the zero-based value GregorianCalendar.MONTH expects, so "Mar" yields 2;
	 * full month names are not accepted.
	 */
	private static final String[] Months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/**
	 * 3,600,000 ms; shared by parseTimezone and parseTimezoneName, and the largest offset they
	 * build still fits in an int.
	 */
	private static final int hourToMillies = 60 * 60 *1000;
	private static final int minutesToMillies = 60 * 1000;

	@Override
	public QName getName() {
		return TheName;
	}
	
	@Override
	public boolean acceptsArity(int arity, float version) {
		// Only the one-argument form exists, whatever the language version.
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return TheParTypes;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> argTypes) {
		// The result type does not depend on the argument types.
		return SequenceType.DATE_TIME_ZERO_OR_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence arg = args.get(0);
		// Empty input short-circuits before any parsing.
		if (arg.isEmpty()) return EmptySequence.EmptySequence;
		try {
			// Starts at the current instant, but every date and time field is overwritten below
			// before the result is built.
			GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
			// Zero offset is used when no zone follows the time.
			XS_dayTimeDuration timezone = XS_dayTimeDuration.newInstance(0);
			int index = 0;
			// Example: "Wed, 06 Jun 1994 07:29:35 GMT" gives ["Wed,", "06", "Jun", "1994",
			// "07:29:35", "GMT"]; blank input gives an empty list, and get(0) then fails into the
			// format error.
			List<String> strings = split(arg.getStringValue());
			String string = strings.get(index);
			//Day of Week can be abbreviated with comma, short name or full name
			if (string.matches("[A-Za-z]+") && isDayOfWeek(string)) { index++; string = strings.get(index); }
			else if (string.matches("[A-Za-z]+,") && isDayOfWeek(string.substring(0,string.length()-1))) {
				// An unknown word is not skipped; it stays current and is later rejected by
				// parseMonth.
				index++; string = strings.get(index);
			}
			//If string starts with a digit, we have the "dd-mon-yyyy hh:mm" format
			if (string.matches("[0-9]+")) {
				//Day in month; range 01-31
				cal.set(GregorianCalendar.DATE,parseDayInMonth(string));
				// Each advance can run past the last token, so truncated input lands in the
				// IndexOutOfBoundsException handler.
				index++; string = strings.get(index);
				// Hyphens are their own tokens, so "06-Jun-94" reads as "06", "-", "Jun", "-",
				// "94".
				if (string.equals("-")) { index++; string = strings.get(index); }
				//Name of month (short abbreviation)
				cal.set(GregorianCalendar.MONTH, parseMonth(string));
				index++; string = strings.get(index);
				if (string.equals("-")) { index++; string = strings.get(index); }
				//year; two or four digits, two digits meaning 19xx
				cal.set(GregorianCalendar.YEAR, parseYear(string));
				// The time token is mandatory. The date is already set, so a 24:00 time rolls into
				// the correct next day.
				index++; string = strings.get(index);
				//time of day; format is hh:mm or hh:mm:ss
				String timezoneString = parseTime(string,cal);
				// Zone text glued to the time, such as "+0100" from "07:29+0100"; sign 0 lets
				// parseTimezone read a sign or a name.
				if (timezoneString != null) timezone = parseTimezone(timezoneString,0);
				else if (index+1 < strings.size()) {
					// split turns any hyphen into a token, so "07:29-0500" arrives as "07:29",
					// "-", "0500" and is parsed with sign -1, giving minus five hours.
					index++; string = strings.get(index);
					if (string.equals("-")) { index++; string = strings.get(index); timezone = parseTimezone(string,-1); }
					else timezone = parseTimezone(string,0);
				}
			}
			else {
				//Name of month (short abbreviation)
				cal.set(GregorianCalendar.MONTH, parseMonth(string));
				// Second layout, e.g. "Wed Jun 06 07:29:35 1994": month, day, time, optional zone,
				// then year last.
				index++; string = strings.get(index);
				if (string.equals("-")) { index++; string = strings.get(index); }
				cal.set(GregorianCalendar.DATE,parseDayInMonth(string));
				index++; string = strings.get(index);
				//time of day; format is hh:mm or hh:mm:ss
				String timeString = string;
				// The clone only validates the time and reports a glued zone, so a 24:00 day
				// rollover is not applied while the year is still unset.
				String timezoneString = parseTime(timeString,(GregorianCalendar)cal.clone());
				if (timezoneString != null) {
					timezone = parseTimezone(timezoneString,0);
					// After a glued zone, the next token must be the year.
					index++; string = strings.get(index);
				}
				else {
					index++; string = strings.get(index);
					// A hyphen means a negative numeric zone; two advances then reach the year. A
					// token starting with a digit is taken as the year, with no zone.
					if (string.equals("-")) { index++; timezone = parseTimezone(strings.get(index),-1); index++; string = strings.get(index); }
					else if (string.charAt(0) < '0' || string.charAt(0) > '9') { timezone = parseTimezone(string,0); index++; string = strings.get(index); }
				}
				//year; two or four digits, two digits meaning 19xx
				cal.set(GregorianCalendar.YEAR, parseYear(string));
				// The time is applied once the year is known, so a 24:00 rollover uses that year.
				parseTime(timeString,cal);
			}
			// From here the calendar rejects out-of-range fields, such as day 31 in February, with
			// IllegalArgumentException, which becomes FORG0010 below.
			cal.setLenient(false);
			XS_DateTime result = XS_DateTime.create(cal);
			// The parsed offset is attached to the result separately from the calendar.
			result.setTimezone(timezone);
			return result;
		}
		catch(IndexOutOfBoundsException indexOutOfBounds) {
			// Any read past the last token ends up here as a generic format error.
			throw new XPathException(ExceptionCode.FORG0010, "Illegal format.");
		}
		catch(IllegalArgumentException illegalArg) {
			throw new XPathException(ExceptionCode.FORG0010,"Illegal date: " + illegalArg.getMessage());
		}
	}

	//Split on whitespace; hyphens become separate tokens
	private List<String> split(String input) {
		// Padding each hyphen with spaces makes it a separate token. Splitting on single
		// whitespace characters leaves empty strings for runs of spaces, and those are dropped
		// below. "+" is not split, so "+0100" stays glued to its neighbour.
		String[] s = input.replaceAll("-", " - ").split("\\s");
		List<String> result = new ArrayList<String>(s.length);
		for (int i = 0; i < s.length; i++) {
			s[i] = s[i].trim();
			// Drops empties from leading or repeated whitespace.
			if (s[i].length() == 0) continue;
			result.add(s[i]);
		}
		return result;
	}
	
	/**
	 * Case-insensitive, so "wednesday" and "WED" both match.
	 */
	private boolean isDayOfWeek(String name) {
		for (int i = 0; i < DaysOfWeek.length; i++)
			if (DaysOfWeek[i].compareToIgnoreCase(name) == 0) return true;
		return false;
	}

	/**
	 * Rejects more than two characters; day ranges such as 0 or 32 are left for the non-lenient
	 * calendar.
	 */
	private int parseDayInMonth(String category) throws XPathException {
		if (category.length() > 2) throw new XPathException(ExceptionCode.FORG0010,"Illegal value for day in month: Too many digits.");
		try { return Integer.parseInt(category); } catch(NumberFormatException illegalNumber) {
			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for day in month: " + category);
		}
	}
	
	/**
	 * Linear case-insensitive search; "jun" returns 5.
	 */
	private static int parseMonth(String category) throws XPathException {
		for (int i = 0; i < Months.length; i++)
			if (Months[i].compareToIgnoreCase(category) == 0) return i;
		throw new XPathException(ExceptionCode.FORG0010,"Illegal name for month: " + category); 
	}

	/**
	 * Only two or four digits are accepted, and two digits always mean 19xx: "94" gives 1994,
	 * while "194" is rejected.
	 */
	private static final int parseYear(String category) throws XPathException {
		if (!category.matches("[0-9]+")) throw new XPathException(ExceptionCode.FORG0010,"Illegal value for year: " + category); 
		try {
			if (category.length() == 2) {
				int year = 1900 + Integer.parseInt(category);
				return year; 
			} 
			else if (category.length() == 4) return Integer.parseInt(category);
			else throw new XPathException(ExceptionCode.FORG0010,"Illegal value for year (either 2 or 4 digits), but found; " + category); 
		} catch(NumberFormatException illegalNumber) {
			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for year: " + category);
		}
	}
	
    /**
     * Returns trailing zone text glued to the time, or null, and always sets HOUR_OF_DAY, MINUTE,
     * SECOND and MILLISECOND on cal.
     */
    private static final String parseTime(String category, GregorianCalendar cal) throws XPathException {
		int hours;
		String zone = null;
		
        //Format is hh:mm or hh:mm:ss
        String[] result = category.split(":", 3);
        // The limit of 3 keeps extra colons inside the third part, so a zone such as "+01:00"
        // after seconds stays in one piece.
        if (result.length != 2 && result.length != 3) throw new XPathException(ExceptionCode.FORG0010,"Illegal value for time: 00:00 or 00:00:00 expected."); 
        //Parse hours
        if (!result[0].matches("[0-9]+")) throw new XPathException(ExceptionCode.FORG0010,"Illegal value for hours: Digits expected."); 
        // Only the digit count is checked here; the hour range is left to setHourAndMinutes and
        // the calendar.
        if (result[0].length() != 1 && result[0].length() != 2) throw new XPathException(ExceptionCode.FORG0010,"Illegal value for hours: One or two digits expected."); 
        try { hours = Integer.parseInt(result[0]); }
		catch(ArrayIndexOutOfBoundsException | NumberFormatException illegalNumber) {
			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for hours: " + result[0]);
		}
        //Parse minutes, possibly followed directly by a timezone
        if (result[1].matches("[0-9][0-9]")) {
        	// Plain two-digit minutes with nothing after them.
        	try { setHourAndMinutes(cal, hours, Integer.parseInt(result[1])); }
        	catch(ArrayIndexOutOfBoundsException | NumberFormatException illegalNumber) {
    			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for minutes: " + result[1]);
        	}
        }
        else if (result[1].matches("[0-9][0-9](.)+")) {
        	zone = result[1].split("[0-9][0-9]", 2)[1];
        	String minutesStr = result[1].substring(0, result[1].length()-zone.length());
        	zone = category.substring(result[0].length() + 1 + minutesStr.length());
        	try {
        		setHourAndMinutes(cal, hours, Integer.parseInt(minutesStr)); 
        		// A zone glued to the minutes means there are no seconds, so they are zeroed.
        		cal.set(GregorianCalendar.SECOND, 0);
        		cal.set(GregorianCalendar.MILLISECOND, 0);
        	}
        	catch(ArrayIndexOutOfBoundsException | NumberFormatException illegalNumber) {
    			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for minutes: " + result[1]);
        	}
        }
        else
			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for minutes: " + result[1]); 
        
        //Parse seconds if present
        if (result.length == 3 && zone == null) {
        	// Plain two-digit seconds.
        	if (result[2].matches("[0-9][0-9]")) {
        		try {
        			cal.set(GregorianCalendar.SECOND, Integer.parseInt(result[2]));
        			cal.set(GregorianCalendar.MILLISECOND, 0);
        		}
    			catch(ArrayIndexOutOfBoundsException | NumberFormatException illegalNumber) {
        			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for seconds: " + result[2]);
        		}
        	}
        	else if (result[2].matches("[0-9][0-9](\\.[0-9]+)?")) {
        		try {
        			cal.set(GregorianCalendar.SECOND, Integer.parseInt(result[2].substring(0, 2)));
        			//Fraction of a second, scaled to milliseconds
        			cal.set(GregorianCalendar.MILLISECOND, Integer.parseInt((result[2].substring(3) + "00").substring(0, 3)));
        		}
        		catch(ArrayIndexOutOfBoundsException | NumberFormatException illegalNumber) {
        			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for seconds: " + result[2]);
        		}
            }
        	else if (result[2].matches("[0-9][0-9][+|-|[A-Za-z]](.)+")) {
            	zone = result[2].substring(2);
            	String seconds = result[2].substring(0, 2);
        		try {
        			cal.set(GregorianCalendar.SECOND, Integer.parseInt(seconds));
        			cal.set(GregorianCalendar.MILLISECOND, 0);
        		}
    			catch(ArrayIndexOutOfBoundsException | NumberFormatException illegalNumber) {
        			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for seconds: " + result[2]);
        		}
            }
        	else if (result[2].matches("[0-9][0-9](\\.[0-9]+)?(.)+")) {
        		// Seconds with an optional fraction, then a zone: "35.25EST" gives zone "EST", 35
        		// seconds and 250 ms.
        		zone = result[2].split("[0-9][0-9](\\.[0-9]+)?", 2)[1];
        		String seconds = result[2].substring(0, result[2].length()-zone.length());
        		try {
        			cal.set(GregorianCalendar.SECOND, Integer.parseInt(seconds.substring(0,2)));
        			//Fraction of a second, scaled to milliseconds
        			cal.set(GregorianCalendar.MILLISECOND, Integer.parseInt((seconds.substring(3) + "00").substring(0, 3)));
        		}
        		catch(ArrayIndexOutOfBoundsException | NumberFormatException illegalNumber) {
        			throw new XPathException(ExceptionCode.FORG0010,"Illegal value for seconds: " + result[2]);
            	}
        	}
        	else
        		throw new XPathException(ExceptionCode.FORG0010,"Illegal format of time: " + category); 
        }
        else {
        	// Without a seconds part, seconds and milliseconds are zero.
        	cal.set(GregorianCalendar.SECOND, 0);
        	cal.set(GregorianCalendar.MILLISECOND, 0);
        }
        // Null tells call() that any zone must come as a separate token.
        return zone;
	}
    
	private static final void setHourAndMinutes(GregorianCalendar cal, int hours, int minutes) {
		// 24:00 becomes midnight of the following day by adding one day to the date already in
		// cal; other hour values pass through unchanged.
		if (hours == 24 && minutes == 0) {
			cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
			cal.set(GregorianCalendar.MINUTE,0);
			cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		else {
			cal.set(GregorianCalendar.HOUR_OF_DAY, hours);
			cal.set(GregorianCalendar.MINUTE,minutes);
		}
	}

	/**
	 * A sign of 0 lets an explicit sign or a name decide; -1 comes from a preceding hyphen token.
	 * It accepts one or two hour digits, an optional colon and up to two minute digits.
	 */
	private static final XS_dayTimeDuration parseTimezone(String category, int sign) throws XPathException {
		int position = 0;
        String hourOffsetString = null, minuteOffsetString = null;
        boolean colon = false;
        
        //If sign = 0; we might also have a timezone name
        if (sign == 0 && category.charAt(0) != '+' && category.charAt(0) != '-') {
        	return parseTimezoneName(category);
        }
        
        if (category.charAt(0) == '-') { sign = -1; position = 1; }
        else if (category.charAt(0) == '+') { sign = 1; position = 1; }
        
        // A bare "+" raises FORG0010 instead of failing on substring.
        checkChar(position,category);
        hourOffsetString = category.substring(position,position+1); position++;
        // The second hour character is any non-colon character; a non-digit fails in parseInt and
        // becomes FORG0010.
        if (position < category.length() && category.charAt(position) != ':') {
            hourOffsetString += category.substring(position,position+1); 
        	position++;
        }
        if (position < category.length() && category.charAt(position) == ':') { position++; colon = true; }
        if (position < category.length() && category.charAt(position) >= '0' && category.charAt(position) <= '9') {
        	minuteOffsetString = category.substring(position, position+1); position++;
            if (position < category.length() && category.charAt(position) >= '0' && category.charAt(position) <= '9')
               	minuteOffsetString += category.substring(position, position+1);
        }
        
        try {
        	// Without a colon, "+530" first reads hours "53" and minutes "0"; this shifts a digit
        	// to give 5 hours 30 minutes.
        	if (!colon && hourOffsetString.length() == 2 && minuteOffsetString != null && minuteOffsetString.length() == 1) {
        		minuteOffsetString = hourOffsetString.substring(1) + minuteOffsetString;
        		hourOffsetString = hourOffsetString.substring(0,1);
        	}
        	else if (colon && minuteOffsetString != null && minuteOffsetString.length() != 2) 
            	throw new XPathException(ExceptionCode.FORG0010,"Illegal format of timezone: Minute offset must contain two digits.");
        	
            int hourOffset = Integer.parseInt(hourOffsetString);
            int minuteOffset = 0;
            if (minuteOffsetString != null) minuteOffset = Integer.parseInt(minuteOffsetString);
            // Caps offsets at 14:59 in either direction.
            if (hourOffset >= 15)
            	throw new XPathException(ExceptionCode.FORG0010,"Illegal format of timezone: Value of hour offset not allowed.");
            if (minuteOffset > 59)
               	throw new XPathException(ExceptionCode.FORG0010,"Illegal format of timezone: Value of minute offset not allowed.");
            
            // Example: "+0530" gives (5 * 3600000 + 30 * 60000) * 1 = 19800000 ms; "0500" with
            // sign -1 gives -18000000.
            return XS_dayTimeDuration.newInstance((hourOffset*hourToMillies+minuteOffset*minutesToMillies)*sign);
        }
        catch(NumberFormatException illegalNumber) {
        	throw new XPathException(ExceptionCode.FORG0010,"Illegal format of timezone: " + category);
        }
	}
   
    /**
     * Reports a zone that ends where a digit is required.
     */
    private static void checkChar(int position, String category) throws XPathException {
        if (position >= category.length()) 
            throw new XPathException(ExceptionCode.FORG0010,"Illegal format of timezone: " + category);
    }

	private static final XS_dayTimeDuration parseTimezoneName(String timezone) throws XPathException {
		// Upper-casing makes the name lookup case-insensitive; each name maps to a fixed
		// whole-hour offset.
		String timezoneUC = timezone.toUpperCase();
		//UT, UTC and GMT
		if ("UT".equals(timezoneUC) || "UTC".equals(timezoneUC) || "GMT".equals(timezoneUC))
			return XS_dayTimeDuration.newInstance(0);
		if ("EST".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-5*hourToMillies); //USA Eastern Std Time 
		if ("EDT".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-4*hourToMillies); //USA Eastern Summer Time
		if ("CST".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-6*hourToMillies); //USA Central Std Time 
		if ("CDT".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-5*hourToMillies); //USA Central Summer Time
		if ("MST".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-7*hourToMillies); //USA Mountain Std Time 
		if ("MDT".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-6*hourToMillies); //USA Mountain Summer Time
		if ("PST".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-8*hourToMillies); //USA Pacific Std Time 
		if ("PDT".equals(timezoneUC)) return XS_dayTimeDuration.newInstance(-7*hourToMillies); //USA Pacific Summer Time
		throw new XPathException(ExceptionCode.FORG0010,"Unknown timezone: " + timezone);
	}
}
