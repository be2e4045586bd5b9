/*
 * Turns a character stream into JSON tokens, one per nextSymbol call, for JSONParser, and keeps
 * the text of the last string or number token in stringValue. All reading goes through nextChar,
 * which holds a single current char, tracks line and column, and honours a pushBack flag. Keywords
 * and numbers end only when a foreign char has been read, so that char is handed back to the next
 * nextSymbol call. String contents are unescaped and then either re-escaped (escapes mode, with a
 * final pass over surrogate halves) or reduced to chars valid in XML, where invalid code points go
 * through the fallback function or become U+FFFD. In non-escape mode, surrogate pairing keeps
 * state across calls in highSurrogate.
 */
package com.dalrovio.morganajson;

import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

class JSONLexer
{
    enum SYMBOL
    {
        EOF, CURLY_BRACKET_OPEN, CURLY_BRACKET_CLOSE, COMMA, SQUARE_BRACKET_OPEN, SQUARE_BRACKET_CLOSE, COLON, 
        STRING, TRUE, FALSE, NULL, 
        NUMBER, UNKNOWN
    }
    
    final private Reader theReader;
    
    /**
     * When true, string contents are written through escape() and escapeUnpairedSurrogates(); when
     * false, through outputValidXML().
     */
    final private boolean theEscapes;

    /**
     * May be null, and then fallback() substitutes U+FFFD; otherwise it is called with one
     * xs:string and must return exactly one xs:string.
     */
    final private FunctionItem theFallbackFunction;
    
    final private DynamicXQueryContext theContext;
    
    /**
     * Set once the reader returns -1 or fails; from then on nextChar keeps currentChar at -1 and
     * nextSymbol returns EOF at once.
     */
    private boolean isEOF  = false;
    
    /**
     * Holds the last char read, or -1 at end; starting as a space rather than a newline keeps the
     * first read from bumping the line count.
     */
    private int     currentChar = 0x20;
    
    /**
     * Text of the last STRING or NUMBER token; reset to null at each nextSymbol call, so getString
     * returns null after punctuation and keywords.
     */
    private StringBuilder stringValue = null;
    
    private int line = 1;
    
    /**
     * Counts reads since the last newline, so the first char of a line is column 1.
     */
    private int column = 0;
    
    /**
     * When set, the next nextChar call keeps currentChar instead of reading, which returns the
     * lookahead char that ended a keyword or number.
     */
    private boolean pushBack = false;

    /**
     * In non-escape mode, a high surrogate held back until the next code point shows whether it
     * forms a pair.
     */
    private Integer highSurrogate = null;

    JSONLexer(Reader source, boolean escapes, FunctionItem fallbackFunction, DynamicXQueryContext context)
    {
        theReader = source;
        theEscapes = escapes;
        theFallbackFunction = fallbackFunction;
        theContext = context;
    }
    
    void close() throws IOException
    {
        theReader.close();
    }

    String getString()
    {
        return stringValue == null ? null : stringValue.toString();
    }

    /**
     * The leading nextChar either reads a new char or, after a pushBack, re-examines the char that
     * ended the previous keyword or number. A string is consumed through its closing quote, so it
     * needs no pushBack.
     */
    SYMBOL nextSymbol() throws JSONParserException, XPathException
    {
        stringValue = null;
        
        if (isEOF)
            return SYMBOL.EOF;
        
        nextChar();
        while (currentChar==0x20 || currentChar==0xA || currentChar==0xD || currentChar==0x9)
            nextChar();

        switch (currentChar)
        {
            // -1 is the end marker that nextChar() sets at end of input.
            case -1:
                return SYMBOL.EOF;
            case '{':
                return SYMBOL.CURLY_BRACKET_OPEN;
            case '}':
                return SYMBOL.CURLY_BRACKET_CLOSE;
            case '[':
                return SYMBOL.SQUARE_BRACKET_OPEN;
            case ']':
                return SYMBOL.SQUARE_BRACKET_CLOSE;
            case ',':
                return SYMBOL.COMMA;
            case ':':
                return SYMBOL.COLON;
            case '"':
                stringValue = parseString();
                return SYMBOL.STRING;
        }

        // A whole run of lowercase letters is read before comparing, so 'nulls' is rejected as one
        // unknown symbol rather than read as null followed by 's'; the error names the position of
        // the first letter.
        if (currentChar>='a' && currentChar<='z')
        {
            int keywordLine = getLine();
            int keywordColumn = getColumn();
            StringBuilder buffer = new StringBuilder();
            buffer.append((char)currentChar);
            nextChar();
            while (currentChar>='a' && currentChar<='z')
            {
                buffer.append((char)currentChar);
                nextChar();
            }
            // The char after the letters belongs to the next token.
            pushBack();
            String keyword = buffer.toString();
            if (keyword.equals("true"))
                return SYMBOL.TRUE;
            if (keyword.equals("false"))
                return SYMBOL.FALSE;
            if (keyword.equals("null"))
                return SYMBOL.NULL;
            throw new JSONParserException(keywordLine, keywordColumn, "Unknown symbol '"+keyword+"'");
        }

        // The minus sign is consumed here and re-added by parseNumber; a '-' not followed by a
        // digit fails inside parseNumber.
        if (currentChar == '-')
        {
            nextChar();
            parseNumber(true);
            return SYMBOL.NUMBER;
        }

        if (isDigit())
        {
            parseNumber(false);
            return SYMBOL.NUMBER;
        }

        throw new JSONParserException(getLine(), getColumn(), "Unexpected char '"+(char)currentChar+"'");
    }

