/*
 * Turns an expression's source text into LexedSymbol tokens, one per call, tracking a shared
 * cursor made of pos, line and lineStartPos that every lexing helper advances. A parser calls
 * nextSymbol and then reads the result through getSymbol; lookAHead lexes further ahead and then
 * restores the three cursor fields, so the next nextSymbol starts from the same place. The
 * raw-character methods (getChar, advanceChar, peekChars, advanceUntil) move the same cursor, so
 * text that does not follow the symbol grammar can be scanned between nextSymbol calls. Each
 * symbol records its line, a column computed as its start index minus lineStartPos, and its
 * absolute start index. handleCharRef is a separate static helper that expands entity and
 * character references in a string.
 */
package com.dalrovio.morganaxquery.lexer;

import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.XPathException;

/**
 * The lexer splits the source of an expression into symbols.
 */
public class Lexer {

    /**
     * Sentinel for end of input. nextSymbol detects EOF by identity, so lexNextSymbol must return
     * this very instance and not a new symbol of kind Symbols.EOF.
     */
    private static final LexedSymbol EOF = new LexedSymbol(Symbols.EOF, -1, -1, -1);
    /**
     * These characters are accepted inside a name after its first character; isNameStartChar does
     * not consult them, so a name cannot begin with one of them.
     */
    private static final String germanUmlaute = "ÄÖÜäöü";

    private final String theSource;
    private final boolean eqNamesAllowed;

    /**
     * pos is the index of the next unread character, line is 1-based, and lineStartPos is the base
     * that columns are measured from.
     */
    private int pos = 0;
    private int line = 1;
    private int lineStartPos = 0;
    /**
     * Holds EOF until the first nextSymbol. isEOF still starts false, so a lookAHead made before
     * that call lexes real input.
     */
    private LexedSymbol theSymbol = Lexer.EOF;
    private boolean isEOF;

    /**
     * Normalizing first turns CR LF and lone CR into LF, because line counting only recognises
     * '\n'. When eqNamesAllowed is false, "Q{" lexes as the name Q followed by a curly bracket.
     */
    public Lexer(String theSource, boolean normalize, final boolean eqNamesAllowed) throws XPathException {
        if (normalize) {
            this.theSource = normalizeWhitespace(theSource);
        } else {
            this.theSource = theSource;
        }
        this.eqNamesAllowed = eqNamesAllowed;
    }

    public int getSourceLength() {
        return theSource.length();
    }

    public LexedSymbol getSymbol() {
        return theSymbol;
    }

    public LexedSymbol[] lookAHead(final int count) throws XPathException {
        return lookAHead(count, true);
    }

    /**
     * Lexes count symbols ahead and then resets pos and the line count, so the next nextSymbol
     * call sees the same input. Once the current symbol is EOF, every slot is filled with EOF.
     */
    public LexedSymbol[] lookAHead(final int count, final boolean skipWhitespace) throws XPathException {
        // The local copies shadow the fields so they can be restored afterwards. theSymbol and
        // isEOF need no saving, because getNextSymbol never writes them.
        int pos = this.pos;
        int line = this.line;
        int lineStartPos = this.lineStartPos;
        LexedSymbol[] symbols = new LexedSymbol[count];
        for (int i = 1; i <= count; ++i) {
            if (isEOF) {
                symbols[i - 1] = Lexer.EOF;
            } else {
                // Looking ahead may run into the text content of a direct element constructor,
                // which need not lex. Such a symbol counts as EOF here; nextSymbol still reports
                // it if it is ever really read.
                try {
                    symbols[i - 1] = getNextSymbol(skipWhitespace, false);
                } catch (XPathException e) {
                    symbols[i - 1] = Lexer.EOF;
                }
            }
        }
        // Restoring these three fields is what makes the lookahead free of side effects. Without
        // it the parser would skip the symbols it only peeked at.
        this.pos = pos;
        this.line = line;
        this.lineStartPos = lineStartPos;
        return symbols;
    }

    public void nextSymbol() throws XPathException {
        nextSymbol(true, false);
    }

    public void nextSymbol(final boolean skipWhitespace) throws XPathException {
        nextSymbol(skipWhitespace, false);
    }

