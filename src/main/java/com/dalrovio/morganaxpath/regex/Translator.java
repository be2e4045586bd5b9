/*
 * Translates an XPath or XML Schema regex into a java.util.regex pattern by recursive descent over
 * an array of code points. translate optionally strips whitespace, converts the string to code
 * points and calls translateTop. translateRegExp then splits branches on '|', translateBranch
 * pairs each atom with an optional quantifier, and translateAtom handles groups, escapes, classes
 * and literals. All of them share the pos/curChar cursor, which only advance moves, and append to
 * one result buffer in input order. Character classes are built as a small CharClass tree whose
 * output nests brackets and uses Java's && for subtraction. groupCount and closedGroups let
 * back-references be checked against groups already closed.
 */
package com.dalrovio.morganaxpath.regex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Translates a regular expression in XPath syntax (F&amp;O 3.1, section 5.6.1) or in XML Schema
 * syntax into a regular expression for java.util.regex. The result is meant for
 * Pattern.compile(String, int); the flags 'x' and 's' are applied here, the others are left to the
 * Java flags.
 */
public class Translator {

    /**
     * The regex dialect to read. XPathVersion adds '^' and '$' as anchors, back-references and
     * reluctant quantifiers to the XML Schema syntax.
     */
    public enum Versions {
        /**
         * XSDVersion treats '^' and '$' as ordinary characters and rejects "\$", back-references
         * and reluctant quantifiers.
         */
        XSDVersion, XPathVersion
    }

    static final Localizer localizer = new Localizer(Translator.class);

    /**
     * When false, characters above U+FFFF outside classes are wrapped in a non-capturing group, so
     * a quantifier applies to the whole character.
     */
    private static final boolean surrogatesDirect = RegexFeatures.SURROGATES_DIRECT;

    /**
     * Marks the end of input in curChar and peek, and in parseCharClassExpr marks a range start
     * that is not a single character; -1 can't clash with a code point.
     */
    private static final int EOS = -1;

    /** The categories allowed in \p{..}; each is known to java.util.regex under the same name. */
    private static final String categories = "L Lu Ll Lt Lm Lo M Mn Mc Me N Nd Nl No P Pc Pd Ps Pe Pi Pf Po Z Zs Zl Zp S Sm Sc Sk So C Cc Cf Co Cn";

    /** NameStartChar of XML 1.0 fifth edition, as pairs of lower and upper bound. */
    private static final int[] NMSTRT_RANGES = {
        ':', ':', 'A', 'Z', '_', '_', 'a', 'z', 0xC0, 0xD6, 0xD8, 0xF6, 0xF8, 0x2FF,
        0x370, 0x37D, 0x37F, 0x1FFF, 0x200C, 0x200D, 0x2070, 0x218F, 0x2C00, 0x2FEF,
        0x3001, 0xD7FF, 0xF900, 0xFDCF, 0xFDF0, 0xFFFD, 0x10000, 0xEFFFF
    };

    /** The characters NameChar adds to NameStartChar, as pairs of lower and upper bound. */
    private static final int[] NMCHAR_RANGES = {
        '-', '.', '0', '9', 0xB7, 0xB7, 0x300, 0x36F, 0x203F, 0x2040
    };

