package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxquery.XPathException;

/**
 * A collation provides methods for comparing strings. For general operation, see the implementations
 * CodePointCollation (codepoint based lexicographical comparison) and HtmlAsciiCaseInsensitiveCollation
 * (ascii upper case codepoints are considered equal to the lower case codepoints).
 */
public interface Collation {

    /**
     * Compares these two strings lexicographically.
     *
     * @param a the first string to be compared.
     * @param o the second string to be compared.
     * @return 0 if the strings are equal;
     *         result less than 0 if this string is less than the one string argument;
     *         result greater than 0 if this string is greater than the other string argument.
     */
    int compare(XS_String a, XS_String o);

    /**
     * Test if a string contains another string.
     *
     * @param a the base string.
     * @param o the other string.
     * @return true if the base string contains the other string.
     */
    boolean contains(XS_String a, XS_String o);

    /**
     * Test if a string starts with another string.
     *
     * @param a the base string.
     * @param o the other string.
     * @return true if the base string starts with the other string.
     */
    boolean startswith(XS_String a, XS_String o);
    
    /**
     * Test if a string ends with an other string.
     *
     * @param a the base string.
     * @param o the other string.
     * @return true if the base string ends with the other string.
     */
    boolean endswith(XS_String a, XS_String o);
    
    /**
     * Implementation of the substring-before function taking into account 
     * the supplied collation.
     *
     * @param a the base string.
     * @param o the other string.
     * @return The substring of the base string that precedes the first 
     * occurrence of the other string
     */
    XS_String substringBefore(XS_String a, XS_String o);
    
    /**
     * Implementation of the substring-after function taking into account 
     * the supplied collation.
     *
     * @param a the base string.
     * @param o the other string.
     * @return The substring of the base string that follows the first 
     * occurrence of the other string
     */
    XS_String substringAfter(XS_String a, XS_String o);
    
    /**
     * Builds the collation key of a string.
     *
     * @param v the source string for building the collation key
     * @return The xs:base64Binary object, a binary sequence of octets 
     * such that two strings have the same string value according to the 
     * collation if and only if their collation keys have equal codepoints.
     */    
    XS_base64Binary getCollationKey(XS_String v) throws XPathException;
}
