/*
 * Implements fn:format-dateTime. call turns the 2-argument form into the 5-argument form by
 * passing empty sequences, and formatDateTime handles an empty date or picture. Otherwise
 * formatCalendar resolves the language, calendar QName and place, checks the calendar, then walks
 * the picture with PictureParser, which yields literal strings and VariableMarker objects. Each
 * marker goes to extract, which dispatches on the component letter to fractional-second, timezone,
 * era, name or integer formatting, and most numerals are delegated to FN_format_integer.
 * PictureParser keeps a cursor, so getToken must be called repeatedly until it returns null.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.FODF1310;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.FOFD1340;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Calendar;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_language;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.local.Localizer;
import com.dalrovio.morganaxpath.local.NumberAwareLocalizer;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.unicode.UnicodeString;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Function: fn:format-dateTime
 */
public class FN_format_dateTime implements XPathFunction {

    // sorted, searched with Arrays.binarySearch
    private static final String[] KNOWN_CALENDARS = {
        "AD", "AH", "AM", "AME", "AP", "AS", "BE", "CB", "CE", "CL",
        "CS", "EE", "FE", "ISO", "JE", "KE", "KY", "ME", "MS", "NS",
        "OS", "RS", "SE", "SH", "SS", "TE", "VE", "VS"};

    // Components oc a xs:date which have a fixed presentation modifier if
    // prim-mod is not explicitlt specifiede
    private static final String OutputableByNameComponents = "MF";

    /**
     * The function's QName, in the standard functions namespace, as returned by getName.
     */
    private static final QName TheName =
            new QName("http://www.w3.org/2005/xpath-functions",
                    "format-dateTime");

    /**
     * Parameter types in argument order: an optional xs:dateTime, a required picture string, then
     * optional language, calendar and place strings; the 2-argument form uses only the first two
     * entries.
     */
    private static final SequenceType TheParameters[] = {
            SequenceType
                    .makeSequenceType(XS_DateTime.class, ZERO_OR_ONE),
            SequenceType.STRING_ONE,
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.STRING_ZERO_OR_ONE};

    @Override
    public boolean acceptsArity(int arity, float version) {
        // Only the 2- and 5-argument forms exist, whatever the language version.
        return arity == 2 || arity == 5;
    }

    @Override
    public XdmSequence call(List<XdmSequence> arguments,
            DynamicXQueryContext runtimeContext) throws XPathException {
        // The missing language, calendar and place become empty sequences, which the getLanguage
        // and getCalendar helpers replace with the configuration defaults.
        if (arguments.size() == 2) {
            return formatDateTime(arguments.get(0), arguments.get(1),
                    EmptySequence.EmptySequence, EmptySequence.EmptySequence,
                    EmptySequence.EmptySequence, runtimeContext);
        } else {
            return formatDateTime(arguments.get(0), arguments.get(1),
                    arguments.get(2), arguments.get(3), arguments.get(4),
                    runtimeContext);
        }
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        // The result depends only on the arguments, never on the focus.
        return false;
    }

    private XdmSequence formatDateTime(XdmSequence dateTime,
            XdmSequence pictureSeq, XdmSequence language,
            XdmSequence calendar, XdmSequence place,
            DynamicXQueryContext context) throws XPathException {
        // An empty date gives an empty sequence before the picture is examined, which is why the
        // declared result type allows zero items.
        if (dateTime.isEmpty()) {
            return EmptySequence.EmptySequence;
        }
        XdmSequence result;
        String picture;
        // The picture parameter is declared STRING_ONE, so there is exactly one item to read; an
        // empty picture yields the zero-length string without touching the date.
        if (pictureSeq.get(1).getStringValue().length() == 0) {
            result = XS_String.EMPTY_STRING;
        } else {
            picture = pictureSeq.get(1).getStringValue();
            result =
                    formatCalendar((XS_Calendar) dateTime.get(1), picture, language,
                            calendar, place, context);
        }
        return result;
    }

