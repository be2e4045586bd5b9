/*
 * Checks and holds xs:base64Binary values as the bytes of their lexical characters, not as decoded
 * octets. Strings are validated by check, hexBinary input is encoded with Commons Codec, and
 * base64Binary input is taken over directly. getStringValue turns the stored bytes back into text.
 * Ordering ranks each character by its base64 alphabet index through code, so it does not follow
 * raw byte order.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;

/**
 * Implementation of the xs:base64Binary datatype.
 *
 */
public class XS_base64Binary extends XS_AnyAtomicType {

    /**
     * The TypeName of XS_base64Binary objects.
     * (a QName with xsd-namespace)
     */
    public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");
    /**
     * The value of the XS_base64Binary object
     */
    private byte[] theValue;
    /**
     * Set of characters allowed directly before a single trailing "=".
     */
    private static final String ONE_PADDER = "AEIMQUYcgkosw048";
    /**
     * Set of characters allowed directly before a trailing "==".
     */
    private static final String TWO_PADDERS = "AQgw";

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    /**
     * Copy-constructor
     *
     * @param value an XS_base64Binary object
     */
    public XS_base64Binary(XS_base64Binary value) {
        // The byte array is shared with the source object, not copied.
        this.theValue = value.theValue;
    }

    private XS_base64Binary(String value) throws XPathException {
        try {
            theValue = check(value);
        } catch (IllegalArgumentException e) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Illegal value of xs:base64Binary: " + e.getMessage() + ". Value is:" + value);
        }
    }

    /**
     * Maps a character byte to its base64 alphabet index: 'A'-'Z' to 0-25, 'a'-'z' to 26-51,
     * '0'-'9' to 52-61, '+' to 62, and every other byte, '/' included, to 63. Example: 'a' (97)
     * gives 97 - 71 = 26.
     */
    private static byte code(byte b) {
        if (b >= 65 && b <= 90) {
            return (byte) (b - 65);
        } else if (b >= 97 && b <= 122) {
            return (byte) (b - 71);
        } else if (b >= 48 && b <= 57) {
            return (byte) (b + 4);
        } else if (b == 43) {
            return (byte) (62);
        } else {
            return (byte) (63);
        }
    }

    private static byte[] check(String content) throws IllegalArgumentException {
        // Only spaces, newlines and tabs are removed. Every other character outside the alphabet
        // fails the loop below.
        String trim = content.replaceAll("\\ ", "").replaceAll("\\n", "").replaceAll("\\t", "");
        // The cleaned text must come in groups of four characters; "QQ=" has length 3 and is
        // rejected here.
        if (trim.length() % 4 != 0) {
            throw new IllegalArgumentException("Illegal number of digits.");
        }
        for( int i = 0; i < trim.length(); i++ ) {
            char c = trim.charAt(i);
            if ((c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || (c == '+')
                    || (c == '/')
                    || (c == '=')) {
            } else {
                throw new IllegalArgumentException("Illegal digit '" + c + "'");
            }
        }
        // indexOf finds the first "=", so the branches below also reject any "=" that is followed
        // by non-padding characters.
        int countIndex = trim.indexOf("=");
        if (countIndex != -1) {
            // If there is exactly one =
            if (countIndex + 1 == trim.length() && trim.length() > 3) {
                // Example: "QUI=" passes only because 'I', the character before its "=", is in
                // ONE_PADDER.
                if (!ONE_PADDER.contains("" + trim.charAt(trim.length() - 2))) {
                    throw new IllegalArgumentException("Illegal digit before =");
                }
                // There can also be only two = at the end
            } else {
                // Example "QQ==": the first "=" is at index 2, the length is 4, the last character
                // is "=", and 'Q' at index 1 is in TWO_PADDERS, so it passes.
                if (countIndex + 2 == trim.length() && trim.endsWith("=") && trim.length() > 3) {
                    if (!TWO_PADDERS.contains("" + trim.charAt(trim.length() - 3))) {
                        throw new IllegalArgumentException("Illegal digit before ==");
                    }
                } else {
                    throw new IllegalArgumentException("= only allowed at the end");
                }
            }
        }

        // Returns the cleaned lexical text as bytes, not the decoded content.
        return trim.getBytes();
    }

    /**
     * Takes bytes that are already encoded, so check is not run.
     */
    private XS_base64Binary(byte[] value) {
        theValue = value;
    }

    @Override
    public String getStringValue() {
        return new String(theValue);
    }

    @Override
    public Object getValue() {
        return theValue;
    }

    @Override
    public int compareValues(XS_AnySimpleType o, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
        // The collation and timezone are ignored. o must be an XS_base64Binary because it is cast
        // without a test.
        return compareValues(theValue, ((XS_base64Binary) o).theValue);
    }

    private int compareValues(byte[] v1, byte[] v2) {
        // Compares position by position on alphabet rank: '0' has byte 48 but rank 52, so "0AAA"
        // sorts after "AAAA" even though its first byte is smaller.
        for (int i = 0; i < v1.length && i < v2.length; i++) {
            byte u1 = code(v1[i]);
            byte u2 = code(v2[i]);
            if (u1 < u2) {
                return -1;
            } else if (u1 > u2) {
                return 1;
            }
        }
        // If all shared positions match, the longer value sorts last; equal length gives 0.
        if (v1.length == v2.length) {
            return 0;
        } else if (v1.length > v2.length) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    /**
     * Factory-method for more easy object creation in the framework.
     *
     * @param t an XdmValue
     * @return the result of casting t to an xs:base64Binary object
     */
    public static XS_base64Binary newInstance(XdmValue t) throws XPathException {
        if (t instanceof XS_String || t instanceof XS_UntypedAtomic) {
            return new XS_base64Binary(t.getStringValue());
        } else if (t instanceof XS_hexBinary) {
            // The hexBinary bytes are base64 encoded with Commons Codec and stored through the
            // byte[] constructor, so check is skipped.
            return new XS_base64Binary(Base64.encodeBase64((byte[]) ((XS_hexBinary) t).getValue()));
        } else if (t instanceof XS_base64Binary) {
            return new XS_base64Binary((XS_base64Binary) t);
        } else {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot cast '" + t.getClass().getSimpleName() + "' to xs:base64Binary");
        }
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }
}
