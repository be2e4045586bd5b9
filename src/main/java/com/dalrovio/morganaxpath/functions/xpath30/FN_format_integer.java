/*
 * Implements XPath fn:format-integer, turning an optional xs:integer into a string according to a
 * picture such as "1", "001", "#,##0", "A", "i", "W" or "Ww", with an optional ";modifier" suffix.
 * call validates the arguments, splits the picture at its last ';' and checks the modifier, then
 * passes the absolute value to formatValue. formatValue dispatches on the pattern to the letter,
 * Roman, word or decimal formatters. The decimal path uses the nested ParsedPicture to validate
 * the digits, find the zero digit and compute separator positions. After formatting, call appends
 * an ordinal suffix for non-word "o" modifiers and finally prefixes '-' for negative input.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.local.FallbackLocalizer;
import com.dalrovio.morganaxpath.local.Localizer;
import com.dalrovio.morganaxpath.local.NumberAwareLocalizer;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.unicode.UnicodeString;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_format_integer implements XPathFunction {
    /**
     * Function name in the standard XPath functions namespace, returned by getName for lookup.
     */
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "format-integer");

    /**
     * Declared arguments, in order: an optional xs:integer value, a required picture string and an
     * optional language string.
     */
    private static final SequenceType[] ParType = {
        SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE),
        SequenceType.STRING_ONE,
        SequenceType.STRING_ZERO_OR_ONE
    };

    /**
     * Greedy conversion needs these entries in descending order; the subtractive pairs (CM, XC, IX
     * and so on) sit between their neighbours so that 4 becomes "IV" rather than "IIII".
     */
    private static final RomanNumberElement[] ROMAN_NUMBERS = {
            new RomanNumberElement(1000, "M"),
            new RomanNumberElement(900, "CM"),
            new RomanNumberElement(500, "D"),
            new RomanNumberElement(400, "CD"),
            new RomanNumberElement(100, "C"),
            new RomanNumberElement(90, "XC"),
            new RomanNumberElement(50, "L"),
            new RomanNumberElement(40, "XL"),
            new RomanNumberElement(10, "X"),
            new RomanNumberElement(9, "IX"),
            new RomanNumberElement(5, "V"),
            new RomanNumberElement(4, "IV"),
            new RomanNumberElement(1, "I")
    };

    /**
     * Picture used when the pattern matches no known format and contains no digit, so the value is
     * printed in plain ASCII digits with no padding.
     */
    private static final UnicodeString FALLBACK_String = new UnicodeString("1");

    /**
     * Base for the bijective letter numbering in toLetter.
     */
    private static final BigInteger ALPHABET_LENGTH = BigInteger.valueOf(26);

    /**
     * Case applied to word output; MIXED leaves the localizer's own capitalisation untouched.
     */
    private enum WORDING {
        LOWER_CASE, UPPER_CASE, MIXED
    }

    public QName getName() {
        return TheName;
    }

    /**
     * Arity 2 omits the language, which then comes from the configuration default; the version
     * argument is not consulted.
     */
    public boolean acceptsArity(int arity, float version) {
        return arity == 2 || arity == 3;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float languageVersion) {
      return false;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return SequenceType.STRING_ONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dynamicContext) throws XPathException {
        // An empty value yields the empty string before the picture is examined, so even an
        // invalid picture raises no error in this case.
        if (arguments.get(0).isEmpty()){
            return XS_String.EMPTY_STRING;
        }
        BigInteger fomatValue = ((XS_Integer) arguments.get(0).first()).getValue();
        final boolean isNegativeValue;
        // Formatters only see non-negative values; the sign is restored as the last step, so -3
        // with "Ww;o" becomes "-" plus the ordinal words for 3.
        isNegativeValue = fomatValue.compareTo(BigInteger.ZERO) == -1;
        if (isNegativeValue){
            fomatValue = fomatValue.abs();
        }
        String picture = arguments.get(1).first().getStringValue();
        // The third argument overrides the default language only when it is present and non-empty.
        String language = dynamicContext.getConfiguration().getDefaultLanguage();
        if (arguments.size() == 3 && !arguments.get(2).isEmpty()){
            language = arguments.get(2).first().getStringValue();
        }
        if (picture.length() == 0) {
            throw new XPathException(XPathException.ExceptionCode.FODF1310,
                    "'"+picture+"' is no valid picture for fn:format-integer");
        }
        String patternString = "";
        String formatModifier = "";
        /*
        format modifier must match  ^([co](\(.+\))?)?[at]?$ {or be a single 'a' or 't'}
        the prefix test still may match "o(" or "o(as" or "co(as" so a test for ')' follows.
        Modifiers are: o = ordinals, c = cardinals, t = traditional numerals, a = alphabetic numerals
         */
        if (picture.contains(";")) {
            // Splitting at the last ';' lets the pattern itself contain semicolons: "1;2;o" gives
            // pattern "1;2" and modifier "o".
            final int modifierIndex = picture.lastIndexOf(";");
            patternString = picture.substring(0, modifierIndex);
            // A trailing ';' leaves the modifier empty, as does a picture without ';'.
            if (modifierIndex + 1 < picture.length()) {
                formatModifier = picture.substring(modifierIndex + 1);
                if (formatModifier.trim().length() != 0) {
                    // "o" or "c" may stand alone or be followed directly by a parenthesised
                    // variant; anything else after the letter, such as "oa", is rejected.
                    if (formatModifier.startsWith("o") || formatModifier.startsWith("c")) {
                        if (formatModifier.length() != 1) {
                            if (formatModifier.charAt(1) == '(') {
                                // quick integrity test
                                int langEnds = formatModifier.indexOf(')');
                                // The variant must be closed by ')' and only whitespace may follow
                                // it, so "o(de)" and "o(de) " pass while "o(de" and "o(de)x" fail.
                                if (langEnds == -1 ||
                                        (langEnds + 1 != formatModifier.length() && formatModifier.substring(langEnds + 1).trim().length() != 0)) {
                                    throw new XPathException(XPathException.ExceptionCode.FODF1310, "Illegal format modifier '" +
                                            formatModifier + "': must match  ^([co](\\(.+\\))?)?[at]?$.");
                                }
                            } else {
                                throw new XPathException(XPathException.ExceptionCode.FODF1310, "Illegal format modifier '" +
                                        formatModifier + "': must match  ^([co](\\(.+\\))?)?[at]?$.");
                            }
                        }
                    } else if (formatModifier.equals("a") || formatModifier.equals("t")) {
                        // OK
                    } else {
                        // Besides the "o"/"c" forms, only the exact strings "a" and "t" are
                        // accepted; a whitespace-only modifier skips all these checks.
                        throw new XPathException(XPathException.ExceptionCode.FODF1310, "Illegal format modifier '" +
                                formatModifier + "': must match  ^([co](\\(.+\\))?)?[at]?$.");
                    }
                }
            }
        } else {
            patternString = picture;
        }
        // Catches pictures such as ";o" whose part before the separator is empty.
        if (patternString.length() == 0) {
            throw new XPathException(XPathException.ExceptionCode.FODF1310,
                    "'"+picture+"' is no valid picture for fn:format-integer");
        }
        String result = formatValue(fomatValue, new UnicodeString(patternString), formatModifier, language,
                dynamicContext);
        // Word formats already produce ordinal words in formatWord, so the suffix is added only to
        // numeric, letter or Roman output, e.g. "1;o" on 3 gives "3" plus the localizer's suffix.
        // BigInteger.longValue keeps only the low 64 bits of larger values.
        if (formatModifier.startsWith("o") && !isWordFormat(patternString)) {
            final NumberAwareLocalizer localizer = getNumberAwareLocalizer(language, dynamicContext);
            result += localizer.makeOrdinalSuffix(fomatValue.longValue());
        }
        // Applied after the ordinal suffix, so the minus sign always comes first.
        if (isNegativeValue){
            result = "-" + result;
        }
        return new  XS_String(result);
    }

    /**
     * Indicates whether the format requested is a word format (W, w or Ww)
     */
    static boolean isWordFormat(final String picture) {
        // Only exact matches count; "WW" or "ww" are not word formats and fall through to the
        // fallback decimal output.
        return picture.equals("W") || picture.equals("Ww") || picture.equals("w");
    }

    /**
     * Creates string representation according to the X-Path picture string logic.
     */
    static String formatValue(final BigInteger value, final UnicodeString picture,
                              final String modifier, final String language,
                              final DynamicXQueryContext dynamicContext)
            throws XPathException {
        // Named formats are tested before the digit test, so a pattern is treated as decimal only
        // when it is none of the letter, Roman or word forms.
        if (picture.equals('A')) {
            return formatLetters(value, true, modifier);
        } else if (picture.equals('a')) {
            return formatLetters(value, false, modifier);
        } else if (picture.equals("I")) {
            return formatRomanNumbers(value, true);
        } else if (picture.equals('i')) {
            return formatRomanNumbers(value, false);
        } else if (picture.equals('W')) {
            return formatWord(value, WORDING.UPPER_CASE, modifier, language, dynamicContext);
        } else if (picture.equals('w')) {
            return formatWord(value, WORDING.LOWER_CASE, modifier, language, dynamicContext);
        } else if (picture.equals("Ww")) {
            return formatWord(value, WORDING.MIXED, modifier, language, dynamicContext);
        } else if (isDecimalDigitPattern(picture)) {
            return formatNumber(value.toString(), picture);
        } else {
            // For example, picture "x" on 42 gives "42".
            return formatNumber(value.toString(), FALLBACK_String);
        }
    }

    /**
     * We consider a decimal digit pattern if at least one digit, defined by Character.isDigit()
     * is contained in it.
     */
    static boolean isDecimalDigitPattern(final UnicodeString picture) throws XPathException {
        // Scans UTF-16 positions of the UnicodeString; any digit recognised by Character.isDigit,
        // in any script, qualifies.
        for (int i = 0; i < picture.length(); i++) {
            if (Character.isDigit(picture.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * formats value according to picture
     */
    static String formatNumber(final String value, final UnicodeString picture) throws XPathException {
        // Parsing also validates the picture and throws FODF1310 for misplaced '#', leading or
        // trailing separators, mixed digit families or adjacent separators.
        final ParsedPicture parsedPicture = new ParsedPicture(picture);
        final StringBuilder numeric = encodeNumber(value, parsedPicture.getZero());
        // Pads with the picture's zero digit up to the count of mandatory digits, counting code
        // points so supplementary digits count once: "001" on 7 gives "007".
        while (numeric.codePointCount(0, numeric.length()) < parsedPicture.getLength()) {
            numeric.insert(0, Character.toChars(parsedPicture.getZero()));
        }
        // grouping separators:
        // grouping separators in picture
        List<Integer> list = parsedPicture.getGroupingPosition();
        // A single negative position gives the width of a grouping repeated over the whole value.
        if (list.size() == 1 && list.get(0) < 0) {
            // The stored position includes the separator itself, so the digit group width is
            // groupLength - 1, and the separator character is read from that distance from the
            // picture's end.
            final int groupLength = list.get(0) * -1;
            final int groupSeparator = picture.charAt(picture.length() - groupLength);
            UnicodeString separatedValue = new UnicodeString(numeric.toString());
            // With "#,##0" (groupLength 4) and "1234567", this gives 7 / 3 = 2 groups to try.
            int numberOfGroups = separatedValue.length() / (groupLength - 1); //division takes floor
            for (int i = 0; i < numberOfGroups; ++i) {
                // The index is recomputed from the already-extended length after each insertion:
                // the first pass inserts at 4 ("1234,567"), the second at 9 - 8 = 1 ("1,234,567").
                // An index of 0 would put a separator before the first digit and is skipped.
                int index = separatedValue.length() + 1 - groupLength * (i + 1);
                if (index != 0) { // we ignore first separator position
                    separatedValue.insertAt(index, groupSeparator);
                }
            }
            return separatedValue.toString();
        }
        // Positions ascend from the right, and each insertion grows numeric, so adding the new
        // length keeps later positions aligned: "0,00,000" gives [4, 7], and "1234567" becomes
        // "1234,567" and then "12,34,567".
        for (Integer index : list) {
            // A result of zero or less means the value has fewer digits than the picture reaches,
            // so that separator is dropped.
            int correctedIndex = numeric.length() - index + 1;
            if (correctedIndex > 0) { // we ignore first separator position
                numeric.insert(correctedIndex, new String(new int[]{picture.charAt(picture.length()-index)}, 0, 1));
            }
        }
        return numeric.toString();
    }

    /**
     * Extracts zero digit sign from the picture string.
     * @param pattern picture string
     * @return zero digit of the digits found in pattern, or -1 if there is none
     */
    static int getZero(final UnicodeString pattern) throws XPathException {
        // Only characters recognised by Character.isDigit are examined; '#' and separators are
        // ignored.
        int firstDigit = -1;
        for (int i = 0; i < pattern.length(); i++) {
            int actualCharacter = pattern.charAt(i);
            if (Character.isDigit(actualCharacter)) {
                if (firstDigit == -1) {
                    // Subtracting a digit's numeric value from its code point gives the zero of
                    // its digit family, e.g. '5' - 5 = '0'; a second digit from another family
                    // raises FODF1310.
                    firstDigit = actualCharacter - Character.getNumericValue(actualCharacter);
                } else if (firstDigit != actualCharacter - Character.getNumericValue(actualCharacter)) {
                    throw new XPathException(XPathException.ExceptionCode.FODF1310,
                            "All mandatory digit must be of the same group: '" + pattern + "'.");
                }
            }
        }
        return firstDigit;
    }

    /**
     * Transforms decimal digit inArabic numerals to decimal digit of given zero.
     * @param value String representation of number
     * @param zero code point of the zero digit to encode with
     * @return Target encoding.
     */
    static StringBuilder encodeNumber(final String value, final int zero) {
        // ASCII zero needs no mapping because BigInteger.toString already produces ASCII digits.
        if (zero == '0') {
            return new StringBuilder(value);
        } else {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                // Shifts each ASCII digit by the target zero, e.g. with zero U+0660, '7' becomes
                // U+0667; Character.toChars also handles zero digits outside the Basic
                // Multilingual Plane.
                result.append(Character.toChars((int) value.charAt(i) - (int) '0' + zero));
            }
            return result;
        }
    }

    /**
     * Localized word form of a number.
     *
     * @param value a single BigInteger
     * @param language the language to use
     * @return a String representing the expected form
     */
    static String formatWord(final BigInteger value, final WORDING wording, final String modifier,
                             final String language, final DynamicXQueryContext dynamicContext) throws XPathException {
        final NumberAwareLocalizer localizer = getNumberAwareLocalizer(language, dynamicContext);
        String result = "";
        // The "o" modifier, with or without a parenthesised variant, selects ordinal words.
        if (modifier.startsWith("o")) {
            // Both branches pass the value as a long, so values beyond the long range are reduced
            // to their low 64 bits.
            result = localizer.asOrdinals(value.longValue());
        } else {
            result = localizer.asWords(value.longValue());
        }
        // MIXED (the "Ww" picture) keeps whatever casing the localizer returned.
        if (wording == WORDING.UPPER_CASE) {
            result = result.toUpperCase();
        } else if (wording == WORDING.LOWER_CASE) {
            result = result.toLowerCase();
        }
        // The language marker tells the caller that no localizer for the requested language
        // supports numbers and the fallback one produced the words.
        if (localizer instanceof FallbackLocalizer) {
            return "[Language: " + localizer.getLanguage() + "]" + result;
        }
        return result;
    }

    /**
     * Returns the number aware localizer for the language, or the fallback localizer.
     */
    static NumberAwareLocalizer getNumberAwareLocalizer(final String language, final DynamicXQueryContext dynamicContext) {
        NumberAwareLocalizer result;
        // Any localizer that is not a NumberAwareLocalizer is treated like a missing one and
        // replaced by the context's fallback.
        final Localizer localizer = dynamicContext.getLocalizer(language);
        if (localizer != null && localizer instanceof NumberAwareLocalizer) {
            result = (NumberAwareLocalizer) localizer;
        } else {
            result = dynamicContext.getFallbackLocalizer();
        }
        return result;
    }

    static String formatRomanNumbers(final BigInteger value, final boolean uppercase) {
        // Roman numerals have no zero, so the value is emitted as a digit.
        if (value.equals(BigInteger.ZERO)){
            return "0";
        }
        BigInteger rest = value;
        StringBuilder result = new StringBuilder();
        // For 1994 the passes emit M, CM, XC and IV, leaving rest 0 and giving "MCMXCIV"; values
        // of 4000 and above repeat M as often as needed.
        for (int i = 0; i < ROMAN_NUMBERS.length; i++){
            while (rest.compareTo(ROMAN_NUMBERS[i].getValue()) != -1 ){
                result.append(ROMAN_NUMBERS[i].getSign());
                rest = rest.subtract(ROMAN_NUMBERS[i].getValue());
            }
        }
        if (uppercase){
            return result.toString();
        }
        return result.toString().toLowerCase();
    }

    static String formatLetters(final BigInteger value, final boolean uppercase, final String ordinal) {
        if (value.equals(BigInteger.ZERO)){
            return "0";
        }
        if (uppercase){
            return toLetter(value, (int) 'A');
        }
        return toLetter(value, (int) 'a');
    }

    private static String toLetter(final BigInteger value, final int capital_a){
        // Subtracting one first makes the numbering bijective (1 = A, 26 = Z, 27 = AA). For 28: 27
        // divided by 26 gives quotient 1 and remainder 1, so the last letter is 'B' and the
        // recursion on 1 yields 'A', giving "AB".
        final BigInteger[] divrem = value.subtract(BigInteger.ONE).divideAndRemainder(ALPHABET_LENGTH);
        final char lastChar = (char) (capital_a + divrem[1].intValue());
        // A quotient of zero means no higher letters remain, which ends the recursion.
        if (divrem[0].equals(BigInteger.ZERO)){
            return "" + lastChar;
        }
        return toLetter(divrem[0], capital_a) + lastChar;
    }

    /**
     * Helper class to parse picture string
     */
    private static class ParsedPicture {
        /**
         * Count of mandatory digits only; '#' positions do not count and so cause no zero padding.
         */
        private final int theLength;
        private final int zero;
        /**
         * Each entry is the distance from the right end of the picture to a separator, counting
         * the separator, e.g. 4 for the ',' in "#,##0". A single negative entry means that width
         * repeats across the whole value.
         */
        private final List<Integer> groupingPositions; // from rigth the position at which to
        // insert a separator sign

        ParsedPicture(final UnicodeString pattern) throws XPathException {
            // The checks below run only when the picture has at least one mandatory digit.
            theLength = countMandatoryDigits(pattern);
            if (theLength != 0) {
                // optional digits must preceed mandatory ones: 1st is no optinal digit(#):
                final int firstMandatory = pattern.lastIndexOf('#');
                // Because this is the last '#', any digit found to its left violates the rule that
                // optional digits come before mandatory ones: "##0" passes, "0#0" fails.
                if (firstMandatory != -1){
                    if (firstMandatory == pattern.length()-1){
                        throw new XPathException(XPathException.ExceptionCode.FODF1310,
                                "Error in picture string '" + pattern + "': decimal digit pattern must not end with '#'.");
                    }
                    if (firstMandatory != 0) {
                        boolean foundMandatoryUntilHash = false;
                        int i = firstMandatory -1;
                        // The post-decrement moves i left after each test; the loop stops at the
                        // first digit or the picture's start.
                        while (i >= 0 && !foundMandatoryUntilHash) {
                            foundMandatoryUntilHash = Character.isDigit(pattern.charAt(i--));
                        }
                        if (foundMandatoryUntilHash) {
                            throw new XPathException(XPathException.ExceptionCode.FODF1310,
                                    "Error in picture string '" + pattern + "': '#' must preced digits.");
                        }
                    }
                }
                // first or last character must not be the grouping separator sign:
                int firstCharacter = pattern.charAt(0);
                // Every character that is neither a digit nor '#' counts as a separator, so any
                // such first or last character is rejected.
                if (!Character.isDigit(firstCharacter) && firstCharacter != '#'){
                    throw new XPathException(XPathException.ExceptionCode.FODF1310,
                            "Error in picture string '" + pattern + "': picture string must not start with grouping separator sign.");
                }
                int lastCharacter = pattern.charAt(pattern.length()-1);
                if (!Character.isDigit(lastCharacter) && lastCharacter != '#'){
                    throw new XPathException(XPathException.ExceptionCode.FODF1310,
                            "Error in picture string '" + pattern + "': picture string must not end with grouping separator sign.");
                }
                // The zero digit is needed by encodeNumber and by the padding in formatNumber.
                zero = FN_format_integer.getZero(pattern);
                groupingPositions = getGroupingPositions(pattern);
                // Consecutive positions mean two separators side by side, e.g. "0,,0" yields [2,
                // 3].
                for (int i = 1; i < groupingPositions.size(); i ++ ){
                    if (groupingPositions.get(i-1) + 1 == groupingPositions.get(i)){
                        throw new XPathException(XPathException.ExceptionCode.FODF1310,
                                "Error in picture string '" + pattern + "': Grouping separator sign may not be adjacent to another.");
                    }
                }

            } else {
                zero = -1;
                groupingPositions = new ArrayList<>();
            }
        }

        /**
         * @return the number of digits in picture String
         */
        int getLength() {
            return theLength;
        }

        /**
         * @return code point of the zero digit of the decimal digit pattern
         */
        int getZero() {
            return zero;
        }

        List<Integer> getGroupingPosition() {
            return groupingPositions;
        }

        /**
         * @return number of mandatory digits in pattern.
         */
        private int countMandatoryDigits(final UnicodeString pattern) {
            int result = 0;
            for (int i = 0; i < pattern.length(); i++) {
                if (Character.isDigit(pattern.charAt(i))) {
                    result++;
                }
            }
            return result;
        }

        /*
         * Finds List of indeces within pattern where to put separator.
         */
        private List<Integer> getGroupingPositions(final UnicodeString pattern) {
            List<Integer> result = new ArrayList<>();
            int len = pattern.length();
            for (int i = len - 1; i >= 0 ; i-- ) {
                int c = pattern.charAt(i);
                // Collected from right to left, so positions come out in ascending order, as
                // formatNumber expects.
                if (!Character.isDigit(c) && c != '#'){
                    result.add(len-i);
                }
            }
            // A single separator counts as repeating when the picture is shorter than two of its
            // groups, so "#,##0" (length 5 < 8) repeats across the whole value while a longer
            // picture with one separator keeps it fixed.
            boolean irregular = result.size() == 1 && pattern.length() < result.get(0)*2;
            if (result.size() >= 2) {
                int firstGroupSeparatorPosition = result.get(0);
                int secondGroupSeparatorPosition = result.get(1);
                // The second separator sitting at twice the first distance suggests regular
                // grouping; every multiple of that width must then hold the same separator, e.g.
                // "#,###,##0" gives [4, 8] and is confirmed as repeating.
                if (secondGroupSeparatorPosition == firstGroupSeparatorPosition * 2){
                    // grouping repeats if the same separator is found at every group width
                    irregular = true;
                    int separator = pattern.charAt(pattern.length() - result.get(0));
                    // Integer division bounds the multiples checked; the loop stops early at the
                    // first mismatch.
                    int numberOfGroups = pattern.length() / firstGroupSeparatorPosition;
                    for (int i = 1; i <= numberOfGroups && irregular ; i++){
                        irregular =
                                pattern.charAt(pattern.length() - i * firstGroupSeparatorPosition) == separator;
                    }
                }
            }
            // Only the first separator's width is kept; formatNumber recognises the single
            // negative entry and repeats it across the whole value.
            if (irregular) {
                // negative value indicates a grouping repeated at equal intervals
                int groupSeparatorPosition = result.get(0);
                result.clear();
                result.add(groupSeparatorPosition*-1);
            }
            return result;
        }
    }

    /**
     * Helper class containing roman number elements
     */
    private static class RomanNumberElement {
        /**
         * Stored as a BigInteger so formatRomanNumbers can compare and subtract it directly
         * against the remaining value.
         */
        private final BigInteger value;
        private final String sign;

        private RomanNumberElement (final int value, final String sign){
            this.value = BigInteger.valueOf((long) value);
            this.sign = sign;
        }

        private BigInteger getValue() {
            return value;
        }

        private String getSign() {
            return sign;
        }
    }
}
