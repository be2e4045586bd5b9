package com.dalrovio.morganaxpath.tools;

import com.dalrovio.morganaxquery.XPathException;

/**
 * Checks names and characters against the XML grammar.
 */
public final class Verifier {

    /**
     * Is the given string a valid <a href="http://www.w3.org/TR/REC-xml-names/#NT-NCName">NCName</a>.
     * 
     * @param name The name being tested.
     */
    public static final boolean isNCName(String name) {
        return isName(name) && name.indexOf(':') == -1;
    }

    /**
     * Is the given string a valid <a href="http://www.w3.org/TR/REC-xml-names/#NT-QName">QName</a>.
     *
     * @param name The name being tested.
     */
    public static boolean isQName(String name) {
        if(name == null) {
            return false;
        }
        final String[] split = name.split("\\:");

        if(split.length == 1){
            return isNCName(name);
        }
        return split.length == 2 && isNCName(split[0]) && isNCName(split[1]);
    }

    /**
     * Is the given string a valid XML Name.
     *
     * @param name The name being tested.
     */
    public static final boolean isName(String name) {

        if (name == null || name.length() == 0) {
            return false;
        }
        // First character must be a name start character
        char ch = name.charAt(0);
        if (!isNameStartChar(ch)) {
            return false;
        }

        // Remaining characters can additionally be digits, '.' or '-'
        for (int i = 1; i < name.length(); i++) {

            ch = name.charAt(i);
            if (!isNameChar(ch)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Is a character valid as the first character of a name?
     *
     */
    public static boolean isNameStartChar(char ch) {

        return ch == ':' || isIn(ch, 'A', 'Z') || ch == '_' 
            || isIn(ch, 'a', 'z') || isIn(ch, '\u00C0', '\u00D6') 
            || isIn(ch, '\u00D8', '\u00F6') || isIn(ch, '\u00F8', '\u02FF') 
            || isIn(ch, '\u0370', '\u037D') || isIn(ch, '\u037F', '\u1FFF') 
            || isIn(ch, '\u200C', '\u200D') || isIn(ch, '\u2070', '\u218F') 
            || isIn(ch, '\u2C00', '\u2FEF') || isIn(ch, '\u3001', '\uD7FF') 
            || isIn(ch, '\uF900', '\uFDCF') || isIn(ch, '\uFDF0', '\uFFFD');
    }

    /**
     * Is a character part of a name?
     */
    public static boolean isNameChar(char c) {
        return isNameStartChar(c) || c == '-' || c == '.' || isDigit(c) 
            || c == '\u00B7' || isIn(c, '\u0300', '\u036F') 
            || isIn(c, '\u203F', '\u2040');
    }

    /**
     * Is a character valid as defined by the <a href="http://www.w3.org/TR/2004/REC-xml11-20040204/">
     * XML 1.1 Specification</a>
     * 
     * @param ch The character to be tested for validity.
     * @return True if it is valid, false if it is not.
     */
    public static boolean isValid11Char(char ch) {

        return isIn(ch, '\u0001', '\uD7FF') || isIn(ch, '\uE000', '\uFFFD');
    }

    /**
     * Is the given character a digit?
     */
    public static boolean isDigit(char c) {
        return isIn(c, '0', '9');
    }

    public static boolean isIn(char c, char min, char max) {
        return c >= min && c <= max;
    }

    /**
     * Decode an entity reference.
     * @param name The name to decode.
     * @return The value's String.
     */
    public static final String decodeCharacterReference(final String name) throws XPathException {

        // Predefined entities.
        if(name.equals("amp")) {
            return "&";
        }
        else if(name.equals("lt")) {
            return "<";
        }
        else if(name.equals("gt")) {
            return ">";
        }
        else if(name.equals("quot")) {
            return "\"";
        }
        else if(name.equals("apos")) {
            return "'";
        }
        else if(name.length() > 0 && name.charAt(0) == '#') {
            /*
             * Character reference.  Forms allowed: #D+ and #xH+ .
             */
            try{
                final int offset = name.charAt(1) == 'x' ? 2 : 1;
                final int radix = offset == 2 ? 16 : 10;

                int c = Integer.parseInt(name.substring(offset), radix);
                if(!Character.isValidCodePoint(c) || (c <= 0xFFFF && !isValid11Char((char) c))) {
                    throw new XPathException(XPathException.ExceptionCode.XQST0090, "Invalid character reference: '"+name+"'"); 
                } else {
                    return new String(Character.toChars(c));
                }
            }
            catch(RuntimeException e){
                throw new XPathException(XPathException.ExceptionCode.XQST0090, "Invalid character reference: '"+name+"'"); 
            }
        }
        else {
            throw new XPathException(XPathException.ExceptionCode.XPST0003, "Unknown character reference '"+name+"'");
        }

    }
}
