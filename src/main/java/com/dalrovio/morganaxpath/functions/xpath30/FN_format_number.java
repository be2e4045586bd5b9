/*
 * Implements fn:format-number. It resolves a decimal format, validates and analyzes the picture
 * string, and renders the number with that format's characters. call looks up the optional format
 * name in the configuration and splits the picture at the pattern separator. It runs
 * checkSubPicture on every part, and only then analyzePicture, which turns each part into an
 * AnalyzedFormat holding prefix, suffix, multiplier, digit counts and grouping positions.
 * formatValue applies that AnalyzedFormat to the absolute value, so the sign appears only through
 * the chosen prefix or negative sub-picture. The XPath version passed to acceptsArity is kept in
 * an instance field and read by call; a call made before any acceptsArity uses the default 3.0.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.DecimalFormatProvider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_format_number implements XPathFunction {

    /**
     * Written by acceptsArity and read in call, where a value below 3.1 makes checkSubPicture
     * reject an exponent separator next to a digit; it holds the version from the latest
     * acceptsArity on this instance.
     */
    private float theXPathVersion = 3.0f;


    private static final QName TheName =
            new QName("http://www.w3.org/2005/xpath-functions", "format-number");

    /**
     * The value is an optional numeric, the picture a required string and the decimal format name
     * an optional string that only the three-argument form supplies.
     */
    private static final SequenceType[] ThePars = {
            SequenceType.makeSequenceType(XS_Numeric.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE),
            SequenceType.STRING_ONE,
            SequenceType.STRING_ZERO_OR_ONE
    };

    public QName getName() {
        return TheName;
    }

    public boolean acceptsArity(int i, float xsl_version) {
        // Besides answering the arity question, this records the version for later calls on this
        // instance.
        this.theXPathVersion = xsl_version;
        return i == 2 || i == 3;
    }

    public boolean dependsOnContextItem(int arity, float xslVersion) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float xslVersion) {
        return ThePars;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return SequenceType.STRING_ONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext ctx) throws XPathException {
        XS_QName rf = null;
        // A third argument that is present but empty falls through to the default decimal format,
        // exactly like the two-argument form.
        if (arguments.size() == 3 && !arguments.get(2).isEmpty()) {
            // Surrounding whitespace is trimmed before the name is resolved against the static
            // context; a null result means the string is not a usable QName and raises FODF1280.
            rf = XS_QName.makeQName(arguments.get(2).getStringValue().trim(), ctx.getStaticContext(), false);
            if (rf == null) {
                throw new XPathException(XPathException.ExceptionCode.FODF1280, "Value '" + arguments.get(2).getStringValue() + "' is not a valid QName in fn:format-number()");
            }
        }

        DecimalFormatProvider defaultDecimalFormat = null;
        if (rf == null) {
            defaultDecimalFormat = ctx.getConfiguration().getDecimalFormat();
        } else {
            // A name that parses but has no registered format also raises FODF1280.
            defaultDecimalFormat = ctx.getConfiguration().getDecimalFormat(rf.getValue());
            if (defaultDecimalFormat == null) {
                throw new XPathException(XPathException.ExceptionCode.FODF1280, "Decimal format '" + rf.getStringValue() + "' not found in fn:format-number()");
            }
        }


        // An empty value gives the format's NaN string, so the picture is neither checked nor used
        // in this case.
        if (arguments.get(0).isEmpty()) {
            return new XS_String(defaultDecimalFormat.getNaN());
        } else {
            // special NaN check for floats and doubles only. Decimals cannot be NaN
            XS_Numeric theValue = (XS_Numeric) arguments.get(0).first();
            // NaN likewise returns before the picture is read.
            if (theValue.isNaN()) {
                return new XS_String(defaultDecimalFormat.getNaN());
            } else {
                String thePictureString = arguments.get(1).first().getStringValue();

                // Unicode supplementary characters are not supported yet
                if (thePictureString.length() != thePictureString.codePointCount(0, thePictureString.length())) {
                    throw new XPathException(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED, "Picture string of fn:format-number contains unicode supplementary characters codepoints. Not supported yet: '" + thePictureString + "'.");
                }
                // split into sub-pictures, if needed
                String[] theSubPicture = splitIntoSubPictures(thePictureString, defaultDecimalFormat.getPatternSeparator());
                // check syntax e.g. decimal-separator-sign CAN appear multiple times in pattern but not in subPictureString
                for (String thePartToCheck : theSubPicture) {
                    // Every part is validated before any analysis, which guarantees analyzePicture
                    // at least one active character to anchor prefix and suffix.
                    checkSubPicture(thePartToCheck, defaultDecimalFormat, theXPathVersion);
                }

                // Analyzed even for negative values, because it is the fallback when no negative
                // sub-picture exists.
                AnalyzedFormat thePosPart = analyzePicture(theSubPicture[0], defaultDecimalFormat);
                AnalyzedFormat theNegPart = null;
                if (theSubPicture.length == 2) { // negative sub-picture defined
                    theNegPart = analyzePicture(theSubPicture[1], defaultDecimalFormat);
                }

                // The sign is taken from the lexical form rather than by comparison, so any value
                // whose string form starts with a minus uses the negative branch.
                if (theValue.getStringValue().startsWith("-")) {
                    // process negative value
                    // use the negative sub-picture if it's defined
                    if (theNegPart == null) { // negative sub-picture not defined, just reuse the positive one but with the minus-sign prepended to the prefix
                        // theNegPart now refers to the same object as thePosPart, so adding the
                        // minus sign changes both; this only works because thePosPart is not used
                        // again in this branch and each call builds fresh AnalyzedFormat objects.
                        theNegPart = thePosPart;
                        // The minus sign is a code point, so Character.toChars turns it into one
                        // or two chars before concatenation.
                        String minusSign = new String(Character.toChars(defaultDecimalFormat.getMinusSign()));
                        theNegPart.prefix = minusSign + theNegPart.prefix;
                    }
                    return new XS_String(formatValue(theValue, theNegPart, defaultDecimalFormat));

                } else { // process positive (or zero) value
                    return new XS_String(formatValue(theValue, thePosPart, defaultDecimalFormat));
                }
            }
        }
    }

    /**
     * Takes the integer and fractional digits from an xs:decimal copy of the absolute value, then
     * rounds, pads, maps them to the format's digit family and groups them, and finally wraps them
     * in the prefix and suffix.
     */
    private static String formatValue(XS_Numeric iValue, AnalyzedFormat iAnalyzedFormat, DecimalFormatProvider iDecimalFormat) {
        // Infinity keeps the prefix and suffix, so for example a percent sign in the suffix still
        // appears.
        if (checkInfinity(iValue)) {
            return iAnalyzedFormat.prefix + iDecimalFormat.getInfinity() + iAnalyzedFormat.suffix;
        }

        // apply multiplier
        XS_Numeric theValue = iValue;
        // multiplier is 100 when the picture has a percent sign and 1000 for per-mille, as set in
        // analyzePicture.
        if (iAnalyzedFormat.multiplier != 1) {
            theValue = multiply(iValue, iAnalyzedFormat.multiplier);
            // A finite double or float can overflow here, e.g. 1.0E308 times 100 gives Infinity,
            // so the check is repeated after multiplying.
            if (checkInfinity(theValue)) {
                return iAnalyzedFormat.prefix + iDecimalFormat.getInfinity() + iAnalyzedFormat.suffix;
            }
        }

        // Everything in this block is covered by the catch below, so any failure in conversion or
        // formatting returns an empty string instead of raising an error.
        try {
            XS_Decimal theNumber = castToXS_Decimal(theValue);
            // The sign is already carried by the prefix, so only the magnitude is formatted.
            theNumber = theNumber.function(XS_Numeric.Functions.ABS, 0);
            XS_Decimal theDecimalIntegerPart = theNumber.function(XS_Numeric.Functions.FLOOR, 0);
            // FLOOR of a non-negative number truncates, so the remainder lies in [0, 1); 12.345
            // splits into 12 and 0.345.
            XS_Decimal theDecimalFractionalPart = (XS_Decimal) theNumber.arithmetic(XS_Numeric.Operations.Sub, theDecimalIntegerPart);

            StringBuilder theIntegerPart = new StringBuilder(theDecimalIntegerPart.getStringValue());
            StringBuilder theFractionalPart = new StringBuilder(theDecimalFractionalPart.getStringValue()); // 0.123456
            // A remainder like "0.345" carries two characters before its digits. With
            // maximumFractionalPart 2, length 5 > 4, so the whole value is rounded half-to-even
            // (12.345 to 12.34) and split again.
            if (theFractionalPart.length() > iAnalyzedFormat.maximumFractionalPart + 2) { // must round
                XS_Decimal theRoundedNumber = theNumber.function(XS_Numeric.Functions.ROUND_HALF_TO_EVEN, iAnalyzedFormat.maximumFractionalPart);
                // A carry (e.g. 0.996 to two digits) moves into the integer part.
                XS_Decimal theRoundedIntegerPart = theRoundedNumber.function(XS_Numeric.Functions.FLOOR, 0);
                theIntegerPart = new StringBuilder(theRoundedIntegerPart.getStringValue());
                // The remainder is recomputed from the rounded value, so it is processed below
                // exactly like an unrounded one.
                theFractionalPart = new StringBuilder(theRoundedNumber.arithmetic(XS_Numeric.Operations.Sub, theRoundedIntegerPart).getStringValue());
            }
            if (theFractionalPart.length() > 2) {
                theFractionalPart.delete(0, 2); // remove first two digits represting the 0.
            } else { // e.g. 101, 13, 0
                // A remainder with no digits after the point, such as 0, gives no fractional
                // digits; the padding below may add zeros back.
                theFractionalPart = new StringBuilder();
            }

            // translate decimal-digit family
            translate(theIntegerPart, iDecimalFormat.getZeroDigit());
            translate(theFractionalPart, iDecimalFormat.getZeroDigit());

            // drop a zero integer part when no integer digit is required, e.g. .1234
            if (iAnalyzedFormat.minimumIntegerPart == 0 && theIntegerPart.charAt(0) == iDecimalFormat.getZeroDigit()) {
                theIntegerPart = new StringBuilder("");
            }

            // integer part: left padding with zeroDigit
            while (theIntegerPart.length() < iAnalyzedFormat.minimumIntegerPart) {
                theIntegerPart.insert(0, Character.toChars(iDecimalFormat.getZeroDigit()));
            }
            // fractional part: right padding with zeroDigit
            while (theFractionalPart.length() < iAnalyzedFormat.minimumFractionalPart) {
                theFractionalPart.append(Character.toChars(iDecimalFormat.getZeroDigit()));
            }

            // add grouping sep according to format
            if (iAnalyzedFormat.integerPartGroupingPositions.size() != 1) {
                // always use explicit grouping, could be faster with constant grouping (not used)
                for (Integer thePos : iAnalyzedFormat.integerPartGroupingPositions) {
                    int insertPos = theIntegerPart.length() - thePos;
                    // Separators go only strictly inside the digits, so 123 gets none from [5,3].
                    if (insertPos > 0 && insertPos < theIntegerPart.length()) {
                        theIntegerPart.insert(insertPos, Character.toChars(iDecimalFormat.getGroupingSeparator()));
                    }
                }
            } else if (iAnalyzedFormat.integerPartGroupingPositions.size() == 1) {
                // an optimization using the constant value
                int theSpacing = iAnalyzedFormat.integerPartGroupingPositions.get(0);
                if (theIntegerPart.length() > theSpacing) {
                    // Trace spacing 3 on "1234567": 7/3+1 = 3, so i runs 1 and 2 and inserts at 4
                    // then 1, giving "1,234,567"; the offsets shrink from the original length, so
                    // earlier insertions never shift later ones.
                    int theNumberOfInsert = theIntegerPart.length() / theSpacing + 1;
                    int theOffset = theIntegerPart.length();
                    for (int i = 1; i < theNumberOfInsert; i++) {
                        theIntegerPart.insert(theOffset - (i * theSpacing), Character.toChars(iDecimalFormat.getGroupingSeparator()));
                    }
                    // if the first char is a dividier, remove it
                    if(theIntegerPart.codePointAt(0) == iDecimalFormat.getGroupingSeparator()){
                        theIntegerPart.delete(0,Character.charCount(iDecimalFormat.getGroupingSeparator()));
                    }
                }
            }

            // and for thousands separator after the decimal separator (fractional part)
            if (iAnalyzedFormat.fractionalPartGroupingPositions.size() != 1) {
                // explicit grouping, positions counted from the decimal separator
                int theInserted = 0;
                // Positions ascend from the decimal separator, so each insertion shifts later
                // targets right, which theInserted adds back; picture ".00,00,00" gives [2,4] and
                // "123456" becomes "12,34,56".
                for (Integer thePos : iAnalyzedFormat.fractionalPartGroupingPositions) {
                    int insertPos = thePos + theInserted;
                    // No separator is placed at the start or after the last digit, so digits "12"
                    // with [2,4] stay unchanged.
                    if (insertPos > 0 && insertPos < theFractionalPart.length()) {
                        theFractionalPart.insert(insertPos, Character.toChars(iDecimalFormat.getGroupingSeparator()));
                        theInserted += Character.charCount(iDecimalFormat.getGroupingSeparator());
                    }
                }
            } else if (iAnalyzedFormat.fractionalPartGroupingPositions.size() == 1) {
                // a single separator, counted from the decimal separator
                int theSpacing = iAnalyzedFormat.fractionalPartGroupingPositions.get(0);
                // Unlike the integer part, a lone fractional separator is inserted once and not
                // repeated: picture "0.000,000" with 0.1234567 rounds to "123457" and prints
                // "0.123,457".
                if (theSpacing > 0 && theFractionalPart.length() > theSpacing) {
                    theFractionalPart.insert(theSpacing, Character.toChars(iDecimalFormat.getGroupingSeparator()));
                }
            }
            // Now print the results
            String theDecimalSeparator = new String(Character.toChars(iDecimalFormat.getDecimalSeparator()));
            String theZeroDigit = new String(Character.toChars(iDecimalFormat.getZeroDigit()));
            if (theFractionalPart.length() != 0) {
                return iAnalyzedFormat.prefix + theIntegerPart.toString() + theDecimalSeparator + theFractionalPart.toString() + iAnalyzedFormat.suffix;
            } else {

                // Both parts are empty when no integer digit is required and no fractional digit
                // remains, e.g. zero with picture ".#".
                if (theIntegerPart.length() == 0) { // must add zero before decimal separator
                    // Picture ".#" formats zero as the decimal separator plus the zero digit,
                    // while "#." gives the zero digit alone.
                    if (iAnalyzedFormat.unlimitedFractionDigits) {
                        return iAnalyzedFormat.prefix + theDecimalSeparator + theZeroDigit + iAnalyzedFormat.suffix;
                    } else {
                        return iAnalyzedFormat.prefix + theZeroDigit + iAnalyzedFormat.suffix;
                    }
                } else {
                    return iAnalyzedFormat.prefix + theIntegerPart.toString() + iAnalyzedFormat.suffix;
                }
            }
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Shifts each char by the fixed distance from '0' to the format's zero digit, so it depends on
     * the builder holding only ASCII digits 0-9; with the standard zero digit it returns at once.
     */
    private static void translate(StringBuilder iTxt, int iZeroCodePoint) {
        if (iZeroCodePoint == '0') {
            return;
        } else {
            int theOffset = iZeroCodePoint - '0'; // compute the offset for e.g. + 1328
            for (int i = 0; i < iTxt.length(); i++) {
                iTxt.setCharAt(i, (char) (iTxt.charAt(i) + theOffset));
            }
        }
    }

    /**
     * BigDecimal.valueOf(double) goes through Double.toString, so the double 0.1 becomes exactly
     * 0.1; a float is widened to double first, so 0.1f becomes 0.10000000149011612, and only the
     * rounding in formatValue shortens it.
     */
    private static XS_Decimal castToXS_Decimal(XS_Numeric iNumber) {
        if (iNumber instanceof XS_Decimal) {
            return (XS_Decimal) iNumber;
        } else if (iNumber instanceof XS_Double) {
            return new XS_Decimal(BigDecimal.valueOf((double) iNumber.getValue()));
        } else if (iNumber instanceof XS_Float) {
            return new XS_Decimal(BigDecimal.valueOf((float) iNumber.getValue()));
        } else { // must be an integer type (other than decimal)
            // Other numeric types are read as BigInteger values and converted exactly.
            return new XS_Decimal(new BigDecimal((BigInteger) iNumber.getValue()));
        }
    }

    /**
     * Keeps the input's type: decimals multiply exactly, while doubles and floats use their own
     * precision, where overflow yields infinity for the caller to check.
     */
    private static XS_Numeric multiply(XS_Numeric iNumber, int iMultitplier) {
        if (iNumber instanceof XS_Decimal) {
            return new XS_Decimal(((BigDecimal) ((XS_Decimal) iNumber).getValue()).multiply(BigDecimal.valueOf(iMultitplier)));
        } else if (iNumber instanceof XS_Double) {
            return new XS_Double(((XS_Double) iNumber).getValue() * iMultitplier);
        } else { // must be Float
            return new XS_Float(((XS_Float) iNumber).getValue() * iMultitplier);
        }
    }

    /**
     * True only for an infinite XS_Float or XS_Double; every other numeric gives false.
     */
    private static boolean checkInfinity(XS_Numeric iValue) {
        return ((iValue instanceof XS_Float && ((XS_Float) iValue).isInfinite())
                || (iValue instanceof XS_Double && ((XS_Double) iValue).isInfinite()));
    }

    /**
     * Checks one sub-picture and throws FODF1310 at the first broken rule; a sub-picture that
     * passes holds at least one optional-digit sign or digit-family character.
     */
    private static void checkSubPicture(String iSubPictrue, DecimalFormatProvider iDecimalFormatProvider, float iXpathVersion) throws XPathException {
        // check decimal-separator-sign only once
        checkNotMoreThanOne(iSubPictrue, iDecimalFormatProvider.getDecimalSeparator(), "must not contain more than one decimal-separator-sign");
        // check percent-sign only once
        checkNotMoreThanOne(iSubPictrue, iDecimalFormatProvider.getPercent(), "must not contain more than one percent-sign");
        // check per-mille-sign only once
        checkNotMoreThanOne(iSubPictrue, iDecimalFormatProvider.getPermille(), "must not contain more than one per-mille-sign");

        // check a picture-string not contain both a percent-sign and a per-mille-sign
        if (iSubPictrue.indexOf(iDecimalFormatProvider.getPercent()) != -1 && (iSubPictrue.indexOf(iDecimalFormatProvider.getPermille()) != -1)) {
            throw new XPathException(XPathException.ExceptionCode.FODF1310, "A picture-string for fn:format-number() must not contain a percent-sign AND a per-mille-sign: '" + iSubPictrue + "'.");
        }
        // check a picture-string not contain both a percent-sign and a exponent separator sign
        if (iSubPictrue.indexOf(iDecimalFormatProvider.getPercent()) != -1 && hasExponentSeparatorSign(iSubPictrue, iDecimalFormatProvider)) {
            throw new XPathException(XPathException.ExceptionCode.FODF1310, "A picture-string for fn:format-number() must not contain a percent-sign AND an exponent-separator-sign: '" + iSubPictrue + "'.");
        }
        // check a picture-string not contain both a per-mille-sign and a exponent separator sign
        if (iSubPictrue.indexOf(iDecimalFormatProvider.getPermille()) != -1 && hasExponentSeparatorSign(iSubPictrue, iDecimalFormatProvider)) {
            throw new XPathException(XPathException.ExceptionCode.FODF1310, "A picture-string for fn:format-number() must not contain a per-mille-sign AND an exponent-separator-sign: '" + iSubPictrue + "'.");
        }

        // check for an optional-digit-sign or a member of the decimal-digit-family
        if (iSubPictrue.indexOf(iDecimalFormatProvider.getDigitSign()) == -1 && !hasCharOfDecimalCharacterFamily(iSubPictrue, iDecimalFormatProvider.getZeroDigit())) {
            throw new XPathException(XPathException.ExceptionCode.FODF1310, "A picture string for fn:format-number() must contain at least one character that is an optional-digit-sign or a member of the decimal-digit-family:'" + iSubPictrue + "'.");
        }

        // must not contain a grouping-separator-sign on either side of the decimal-separator-sign
        int theDecimalSeparator = iSubPictrue.indexOf(iDecimalFormatProvider.getDecimalSeparator());
        if (theDecimalSeparator != -1) { // decimal separator is defined
            // Looks at the chars directly before and after the decimal separator; the earlier
            // check allows only one separator per sub-picture.
            if ((theDecimalSeparator != 0 && iSubPictrue.charAt(theDecimalSeparator - 1) == iDecimalFormatProvider.getGroupingSeparator())
                    || (theDecimalSeparator + 1 < iSubPictrue.length() && iSubPictrue.charAt(theDecimalSeparator + 1) == iDecimalFormatProvider.getGroupingSeparator())) {
                throw new XPathException(XPathException.ExceptionCode.FODF1310, "A picture string for fn:format-number() must not contain a grouping-separator-sign adjacent to a decimal-separator-sign:'" + iSubPictrue + "'.");
            }
        }

        // check a picture-string containing an exponent-separator-sign is syntactically correct
        int theExponentSeparator = iSubPictrue.indexOf(iDecimalFormatProvider.getExponentSeparator());
        // Only versions below 3.1 are checked here; for 3.1 and later this method does not
        // restrict the separator's neighbours.
        if (theExponentSeparator != -1 && iXpathVersion < 3.1f) { // not defined in 3.0
            //XPath 3.1 error description: In this case, it must be surrounded by digits on either side.
            // 3.0 error description: the picture-string must not contain an exponent-separator-sign.
            if ((theExponentSeparator != 0 && Character.isDigit(iSubPictrue.charAt(theExponentSeparator - 1)))
                    || (theExponentSeparator + 1 != iSubPictrue.length() && Character.isDigit(iSubPictrue.charAt(theExponentSeparator + 1)))) {
                throw new XPathException(XPathException.ExceptionCode.FODF1310, "Exponent-separator-sign not allowed in picture string for fn:format-number() in this XPath version: '" + iSubPictrue + "'.");
            }
        }
    }

    /**
     * Finds the first and last active characters and reports a separator only strictly between
     * them; with no active character the search starts past the end and returns false.
     */
    private static boolean hasExponentSeparatorSign(String iSubPicture, DecimalFormatProvider iDecimalFormatProvider) {
        // the exponent separator is a sign only between active characters
        int theFirst = 0;
        while (theFirst < iSubPicture.length() && !isActiveChar(iSubPicture.charAt(theFirst), iDecimalFormatProvider)) {
            theFirst++;
        }
        int theLast = iSubPicture.length() - 1;
        while (theLast >= 0 && !isActiveChar(iSubPicture.charAt(theLast), iDecimalFormatProvider)) {
            theLast--;
        }
        int thePos = iSubPicture.indexOf(iDecimalFormatProvider.getExponentSeparator(), theFirst + 1);
        return thePos != -1 && thePos < theLast;
    }

    private static boolean hasCharOfDecimalCharacterFamily(String iPicture, int iZeroCodePoint) {
        for (int i = 0; i < iPicture.length(); i++) {
            if (isCharOfDecimalCharacterFamily(iPicture.charAt(i), iZeroCodePoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares one UTF-16 char with the range from the zero digit to nine above it; with zero
     * digit '0' this accepts '0' to '9'.
     */
    private static boolean isCharOfDecimalCharacterFamily(char c, int iZeroCodePoint) {
        return (c >= iZeroCodePoint && c <= iZeroCodePoint + 9);
    }

    private static void checkNotMoreThanOne(String iSubPictrue, int iCharToSearch, String iErrorMsg) throws XPathException {
        // check only one occurrence of the given sign
        int theOcc = iSubPictrue.indexOf(iCharToSearch);
        // When the first occurrence is the last character, no second one can follow, so the second
        // search is skipped.
        if (theOcc != -1 && theOcc + 1 != iSubPictrue.length()) { // exist and not the last char
            // the second occurrence must not be present
            if (iSubPictrue.indexOf(iCharToSearch, theOcc + 1) != -1) {
                throw new XPathException(XPathException.ExceptionCode.FODF1310, "A picture-string for fn:format-number() " + iErrorMsg + " ('" + iCharToSearch + "'): '" + iSubPictrue + "'.");
            }
        }
    }


    /**
     * Percent and per-mille are not active, so they end up in the prefix or suffix; "#0%" has
     * suffix "%".
     */
    private static boolean isActiveChar(char c, DecimalFormatProvider iDecimalFormat) {
        if (c != iDecimalFormat.getDecimalSeparator()
                && c != iDecimalFormat.getGroupingSeparator()
                && c != iDecimalFormat.getDigitSign()
                && c != iDecimalFormat.getPatternSeparator()
                && !isCharOfDecimalCharacterFamily(c, iDecimalFormat.getZeroDigit())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A trailing separator such as "#;" yields an empty negative part, which then fails the digit
     * requirement in checkSubPicture.
     */
    private static final String[] splitIntoSubPictures(String iPicture, int iPatternSeparator) throws XPathException {
        int p = iPicture.indexOf(iPatternSeparator);
        // nothing to split
        if (p == -1) {
            return new String[]{iPicture};
        }

        String thePositive = iPicture.substring(0, p);

        int secondPatternIndex = iPicture.indexOf(iPatternSeparator, p + 1);
        if (secondPatternIndex != -1) {
            throw new XPathException(XPathException.ExceptionCode.FODF1310, "A picture-string for fn:format-number() must not contain more than one pattern-separator-sign: '" + iPicture + "'.");
        } else {
            String theNegative = iPicture.substring(thePositive.length() + 1);
            return new String[]{thePositive, theNegative};
        }
    }

    /**
     * Counts only mandatory digits from the digit family, not optional-digit signs.
     */
    private static int countDigits(String iStr, int iZeroCodePoint) {
        int cpt = 0;
        for (int i = 0; i < iStr.length(); i++) {
            if (isCharOfDecimalCharacterFamily(iStr.charAt(i), iZeroCodePoint)) {
                cpt++;
            }
        }
        return cpt;
    }

    /**
     * Takes the literal prefix and suffix from outside the span between the first and last active
     * characters, then derives multiplier, digit counts and grouping from that span; it expects a
     * sub-picture that passed checkSubPicture, since with no active character prefix and suffix
     * would overlap and the substring call would fail.
     */
    private static AnalyzedFormat analyzePicture(String iPicture, DecimalFormatProvider iDecimalFormatProvider) throws XPathException {
        AnalyzedFormat theResult = new AnalyzedFormat();

        // Search for literal prefix and suffix
        // search inactive or literal char
        int i = 0; // prefix sequence index
        while (i < iPicture.length() && !isActiveChar(iPicture.charAt(i), iDecimalFormatProvider)) {
            i++;
        }
        theResult.prefix = iPicture.substring(0, i);

        i = iPicture.length() - 1; // current suffix char index
        while (i >= 0 && !isActiveChar(iPicture.charAt(i), iDecimalFormatProvider)) {
            i--;
        }
        theResult.suffix = iPicture.substring(i + 1);
        // now detect the multiplier, only one is allowed as ensured in the validation step
        if (iPicture.indexOf(iDecimalFormatProvider.getPercent()) != -1) {
            theResult.multiplier = 100;
        } else if (iPicture.indexOf(iDecimalFormatProvider.getPermille()) != -1) {
            theResult.multiplier = 1000;
        }
        // For "[#,##0.00]" the prefix is "[", the suffix "]" and this span "#,##0.00".
        String thePictureWithoutPrefixAndSuffix = iPicture.substring(theResult.prefix.length(), iPicture.length() - theResult.suffix.length());

        int theDecimalSeparatorOccurence = thePictureWithoutPrefixAndSuffix.indexOf(iDecimalFormatProvider.getDecimalSeparator());
        String theIntegerPart = "";
        String theFractionsPart = "";
        if (theDecimalSeparatorOccurence == -1) {
            theIntegerPart = thePictureWithoutPrefixAndSuffix;
        } else {
            theIntegerPart = thePictureWithoutPrefixAndSuffix.substring(0, theDecimalSeparatorOccurence);
            theFractionsPart = thePictureWithoutPrefixAndSuffix.substring(theDecimalSeparatorOccurence + 1);
        }

        // must not be a digit before the digit-sign in the integer part
        for (i = theIntegerPart.lastIndexOf(iDecimalFormatProvider.getDigitSign()) - 1; i >= 0; i--) {
            if (isCharOfDecimalCharacterFamily(theIntegerPart.charAt(i), iDecimalFormatProvider.getZeroDigit())) {
                throw new XPathException(XPathException.ExceptionCode.FODF1310, "Digit sign must not appear after a digit in integer part of picture string for fn:format-number()");
            }
        }

        // must not be a digit after the digit-sign in the fractional part
        i = theFractionsPart.indexOf(iDecimalFormatProvider.getDigitSign());
        if (i != -1) {
            for (int j = i + 1; j < theFractionsPart.length(); j++) {
                if (isCharOfDecimalCharacterFamily(theFractionsPart.charAt(j), iDecimalFormatProvider.getZeroDigit())) {
                    throw new XPathException(XPathException.ExceptionCode.FODF1310, "Digit must not appear after a digit sign in fractional part of picture string for fn:format-number()");
                }
            }
        }

        // For "#,##0.00#" this gives minimumIntegerPart 1, minimumFractionalPart 2 and, below,
        // maximumFractionalPart 3.
        theResult.minimumIntegerPart = countDigits(theIntegerPart, iDecimalFormatProvider.getZeroDigit());
        theResult.minimumFractionalPart = countDigits(theFractionsPart, iDecimalFormatProvider.getZeroDigit());
        if (theResult.minimumFractionalPart == 0) { // check if #.
            // formatValue reads this flag only when both the integer and the fractional digits
            // come out empty.
            theResult.unlimitedFractionDigits = theFractionsPart.endsWith(new String(Character.toChars(iDecimalFormatProvider.getDigitSign())));
        } else {
            theResult.unlimitedFractionDigits = false;
        }
        theResult.maximumFractionalPart = countDecimalDigitsOrOptionalDigits(theFractionsPart, iDecimalFormatProvider);
        // no mandatory integer digit and no decimal separator: keep one integer digit
        if (theResult.minimumIntegerPart == 0 && thePictureWithoutPrefixAndSuffix.indexOf(iDecimalFormatProvider.getDecimalSeparator()) == -1) {
            theResult.minimumIntegerPart = 1;
        }
        theResult.integerPartGroupingPositions = getGroupingPosition(theIntegerPart, iDecimalFormatProvider);
        getGroupingPosition(theFractionsPart, iDecimalFormatProvider); // validates the fractional grouping separators
        // fractional positions count the digits between the decimal separator and each separator
        theResult.fractionalPartGroupingPositions = new ArrayList<Integer>();
        // Counted here from the left because getGroupingPosition counts digits to the right of
        // each separator; "0.000,000" gives [3].
        for (i = 0; i < theFractionsPart.length(); i++) {
            if (theFractionsPart.charAt(i) == iDecimalFormatProvider.getGroupingSeparator()) {
                theResult.fractionalPartGroupingPositions.add(countDecimalDigitsOrOptionalDigits(theFractionsPart.substring(0, i), iDecimalFormatProvider));
            }
        }
        return theResult;
    }

    /**
     * Returns, in left-to-right order, the number of digit and optional-digit signs to the right
     * of each grouping separator, collapsing the list to one group size when the groups are
     * regular; a separator at the end or right after another throws FODF1310.
     */
    private static List<Integer> getGroupingPosition(String iPart, DecimalFormatProvider iDecimalFormatProvider) throws XPathException {
        List<Integer> thePositions = new ArrayList<Integer>();
        // Starts at -2 so a separator at index 0 is not taken as adjacent, since i-1 is -1 there.
        int theLastGroupingSeparatorPos = -2;
        // first collect the position of the grouping separator in the array
        for (int i = 0; i < iPart.length(); i++) {
            if (iPart.charAt(i) == iDecimalFormatProvider.getGroupingSeparator()) {
                if (i + 1 == iPart.length()) {
                    throw new XPathException(XPathException.ExceptionCode.FODF1310, "Picture string of fn:format-number() must not end with grouping separator.");
                }
                if (i - 1 == theLastGroupingSeparatorPos) {
                    throw new XPathException(XPathException.ExceptionCode.FODF1310, "Picture string of fn:format-number() must not have adjacent grouping separator.");
                }
                thePositions.add(countDecimalDigitsOrOptionalDigits(iPart.substring(i + 1), iDecimalFormatProvider));
                theLastGroupingSeparatorPos = i;
            }
        }
        // "#,###,###" gives raw [6,3]; 6 is a multiple of 3 and the reversed "###,###,#" has
        // separators at 3 and 7, so the list becomes [3], which formatValue repeats at any length;
        // "#,##,###" gives [5,3] and stays explicit.
        if (thePositions.size() > 1) { // check grouping constant 'using' group
            int theSpacing = thePositions.get(thePositions.size() - 1); // last group size
            // A last group of size 1 is never treated as regular.
            boolean thereIsAConstantSpacing = theSpacing != 1;
            // check if the left group size are multiples of the last group size (theSpacing)
            for (int i = thePositions.size() - 2; i >= 0 && thereIsAConstantSpacing; i--) {
                thereIsAConstantSpacing = (thePositions.get(i) % theSpacing) == 0;
            }
            // the positions where the separator must be present must contain one (explicit verification)
            StringBuilder theReversedPart = new StringBuilder(iPart).reverse();
            // Visits the reversed indexes spacing, 2*spacing+1 and so on, where a separator must
            // stand if every group has the same size.
            for (int i = theSpacing; i < theReversedPart.length() && thereIsAConstantSpacing; i += theSpacing + 1) {
                thereIsAConstantSpacing = theReversedPart.charAt(i) == iDecimalFormatProvider.getGroupingSeparator();
            }
            // one group size for all groups
            if (thereIsAConstantSpacing) {
                thePositions.clear();
                thePositions.add(theSpacing);
            }
        }
        return thePositions;
    }

    /**
     * Counts mandatory and optional digits alike; the result gives the maximum fraction length and
     * the grouping positions.
     */
    private static int countDecimalDigitsOrOptionalDigits(String iStr, DecimalFormatProvider iDecimalFormatProvider) {
        int theResult = 0;
        for (int i = 0; i < iStr.length(); i++) {
            char theCharToTest = iStr.charAt(i);
            if (isCharOfDecimalCharacterFamily(theCharToTest, iDecimalFormatProvider.getZeroDigit()) || theCharToTest == iDecimalFormatProvider.getDigitSign()) {
                theResult++;
            }
        }
        return theResult;
    }

    /**
     * Holds the analysis of one sub-picture for formatValue; call may later prepend the minus sign
     * to prefix.
     */
    private static class AnalyzedFormat {
        private String prefix = "";
        private String suffix = "";
        private int multiplier = 1; // 100 for % and 1000 for per-mille
        private int minimumIntegerPart = 1;
        private int minimumFractionalPart = 0;
        /**
         * Total of mandatory and optional fractional digits, used as the rounding target.
         */
        private int maximumFractionalPart = 0;
        /**
         * Either one regular group size or explicit digit counts from the right, largest first;
         * empty when the integer part has no separator.
         */
        private List<Integer> integerPartGroupingPositions;
        /**
         * Digit counts from the decimal separator in ascending order; a single entry is inserted
         * only once.
         */
        private List<Integer> fractionalPartGroupingPositions;

        /**
         * True when the fractional part has no mandatory digit and ends with an optional-digit
         * sign, which makes zero print as the decimal separator plus the zero digit.
         */
        private boolean unlimitedFractionDigits;
    }
}
