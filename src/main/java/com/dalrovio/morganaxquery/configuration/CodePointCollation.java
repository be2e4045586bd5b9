package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxquery.XPathException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * This implementation will be returned by the standard collation URI resolver
 * if a compiler needs the codepoint collation.
 * One can also extend this class to obtain a collation, e.g. HTML-Ascii collation.
 * The string comparision will function based on the Unicode codepoints within the string.
 *
 */
public class CodePointCollation implements Collation {

    /**
     * Stateless. contains, startswith, endswith and the substring methods all go through
     * compare(Integer[], Integer[]), so a subclass that overrides that method changes all of them.
     */
    public CodePointCollation() { }

    /**
     * Compares these two strings lexicographically.
     *
     * @param one the first string to be compared.
     * @param two the second string to be compared.
     * @return 0 if the strings are equal;
     *         result less than 0 if this string is lexicographically less than the one string argument;
     *          result greater than 0 if this string is lexicographically greater than the other string argument.
     */
    @Override
    public int compare(XS_String one, XS_String two) {
        // Goes through the array overload, so a subclass override of it applies here too.
        return this.compare(XS_String.toCodepoints(one), XS_String.toCodepoints(two));
    }
    
    /**
     * Test if a string contains another string.
     *
     * @param outer the base string.
     * @param inner the other string.
     * @return true if the base string contains the other string, false otherwise.
     */
    @Override
    public boolean contains(XS_String outer, XS_String inner) {
        return this.position(XS_String.toCodepoints(outer), XS_String.toCodepoints(inner)) != -1;
    }
    
    /**
     * Find the codepoint position of the other string in the base string.
     *
     * @param outer the base string.
     * @param inner the other string.
     * @return The startindex if found, -1 otherwise.
     */
    protected int position(Integer[] outer, Integer[] inner) {
        // A longer inner string cannot match. An empty inner string always matches at 0: either
        // through the equal-length check or through the first loop window.
        if( outer.length < inner.length) return -1;
        else if( (outer.length == inner.length) && (compare(outer, inner) == 0)) return 0;
        // Slides a window of inner.length codepoints; e.g. outer "abcd", inner "cd" tries windows
        // at 0, 1 and 2 and returns 2.
        for(int i = 0; (i + inner.length) <= outer.length; i++) {
            Integer[] codepoints = Arrays.copyOfRange(outer, i, i + inner.length);
            if( compare(codepoints, inner) == 0 ) return i;
        }
        return -1;
    }
    
    /**
     * Test if a string starts with another string.
     *
     * @param outer the base string.
     * @param inner the other string.
     * @return true if the base string starts with the other string, false otherwise.
     */
    @Override
    public boolean startswith(XS_String outer, XS_String inner) {
        Integer[] outerCodepoints = XS_String.toCodepoints(outer);
        Integer [] innerCodepoints = XS_String.toCodepoints(inner);
        // Required before copyOfRange. With a range past the end it pads with nulls, and compare
        // would fail on them.
        if ( outerCodepoints.length < innerCodepoints.length ) return false;
        Integer[] codepoints = Arrays.copyOfRange(outerCodepoints, 0, innerCodepoints.length);
        return compare(codepoints, innerCodepoints) == 0;
    }    
    
    /**
     * Test if a string ends with another string.
     *
     * @param outer the base string.
     * @param inner the other string.
     * @return true if the base string ends with the other string, false otherwise.
     */
    @Override
    public boolean endswith(XS_String outer, XS_String inner) {
        Integer[] outerCodepoints = XS_String.toCodepoints(outer);
        Integer [] innerCodepoints = XS_String.toCodepoints(inner);
        if( outerCodepoints.length < innerCodepoints.length ) return false;
        // Takes the last inner.length codepoints; e.g. "abcd" with "cd" compares the range [2, 4).
        Integer[] codepoints = Arrays.copyOfRange(outerCodepoints, outerCodepoints.length - innerCodepoints.length, outerCodepoints.length);
        return this.compare(codepoints, innerCodepoints) == 0;
    }    
    
    /**
     * Implementation of the substring-before function taking into account the supplied collation.
     *
     * @param outer the base string.
     * @param inner the other string.
     * @return The substring of the base string that precedes the first occurrence of the other string.
     */
    @Override
    public XS_String substringBefore(XS_String outer, XS_String inner) {
        Integer[] codepoints = XS_String.toCodepoints(outer);
        int position = this.position(codepoints, XS_String.toCodepoints(inner));
        // Not found gives the empty string. An empty inner string is found at 0, which also gives
        // the empty string.
        if( position == -1 ) return XS_String.EMPTY_STRING;
        else return XS_String.fromCodepoints(Arrays.copyOfRange(codepoints, 0, position));
    }

    /**
     * Implementation of the substring-after function taking into account the supplied collation.
     *
     * @param outer the base string.
     * @param inner the other string.
     * @return The substring of the base string that follows the first occurrence of the other string.
     */
    @Override
    public XS_String substringAfter(XS_String outer, XS_String inner) {
        Integer[] codepoints = XS_String.toCodepoints(outer);
        int position = this.position(codepoints, XS_String.toCodepoints(inner));
        // Skips past the match; e.g. "abcd" after "b": position 1, copy from 2, result "cd". An
        // empty inner string returns the whole outer string.
        if( position == -1 ) return XS_String.EMPTY_STRING;
        else return XS_String.fromCodepoints(Arrays.copyOfRange(codepoints, position + XS_String.toCodepoints(inner).length, codepoints.length));
    }

    /**
     * Compares these two integer arrays containing codepoints lexicographically.
     *
     * @param one the first integer array to be compared.
     * @param two the second integer array to be compared.
     * @return 0 if the integer arrays are equal;
     *         result less than 0 if first string is lexicographically less than the other;
     *          result greater than 0 if first string is lexicographically greater than the other.
     */
    protected int compare(Integer[] one, Integer[] two) {
        // Compares the common prefix, then the shorter array is less. Results are always -1, 0 or
        // 1.
        int upto = one.length;
        if( two.length < one.length ) upto = two.length;
        for(int i = 0; i < upto; i++) {
            int comp = one[i].compareTo(two[i]);
            if( comp < 0 ) return -1;
            if( comp > 0 ) return 1;
        }
        if( one.length < two.length ) return -1;
        else if( one.length > two.length ) return 1;
        return 0;
    }

    @Override
    public XS_base64Binary getCollationKey(XS_String v) throws XPathException {
        // The key is the Base64 of the string's bytes, so strings with equal codepoints get equal
        // keys.
        String coded = Base64.getEncoder().encodeToString(v.getStringValue().getBytes(StandardCharsets.UTF_8));
        return XS_base64Binary.newInstance(new XS_String(coded));
    }

}