    /**
     * Resolves the calendar argument to a QName. Empty means the configured default, as a
     * no-namespace name. "Q{uri}local" is read as an EQName, and "prefix:local" is resolved
     * through the statically known namespaces. Example: "Q{}AD" gives an empty namespace, so the
     * result is the no-namespace QName "AD".
     */
    private final static QName getCalendar(XdmSequence calendarName,
            DynamicXQueryContext context) throws XPathException {
        if (calendarName.isEmpty()) {
            return new QName(context.getConfiguration().getDefaultCalendar());
        }
        final String c = calendarName.first().getStringValue();
        if (c.startsWith("Q{")) {
            // Without a closing brace the EQName cannot be split into namespace and local part.
            int m = c.indexOf('}');
            if (m == -1) {
                throw new XPathException(FOFD1340, "Illegal EQName as "
                        + "calendar name: '" + c + "'.");
            }
            String ns = c.substring(2, m);
            String local = c.substring(m + 1);
            // "Q{}" means no namespace, which the formatter treats as a built-in calendar
            // designator.
            if (ns.length() == 0) {
                return new QName(local);
            } else {
                return new QName(ns, local);
            }
        } else {
            // A name without a colon yields one part and becomes a no-namespace QName, i.e. a
            // built-in designator such as "AD" or "ISO".
            String[] qn = c.split("\\:");
            if (qn.length == 1) {
                return new QName(qn[0]);
            } else {
                String uri =
                        context.getStaticContext().getStaticallyKnownNamespaces()
                                .getNamespaceForPrefix(qn[0]);
                // An undeclared prefix is a dynamic error rather than a fallback.
                if (uri == null) {
                    throw new XPathException(FOFD1340, "Unknown prefix "
                            + "in calendar name: '" + c + "'.");
                }
                return new QName(uri, qn[1], qn[0]);
            }
        }
    }

    /**
     * Returns the language code to pass to the localizers. An argument that fails xs:language
     * construction does not raise an error; it silently falls back to the configured default
     * language, exactly like an empty argument.
     */
    private final static String getLanguage(XdmSequence language,
            DynamicXQueryContext context) {
        if (language.isEmpty()) {
            return context.getConfiguration().getDefaultLanguage();
        } else {
            try {
                // xs:language will do all sort of tests on the argument
                return XS_language.newInstance((XdmValue) language.first())
                        .getStringValue();
            } catch (XPathException e) {
                return context.getConfiguration().getDefaultLanguage();
            }
        }
    }

    private final static String getPlace(XdmSequence place,
            DynamicXQueryContext context) {
        return "us";
    }

    /**
     * Package-level entry point taking the raw optional arguments; it resolves language, calendar
     * and place into plain values and forwards to the private overload that does the work.
     */
    final static XdmSequence formatCalendar(XS_Calendar calendar,
            String picture, XdmSequence language, XdmSequence calendarName,
            XdmSequence place, DynamicXQueryContext context)
            throws XPathException {
        return formatCalendar(calendar, picture, getLanguage(language, context),
                getCalendar(calendarName, context), getPlace(place, context),
                context);
    }

    /**
     * Checks the calendar first, because any "[Calendar: ...]" notice must lead the output, and
     * then appends one piece of text per picture token.
     */
    private final static XdmSequence formatCalendar(XS_Calendar calendar,
            String picture, String language, QName calendarName, String place,
            DynamicXQueryContext context) throws XPathException {
        StringBuilder result = new StringBuilder();
        // A calendar in a namespace is not checked further; the output only gains a prefix naming
        // the default calendar, and the date is formatted exactly as for the default calendar.
        if (calendarName.getNamespaceURI().length() != 0) {
            result.append("[Calendar: "
                    + context.getConfiguration().getDefaultCalendar() + "]");
        } else { // "built in" calendar
            String defaultCal =
                    context.getConfiguration().getDefaultCalendar();
            // The default calendar and "ISO" pass silently. Another known designator, e.g. "AH"
            // when the default is "AD", is found by binarySearch, so the output starts "[Calendar:
            // AD]". An unknown no-namespace name throws FOFD1340.
            if (!calendarName.getLocalPart().equals(defaultCal) &&
                    !calendarName.getLocalPart().equals("ISO")) {
                // binarySearch is correct only while KNOWN_CALENDARS stays in sorted order; new
                // designators must be inserted in place.
                if (Arrays.binarySearch(KNOWN_CALENDARS,
                        calendarName.getLocalPart()) >= 0) {
                    result.append("[Calendar: " + defaultCal + "]");
                } else {
                    throw new XPathException(FOFD1340, "");
                }
            }
        }
        // Tokens are either a VariableMarker, formatted against the date, or a String of literal
        // text, which is copied after collapsing "]]" to "]"; for example, the picture "[[x]]"
        // prints "[x]".
        PictureParser pp = new PictureParser(picture);
        Object ot = pp.getToken();
        while (ot != null) {
            if (ot instanceof VariableMarker) {
                result.append(extract((VariableMarker) ot, calendar, language,
                        context));
            } else {
                // HACK: avoid sequences like [[[, only [[
                // Every "]]" in the literal token is reduced to "]".
                result.append(ot.toString().replace("]]", "]"));
            }
            // Advance the parser; getToken returns null once the cursor has passed the end of the
            // picture.
            ot = pp.getToken();
        }
        return new XS_String(result.toString());
    }

