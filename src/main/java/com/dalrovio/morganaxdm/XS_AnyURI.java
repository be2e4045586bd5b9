/*
 * Holds an xs:anyURI as a string, with null normalized to empty. Comparison, equality and hashing
 * all work on that raw string. resolve treats this URI as a base for a reference. isValidURI
 * applies a light lexical check, and isAbsolute relies on java.net.URI parsing. newInstance casts
 * from anyURI, string and untypedAtomic values and collapses whitespace on the way in.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

public class XS_AnyURI extends XS_AnyAtomicType implements Comparable<XS_AnyURI> {
    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "anyURI");
    /**
     * The constructors taking a string or URI map null to the empty string.
     */
    private final String theURI;

    private XS_AnyURI(String aURI) {
        if (aURI == null)
            theURI = "";
        else
            theURI = aURI;
    }

    public XS_AnyURI(XS_AnyURI another) {
        theURI = another.theURI;
    }

    /**
     * toASCIIString percent-encodes non-ASCII characters as UTF-8 escapes, so the stored form is
     * always ASCII.
     */
    public XS_AnyURI(URI aURI) {
        if (aURI == null)
            theURI = "";
        else
            theURI = aURI.toASCIIString();
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }

    @Override
    public String getStringValue() {
        return theURI.toString();
    }

    @Override
    public Object getValue() {
        return theURI;
    }

    String getURI() {
        return theURI;
    }

    @Override
    public int compareValues(XS_AnySimpleType aValue, Collation aCollation, XS_dayTimeDuration anImplicitTimezone) throws XPathException {
        XS_AnyURI another = (XS_AnyURI) aValue;
        // This is plain String ordering by UTF-16 code units, so the collation is ignored. The
        // argument must be an XS_AnyURI, or the cast fails.
        return theURI.compareTo(another.theURI);
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    public URI getAsURI() throws IllegalArgumentException {
        // URI.create throws IllegalArgumentException when the stored string is not valid URI
        // syntax.
        return URI.create(theURI);
    }

    public XS_AnyURI resolve(XS_AnyURI aURI) {
        return resolve(aURI.theURI);
    }

    public XS_AnyURI resolve(String aURI) {
        try {
            URI base = new URI(theURI);
            // A base with a null or empty path, joined with a reference not starting with "/", is
            // combined by string concatenation. For example, base "urn:x" with "a" gives
            // "urn:x/a".
            if ((base.getRawPath() == null || base.getRawPath().length() == 0)
                    && !aURI.startsWith("/")) {
                return new XS_AnyURI(new URI(theURI + "/" + aURI));
            } else {
                // An empty reference returns a copy of the base.
                if (aURI == null || aURI.length() == 0)
                    return new XS_AnyURI(theURI);
                else
                    return new XS_AnyURI(base.resolve(aURI));
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            // When parsing or resolution fails, the reference alone becomes the result.
            return new XS_AnyURI(aURI);
        }
    }

    public boolean isAbsolute() {
        return isAbsolute(theURI);
    }

    public boolean isValidURI() {
        return isValidURI(theURI);
    }

    public boolean isValidAbsoluteURI() {
        return isAbsolute() && isValidURI();
    }

    public static boolean isValidURI(String aURI) {
        // Three rules apply: no leading colon, no second '#' after a first '#' that is not the
        // last character, and two hex digits after each '%'. For example, "a%2" fails because 1+2
        // >= 3, while "a%2F" passes.
        if (aURI.startsWith(":"))
            return false;
        int first = aURI.indexOf('#');
        // A '#' that is the last character skips the repeat check, so "a#" is valid but "a#b#c" is
        // not.
        if (first != -1 && first + 1 < aURI.length()) {
            if (aURI.indexOf('#', first + 1) != -1)
                return false;
        }
        int percent = aURI.indexOf('%');
        while (percent != -1) {
            if (percent + 2 >= aURI.length())
                return false;
            if (!isHex(aURI.charAt(percent+1)) || !isHex(aURI.charAt(percent+2)))
                return false;
            percent = aURI.indexOf('%', percent + 1);
        }
        return true;
    }

    /**
     * An absolute URI here is one that java.net.URI parses and reports as having a scheme.
     * Unparsable input gives false.
     */
    public static boolean isAbsolute(String aURI) {
        try {
            URI base = new URI(aURI);
            return base.isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean isHex(char aChar) {
        return (aChar >= '0' && aChar <= '9')
                || (aChar >= 'a' && aChar <= 'f')
                || (aChar >= 'A' && aChar <= 'F');
    }

    public static XS_AnyURI makeXS_AnyURI(String aValue) {
        // Whitespace is collapsed before the string is stored.
        String handled = SchemaTypeTools.handleWhitespace(aValue, SchemaTypeTools.WhitespaceRestriction.COLLAPSE);
        return new XS_AnyURI(handled);
    }

    public static XS_AnyURI newInstance(XdmValue aValue) throws XPathException {
        if (aValue instanceof XS_AnyURI)
            return (XS_AnyURI) aValue;
        XS_AnyURI result = null;
        // String input is trimmed before the collapse, while untypedAtomic input goes straight to
        // it.
        if (aValue instanceof XS_String)
            result = XS_AnyURI.makeXS_AnyURI(aValue.getStringValue().trim());
        else if (aValue instanceof XS_UntypedAtomic)
            result = XS_AnyURI.makeXS_AnyURI(aValue.getStringValue());
        // Any other source type, such as a numeric value, is rejected with XPTY0004.
        if (result == null)
            throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                    "Cannot cast '" + aValue.getClass().getSimpleName() + "' to xs:anyURI");
        return result;
    }

    public String toString() {
        return theURI;
    }

    @Override
    public int compareTo(XS_AnyURI anotherURI) {
        return theURI.compareTo(anotherURI.theURI);
    }

    /**
     * Equality and hashCode both use theURI, so they agree with each other and with compareTo.
     */
    @Override
    public boolean equals(Object anotherURI) {
        if (anotherURI instanceof XS_AnyURI) {
            return theURI.equals(((XS_AnyURI) anotherURI).theURI);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return theURI.hashCode();
    }
}