    /**
     * With indirectTagContent set, '>' is always a single Greater_Then, so ">>" or ">=" at the end
     * of a tag is not merged into Follows or Greater_Equal.
     */
    public void nextSymbol(final boolean skipWhitespace, boolean indirectTagContent) throws XPathException {
        this.theSymbol = getNextSymbol(skipWhitespace, indirectTagContent);
        this.isEOF = theSymbol == Lexer.EOF;
    }

    public LexedSymbol.Position getSymbolPos() {
        if (isEOF) {
            return EOF.getPosition();
        }
        return theSymbol.getPosition();
    }

    public void rewindPosition(final int pos) throws XPathException {
        this.pos = pos;
        line = 1 + (int) theSource.substring(0, pos).chars().filter(ch -> ch == '\n').count();
        lineStartPos = Math.max(0, theSource.lastIndexOf('\n', pos - 1));
        nextSymbol();
    }

    /**
     * Inspects the character just before the symbol's start index in the source, not the previous
     * symbol. A symbol at index 0 has no left neighbour and yields false.
     */
    public boolean hasDigitLeft(final LexedSymbol symbol) {
        int charPos = symbol.getCharPos();
        if (charPos == 0) {
            return false;
        }
        char charAt = theSource.charAt(charPos - 1);
        return charAt >= '0' && charAt <= '9';
    }

    public String getChars(final int begin, final int end) {
        return theSource.substring(begin, end);
    }

    /**
     * Consumes up to and including terminator and returns that text. A "(:" comment and a single-
     * or double-quoted string are skipped as whole units, so a terminator inside them does not
     * stop the scan. Example: for a"}"b} and '}', the quoted '}' is consumed by the nested call
     * and the whole a"}"b} is returned. Because of the post-increment, peekChars looks at the
     * character after '('. If the source ends first, the rest of it is returned.
     */
    public String advanceUntil(char terminator) {
        int pos = this.pos;
        char ch = getChar(this.pos);
        boolean done = false;
        while (ch != '\0' && !done) {
            ch = getChar(this.pos++);
            if (ch == terminator) {
                done = true;
            } else if (ch == '(' && peekChars(1).charAt(0) == ':') {
                advanceUntil(":)");
            } else if (ch == '\"') {
                advanceUntil('\"');
            } else if (ch == '\'') {
                advanceUntil('\'');
            }
        }
        if (this.pos < theSource.length()) {
            return theSource.substring(pos, this.pos);
        }
        return theSource.substring(pos);

    }

    /**
     * Slides a window of terminator.length() characters one step at a time; getSequence yields
     * "\0" once the window would pass the end, which ends the loop. On a match the returned text
     * includes the terminator. Without a match it returns everything from the start, and pos stays
     * where the window first overran.
     */
    public String advanceUntil(final String terminator) {
        final int pos = this.pos;
        String sequence = getSequence(this.pos, terminator.length());
        while (sequence.charAt(0) != '\0' && !sequence.equals(terminator)) {
            this.pos++;
            sequence = getSequence(this.pos, terminator.length());
        }
        if (sequence.charAt(0) == '\0') {
            return theSource.substring(pos);
        }
        this.pos += terminator.length();
        return theSource.substring(pos, this.pos);
    }

    /**
     * '\0' marks the end of input for callers. advanceChar has no bound check, and getChar covers
     * any pos past the end.
     */
    public char getChar() {
        if (pos >= theSource.length()) {
            return '\0';
        } else {
            return theSource.charAt(pos);
        }
    }

    public void advanceChar() {
        ++pos;
    }

    /**
     * Pads with '\0' up to count, so callers can use charAt without bounds checks. Example: source
     * "ab", pos 1, count 3 gives "b" followed by two '\0'. A request that fits exactly also takes
     * this branch and gets no padding.
     */
    public String peekChars(final int count) {
        if (pos + count >= theSource.length()) {
            StringBuilder builder = new StringBuilder();
            builder.append(theSource.substring(pos));
            while (builder.length() < count) {
                builder.append('\0');
            }
            return builder.toString();
        }
        return theSource.substring(pos, pos + count);
    }

    private LexedSymbol getNextSymbol(final boolean skipWhiteSpace, final boolean indirectTagContent) throws XPathException {
        LexedSymbol newSymbol = lexNextSymbol(indirectTagContent);
        // Whitespace symbols are discarded only when skipWhiteSpace is set; otherwise the first
        // symbol lexed is returned, whatever its kind.
        while (newSymbol.isWhitespace(true) && skipWhiteSpace) {
            newSymbol = lexNextSymbol(indirectTagContent);
        }
        return newSymbol;
    }