    /**
     * Formats month or day-of-week names. It takes the full name, switches to the abbreviation
     * when maxWidth is smaller, and truncates if that is still too long. It then pads up to
     * minWidth and applies the case of "N" or "n"; "Nn" keeps the localizer's casing. Example:
     * "September" with maxWidth 3 becomes the abbreviation, cut to at most three characters.
     */
    private final static String formatWithLetters(final int component,
            final VariableMarker marker, Localizer l) {
        String r = "";
        String s;
        if (marker.componentSpecifier == 'M') {
            s = l.getNameOfMonth(component);
            if ((marker.maxWidth != -1) && (marker.maxWidth < s.length())) {
                s = l.getNameOfMonthAbbr(component);
            }
        } else { // 'F'
            s = l.getNameOfDay(component);
            if ((marker.maxWidth != -1) && (marker.maxWidth < s.length())) {
                // Unlike months, the day abbreviation receives the requested width, so the
                // localizer can choose a form that fits.
                s = l.getNameOfDayAbbr(component, marker.maxWidth);
            }
        }
        if ((marker.maxWidth != -1) && (marker.maxWidth < s.length())) {
            s = s.substring(0, marker.maxWidth);
        }
        if (marker.minWidth != -1) {
            // With asPrefix false, pad inserts at the front, so the spaces go before the name:
            // "May" with minWidth 5 becomes "  May".
            s = pad(s, false, marker.minWidth, ' ');
        }
        if (marker.getPrimaryModifier().equals("N")) {
            s = s.toUpperCase();
        } else if (marker.getPrimaryModifier().equals("n")) {
            s = s.toLowerCase();
        }
        r += s;
        return r;
    }

    /**
     * The component is the offset in minutes, and Integer.MIN_VALUE marks a value without a
     * timezone. Example: -330 gives sign "-", hour "5" and minute "30".
     */
    private final static String formatTimezone(VariableMarker marker,
            final int component) throws XPathException {
        String r = "";
        String sign = (component >= 0) ? "+" : "-";
        // component always returns tz in minutes
        String hour = "" + (Math.abs(component) / 60);
        String minute = "" + (Math.abs(component) % 60);
        // The "Z" modifier uses a single letter for whole-hour offsets up to 12 hours. Other
        // offsets are written as a signed hh:mm padded with the marker's zero digit, and a missing
        // timezone gives "J".
        if (marker.getPrimaryModifier().equals("Z")) { // military time zone letters
            if (component == Integer.MIN_VALUE) {
                return "J";
            }
            String z = "";
            // The letters come from char arithmetic. Example: +1 hour gives 65 + 0 = 'A', +10
            // gives 75 + 0 = 'K', and -2 gives 78 + 1 = 'O'.
            if (minute.equals("0") && (Integer.parseInt(hour) <= 12)) {
                int h = Integer.parseInt(hour);
                if (h == 0) {
                    return "Z";
                } else if (sign.equals("+")) {
                    if (h < 10) {
                        z = "" + (char) (65 + (h - 1));
                    } else {
                        z = "" + (char) (75 + (h - 10));
                    }
                } else {
                    z = "" + (char) (78 + (h - 1));
                }
            } else {
                z +=
                        sign + pad(hour, false, 2, (char) marker.getZero()) +
                        ":" +
                        pad(minute, false, 2, (char) marker.getZero());
            }
            return z;
        }
        // An absent timezone gives no text.
        if (component == Integer.MIN_VALUE) {
            // A missing timezone produces no text at all, not even a sign.
            return "";
        }
        // The secondary modifier 't' writes a zero offset as "Z" instead of "+00:00".
        if ((marker.spm == 't') && hour.equals("0") && minute.equals("0")) {
            return "Z";
        }
        String tz = marker.getPrimaryModifier();
        // A digit-based modifier controls the layout: a single digit group, or digits, separator
        // and digits. Any other modifier falls through to the fixed hh:mm layout.
        if (FN_format_integer.isDecimalDigitPattern(new UnicodeString(tz))) {
            UnicodeString ms[] = marker.getPrimaryModifierSplit();
            // Hour and minute are re-encoded using the digit family of the modifier's zero before
            // padding.
            if (ms.length == 1) {
                int zero = FN_format_integer.getZero(ms[0]);
                hour =
                        FN_format_integer.encodeNumber(hour, zero).toString();
                minute =
                        FN_format_integer.encodeNumber(minute, zero)
                                .toString();
                // One or two digits: the hour is padded to the group's width, and minutes are
                // added only when non-zero. With "01", +330 gives "05:30" and +300 gives just
                // "05".
                if (ms[0].length() < 3) {
                    tz = pad(hour, false, ms[0].length(), (char) zero);
                    if ((minute.length() != 1) ||
                            (minute.charAt(0) != (char) zero)) {
                        tz += ":" + minute;
                    }
                } else if (ms[0].length() == 3) {
                    tz = hour + pad(minute, false, 2, (char) zero);
                } else { // > 3
                    // Four or more digits: a fixed hhmm layout padded with ASCII '0', e.g. "0530".
                    tz =
                            pad(hour, false, 2, '0') +
                            pad(minute, false, 2, '0');
                }
            } else {
                // Three parts, such as "01:01": each side uses its own zero digit and is padded to
                // its own group's width, with the middle part copied as the separator. +330 gives
                // "05:30".
                int zero = FN_format_integer.getZero(ms[0]);
                int zero2 = FN_format_integer.getZero(ms[2]);
                tz =
                        pad(FN_format_integer.encodeNumber(hour, zero)
                                .toString(), false, ms[0].length(),
                                (char) zero) + ms[1] +
                                pad(FN_format_integer.encodeNumber(minute,
                                        zero2).toString(), false,
                                        ms[2].length(), (char) zero2);
            }
        } else { // no picture in tz
            // A non-digit modifier yields a plain two-digit hh:mm.
            tz = "" + (pad(hour, false, 2, '0')) + ":" +
                    (pad(minute, false, 2, '0'));
        }
        // The lowercase 'z' component puts "GMT" before the sign, e.g. "GMT+05:30"; 'Z' gives just
        // "+05:30".
        r +=
                ((marker.componentSpecifier == 'z') ? "GMT" + sign : sign) + tz;
        return r;
    }