    /**
     * Consumes one logical char of a string literal and leaves currentChar on the char after it,
     * which the loop condition in parseString depends on. For a backslash, the escape letter is
     * saved before advancing, so for a u escape the four hex digits start at currentChar. b and f
     * map to 8 and 12; any other letter is an error reported just past the letter.
     */
    private int getUnescapedChar()
            throws JSONParserException
    {
        if (currentChar == '\\')
        {
            nextChar();
            int saveReturnValue = currentChar;
            nextChar();
            switch (saveReturnValue)
            {
                case '\\':  return '\\';
                case 'u':   return decodedHexSequence();
                case '/':   return '/';
                case 'b':   return 0x8;
                case 'f':   return 0xC;
                case 't':   return '\t';
                case 'n':   return '\n';
                case 'r':   return '\r';
                case '\"':  return '\"';
            }
            
            throw new JSONParserException(getLine(), getColumn(),"Undefined JSON escape sequence found: \\"+(char)saveReturnValue);
        }
        int saveReturnValue = currentChar;
        nextChar();
        return saveReturnValue;
    }

    /**
     * Reads exactly four hex digits of either case, e.g. D83D gives 0xD83D; the result is at most
     * 0xFFFF, so a supplementary char arrives as two separate surrogate escapes.
     */
    private int decodedHexSequence()
            throws JSONParserException
    {
        StringBuilder number = new StringBuilder();
        while (number.length() < 4)
        {
            if ((currentChar >= '0' && currentChar <= '9')
                    || (currentChar >= 'A' && currentChar <= 'F')
                    || (currentChar >= 'a' && currentChar <= 'f'))
                number.append((char) currentChar);
            else
                throw new JSONParserException(getLine(), getColumn(), "Invalid digit '"+(char)currentChar+"' in hex escape.");
            nextChar();
        }
        
        return Integer.parseInt(number.toString(), 16);
    }

    /**
     * Tab, LF, FF and CR get short escape forms; anything else becomes backslash-u with at least
     * four uppercase hex digits, e.g. 0x7F gives backslash-u007F and backspace gives
     * backslash-u0008. The same text is what fallback() hands to the custom fallback function.
     */
    private String escapeChar(int codePoint)
    {
        if (codePoint == '\t')
            return "\\t";
        if (codePoint == '\n')
            return "\\n";
        if (codePoint == '\f')
            return "\\f";
        if (codePoint == '\r')
            return "\\r";

        StringBuilder buffer = new StringBuilder(Integer.toHexString(codePoint));
        while (buffer.length()<4)
            buffer.insert(0,"0");

        return "\\u"+buffer.toString().toUpperCase();
    }
    
    /**
     * In escapes mode, control chars, backslash, slash, unpaired surrogate halves and FFFE/FFFF are written
     * as escapes. Other code points pass through unchanged.
     */
    private String escape(int codePoint)
    {
        if (codePoint<0x20 || (codePoint>=0x7F && codePoint<=0x9F))
            return escapeChar(codePoint);
        
        if (codePoint == '\\')
            return "\\\\";

        if (codePoint == '/')
            return "\\/";

        // Surrogate halves pass through here; parseString pairs or escapes them afterwards with
        // escapeUnpairedSurrogates, because a single code point cannot show whether its partner
        // follows.
        if (codePoint > 0xD7FF && codePoint < 0xE000)
            return ""+(char)codePoint;

        if (codePoint > 0xFFFD && codePoint <= 0xFFFF)
            return escapeChar(codePoint);
        
        if (codePoint > 0X10FFFF)
            return escapeChar(codePoint);

        return ""+(char)codePoint;
    }
    