    /**
     * Lexes exactly one symbol starting at pos and leaves pos just after it. The order of the
     * tests matters: the numeric test runs before the punctuation branch, so ".5" is a number
     * while "." and ".." reach the Dot cases, and the Q{ test runs before names, so a plain Q
     * still lexes as a name.
     */
    private LexedSymbol lexNextSymbol(final boolean indirectTagContent) throws XPathException {
        Symbols symbol;
        char ch = getChar(pos);
        if (ch == '\0') {
            return EOF;
        }
        if (isDigit(ch) || (ch == '.' && isDigit(getChar(pos + 1)))) {
            return lexNumericLiteral(ch);
        }
        if (ch == '\'' || ch == '"' || ch == '`') {
            final int literalStart = pos;
            LexedLiteral stringLiteral = lexStringLiteral(ch);
            // At end of input the position is already past the source; the symbol carries the
            // opening delimiter's index so the error can point at where the literal began.
            if (stringLiteral == null) {
                return new LexedSymbol(Symbols.UnfinishedStringLiteral, line, literalStart - lineStartPos, literalStart);
            }
            return stringLiteral;
        }
        if (ch == 'Q' && getChar(pos + 1) == '{' && eqNamesAllowed) {
            return lexEQName();
        }
        if (isNameStartChar(ch)) {
            return lexName(ch);
        }
        // Two-character operators advance pos by one inside their branch, and the shared ++pos
        // below consumes the last character. Example: "!=" gives +1 in the branch and +1 after it.
        final int origPos = pos;
        symbol = Symbols.EOF;
        if (ch == '&') {
            symbol = Symbols.Ampersand;
        } else if (ch == ';') {
            symbol = Symbols.Semicolon;
        } else if (ch == '+') {
            symbol = Symbols.Plus;
        } else if (ch == '-') {
            symbol = Symbols.Minus;
        } else if (ch == '*') {
            symbol = Symbols.Asterics;
        } else if (ch == '|') {
            if (getChar(pos + 1) == '|') {
                symbol = Symbols.StringConcatenator;
                ++pos;
            } else {
                symbol = Symbols.Pipe;
            }
        } else if (ch == '(') {
            if (getChar(pos + 1) == ':') {
                // Steps past "(:". skipComment leaves pos on the final ')', which the shared
                // increment then consumes, so a whole comment becomes one Comment symbol.
                pos += 2;
                skipComment();
                symbol = Symbols.Comment;
            } else {
                symbol = Symbols.Bracket_Open;
            }
        } else if (ch == ')') {
            symbol = Symbols.Bracket_Close;
        } else if (ch == '=') {
            if (getChar(pos + 1) == '>') {
                symbol = Symbols.ArrowOperator;
                ++pos;
            } else {
                symbol = Symbols.Equals;
            }
        } else if (ch == '!') {
            if (getChar(pos + 1) == '=') {
                symbol = Symbols.Not_Equal;
                ++pos;
            } else {
                symbol = Symbols.MappingOperator;
            }
        } else if (ch == '<') {
            if (getChar(pos + 1) == '<') {
                ++pos;
                symbol = Symbols.Precedes;
            } else if (getChar(pos + 1) == '=') {
                ++pos;
                symbol = Symbols.Less_Equal;
            } else if (getChar(pos + 1) == '!' &&
                getChar(pos + 2) == '-' && getChar(pos + 3) == '-') {
                // Together with the shared increment this consumes all four characters of "<!--".
                pos += 3;
                symbol = Symbols.DirectCommentConstructorStart;
            } else if (getChar(pos + 1) == '?') {
                ++pos;
                symbol = Symbols.DirectPIConstructorStart;
            } else {
                symbol = Symbols.Less_Then;
            }
        } else if (ch == '>') {
            if (indirectTagContent) {
                symbol = Symbols.Greater_Then;
            } else {
                if (getChar(pos + 1) == '>') {
                    ++pos;
                    symbol = Symbols.Follows;
                } else if (getChar(pos + 1) == '=') {
                    ++pos;
                    symbol = Symbols.Greater_Equal;
                } else {
                    symbol = Symbols.Greater_Then;
                }
            }
        } else if (ch == ',') {
            symbol = Symbols.Comma;
        } else if (ch == '?') {
            symbol = Symbols.QuestionMark;
        } else if (ch == '{') {
            symbol = Symbols.Curly_Bracket_Open;
        } else if (ch == '}') {
            symbol = Symbols.Curly_Bracket_Close;
        } else if (ch == '[') {
            symbol = Symbols.Square_Bracket_Open;
        } else if (ch == ']') {
            symbol = Symbols.Square_Bracket_Close;
        } else if (ch == '/') {
            if (getChar(pos + 1) == '/') {
                ++pos;
                symbol = Symbols.Double_Slash;
            } else {
                symbol = Symbols.Slash;
            }
        } else if (ch == ':') {
            if (getChar(pos + 1) == ':') {
                ++pos;
                symbol = Symbols.Double_Colon;
            } else if (getChar(pos + 1) == '=') {
                ++pos;
                symbol = Symbols.SetTo;
            } else {
                symbol = Symbols.Colon;
            }
        } else if (ch == '.') {
            if (getChar(pos + 1) == '.') {
                ++pos;
                symbol = Symbols.Double_Dot;
            } else {
                symbol = Symbols.Dot;
            }
        } else if (ch == '$') {
            symbol = Symbols.Dollar;
        } else if (ch == '@') {
            symbol = Symbols.At;
        } else if (ch == '#') {
            symbol = Symbols.Digit;
        } else if (ch == ' ' || ch == '\t') {
            symbol = Symbols.Whitespace;
        } else if (ch == '\n') {
            // line is incremented before the symbol is built, so this Whitespace symbol reports
            // the new line, with column origPos minus lineStartPos, which is 0.
            symbol = Symbols.Whitespace;
            ++line;
            lineStartPos = pos;
        } else {
            // Any character not handled above stops lexing, including non-ASCII letters at the
            // start of a name, since isNameStartChar only accepts ASCII.
            throw new XPathException(XPathException.ExceptionCode.XPST0003, "Unexpected char '" + ch + "'",
                    line, pos - lineStartPos);
        }
        ++pos;
        return new LexedSymbol(symbol, line, origPos - lineStartPos, origPos);
    }