    /**
     * Formats one variable marker. 'f' (fractional seconds) is handled separately. Every other
     * component is first read as an int from the calendar, then routed to timezone, era, name,
     * AM/PM or integer formatting. Width rules are applied last.
     */
    private final static String extract(VariableMarker marker,
            XS_Calendar calendar, String language, DynamicXQueryContext context)
            throws XPathException {
        final String fpm = marker.getPrimaryModifier();
        if (marker.componentSpecifier == 'f') {
            // For 'f', the digits come from the microseconds string with its leading "." removed;
            // an empty string counts as a single "0".
            StringBuilder f = new StringBuilder(fpm);
            StringBuilder sec = new StringBuilder(
                    calendar.getMicrosecondsAsString());
            if (sec.length() == 0) {
                sec.append("0");
            } else { // drop leading "."
                sec.deleteCharAt(0);
            }
            // Explicit widths or a modifier other than one digit get the picture rebuilt from the
            // widths. A plain single digit such as "1" becomes "1#", so further digits are
            // optional.
            if (marker.minWidth != -1 || marker.maxWidth != -1 ||
                    f.length() != 1 || !Character.isDigit(f.charAt(0))) {
                if (marker.minWidth != -1) { // fill number with zeroes
                    // modifyFPM turns optional places into mandatory zeros up to minWidth: "1"
                    // with minWidth 3 becomes "100".
                    f = modifyFPM(f, marker.minWidth, (char) marker.getZero());
                }
                if (marker.maxWidth != -1) { // allow optional digits up to max width
                    // extendFPM adds optional '#' places up to maxWidth: "100" with maxWidth 5
                    // becomes "100##".
                    f = extendFPM(f, marker.maxWidth);
                }
            } else {
                f.append('#');
            }
            try {
                // Both the digits and the picture are reversed before formatNumber and the output
                // is reversed back. This way the leading digits of the fraction sit at the end
                // that the integer formatter pads and groups.
                StringBuilder s =
                        new StringBuilder(FN_format_integer
                                .formatNumber(sec.reverse().toString(),
                                        new UnicodeString(f.reverse()
                                                .toString())));
                // The default "1" without a maximum width keeps every digit. Otherwise
                // removeDigits trims characters from the end so that the digit count fits the
                // places in the picture.
                if ((marker.maxWidth == -1) && fpm.equals("1")) {
                    return s.reverse().toString();
                } else {
                    return removeDigits(s.reverse(), f);
                }
            } catch (XPathException e) {
                // Picture errors from the integer formatter carry FODF1310; they are re-raised as
                // FOFD1340, the date-formatting code, keeping the message.
                if (e.getExceptionCode() == FODF1310) {
                    throw new XPathException(FOFD1340, e.getRawMessage());
                } else {
                    throw e;
                }
            }
        } else {
            // The remaining components are plain ints taken from the calendar, keyed by the
            // specifier letter.
            int component = calendar.getComponent(marker.componentSpecifier);
            boolean digitFound = false;
            // Years can be cut to their low digits: maxWidth decides, or else the count of digits
            // and '#' in the modifier, with "1" meaning the full year. Example: "01" with 2024
            // gives len 2, so 2024 % 100 = 24.
            if (marker.componentSpecifier == 'Y') {
                int len = -1;
                if (marker.maxWidth != -1) {
                    len = marker.maxWidth;
                } else { // examine primaruy mod.
                    int i = 0;
                    while (i < fpm.length() && !digitFound) {
                        digitFound = Character.isDigit(fpm.charAt(i));
                        i++;
                    }
                    if (digitFound && !fpm.equals("1")) {
                        len = 0;
                        for (int j = 0; j < fpm.length(); j++) {
                            char c = fpm.charAt(j);
                            if (c == '#' || Character.isDigit(c)) {
                                len++;
                            }
                        }
                    }
                }
                if (len != -1) {
                    component = component % (int) Math.pow(10, len);
                }
            }
            // For timezones, only formatTimezone applies; the width and name rules below are
            // skipped.
            if (marker.componentSpecifier == 'Z'
                    || marker.componentSpecifier == 'z') {
                return formatTimezone(marker, component);
            } else {
                // The era name comes from the language's localizer. Without one, the fallback
                // localizer is used and the text is prefixed with "[Language: ...]", naming the
                // language actually used.
                if (marker.componentSpecifier == 'E') {
                    // The component [E] is presented using the name of the calendar era (e.g. "AD").
                    // Differences AD/BC not implemented
                    Localizer ll = context.getLocalizer(language);
                    if (ll != null) {
                        return ll.getEra(component);
                    } else {
                        final Localizer fl =
                                context.getFallbackLocalizer();
                        return "[Language: " + fl.getLanguage() + "]" +
                                fl.getEra(component);
                    }
                }
                // we only need localizers if the primodifiers are name versions
                if ((fpm.equals("N") || fpm.equals("n") || fpm.equals("Nn"))
                        && OutputableByNameComponents.
                                indexOf(marker.componentSpecifier) != -1) {
                    Localizer l = context.getLocalizer(language);
                    if (l != null) {
                        return formatWithLetters(component, marker, l);
                    } else {
                        final Localizer fl =
                                context.getFallbackLocalizer();
                        return "[Language: " + fl.getLanguage() + "]" +
                                formatWithLetters(component, marker, fl);
                    }

                } else {
                    String value = "";
                    // [h]:[m] [PN]
                    if (marker.componentSpecifier == 'P') {
                        value = (component == 0) ? "Am" : "Pm";
                        if (fpm.equals("N")) {
                            value = value.toUpperCase();
                        } else if (fpm.equals("n")) {
                            value = value.toLowerCase();
                        }
                    } else {
                        try {
                            // The integer formatter gets the modifier, the secondary modifier as a
                            // one-character string (a space when absent) and the language.
                            value =
                                    FN_format_integer
                                            .formatValue(BigInteger
                                                    .valueOf(component),
                                                    new UnicodeString(fpm),
                                                    "" + marker.spm, language,
                                                    context);
                        } catch (final XPathException e) {
                            if (e.getExceptionCode() == FODF1310) {
                                throw new XPathException(FOFD1340,
                                        e.getRawMessage());
                            } else {
                                throw e;
                            }
                        }
                    }
                    // Without widths: word forms ("w", "W", "Ww") are returned untouched. Longer
                    // digit modifiers keep only as many trailing characters as they have, e.g.
                    // "01" turns "123" into "23". An 'o' modifier appends the localized ordinal
                    // suffix.
                    if (marker.maxWidth == -1 && marker.minWidth == -1) {// none
                        // is
                        // specified
                        if (fpm.toLowerCase().startsWith("w")) {
                            return value;
                        }
                        // keep as many trailing characters as the modifier has
                        if ((fpm.length() > 1) &&
                                (fpm.length() < value.length())) {
                            value =
                                    value.substring(value.length() -
                                            fpm.length());
                        }
                        if (marker.spm == 'o') {
                            NumberAwareLocalizer na =
                                    FN_format_integer.getNumberAwareLocalizer(
                                            language, context);
                            value += na.makeOrdinalSuffix(component);
                        }
                        return value;
                    }
                    // Roman numerals ("i" or "I") are padded with trailing spaces through
                    // pad(true); other values get the marker's zero digit in front, so minute 5
                    // with minWidth 2 gives "05".
                    if (marker.minWidth != -1) {
                        if (fpm.toLowerCase().equals("i")) {
                            value =
                                    pad(value, true, marker.minWidth,
                                            ' ');
                        } else {
                            value =
                                    pad(value, false, marker.minWidth,
                                            (char) marker.getZero());
                        }
                    }
                    return value;
                }
            }
        }
    }