    /**
     * Non-escape mode: the code point is returned as text if XML 1.0 allows it (tab, LF, CR,
     * 0x20-0xD7FF, 0xE000-0xFFFD, 0x10000-0x10FFFF), otherwise as the fallback replacement.
     * Decoded units are at most 0xFFFF, so surrogate halves land in the invalid branch and are
     * paired through highSurrogate. A return of "" means the char is held, not dropped.
     */
    private String outputValidXML(int codePoint)
            throws XPathException
    {
        if (codePoint != 9 && codePoint != 0xA && codePoint != 0xD && (codePoint < 0x20 || codePoint > 0xD7FF)
                && (codePoint < 0xE000 || codePoint > 0xFFFD) && (codePoint < 0x10000 || codePoint > 0x10FFFF))
        {
            if (Character.isHighSurrogate((char)codePoint))
            {
                // Two high surrogates in a row: both are replaced by the fallback and nothing
                // stays pending.
                if (highSurrogate != null)
                {
                    String hiAndLowValue = fallback(highSurrogate)+fallback(codePoint);
                    highSurrogate = null;
                    return hiAndLowValue;
                }
                else
                {
                    highSurrogate = codePoint;
                }
                return "";
            }
            else if (Character.isLowSurrogate((char)codePoint))
            {
                return handleLowSurrogate(codePoint);
            }
            // Any other invalid char, such as 0x1 or 0xFFFE, flushes a pending high surrogate
            // first so the output order matches the input order.
            String pendingValue = highSurrogate == null ? "" : fallback(highSurrogate.intValue());
            highSurrogate = null;
            return pendingValue+fallback(codePoint);
        }
        
        // a pending high surrogate not followed by a low surrogate is replaced by the fallback
        if (highSurrogate != null)
        {
            String hiAndLowValue = fallback(highSurrogate.intValue())+(char)codePoint;
            highSurrogate = null;
            return hiAndLowValue;
        }
        return ""+(char)codePoint;
    }
    

    /**
     * A low surrogate following a pending high one yields the pair unchanged, e.g. escapes D83D
     * then DE00 give both chars; a lone low surrogate goes to fallback.
     */
    private String handleLowSurrogate(int codePoint)
            throws XPathException
    {
        if (highSurrogate != null)
        {
            String hiAndLowValue = ""+(char)highSurrogate.intValue()+(char)codePoint;
            highSurrogate = null;
            return hiAndLowValue;
        }
        return fallback(codePoint);
    }

    /**
     * With a custom function, it is called with the escape text of the code point (backslash-uD83D
     * for 0xD83D), and its result must be exactly one xs:string or XPTY0004 is raised; without
     * one, every replaced code point becomes U+FFFD.
     */
    private String fallback(int codePoint)
            throws XPathException
    {
        if (theFallbackFunction != null)
        {
            String escapedChar = escapeChar(codePoint);
            XdmSequence result = theFallbackFunction.call(new XdmSequence[] {new XS_String(escapedChar)}, theContext);
            if (SequenceType.STRING_ONE.matches(result))
            {
                return result.first().getStringValue();
            }
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Result of fallback function must be xs:string, but is '"+result.getStringValue()+"'.");
        }

        return "\uFFFD";
    }

    /**
     * Entered with currentChar on the opening quote. Escaped quotes are consumed inside
     * getUnescapedChar, so the loop stops only at an unescaped quote or end of input. The
     * control-char check looks at the raw char, so an escaped newline is accepted while a literal
     * line feed is rejected.
     */
    private StringBuilder parseString()
            throws JSONParserException, XPathException
    {
        stringValue = new StringBuilder();
        nextChar();
        while (currentChar != '"' && ! isEOF)
        {
            if (currentChar < 0x20)
                throw new JSONParserException(getLine(), getColumn(),"Control char '\\u"+currentChar+"' not allowed in string literal");
            int c = getUnescapedChar();
            if (theEscapes)
                stringValue.append(escape(c));
            else
                stringValue.append(outputValidXML(c));
        }

        // A high surrogate still pending at the closing quote has no partner and is replaced;
        // clearing highSurrogate keeps it from leaking into the next string.
        if (highSurrogate != null)
        {
            stringValue.append(fallback(highSurrogate));
            highSurrogate = null;
        }
        // Reached at end of input, e.g. for a string with no closing quote.
        if (currentChar != '"')
            throw new JSONParserException(getLine(), getColumn(),"Unfinished string literal");

        // In escapes mode, the pairing of surrogate halves is decided over the whole string at
        // once.
        if (theEscapes)
            stringValue = escapeUnpairedSurrogates(stringValue);
        
        return stringValue;
    }