    /**
     * Returns '\0' for negative indexes as well as those past the end, so callers can probe pos -
     * 1 or pos + 3 without checks.
     */
    private char getChar(final int pos) {
        if (pos >= theSource.length() || pos < 0) {
            return '\0';
        }
        return theSource.charAt(pos);
    }

    private boolean isDigit(final char ch) {
        return ch >= '0' && ch <= '9';
    }

    private boolean isDigitOrDot(final char ch) {
        return isDigit(ch) || ch == '.';
    }

    private boolean isNameStartChar(final char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '_';
    }

    private boolean isNameChar(final char ch) {
        return isNameStartChar(ch) || ch == '-' || ch == '.' || isDigit(ch) || germanUmlaute.contains(new String(new char[]{ch}));
    }

    /**
     * Called with pos just after the opening "(:". A depth counter handles nested comments: "(: a
     * (: b :) c :)" goes 1, 2, 1, 0. Reaching the end of the source before depth 0 throws.
     */
    private void skipComment() throws XPathException {
        char ch;

        int openParentheses = 1;
        boolean done = false;
        ch = getChar(pos);
        while (!done) {
            if (ch == ':' && getChar(pos + 1) == ')') {
                --openParentheses;
                pos += 2;
                done = openParentheses == 0;
            } else if (ch == '(' && getChar(pos + 1) == ':') {
                ++openParentheses;
                pos += 2;
            } else {
                ++pos;
            }
            ch = getChar(pos);
            // The check comes after done is updated, so a comment whose ":)" ends exactly at the
            // end of the source is still accepted.
            if (ch == '\0' && !done) {
                throw new XPathException(XPathException.ExceptionCode.XPST0003, "Unexpected end of expression in comment",
                        line, pos - lineStartPos);
            }
        }
        // Steps back onto the closing ')', because lexNextSymbol always adds one after the branch.
        --pos;
    }