    /**
     * Counts the digits already formatted against the places ('#' or digit) in the picture, and
     * deletes trailing characters until they match. Example: "1234" with "1##" (three places)
     * becomes "123". The builder passed in is modified in place.
     */
    private final static String removeDigits(StringBuilder sb,
            StringBuilder fpm) {
        int numberOfDigits = 0;
        for (int i = 0; i < sb.length(); i++) {
            if (Character.isDigit(sb.charAt(i))) {
                numberOfDigits += 1;
            }
        }
        int placesInFpm = 0;
        for (int i = 0; i < fpm.length(); i++) {
            char c = fpm.charAt(i);
            if (c == '#' || Character.isDigit(c)) {
                placesInFpm++;
            }
        }
        while (numberOfDigits > placesInFpm) { // cut last digit
            sb.deleteCharAt(sb.length() - 1);
            numberOfDigits -= 1;
        }
        return sb.toString();
    }

    /**
     * Makes at least minLength places mandatory. It counts the digits, converts '#' places to the
     * zero character from the left, and then appends zeros if still short. Example: "1##" with
     * minLength 2 becomes "10#". The argument builder itself is changed and returned.
     */
    private final static StringBuilder modifyFPM(StringBuilder fpm,
            int minLength, char zero) {
        int len = 0;
        for (int i = 0; i < fpm.length(); i++) {
            if (Character.isDigit(fpm.charAt(i))) {
                len++;
            }
        }
        int startPos = fpm.indexOf("#");
        while (startPos != -1 && len < minLength) {
            fpm.replace(startPos, startPos + 1, "" + zero);
            startPos = fpm.indexOf("#");
            len++;
        }
        while (len < minLength) {
            fpm.append(zero);
            len++;
        }
        return fpm;
    }