    /**
     * Without the 's' flag, '.' matches anything but newline and carriage return, written as the
     * complement of those two.
     */
    private static final CharClass DOT = new Complement(new Union(new SingleChar('\n'), new SingleChar('\r')));
    /**
     * With the 's' flag, '.' becomes the full code point range U+0000 to U+10FFFF.
     */
    private static final CharClass DOT_ALL = new Range(0, 0x10FFFF);
    private static final CharClass ESC_d = new Property("Nd");
    private static final CharClass ESC_D = new Complement(ESC_d);
    /**
     * \W is punctuation, separators and other characters; \w is its complement, so letters, marks,
     * numbers and symbols count as word characters.
     */
    private static final CharClass ESC_W = new Union(new Property("P"), new Property("Z"), new Property("C"));
    private static final CharClass ESC_w = new Complement(ESC_W);
    /**
     * \s is exactly space, tab, newline and carriage return, not Java's wider set.
     */
    private static final CharClass ESC_s = new Union(new SingleChar(' '), new SingleChar('\t'), new SingleChar('\n'), new SingleChar('\r'));
    private static final CharClass ESC_S = new Complement(ESC_s);
    /**
     * \i is built from the NameStartChar ranges plus the categories and extra characters from
     * NamingExceptions, minus its exclude ranges; \c also adds the NameChar ranges.
     */
    private static final CharClass ESC_i = makeCharClass(NMSTRT_RANGES, NamingExceptions.NMSTRT_CATEGORIES,
                                                         NamingExceptions.NMSTRT_INCLUDES, NamingExceptions.NMSTRT_EXCLUDE_RANGES);
    private static final CharClass ESC_I = new Complement(ESC_i);
    private static final CharClass ESC_c = makeCharClass(concat(NMSTRT_RANGES, NMCHAR_RANGES), NamingExceptions.NMCHAR_CATEGORIES,
                                                         NamingExceptions.NMCHAR_INCLUDES, NamingExceptions.NMCHAR_EXCLUDE_RANGES);
    private static final CharClass ESC_C = new Complement(ESC_c);

    /**
     * Holds the pattern as code points, so a surrogate pair is one element and pos counts
     * characters rather than UTF-16 units.
     */
    private final int[] regExp;
    private final int length;
    private int pos = 0;
    /**
     * Always equals regExp[pos], or EOS once pos reaches length; advance is the only place that
     * moves pos and curChar together.
     */
    private int curChar;
    /**
     * Holds the Java pattern built so far; every translate and output method appends to it in
     * input order.
     */
    private final StringBuilder result = new StringBuilder();
    private final boolean xpath;
    /**
     * Is true only in XPath mode, so XSD input never produces "(?:" groups.
     */
    private final boolean xpath30;
    private final boolean sFlag;
    /** Number of capturing groups opened so far, and the ones already closed. */
    private int groupCount = 0;
    /**
     * Bit n is set when group n closes, so a group that is still open when referenced, as in
     * "(a\1)", is rejected.
     */
    private final BitSet closedGroups = new BitSet();
    /** True right after a back-reference was written, so a following digit is not read into it. */
    private boolean afterBackReference = false;

    /**
     * The first character is loaded here so parsing can start from curChar without an initial
     * advance.
     */
    private Translator(final int[] regExp, final Versions version, final boolean xpath30, final boolean sFlag) {
        this.regExp = regExp;
        this.length = regExp.length;
        this.xpath = version == Versions.XPathVersion;
        this.xpath30 = xpath30 && this.xpath;
        this.sFlag = sFlag;
        curChar = length > 0 ? regExp[0] : EOS;
    }

    /**
     * Translates regex into a java.util.regex pattern.
     * @param regex the regular expression in XPath (or XML Schema) syntax
     * @param version the dialect of regex
     * @param xpath30 whether the XPath 3.0 additions (non-capturing groups) are allowed
     * @param xFlag whether whitespace outside character class expressions is removed first
     * @param sFlag whether '.' matches every character, including newline and carriage return
     * @return the java.util.regex pattern
     * @throws RegexSyntaxException if regex is not a valid regular expression
     */
    public static String translate(final String regex, final Versions version, final boolean xpath30,
                                   final boolean xFlag, final boolean sFlag) throws RegexSyntaxException {
        // Whitespace is removed before conversion, so error positions refer to the stripped text.
        final int[] codePoints = toCodePoints(xFlag ? removeWhitespace(regex) : regex);
        final Translator tr = new Translator(codePoints, version, xpath30, sFlag);
        // translateTop fails unless the whole input is consumed.
        tr.translateTop();
        return tr.result.toString();
    }