    /**
     * Reads a run of name characters. A ':' directly followed by a name start character joins a
     * local part into a prefixed name, so "a:b" gives prefix a and local name b. In "child::x" the
     * second ':' is not a name start, so the name stops and "::" lexes as Double_Colon.
     */
    private LexedName lexName(final char ch) {
        final int startPos = pos;
        char charToProcess = ch;
        StringBuilder builder = new StringBuilder();
        do {
            builder.append(charToProcess);
            ++pos;
            charToProcess = getChar(pos);
        } while (isNameChar(charToProcess));

        if (charToProcess == ':' && isNameStartChar(getChar(pos + 1))) {
            String prefix = builder.toString();
            StringBuilder localNameBuilder = new StringBuilder();
            localNameBuilder.append(getChar(pos + 1));
            pos += 2;
            char nameChar = getChar(pos);
            while (isNameChar(nameChar)) {
                localNameBuilder.append(nameChar);
                ++pos;
                nameChar = getChar(pos);
            }
            return new LexedName(prefix, localNameBuilder.toString(), line, startPos - lineStartPos, startPos);
        } else {
            return new LexedName(builder.toString(), line, pos - lineStartPos, startPos);
        }
    }

    /**
     * Lexes Q{uri}local. After skipping "Q{", it collects the URI up to '}' and rejects a nested
     * '{' or a missing '}'. The local part is then read with isNameChar. Example: "Q{urn:x}a"
     * gives URI "urn:x" and local name "a".
     */
    private LexedName lexEQName() throws XPathException {
        final int startPos = pos;
        StringBuilder sb = new StringBuilder();
        pos += 2;
        char ch = getChar();
        while (ch != '}' && ch != '\0') {
            if (ch == '{') {
                throw new XPathException(XPathException.ExceptionCode.XPST0003, "'{' not allowed in braced uri literal.",
                        line, pos - lineStartPos);
            }
            sb.append(ch);
            ++pos;
            ch = getChar();
        }
        if (ch != '}') {
            throw new XPathException(XPathException.ExceptionCode.XPST0003, "Unfinished braced uri literal, '}' missing",
                    line, pos - lineStartPos);
        }
        ++pos;
        StringBuilder uri = sb;
        sb = new StringBuilder();
        ch = getChar();
        while (isNameChar(ch)) {
            sb.append(ch);
            ++pos;
            ch = getChar(pos);
        }

        return new LexedName(sb, uri, line, pos - lineStartPos, startPos);
    }

    /**
     * Reads digits and dots greedily, then an optional exponent whose letter is always written as
     * 'E' and which needs a digit after an optional sign. Example: "1.5e-3" builds "1.5E-3", while
     * "1e" throws. Text with two dots such as "1.2.3" is rejected before ValueFactory is asked to
     * build the value.
     */
    private LexedLiteral lexNumericLiteral(final char ch) throws XPathException {
        char nextChar;
        StringBuilder sb = new StringBuilder();
        final int startPos = pos;
        sb.append(ch);
        ++pos;
        nextChar = getChar(pos);
        while (isDigitOrDot(nextChar)) {
            sb.append(nextChar);
            ++pos;
            nextChar = getChar(pos);
        }
        if (nextChar == 'e' || nextChar == 'E') {
            ++pos;
            char preFetched = getChar(pos);
            sb.append('E');
            if (preFetched == '+' || preFetched == '-') {
                sb.append(preFetched);
                ++pos;
                preFetched = getChar(pos);
            }
            if (!isDigit(preFetched)) {
                throw new XPathException(XPathException.ExceptionCode.XPST0003, "Digit expected after E[+|-] in numeric literal",
                    line, pos - lineStartPos);
            }
            do {
                sb.append(preFetched);
                ++pos;
                preFetched = getChar(pos);
            } while (isDigit(preFetched));
        }

        String value = sb.toString();
        if (value.indexOf(".") != value.lastIndexOf(".")) {
            throw new XPathException(XPathException.ExceptionCode.XPST0003, "Error in numeric literal: to many dots.",
                    line, startPos - lineStartPos);
        }
        XdmValue numValue = ValueFactory.makeNumericValue(value);
        // A null result from ValueFactory is treated as text that does not form a number.
        if (numValue == null) {
            throw new XPathException(XPathException.ExceptionCode.XPST0003, "Error in numeric literal",
                    line, startPos - lineStartPos);
        }
        return new LexedLiteral(Symbols.NumericLiteral, numValue, line, pos - lineStartPos, startPos);
    }