    /**
     * Counts both mandatory and optional places and appends '#' until there are maxLength of them;
     * it works on a copy, so the caller must use the return value.
     */
    private final static StringBuilder extendFPM(StringBuilder fpm,
            int maxLength) {
        int len = 0;
        for (int i = 0; i < fpm.length(); i++) {
            final char _char = fpm.charAt(i);
            if (_char == '#' || Character.isDigit(_char)) {
                len++;
            }
        }
        StringBuilder r = new StringBuilder(fpm);
        while (len < maxLength) {
            r.append('#');
            len++;
        }
        return r;
    }

    /**
     * Pads s to padLength with padWith and never shortens it: asPrefix true appends at the end,
     * false inserts at the front. Example: pad("7", false, 2, '0') gives "07".
     */
    private static String pad(String s, boolean asPrefix, int padLength,
            char padWith) {
        StringBuilder _s = new StringBuilder(s);
        while (_s.length() < padLength) {
            if (asPrefix) {
                _s.append(padWith);
            } else {
                _s.insert(0, padWith);
            }
        }
        return _s.toString();
    }

    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return TheParameters;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> argumentTypes) {
        // Zero-or-one matches the empty result for an empty date argument.
        return SequenceType.STRING_ZERO_OR_ONE;
    }

    /**
     * Splits a picture string into literal text and variable markers.
     */
    private static class PictureParser {
        /**
         * The picture being tokenized; pos is the cursor shared by getToken and pictureTo and only
         * ever moves forward.
         */
        private final String thePicture;
        private final int theLength;
        private int pos = 0;

        PictureParser(String picWizzard) {
            thePicture = picWizzard;
            theLength = picWizzard.length();
        }

        /**
         * Returns null at the end, a String for literal text, or a VariableMarker for text between
         * "[" and "]". "[[" begins a literal that keeps one "[" and runs to the next "[". Example:
         * "[D]/[M]" gives marker D, "/", marker M.
         */
        Object getToken() throws XPathException {
            if (pos >= theLength) {
                return null;
            } else {
                if (thePicture.charAt(pos) == '[') {
                    // A "[" as the last character can neither close a marker nor form "[[".
                    if (pos + 1 >= theLength) {
                        throw new XPathException(FOFD1340,
                                "Premature end of picture: ']' expected");
                    }
                    if (thePicture.charAt(pos + 1) == '[') {
                        pos += 2;
                        return "[" + pictureTo('[', false);
                    }
                    pos++;
                    String vm = pictureTo(']', true);
                    // A "[" before the closing "]", as in "[D[M]", means a marker was opened
                    // inside another.
                    if (vm.indexOf("[") != -1) {
                        throw new XPathException(FOFD1340,
                                "Closing ']' expected.");
                    }
                    // pictureTo stops on the "]", so it must be skipped here before the next call.
                    pos++;
                    return new VariableMarker(vm);
                } else {
                    return pictureTo('[', false);
                }
            }
        }

        /**
         * Returns the first part of the current picture as String before
         * char 'to' is found.
         * If 'mandatory' is false and 'to's is not found, the String of the
         * entire remaianing picture is returned.
         */
        private String pictureTo(char to, boolean mandatory)
                throws XPathException {
            // The cursor is left on the delimiter itself, so the caller decides whether to consume
            // it.
            int endPos = thePicture.indexOf(to, pos);
            String result = "";
            if (endPos == -1) {
                if (mandatory) {
                    throw new XPathException(FOFD1340,
                            "Missing ']' in picture.");
                }
                result = thePicture.substring(pos);
                pos = theLength;
            } else {
                result = thePicture.substring(pos, endPos);
                pos = endPos;
            }
            return result;
        }

    }


    /**
     * A parsed form of the text between "[" and "]" in
     * an XPath format-date-time picture.
     */
    static class VariableMarker {
        /**
         * A trailing character from this set in a multi-character modifier is taken as the
         * secondary modifier.
         */
        final static private String ValidSecondaryModifiers = "atco";
        /**
         * Component letters whose default primary modifier is "1", and those whose default is
         * "01".
         */
        private final static String DPM1 = "YMDdWwHhf";
        private final static String DPM01 = "ms";

        /**
         * minWidth and maxWidth are -1 when not given or written as "*". zero is the code point of
         * the modifier's zero digit, and ASCII '0' when the modifier has no digits.
         */
        final char componentSpecifier; // always 1st
        final int minWidth;
        final int maxWidth;
        private final String fpm; // The "primary" part of a VM
        final char spm; // secondary modifier, or ' '
        final int zero;

        /**
         * Parses the text of a variable marker; whitespace is ignored.
         *
         * @param variableMarker the text between "[" and "]".
         */
        VariableMarker(String variableMarker) throws XPathException {
            // no whitespace allowed within the VM
            final String stripped = variableMarker.replaceAll("\\s+", "");
            // An all-whitespace marker such as "[ ]" has no component letter.
            if (stripped.length() == 0) {
                throw new XPathException(FOFD1340,
                        "Empty variable marker in picture.");
            }
            componentSpecifier = stripped.charAt(0);
            // The width part follows the last comma. Example: "Y,2-4" gives minWidth 2, maxWidth 4
            // and an empty modifier string.
            final int i = stripped.lastIndexOf(',');
            String modifierString;
            if (i == -1) {
                minWidth = maxWidth = -1;
                modifierString = stripped.substring(1);
            } else {
                if (i == stripped.length() - 1) {
                    throw new XPathException(FOFD1340,
                            "Width modifier expected after ',' in '" +
                                    variableMarker + "'.");
                } else {
                    // Splitting on "-" gives one part (minimum only, e.g. ",3") or two parts
                    // (minimum and maximum, e.g. ",2-*").
                    String[] fl =
                            stripped.substring(i + 1).split("\\-");
                    if (fl.length > 2) {
                        throw new XPathException(FOFD1340,
                                "Error in width modifier. Illegal '-' in '" +
                                        variableMarker + "'.");
                    } else if (fl.length == 1) {
                        maxWidth = -1;
                        minWidth = getWidthModifier(fl[0], stripped);
                    } else {
                        minWidth = getWidthModifier(fl[0], stripped);
                        maxWidth = getWidthModifier(fl[1], stripped);
                        // A maximum below the minimum is an error unless the maximum is unbounded.
                        if (maxWidth < minWidth && maxWidth != -1) {
                            throw new XPathException(FOFD1340,
                                    "Width modifier: '" +
                                            minWidth + "-" + maxWidth +
                                            "' not allowed. " +
                                            "Max-width must be greater or " +
                                            "equal min-width");
                        }
                    }
                    modifierString = stripped.substring(1, i);
                }
            }
            // A single character is always the primary modifier. In longer strings, only a last
            // character from "atco" becomes secondary: "1o" gives "1" and 'o', while "Nn" stays
            // whole.
            if (modifierString.length() == 0) {
                fpm = "";
                spm = ' ';
            } else if (modifierString.length() == 1) {
                fpm = modifierString;
                spm = ' ';
            } else {
                char last = modifierString.charAt(modifierString.length() - 1);
                if (ValidSecondaryModifiers.indexOf(last) == -1) {
                    spm = ' ';
                    fpm = modifierString;
                } else {
                    spm = last;
                    fpm = modifierString.substring(0, modifierString.length() - 1);
                }
            }
            // getZero returns -1 for a modifier without digits, such as "N", and the marker then
            // uses ASCII '0'.
            try {
                int z = FN_format_integer.getZero(new UnicodeString(fpm));
                if (z == -1) {
                    zero = '0';
                } else {
                    zero = z;
                }
            } catch (XPathException e) {
                if (e.getExceptionCode() == FODF1310) {
                    throw new XPathException(FOFD1340, e.getRawMessage());
                } else {
                    throw e;
                }
            }
        }

        /**
         * The format "zero" as Unicode code point.
         *
         * @return The format "zero" as Unicode code point.
         */
        public int getZero(){
            return zero;
        }

        /**
         * Returns either the primary format modifier or its default:
         * - "1" for "YMDdWwHhf"
         * - "01" for "m" and "s"
         * - "01:01" for "Z" and "z"
         * - "n" for the remaining
         */
        public String getPrimaryModifier() {
            // Example: [F] without a modifier gets "n", which sends weekdays to the name
            // formatting in extract.
            if (fpm.length() != 0)
                return fpm;
            if (DPM1.indexOf(componentSpecifier) != -1)
                return "1";
            if (DPM01.indexOf(componentSpecifier) != -1)
                return "01";
            return componentSpecifier == 'Z' || componentSpecifier == 'z' ? "01:01" : "n";
        }

        /**
         * Returns the primary modifier as one part (digits only) or three
         * parts (digits, separator, digits).
         */
        public UnicodeString[] getPrimaryModifierSplit()
                throws XPathException {
            // Splits on digit runs using code points, so digits outside the BMP are counted whole.
            // Examples: "01" gives ["01"], "01:01" gives ["01", ":", "01"], and "01:" fails
            // because no digits follow the separator. Anything after the second digit run is not
            // included.
            final List<UnicodeString> v = new ArrayList<UnicodeString>();
            final String mod = getPrimaryModifier();
            // first char may be digit
            int i = 0;
            while (i < mod.length() &&
                    Character.isDigit(mod.codePointAt(i))) {
                i += Character.charCount(mod.codePointAt(i));
            }
            v.add(new UnicodeString(mod.substring(0, i)));
            if (i < mod.length()) { // grouping ...
                int j = i;
                while (i < mod.length() &&
                        !Character.isDigit(mod.codePointAt(i))) {
                    i += Character.charCount(mod.codePointAt(i));
                }
                v.add(new UnicodeString(mod.substring(j, i)));
                if (i == mod.length()) {
                    throw new XPathException(FOFD1340, "Error in " +
                            "formatter for timezone: digits " +
                            "expected after grouping separator " +
                            "in '" + mod + "'.");
                }
                j = i;
                while (i < mod.length() &&
                        Character.isDigit(mod.codePointAt(i))) {
                    i += Character.charCount(mod.codePointAt(i));
                }
                v.add(new UnicodeString(mod.substring(j, i)));
            }
            return v.toArray(new UnicodeString[]{});
        }

        /**
         * Parses one width modifier; "*" means unbounded (-1).
         */
        private static int getWidthModifier(final String str,
                                            String variableMarker) throws XPathException {
            // Whitespace is trimmed. Only the first character is checked for "*", and numbers must
            // be positive, so "0" and "x" are both rejected with FOFD1340.
            if (str.trim().length() == 0) {
                throw new XPathException(FOFD1340, "Error in width modifier: " +
                        "Empty token not allowed in '" + variableMarker + "'.");
            }
            if (str.trim().charAt(0) == '*') {
                return -1;
            }
            try {
                int n = Integer.parseInt(str.trim());
                if (n <= 0) {
                    throw new XPathException(FOFD1340, "Error in width " +
                            "modifier: int must be gt 0 in '" + variableMarker + "'.");
                }
                return n;
            } catch (NumberFormatException e) {
                throw new XPathException(FOFD1340, "Error in width modifier" +
                        ": integer expected, but found '" + str + "' in '" + variableMarker + "'.");
            }
        }
    }
}