    /**
     * A high surrogate immediately followed by a low one is kept as a pair, and any other
     * surrogate half is written as escape text; e.g. 0xD83D then 'x' becomes backslash-uD83D
     * followed by x.
     */
    private StringBuilder escapeUnpairedSurrogates(StringBuilder value)
    {
        StringBuilder outValue = new StringBuilder();
        for (int i = 0 ; i < value.length() ; i++)
        {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c))
            {
                if (i+1 == value.length())
                {
                    outValue.append(escapeChar(c));
                    continue;
                }
                char c2 = value.charAt(i+1);
                if (Character.isLowSurrogate(c2))
                {
                    outValue.append(c);
                    outValue.append(c2);
                    i++;
                }
                else
                {
                    outValue.append(escapeChar(c));
                }
            }
            else if (Character.isLowSurrogate(c))
            {
                outValue.append(escapeChar(c));
            }
            else
            {
                outValue.append(c);
            }
        }
        return outValue;
    }

    int getLine()
    {
        return line;
    }

    int getColumn()
    {
        return column;
    }

    private void pushBack()
    {
        pushBack = true;
    }

    /**
     * Entered with currentChar on the first digit, any '-' already consumed; the token text is
     * collected verbatim in stringValue. A leading 0 ends the integer part, so "01" lexes as
     * NUMBER "0" then NUMBER "1", which the parser rejects. For "-12.5e+3," the text is "-12.5e+3"
     * and the comma is pushed back.
     */
    private void parseNumber(boolean negativ)
            throws JSONParserException
    {
        stringValue = new StringBuilder();
        if (negativ)
            stringValue.append("-");
        stringValue.append((char)currentChar);
        if (currentChar == '0')
        {
            nextChar();
        }
        else if (currentChar >= '1' && currentChar <= '9')
        {
            nextChar();
            while (isDigit())
            {
                stringValue.append((char)currentChar);
                nextChar();
            }
        }
        else
        {
            throw new JSONParserException(getLine(), getColumn(), "Illegal char '"+(char)currentChar+"' in number");
        }

        if (currentChar == '.')
        {
            stringValue.append('.');
            nextChar();
            if (!isDigit())
                throw new JSONParserException(getLine(), getColumn(), "Digit expected after '.' in number, but found '"+(char)currentChar+"'");
            do
            {
                stringValue.append((char)currentChar);
                nextChar();
            } while (isDigit());
        }
        
        if (currentChar == 'E' || currentChar == 'e')
        {
            stringValue.append((char)currentChar);
            nextChar();
            if (currentChar == '+' || currentChar == '-')
            {
                stringValue.append((char)currentChar);
                nextChar();
            }
            if (!isDigit())
                throw new JSONParserException(getLine(), getColumn(), "Digit expected after 'E[+|-]' in number, but found '"+(char)currentChar+"'");
            do
            {
                stringValue.append((char)currentChar);
                nextChar();
            } while (isDigit());
        }
        // The char that ended the number has been read but not consumed; pushing it back lets
        // nextSymbol start from it.
        pushBack();
    }

    private boolean isDigit()
    {
        return currentChar >= '0' && currentChar <= '9';
    }

    /**
     * After end of input, currentChar stays -1. A read error is thrown as an UncheckedIOException.
     */
    private void nextChar()
    {
        if (isEOF)
        {
            currentChar = -1;
        }
        else
        {
            if (pushBack)
            {
                pushBack = false;
            }
            else
            {
                try
                {
                    if (currentChar == '\n')
                    {
                        line++;
                        column = 0;
                    }
                    currentChar = theReader.read();
                    column++;
                    isEOF = (currentChar == -1);
                }
                catch (IOException e)
                {
                    isEOF = true;
                    currentChar = -1;
                    throw new UncheckedIOException(e);
                }
            }
        }
    }
}