    /**
     * Starts with pos on the opening delimiter and pre-increments on every step. Example: 'it''s'
     * yields it's. The null returned at end of input is turned into an UnfinishedStringLiteral
     * symbol by the caller. Entity and character references are left as they are.
     */
    private LexedLiteral lexStringLiteral(final char deChar) throws XPathException {
        char ch;
        boolean done = false;
        final int startPos = pos;

        StringBuilder sb = new StringBuilder();
        while (!done) {
            ++pos;
            ch = getChar(pos);
            if (ch == '\0') {
                return null;
            }
            if (ch == deChar) {
                // a doubled delimiter stands for the delimiter itself
                done = getChar(pos + 1) != deChar;
                if (!done) {
                    ++pos;
                    sb.append(deChar);
                }
            } else {
                sb.append(ch);
            }
        }

        // The loop stops with pos on the closing delimiter, and this step consumes it.
        ++pos;
        return new LexedLiteral(Symbols.StringLiteral, new XS_String(sb.toString()), line, pos - lineStartPos, startPos);
    }

    /**
     * The one-character "\0" result lets advanceUntil detect an overrun through charAt(0),
     * whatever the terminator's length.
     */
    private String getSequence(final int start, final int count) {
        if (start + count <= theSource.length()) {
            return theSource.substring(start, start + count);
        } else {
            return "\0";
        }
    }

    /**
     * Normalizes line ends: #xD#xA and a single #xD both become #xA.
     */
    private static String normalizeWhitespace(String s) {
        // CR LF must be replaced before lone CR, otherwise each CR LF pair would become two
        // newlines and shift every later line number.
        return s.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
    }

    /**
     * Expands the predefined entity references and the character references
     * in the given string.
     */
    public static String handleCharRef(String s, final int line, final int pos) throws XPathException {

        // A null input is returned unchanged.
        if (s == null) {
            return s;
        }
        int start = s.indexOf("&");
        while (start != -1) {
            int end = s.indexOf(";", start);
            if (end == -1) {
                throw new XPathException(XPathException.ExceptionCode.XPST0003, "Unfinished charRef, missing ';'",
                    line, pos);
            }
            // Takes the text between '&' and the next ';'. Example: "&#x41;" gives "#x41".
            String charRef = s.substring(start, end).substring(1);
            String replacement = "";
            if ("".equals(charRef)) {
                throw new XPathException(XPathException.ExceptionCode.XPST0003, "Invalid character reference '&;",
                    line, pos);
            }
            if (charRef.startsWith("#")) {
                replacement = decodeCharRef(charRef.substring(1), line, pos);
            } else if ("lt".equals(charRef)) {
                replacement = "<";
            } else if ("gt".equals(charRef)) {
                replacement = ">";
            } else if ("amp".equals(charRef)) {
                replacement = "&";
            } else if ("quot".equals(charRef)) {
                replacement = "\"";
            } else if ("apos".equals(charRef)) {
                replacement = "'";
            } else {
                throw new XPathException(XPathException.ExceptionCode.XPST0003, "Invalid character reference or "
                    + "undefined entity reference: '" + charRef + "'", line, pos);
            }
            // Splices the replacement in place of everything from '&' through ';'.
            s = s.substring(0, start) + replacement + s.substring(end + 1);
            // The search resumes one past the start of the replaced text, so an '&' produced by a
            // replacement is not expanded again: "&amp;lt;" becomes "&lt;", not "<".
            start = s.indexOf("&", start + 1);
        }
        return s;
    }

    /**
     * A leading "x" selects hexadecimal, anything else is read as decimal. A parse failure leaves
     * -1, and a negative parsed value is rejected too. Example: "x41" gives 65, which is "A". The
     * int array constructor turns the code point into a String, so code points above the basic
     * plane come out as surrogate pairs.
     */
    private static String decodeCharRef(final String numCode, final int line, final int pos) throws XPathException {
        int numCodeInt = -1;
        try {
            if (numCode.startsWith("x")) {
                numCodeInt = Integer.parseInt(numCode.substring(1), 16);
            } else {
                numCodeInt = Integer.parseInt(numCode);
            }
        } catch (NumberFormatException ignored) { }
        if (numCodeInt < 0) {
            throw new XPathException(XPathException.ExceptionCode.XPST0003, "'&x" + numCode + "' is not a valid charRef",
                line, pos);
        }

        // CompilerCommons.isValidChar makes the final decision, and code points it rejects raise
        // XQST0090 instead of XPST0003.
        if (!CompilerCommons.isValidChar(numCodeInt)) {
            throw new XPathException(XPathException.ExceptionCode.XQST0090,
                "Character '#" + numCodeInt + "' is not a valid char in XML 1.1", line, pos);
        }
        return new String(new int[]{numCodeInt}, 0, 1);
    }
}