    /**
     * Removes #x9, #xA, #xD and #x20 outside character class expressions (the 'x' flag). The
     * character after a backslash is kept, so "\[" does not open a class.
     */
    private static String removeWhitespace(final String regex) {
        // depth counts open '[' so that whitespace inside classes, including nested subtraction
        // classes, is kept; for example "a b [ c]" becomes "ab[ c]".
        final StringBuilder buf = new StringBuilder();
        int depth = 0;
        boolean escaped = false;
        for (int i = 0; i < regex.length(); i++) {
            final char ch = regex.charAt(i);
            if (depth == 0 && (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')) {
                continue;
            }
            buf.append(ch);
            // The char after a backslash is appended and never counted as a bracket.
            if (escaped) {
                escaped = false;
            } else if (ch == '\\') {
                escaped = true;
            } else if (ch == '[') {
                depth++;
            } else if (ch == ']' && depth > 0) {
                depth--;
            }
        }
        return buf.toString();
    }

    private static int[] toCodePoints(final String regex) throws RegexSyntaxException {
        // Sized for one code point per char; each surrogate pair leaves an unused slot, which is
        // trimmed below.
        final int[] ret = new int[regex.length()];
        int len = 0;
        for (int i = 0; i < regex.length(); i++) {
            final char ch = regex.charAt(i);
            if (Utf16.isSurrogate(ch)) {
                // A low surrogate first, a high surrogate at the end, or a high surrogate not
                // followed by a low one is rejected at the UTF-16 index i.
                if (!Utf16.isSurrogate1(ch) || i + 1 == regex.length() || !Utf16.isSurrogate2(regex.charAt(i + 1))) {
                    throw new RegexSyntaxException(localizer.message("invalid_surrogate"), i);
                }
                // The ++i consumes the low half, so the loop does not visit it again.
                ret[len++] = Utf16.scalarValue(ch, regex.charAt(++i));
            } else {
                ret[len++] = ch;
            }
        }
        final int[] trimmed = new int[len];
        System.arraycopy(ret, 0, trimmed, 0, len);
        return trimmed;
    }

    private void advance() {
        // pos may move past length; curChar then stays EOS on further calls.
        pos++;
        curChar = pos < length ? regExp[pos] : EOS;
    }

    private int peek() {
        // One character of lookahead, used to tell "(?:", "-[" and "-]" apart.
        return pos + 1 < length ? regExp[pos + 1] : EOS;
    }

    private void translateTop() throws RegexSyntaxException {
        translateRegExp();
        // translateRegExp stops at an unmatched ')', which lands here as an error, for example in
        // "a)b".
        if (curChar != EOS) {
            throw makeException("expected_eos");
        }
    }

    private void translateRegExp() throws RegexSyntaxException {
        translateBranch();
        // The '|' is copied unchanged; an empty branch, as in "a|" or "|", is allowed because
        // translateBranch may read no atom.
        while (curChar == '|') {
            copyCurChar();
            translateBranch();
        }
    }

    private void translateBranch() throws RegexSyntaxException {
        // Each atom takes at most one quantifier; a second one, as in "a**", fails in
        // translateAtom with should_quote.
        while (translateAtom()) {
            translateQuantifier();
        }
    }

    private void translateQuantifier() throws RegexSyntaxException {
        switch (curChar) {
            case '*':
            case '+':
            case '?':
                copyCurChar();
                break;
            // For '{', the bounds are checked and copied, then the '}' is required and copied.
            case '{':
                copyCurChar();
                translateQuantity();
                expect('}');
                copyCurChar();
                break;
            default:
                return;
        }
        // A reluctant quantifier; a second '?' fails as an atom.
        if (curChar == '?' && xpath) {
            copyCurChar();
        }
    }

    private void translateQuantity() throws RegexSyntaxException {
        // The lower bound is mandatory, so "{,3}" fails in parseQuantExact with expected_digit.
        final String lower = parseQuantExact();
        result.append(lower);
        if (curChar == ',') {
            copyCurChar();
            // A missing upper bound, as in "{2,}", means no maximum and is copied as it stands.
            if (curChar != '}') {
                final String upper = parseQuantExact();
                // Leading zeros are stripped, so a longer digit string is the larger number and
                // equal lengths compare as text. "{10,9}" fails on length, "{5,3}" fails on
                // compareTo, and "{3,10}" passes. The numbers are never parsed, so they can't
                // overflow.
                if (lower.length() > upper.length()
                    || (lower.length() == upper.length() && lower.compareTo(upper) > 0)) {
                    throw makeException("invalid_quantity_range");
                }
                result.append(upper);
            }
        }
    }

    /** Reads a sequence of digits without leading zeros, so that two of them compare by length. */
    private String parseQuantExact() throws RegexSyntaxException {
        final StringBuilder buf = new StringBuilder();
        do {
            // Only digits are accepted until ',' or '}'; reaching EOS raises expected_digit
            // because EOS is below '0'.
            if (curChar < '0' || curChar > '9') {
                throw makeException("expected_digit");
            }
            // A buffer holding only "0" has that zero replaced by the next digit, so "007" ends as
            // "7" while "0" alone stays "0" and "10" stays "10".
            if (buf.length() != 1 || buf.charAt(0) != '0') {
                buf.append((char) curChar);
            } else {
                buf.setCharAt(0, (char) curChar);
            }
            advance();
        } while (curChar != ',' && curChar != '}');
        return buf.toString();
    }

    private void copyCurChar() {
        // appendCodePoint keeps characters above U+FFFF whole. Clearing afterBackReference means
        // only digits directly after a reference need protecting.
        result.appendCodePoint(curChar);
        advance();
        afterBackReference = false;
    }

    private boolean translateAtom() throws RegexSyntaxException {
        switch (curChar) {
            case EOS:
            case '|':
            case ')':
                return false;
            case '(':
                advance();
                // An XPath 3.0 non-capturing group takes no number, so back-references keep
                // counting only capturing groups.
                if (xpath30 && curChar == '?' && peek() == ':') {
                    advance();
                    advance();
                    result.append("(?:");
                    translateRegExp();
                    expect(')');
                } else {
                    // The number is taken when '(' is read, so nested groups are numbered in
                    // opening order; the group is marked closed only after its ')'.
                    final int groupNr = ++groupCount;
                    result.append('(');
                    translateRegExp();
                    expect(')');
                    closedGroups.set(groupNr);
                }
                // Copies the ')' that expect has confirmed, for both kinds of group.
                copyCurChar();
                return true;
            case '\\':
                advance();
                // In XPath mode, '1' to '9' after a backslash always start a back-reference; "\0"
                // falls to parseEsc, which rejects it.
                if (xpath && curChar >= '1' && curChar <= '9') {
                    translateBackReference();
                } else {
                    parseEsc().output(result);
                    afterBackReference = false;
                }
                return true;
            case '[':
                advance();
                parseCharClassExpr().output(result);
                afterBackReference = false;
                return true;
            case '.':
                (sFlag ? DOT_ALL : DOT).output(result);
                advance();
                afterBackReference = false;
                return true;
            case '^':
            case '$':
                // In XSD mode '^' and '$' fall through and are written as escaped literal
                // characters.
                if (xpath) {
                    copyCurChar();
                    return true;
                }
                break;
            case '?':
            case '*':
            case '+':
            case '{':
            case '}':
            case ']':
                // These can't stand unescaped where an atom is expected, as in "*a" or "a]".
                throw makeException("should_quote", new String(Character.toChars(curChar)));
            default:
                break;
        }
        // Java would read a digit right after a back-reference as part of the group number, so it
        // is written as a hex escape: a '2' after "\1" becomes "\x32".
        if (afterBackReference && curChar >= '0' && curChar <= '9') {
            result.append("\\x3").append((char) curChar);
        } else if (!surrogatesDirect && curChar > 0xFFFF) {
            // Without direct support the pair must stay together under a quantifier.
            result.append("(?:").appendCodePoint(curChar).append(')');
        } else {
            new SingleChar(curChar).output(result);
        }
        advance();
        afterBackReference = false;
        return true;
    }

    /**
     * A single digit is always part of the reference. More digits are taken as long as that many
     * groups have been opened before. The group must be closed before the reference.
     */
    private void translateBackReference() throws RegexSyntaxException {
        // Digits are taken against the groups opened so far. With 12 groups opened, "\123" gives
        // reference 12 followed by a literal '3'. With 5 groups, "\12" gives reference 1 followed
        // by a literal '2'.
        int groupNr = curChar - '0';
        advance();
        while (curChar >= '0' && curChar <= '9' && groupNr * 10 + (curChar - '0') <= groupCount) {
            groupNr = groupNr * 10 + (curChar - '0');
            advance();
        }
        // Rejects unopened groups as well as groups still open, so both "\1(a)" and "(a\1)" fail
        // here.
        if (!closedGroups.get(groupNr)) {
            throw makeException("bad_back_reference", Integer.toString(groupNr));
        }
        result.append('\\').append(groupNr);
        afterBackReference = true;
    }

    /** Parses the escape after '\': a single character escape or a character class escape. */
    private CharClass parseEsc() throws RegexSyntaxException {
        // Every branch advances past the escape letter before returning; anything not listed,
        // including digits in XSD mode, ends in bad_escape.
        final int ch = curChar;
        switch (ch) {
            case 'n':
                advance();
                return new SingleChar('\n');
            case 'r':
                advance();
                return new SingleChar('\r');
            case 't':
                advance();
                return new SingleChar('\t');
            case '\\':
            case '|':
            case '.':
            case '-':
            case '^':
            case '?':
            case '*':
            case '+':
            case '{':
            case '}':
            case '(':
            case ')':
            case '[':
            case ']':
                advance();
                // Metacharacters escape to themselves; SingleChar escapes them again for Java when
                // it is written.
                return new SingleChar(ch);
            case '$':
                if (!xpath) {
                    break;
                }
                advance();
                return new SingleChar(ch);
            case 's':
                advance();
                return ESC_s;
            case 'S':
                advance();
                return ESC_S;
            case 'i':
                advance();
                return ESC_i;
            case 'I':
                advance();
                return ESC_I;
            case 'c':
                advance();
                return ESC_c;
            case 'C':
                advance();
                return ESC_C;
            case 'd':
                advance();
                return ESC_d;
            case 'D':
                advance();
                return ESC_D;
            case 'w':
                advance();
                return ESC_w;
            case 'W':
                advance();
                return ESC_W;
            case 'p':
                advance();
                // \P{X} is the complement of \p{X}, written as "[^\p{X}]".
                return parseProp();
            case 'P':
                advance();
                return new Complement(parseProp());
            default:
                break;
        }
        throw makeException("bad_escape");
    }

    /** Parses "{name}" after \p or \P: a category such as Lu or a block such as IsBasicLatin. */
    private CharClass parseProp() throws RegexSyntaxException {
        expect('{');
        // start is the position of '{'. The loop scans to the next '}' without checking the
        // characters, so the name is whatever lies between the braces.
        final int start = pos;
        for (;;) {
            advance();
            if (curChar == '}') {
                break;
            }
            // Reaching the end without a '}' raises expected with '}' as its argument.
            if (curChar == EOS) {
                expect('}');
            }
        }
        // Builds the name from the code points between the braces; for example "{IsBasicLatin}"
        // gives "IsBasicLatin".
        final String propertyName = new String(regExp, start + 1, pos - start - 1);
        advance();
        if (propertyName.length() == 0) {
            throw makeException("empty_property_name");
        }
        // Block names take Java's "In" form: "IsBasicLatin" is checked as "BasicLatin" and written
        // as \p{InBasicLatin}.
        if (propertyName.startsWith("Is")) {
            final String blockName = propertyName.substring(2);
            if (!isBlock(blockName)) {
                throw makeException("bad_block_name", blockName);
            }
            return new Property("In" + blockName);
        }
        // The name must match one whole space-separated token of categories, so "u" is refused.
        // The space check keeps a name such as "Lu Ll" from matching two adjacent tokens.
        if (propertyName.indexOf(' ') >= 0 || (" " + categories + " ").indexOf(" " + propertyName + " ") < 0) {
            throw makeException("bad_category", propertyName);
        }
        return new Property(propertyName);
    }

    /**
     * Only ASCII letters, digits and '-' pass to Java's block lookup, which then decides; forName
     * throws IllegalArgumentException for unknown names.
     */
    private static boolean isBlock(final String name) {
        if (name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);
            if (!isAsciiAlnum(ch) && ch != '-') {
                return false;
            }
        }
        try {
            Character.UnicodeBlock.forName(name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isAsciiAlnum(final int ch) {
        return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9');
    }

    private void expect(final int ch) throws RegexSyntaxException {
        // Only checks the character; the caller still advances past or copies it.
        if (curChar != ch) {
            throw makeException("expected", new String(Character.toChars(ch)));
        }
    }

    /**
     * Parses a character class expression after its '['. A '-' stands for itself only at the
     * start of the group or just before the closing ']'; "-[" starts a subtraction, which must end
     * the group.
     */
    private CharClass parseCharClassExpr() throws RegexSyntaxException {
        // A leading '^' complements only the positive members, and a subtraction is applied
        // afterwards, so "[^a-[b]]" means everything but 'a', minus 'b'.
        boolean compl = false;
        if (curChar == '^') {
            advance();
            compl = true;
        }
        final List<CharClass> members = new ArrayList<>();
        CharClass subtraction = null;
        for (;;) {
            // An unterminated class reports that ']' was expected.
            if (curChar == EOS) {
                expect(']');
            }
            if (curChar == ']') {
                // An empty class such as "[]" or "[^]" is refused.
                if (members.isEmpty()) {
                    throw makeException("should_quote", "]");
                }
                break;
            }
            // A subtraction needs at least one member before it, as in "[a-z-[aeiou]]"; the inner
            // class is parsed recursively and must be followed directly by the outer ']'.
            if (curChar == '-' && peek() == '[') {
                if (members.isEmpty()) {
                    throw makeException("should_quote", "-");
                }
                advance();
                advance();
                subtraction = parseCharClassExpr();
                expect(']');
                break;
            }
            final int lower;
            CharClass lowerClass = null;
            if (curChar == '\\') {
                advance();
                lowerClass = parseEsc();
                // A multi-character escape such as \d can't be a range bound, so lower becomes EOS
                // to mark that.
                lower = (lowerClass instanceof SingleChar) ? ((SingleChar) lowerClass).c : EOS;
            } else if (curChar == '[') {
                throw makeException("should_quote", "[");
            } else if (curChar == '-' && !members.isEmpty() && peek() != ']') {
                throw makeException("should_quote", "-");
            } else {
                lower = curChar;
                lowerClass = new SingleChar(lower);
                advance();
            }
            // A range is formed only when the '-' is followed by neither '[' nor ']'; in "[a-]"
            // the '-' becomes the next member instead.
            if (curChar == '-' && peek() != '[' && peek() != ']') {
                if (lower == EOS) {
                    throw makeException("multi_range");
                }
                advance();
                final int upper;
                if (curChar == '\\') {
                    advance();
                    final CharClass upperClass = parseEsc();
                    if (!(upperClass instanceof SingleChar)) {
                        throw makeException("multi_range");
                    }
                    upper = ((SingleChar) upperClass).c;
                } else if (curChar == '[' || curChar == '-') {
                    throw makeException("should_quote", new String(Character.toChars(curChar)));
                } else {
                    upper = curChar;
                    advance();
                }
                // Bounds compare as code points, so "[z-a]" fails with invalid_range.
                if (lower > upper) {
                    throw makeException("invalid_range");
                }
                members.add(new Range(lower, upper));
            } else {
                members.add(lowerClass);
            }
        }
        // Consumes this class's closing ']'. For a subtraction, the inner call has already
        // consumed its own ']', and expect has confirmed the outer one.
        advance();
        // A single member is used directly, which avoids an extra bracket layer.
        CharClass ret = members.size() == 1 ? members.get(0) : new Union(members);
        if (compl) {
            ret = new Complement(ret);
        }
        if (subtraction != null) {
            ret = new Subtraction(ret, subtraction);
        }
        return ret;
    }

    private RegexSyntaxException makeException(final String key) {
        // Error positions are code point indexes into the pattern after any whitespace removal.
        return new RegexSyntaxException(localizer.message(key), pos);
    }

    private RegexSyntaxException makeException(final String key, final String arg) {
        return new RegexSyntaxException(localizer.message(key, arg), pos);
    }

    /**
     * The ranges, plus the characters of the given categories (two letters each) and the included
     * characters, minus the excluded ranges (pairs of characters).
     */
    private static CharClass makeCharClass(final int[] ranges, final String categories, final String includes,
                                           final String excludeRanges) {
        final List<CharClass> members = new ArrayList<>();
        // Pairs with equal bounds become single characters; the ranges array must have even
        // length.
        for (int i = 0; i < ranges.length; i += 2) {
            members.add(ranges[i] == ranges[i + 1] ? new SingleChar(ranges[i]) : new Range(ranges[i], ranges[i + 1]));
        }
        // Categories are read two characters at a time, so each name must be exactly two letters.
        for (int i = 0; i < categories.length(); i += 2) {
            members.add(new Property(categories.substring(i, i + 2)));
        }
        for (int i = 0; i < includes.length(); i++) {
            members.add(new SingleChar(includes.charAt(i)));
        }
        final CharClass base = new Union(members);
        if (excludeRanges.length() == 0) {
            return base;
        }
        final List<CharClass> excluded = new ArrayList<>();
        for (int i = 0; i < excludeRanges.length(); i += 2) {
            excluded.add(new Range(excludeRanges.charAt(i), excludeRanges.charAt(i + 1)));
        }
        // The excluded ranges are removed with Java's && intersection through Subtraction.
        return new Subtraction(base, new Union(excluded));
    }

    private static int[] concat(final int[] a, final int[] b) {
        final int[] ret = new int[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    /**
     * A set of characters. output writes it as a java.util.regex expression that is valid both
     * inside and outside a character class.
     */
    abstract static class CharClass {
        /**
         * Each subclass writes a complete class item, so any of them can be nested inside Union,
         * Complement and Subtraction output.
         */
        abstract void output(StringBuilder buf);
    }

    static class SingleChar extends CharClass {
        final int c;

        SingleChar(final int c) {
            this.c = c;
        }

        @Override
        void output(final StringBuilder buf) {
            // Java accepts a backslash before any character that is not a letter or digit.
            if (c < 0x80 && c > 0x20 && !isAsciiAlnum(c)) {
                buf.append('\\').append((char) c);
            } else if (c < 0x20 || c > 0xFFFF) {
                buf.append("\\x{").append(Integer.toHexString(c)).append('}');
            } else {
                buf.append((char) c);
            }
        }
    }

    static class Range extends CharClass {
        final int lower;
        final int upper;

        Range(final int lower, final int upper) {
            this.lower = lower;
            this.upper = upper;
        }

        @Override
        void output(final StringBuilder buf) {
            // Written as its own bracket, such as "[a-z]", so it stays valid when nested in a
            // Union.
            buf.append('[');
            new SingleChar(lower).output(buf);
            buf.append('-');
            new SingleChar(upper).output(buf);
            buf.append(']');
        }
    }

    /** A category or, with the prefix "In", a block, under the name java.util.regex knows. */
    static class Property extends CharClass {
        final String name;

        Property(final String name) {
            this.name = name;
        }

        @Override
        void output(final StringBuilder buf) {
            buf.append("\\p{").append(name).append('}');
        }
    }

    static class Complement extends CharClass {
        final CharClass cc;

        Complement(final CharClass cc) {
            this.cc = cc;
        }

        @Override
        void output(final StringBuilder buf) {
            // For example, DOT is written as "[^[\x{a}\x{d}]]".
            buf.append("[^");
            cc.output(buf);
            buf.append(']');
        }
    }

    static class Union extends CharClass {
        final List<CharClass> members;

        Union(final CharClass... members) {
            // List.of gives an unmodifiable list and rejects null members.
            this(List.of(members));
        }

        Union(final List<CharClass> members) {
            this.members = members;
        }

        @Override
        void output(final StringBuilder buf) {
            // Members are written one after another inside one bracket; for example ESC_s gives "[
            // \x{9}\x{a}\x{d}]".
            buf.append('[');
            for (final CharClass cc : members) {
                cc.output(buf);
            }
            buf.append(']');
        }
    }

    static class Subtraction extends CharClass {
        final CharClass cc1;
        final CharClass cc2;

        Subtraction(final CharClass cc1, final CharClass cc2) {
            this.cc1 = cc1;
            this.cc2 = cc2;
        }

        @Override
        void output(final StringBuilder buf) {
            // Intersects the first class with the negated second one; for example "[a-z-[aeiou]]"
            // becomes "[[a-z]&&[^[aeiou]]]".
            buf.append('[');
            cc1.output(buf);
            buf.append("&&[^");
            cc2.output(buf);
            buf.append("]]");
        }
    }
}
