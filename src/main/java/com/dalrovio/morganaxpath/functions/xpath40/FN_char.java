/*
 * Turns a short text code into the string it denotes, as a one-argument XPath function. call tests
 * the argument in a fixed order. It first checks three two-char backslash escapes, answered from
 * prebuilt constants. Next come a "#x" hexadecimal and a "#" decimal code point, each checked for
 * range and surrogates. Last, a name is looked up in a static map. That map stays null until the
 * first name lookup, which creates it under the class lock through initMap, which runs initPart1
 * and then initPart2. Every failure raises XPathException with code FOCH0005.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * FN_char implementation: returns the character denoted by an escape ("\n", "\t", "\r"),
 * a hexadecimal ("#x...") or decimal ("#...") code point, or a named entity.
 */
public class FN_char implements XPathFunction {

    /**
     * Prebuilt result for the two-char argument made of a backslash and n.
     * Character.toChars(0x000A) returns a one-element char array, so the wrapped string has length
     * 1. call returns this same object on every match instead of building a new XS_String.
     */
    private static final XS_String NewLine        = new XS_String(new String(Character.toChars(0x000A)));
    /**
     * Shared result for the backslash-t escape, again a one-char string. The map's "Tab" entry
     * holds an equal value, but that entry is reached only through the name, never through this
     * escape.
     */
    private static final XS_String Tab            = new XS_String(new String(Character.toChars(0x0009)));
    /**
     * Shared result for the backslash-r escape. Neither initPart1 nor initPart2 puts any entry
     * with this value, so in this function only the escape form can produce it.
     */
    private static final XS_String CariageReturn  = new XS_String(new String(Character.toChars(0x000D)));
    /**
     * Built from a namespace URI and the local part "char", with no prefix. QName equality
     * compares only those two parts, so another QName built from the same two strings equals this
     * one.
     */
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "char");
    /**
     * A one-slot array created once and holding SequenceType.STRING_ONE, which is also the value
     * getResultType returns. getParameterDefinitions hands out this same array object on every
     * call.
     */
    private static final SequenceType[] ParType = new SequenceType[] {SequenceType.STRING_ONE};
        

    /**
     * The field starts as null; initMap assigns it before initPart1 and initPart2 fill it. Keys are
     * plain Strings, so lookups are case-sensitive: "Mcy" and "mcy", or "QUOT" and "quot", are
     * separate entries. Each value is one or two code points, which means one or two chars, and
     * more chars than code points when a value lies above 0xFFFF.
     */
    private static Map<String, String> NamedEntityMap = null;

    
    /**
     * Returns the qualified name of this function.
     *
     * @return the qualified name.
     */
    @Override
    public QName getName() {
        // The constant is created once when the class initializes, so every caller gets the
        // identical QName object back.
        return TheName;
    }


    /**
     * Only the argument count decides the answer. The float parameter is never read, so the result
     * is the same for every version value passed in.
     */
    @Override
    public boolean acceptsArity(final int i, final float v) {
        // For example, acceptsArity(1, v) is true and acceptsArity(0, v) and acceptsArity(2, v)
        // are false, whatever v holds.
        return i==1;
    }


    /**
     * Indicates whether the function implementation depends on the focus (focus, context item,
     * context position).
     *
     * @return false; the function has an explicit argument, so it does not get its input from
     *         the focus.
     */
    @Override
    public boolean dependsOnContextItem(final int arity, final float v) {
        // Neither parameter is read. call works only from its argument list and never touches xqc,
        // so no focus is needed for any arity or version.
        return false;
    }


    /**
     * The defined arguments, that is, a single string.
     *
     * @return the definitions of the arguments.
     */
    @Override
    public SequenceType[] getParameterDefinitions(final float version) {
        // Returns the shared static array itself, not a copy. The version is not consulted, so
        // every version sees the same one-parameter definition.
        return ParType;
    }


    /**
     * @return a string.
     */
    @Override
    public SequenceType getResultType(List<SequenceType> parameters) {
        // The parameter types in the list are ignored. Every path through call either returns a
        // single XS_String or throws XPathException, which matches this fixed answer.
        return SequenceType.STRING_ONE;
    }
    

    
    /**
     * The fn:char function has 1 argument of type xs:string.
     */
    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext xqc) throws XPathException {
        // Reads only the first item of the first argument and takes its string value. The text is
        // used exactly as given, with no trimming. A leading space therefore makes " #x41" miss
        // the numeric branches and fail later as an unknown name.
        String entCode = arguments.get(0).first().getStringValue();        
                
        // The literal in the source is two chars, a backslash followed by n, and the caller must
        // pass exactly that pair. An argument holding a real line-feed char matches none of the
        // branches and ends as an unknown entity, because no map key holds that char.
        if ("\\n".equals(entCode)) {
            // Returns the shared constant, so repeated calls with this escape allocate nothing
            // new.
            return NewLine;
        }
        else if ("\\t".equals(entCode)) {
            // Exact whole-string match only. "\\t" followed by any further char skips this test
            // and the other escape tests and goes on to the map lookup, where it fails.
            return Tab;
        }
        else if ("\\r".equals(entCode)) {
            // Case matters here as elsewhere: a backslash followed by upper-case R is not this
            // escape, does not start with "#", and fails the map lookup.
            return CariageReturn;
        }        
        else if (entCode.startsWith("#x")) {
            // The "#x" test must run before the plain "#" test. "#x41" also starts with "#", and
            // in the decimal branch parseInt("x41") would throw and report a decimal error instead
            // of returning the value.
            try {
                // substring(2) drops the "#x" prefix, and parseInt with radix 16 reads the rest.
                // Example: "#x41" leaves "41", which is 4*16+1 = 65. An empty rest, a non-hex
                // char, or a value past Integer.MAX_VALUE such as "#x80000000" throws
                // NumberFormatException, which is caught below. A leading sign is accepted, so
                // "#x+41" gives 65 and "#x-1" gives -1, which the range test then rejects.
                int code = Integer.parseInt(entCode.substring(2).toLowerCase(),16);
                
                // Out-of-range and surrogate code points are rejected.
                if (!Character.isValidCodePoint(code) || (Character.isBmpCodePoint(code)
                        && (Character.isHighSurrogate((char) code) || Character.isLowSurrogate((char) code)))) {
                    // Rejects values outside 0 to 0x10FFFF and the BMP surrogate range. Example:
                    // "#xD800" parses to 55296, isBmpCodePoint is true and isHighSurrogate((char)
                    // 55296) is true, so this throws. "#x110000" fails isValidCodePoint first. The
                    // BMP test comes before the cast because a cast to char keeps only the low 16
                    // bits of a larger value. Zero passes both tests.
                    throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid codepoint in fn:char:'" + entCode + "'.");
                }
                
                // Character.toChars gives one char for values up to 0xFFFF and two above. Example:
                // "#x1D504" is 120068. Subtracting 0x10000 leaves 0xD504; its high ten bits 0x35
                // give 0xD835 and its low ten bits 0x104 give 0xDD04. The result has length 2 and
                // one code point.
                return new XS_String(new String(Character.toChars(code)));
            }
            catch (NumberFormatException ne) {
                // Only parse failures land here. The FOCH0005 thrown above for a bad code point is
                // an XPathException, not a NumberFormatException, so it passes this catch
                // unchanged. The message quotes the whole argument, prefix included.
                throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid hex numeric in fn:char:'" + entCode + "'.");
            }
        }        
        else if (entCode.startsWith("#")) {
            // Reached by any text that starts with "#" but not "#x". That includes "#X41" with an
            // upper-case X, which then fails to parse as decimal and reports a decimal error.
            try {
                // substring(1) removes the "#" and parseInt reads base ten. Example: "#65" gives
                // 65, and "#120068" gives the same value as "#x1D504". A lone "#" leaves nothing
                // to parse and throws. "#2147483648" overflows int and throws. "#-5" parses to -5
                // and then fails the range test.
                int code = Integer.parseInt(entCode.substring(1));
                
                // Out-of-range and surrogate code points are rejected.
                if (!Character.isValidCodePoint(code) || (Character.isBmpCodePoint(code)
                        && (Character.isHighSurrogate((char) code) || Character.isLowSurrogate((char) code)))) {
                    // Same test as in the hex branch, applied to decimal input. "#55296" is
                    // rejected as a high surrogate. "#1114111", which is 0x10FFFF, passes, while
                    // "#1114112" fails isValidCodePoint.
                    throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid codepoint in fn:char:'" + entCode + "'.");
                }
                
                // Values above 65535 give a two-char string. "#65535" still gives one char, since
                // 0xFFFF is a BMP value that is not a surrogate.
                return new XS_String(new String(Character.toChars(code)));
            }
            catch (NumberFormatException ne) {
                // Spaces, decimal points, exponent letters and hex digits all end here, since
                // parseInt in base ten accepts only an optional sign followed by decimal digits.
                throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid decimal numeric in fn:char:'" + entCode + "'.");
            }
        }

        // if we got here, it means we have a named entity. We will use the map.        
        synchronized (FN_char.class) {
            // Each caller takes the class monitor before testing the field. A thread that arrives
            // while the map is being filled waits until initMap returns, then sees a non-null
            // field and skips creation. initMap is the only code that sets the field and nothing
            // sets it back to null, so creation happens once. Every later call still takes the
            // lock just to make this test.
            if (NamedEntityMap == null)
                initMap();
        }
        
        // The read happens after the synchronized block has ended. The lock release follows the
        // filling, so this thread sees the complete map. get matches the whole key with case
        // intact: "amp" is found, but "amp;" and "Amp" are not.
        String entString = NamedEntityMap.get(entCode);
        
        // null from get can only mean the key is absent, because every put in initPart1 and
        // initPart2 stores a newly built String, so no stored value is null.
        if (entString == null) {
           // The message quotes the argument exactly as given. A trailing semicolon or a case
           // slip, such as "Amp", therefore appears verbatim in the error the caller sees.
           throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Unknown entity in fn:char: '" + entCode + "'.");
        }
        
        // Wraps the stored String in a new XS_String on each call, while the String itself is
        // shared. For a two-code-point entry such as "acE" the result holds two code points, not
        // one.
        return new XS_String(entString);
    }


    /**
     * Loads the entity map.
     */
    private static synchronized void initMap() {
        // The field is assigned before any entry exists, so for a short time it is non-null but
        // partly filled. Readers in call reach it only after taking the same class lock, and this
        // method's synchronized modifier locks that monitor too, which the thread already holding
        // it may re-enter. Created with the default capacity, the table doubles several times as
        // the two parts add their entries.
        NamedEntityMap = new HashMap<>();
        
        // initPart1 adds the names up to "mapstoleft" and initPart2 adds the rest. Both are static
        // synchronized on the class, so these calls re-enter the lock that is already held.
        initPart1();
        // Once this returns, the map is not changed again. call only reads it through get.
        initPart2();
    }    

    /**
     * Adds the entries whose names run from "Aacute" to "mapstoleft": the HTML5 named character
     * references that sort, case-insensitively, before those of initPart2. As there, names are
     * given without ';', so a name that HTML5 lists both with and without ';' is put twice.
     */
    private static synchronized void  initPart1() {


        // Character.toChars returns one char here because the value is at most 0xFFFF. The next
        // statement puts the same key again with an equal value. HashMap.put replaces the first
        // value and returns it, so the map keeps a single "Aacute" entry.
        NamedEntityMap.put("Aacute", new String(Character.toChars(0xC1)));

        NamedEntityMap.put("Aacute", new String(Character.toChars(0xC1)));

        // Lower-case "aacute" is a separate key from "Aacute", because String equals and hashCode
        // are case-sensitive. Its value is 0xE1 against 0xC1, exactly 0x20 apart, a gap that
        // recurs in many upper- and lower-case pairs below.
        NamedEntityMap.put("aacute", new String(Character.toChars(0xE1)));

        NamedEntityMap.put("aacute", new String(Character.toChars(0xE1)));

        NamedEntityMap.put("Abreve", new String(Character.toChars(0x102)));

        NamedEntityMap.put("abreve", new String(Character.toChars(0x103)));

        // Short keys such as "ac" sit next to longer ones such as "acd" and "acE". The map matches
        // whole keys only, so the argument "acd" never picks up the "ac" entry by prefix.
        NamedEntityMap.put("ac", new String(Character.toChars(0x223E)));

        NamedEntityMap.put("acd", new String(Character.toChars(0x223F)));

        // new String(int[], offset, count) builds the value from code points. With count 2 both
        // array elements are used, giving length 2. The first char equals the whole value of "ac"
        // and "mstpos", so "acE" returns two chars while "ac" returns one.
        NamedEntityMap.put("acE", new String(new int[]{0x223E, 0x333}, 0, 2));

        NamedEntityMap.put("Acirc", new String(Character.toChars(0xC2)));

        NamedEntityMap.put("Acirc", new String(Character.toChars(0xC2)));

        NamedEntityMap.put("acirc", new String(Character.toChars(0xE2)));

        NamedEntityMap.put("acirc", new String(Character.toChars(0xE2)));

        // "acute" is one of the lower-case names put twice. Like the others, the second put
        // overwrites the first with an equal value and leaves one entry.
        NamedEntityMap.put("acute", new String(Character.toChars(0xB4)));

        NamedEntityMap.put("acute", new String(Character.toChars(0xB4)));

        NamedEntityMap.put("Acy", new String(Character.toChars(0x410)));

        NamedEntityMap.put("acy", new String(Character.toChars(0x430)));

        // "AElig" and "aelig" have two capital letters against none. Both are put twice, and a
        // lookup of "Aelig" finds neither key.
        NamedEntityMap.put("AElig", new String(Character.toChars(0xC6)));

        NamedEntityMap.put("AElig", new String(Character.toChars(0xC6)));

        NamedEntityMap.put("aelig", new String(Character.toChars(0xE6)));

        NamedEntityMap.put("aelig", new String(Character.toChars(0xE6)));

        // "af" holds 0x2061, the same value that "ApplyFunction" stores a few entries later. The
        // two keys return equal strings.
        NamedEntityMap.put("af", new String(Character.toChars(0x2061)));

        // 0x1D504 exceeds 0xFFFF, so toChars returns the pair 0xD835, 0xDD04. The stored String
        // has length 2 and codePointCount 1, and that pair is what fn:char("Afr") returns.
        NamedEntityMap.put("Afr", new String(Character.toChars(0x1D504)));

        // 0x1D51E minus 0x10000 is 0xD51E. Its top ten bits are 0x35 and its low ten bits 0x11E,
        // so the stored pair is 0xD835, 0xDD1E.
        NamedEntityMap.put("afr", new String(Character.toChars(0x1D51E)));

        NamedEntityMap.put("Agrave", new String(Character.toChars(0xC0)));

        NamedEntityMap.put("Agrave", new String(Character.toChars(0xC0)));

        NamedEntityMap.put("agrave", new String(Character.toChars(0xE0)));

        NamedEntityMap.put("agrave", new String(Character.toChars(0xE0)));

        // "alefsym" and "aleph" both hold 0x2135. The map does not share values between keys, so
        // each put stores its own String object, and the two are equal by equals but not by ==.
        NamedEntityMap.put("alefsym", new String(Character.toChars(0x2135)));

        NamedEntityMap.put("aleph", new String(Character.toChars(0x2135)));

        NamedEntityMap.put("Alpha", new String(Character.toChars(0x391)));

        NamedEntityMap.put("alpha", new String(Character.toChars(0x3B1)));

        NamedEntityMap.put("Amacr", new String(Character.toChars(0x100)));

        NamedEntityMap.put("amacr", new String(Character.toChars(0x101)));

        NamedEntityMap.put("amalg", new String(Character.toChars(0x2A3F)));

        // Four puts produce two keys: "AMP" and "amp" each end up holding an equal one-char value
        // of 0x26, and each second put overwrites the first. "Amp" is not a key.
        NamedEntityMap.put("AMP", new String(Character.toChars(0x26)));

        NamedEntityMap.put("AMP", new String(Character.toChars(0x26)));

        NamedEntityMap.put("amp", new String(Character.toChars(0x26)));

        NamedEntityMap.put("amp", new String(Character.toChars(0x26)));

        NamedEntityMap.put("And", new String(Character.toChars(0x2A53)));

        // "And" and "and" differ only in the case of the first letter but hold different values,
        // 0x2A53 against 0x2227.
        NamedEntityMap.put("and", new String(Character.toChars(0x2227)));

        NamedEntityMap.put("andand", new String(Character.toChars(0x2A55)));

        NamedEntityMap.put("andd", new String(Character.toChars(0x2A5C)));

        NamedEntityMap.put("andslope", new String(Character.toChars(0x2A58)));

        NamedEntityMap.put("andv", new String(Character.toChars(0x2A5A)));

        NamedEntityMap.put("ang", new String(Character.toChars(0x2220)));

        NamedEntityMap.put("ange", new String(Character.toChars(0x29A4)));

        // "angle" holds 0x2220, the same as "ang" two entries earlier. Several later entries, such
        // as "nang", start with this value and then add a second code point.
        NamedEntityMap.put("angle", new String(Character.toChars(0x2220)));

        NamedEntityMap.put("angmsd", new String(Character.toChars(0x2221)));

        NamedEntityMap.put("angmsdaa", new String(Character.toChars(0x29A8)));

        NamedEntityMap.put("angmsdab", new String(Character.toChars(0x29A9)));

        NamedEntityMap.put("angmsdac", new String(Character.toChars(0x29AA)));

        NamedEntityMap.put("angmsdad", new String(Character.toChars(0x29AB)));

        NamedEntityMap.put("angmsdae", new String(Character.toChars(0x29AC)));

        NamedEntityMap.put("angmsdaf", new String(Character.toChars(0x29AD)));

        NamedEntityMap.put("angmsdag", new String(Character.toChars(0x29AE)));

        NamedEntityMap.put("angmsdah", new String(Character.toChars(0x29AF)));

        NamedEntityMap.put("angrt", new String(Character.toChars(0x221F)));

        NamedEntityMap.put("angrtvb", new String(Character.toChars(0x22BE)));

        NamedEntityMap.put("angrtvbd", new String(Character.toChars(0x299D)));

        NamedEntityMap.put("angsph", new String(Character.toChars(0x2222)));

        // Holds 0xC5, the same value as "Aring" a few entries later. fn:char("angst"),
        // fn:char("Aring") and fn:char("#197") return equal strings, since 0xC5 is 197.
        NamedEntityMap.put("angst", new String(Character.toChars(0xC5)));

        NamedEntityMap.put("angzarr", new String(Character.toChars(0x237C)));

        NamedEntityMap.put("Aogon", new String(Character.toChars(0x104)));

        NamedEntityMap.put("aogon", new String(Character.toChars(0x105)));

        // 0x1D538 becomes the pair 0xD835, 0xDD38. Every value from 0x1D400 to 0x1D7FF shares the
        // high surrogate 0xD835, because subtracting 0x10000 leaves a number whose top ten bits
        // are 0x35.
        NamedEntityMap.put("Aopf", new String(Character.toChars(0x1D538)));

        NamedEntityMap.put("aopf", new String(Character.toChars(0x1D552)));

        NamedEntityMap.put("ap", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("apacir", new String(Character.toChars(0x2A6F)));

        NamedEntityMap.put("apE", new String(Character.toChars(0x2A70)));

        NamedEntityMap.put("ape", new String(Character.toChars(0x224A)));

        NamedEntityMap.put("apid", new String(Character.toChars(0x224B)));

        // 0x27 is decimal 39. fn:char("apos"), fn:char("#39") and fn:char("#x27") reach equal
        // results through three different branches of call.
        NamedEntityMap.put("apos", new String(Character.toChars(0x27)));

        // Same value as "af". This is the longest key so far in the method and shows that key
        // length is not limited.
        NamedEntityMap.put("ApplyFunction", new String(Character.toChars(0x2061)));

        NamedEntityMap.put("approx", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("approxeq", new String(Character.toChars(0x224A)));

        NamedEntityMap.put("Aring", new String(Character.toChars(0xC5)));

        NamedEntityMap.put("Aring", new String(Character.toChars(0xC5)));

        NamedEntityMap.put("aring", new String(Character.toChars(0xE5)));

        NamedEntityMap.put("aring", new String(Character.toChars(0xE5)));

        // 0x1D49C gives 0xD835, 0xDC9C. In 0x1D4xx values the low ten bits are 0x0xx, so the low
        // surrogate is 0xDCxx. In 0x1D5xx values it is 0xDDxx.
        NamedEntityMap.put("Ascr", new String(Character.toChars(0x1D49C)));

        NamedEntityMap.put("ascr", new String(Character.toChars(0x1D4B6)));

        NamedEntityMap.put("Assign", new String(Character.toChars(0x2254)));

        // 0x2A is decimal 42. "midast" in initPart2 holds the same value.
        NamedEntityMap.put("ast", new String(Character.toChars(0x2A)));

        // "asymp" holds 0x2248, the same value as "ap" and "approx" above. Equal values under
        // different names occur throughout the table.
        NamedEntityMap.put("asymp", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("asympeq", new String(Character.toChars(0x224D)));

        NamedEntityMap.put("Atilde", new String(Character.toChars(0xC3)));

        NamedEntityMap.put("Atilde", new String(Character.toChars(0xC3)));

        NamedEntityMap.put("atilde", new String(Character.toChars(0xE3)));

        NamedEntityMap.put("atilde", new String(Character.toChars(0xE3)));

        NamedEntityMap.put("Auml", new String(Character.toChars(0xC4)));

        NamedEntityMap.put("Auml", new String(Character.toChars(0xC4)));

        NamedEntityMap.put("auml", new String(Character.toChars(0xE4)));

        NamedEntityMap.put("auml", new String(Character.toChars(0xE4)));

        NamedEntityMap.put("awconint", new String(Character.toChars(0x2233)));

        NamedEntityMap.put("awint", new String(Character.toChars(0x2A11)));

        NamedEntityMap.put("backcong", new String(Character.toChars(0x224C)));

        NamedEntityMap.put("backepsilon", new String(Character.toChars(0x3F6)));

        NamedEntityMap.put("backprime", new String(Character.toChars(0x2035)));

        NamedEntityMap.put("backsim", new String(Character.toChars(0x223D)));

        NamedEntityMap.put("backsimeq", new String(Character.toChars(0x22CD)));

        // "Backslash" holds 0x2216, while "bsol" below holds 0x5C. Neither key is involved in the
        // escape tests in call, which compare the whole argument against fixed two-char strings.
        NamedEntityMap.put("Backslash", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("Barv", new String(Character.toChars(0x2AE7)));

        NamedEntityMap.put("barvee", new String(Character.toChars(0x22BD)));

        NamedEntityMap.put("Barwed", new String(Character.toChars(0x2306)));

        NamedEntityMap.put("barwed", new String(Character.toChars(0x2305)));

        NamedEntityMap.put("barwedge", new String(Character.toChars(0x2305)));

        NamedEntityMap.put("bbrk", new String(Character.toChars(0x23B5)));

        NamedEntityMap.put("bbrktbrk", new String(Character.toChars(0x23B6)));

        NamedEntityMap.put("bcong", new String(Character.toChars(0x224C)));

        NamedEntityMap.put("Bcy", new String(Character.toChars(0x411)));

        NamedEntityMap.put("bcy", new String(Character.toChars(0x431)));

        NamedEntityMap.put("bdquo", new String(Character.toChars(0x201E)));

        NamedEntityMap.put("becaus", new String(Character.toChars(0x2235)));

        // "Because", "because" and "becaus" all hold 0x2235. Only the exact spelling matters, and
        // all three spellings are keys.
        NamedEntityMap.put("Because", new String(Character.toChars(0x2235)));

        NamedEntityMap.put("because", new String(Character.toChars(0x2235)));

        NamedEntityMap.put("bemptyv", new String(Character.toChars(0x29B0)));

        NamedEntityMap.put("bepsi", new String(Character.toChars(0x3F6)));

        NamedEntityMap.put("bernou", new String(Character.toChars(0x212C)));

        NamedEntityMap.put("Bernoullis", new String(Character.toChars(0x212C)));

        NamedEntityMap.put("Beta", new String(Character.toChars(0x392)));

        NamedEntityMap.put("beta", new String(Character.toChars(0x3B2)));

        NamedEntityMap.put("beth", new String(Character.toChars(0x2136)));

        NamedEntityMap.put("between", new String(Character.toChars(0x226C)));

        // 0x1D505 gives the pair 0xD835, 0xDD05, one step above the low surrogate of "Afr".
        NamedEntityMap.put("Bfr", new String(Character.toChars(0x1D505)));

        NamedEntityMap.put("bfr", new String(Character.toChars(0x1D51F)));

        NamedEntityMap.put("bigcap", new String(Character.toChars(0x22C2)));

        NamedEntityMap.put("bigcirc", new String(Character.toChars(0x25EF)));

        NamedEntityMap.put("bigcup", new String(Character.toChars(0x22C3)));

        NamedEntityMap.put("bigodot", new String(Character.toChars(0x2A00)));

        NamedEntityMap.put("bigoplus", new String(Character.toChars(0x2A01)));

        NamedEntityMap.put("bigotimes", new String(Character.toChars(0x2A02)));

        NamedEntityMap.put("bigsqcup", new String(Character.toChars(0x2A06)));

        NamedEntityMap.put("bigstar", new String(Character.toChars(0x2605)));

        NamedEntityMap.put("bigtriangledown", new String(Character.toChars(0x25BD)));

        NamedEntityMap.put("bigtriangleup", new String(Character.toChars(0x25B3)));

        NamedEntityMap.put("biguplus", new String(Character.toChars(0x2A04)));

        NamedEntityMap.put("bigvee", new String(Character.toChars(0x22C1)));

        NamedEntityMap.put("bigwedge", new String(Character.toChars(0x22C0)));

        NamedEntityMap.put("bkarow", new String(Character.toChars(0x290D)));

        NamedEntityMap.put("blacklozenge", new String(Character.toChars(0x29EB)));

        NamedEntityMap.put("blacksquare", new String(Character.toChars(0x25AA)));

        NamedEntityMap.put("blacktriangle", new String(Character.toChars(0x25B4)));

        NamedEntityMap.put("blacktriangledown", new String(Character.toChars(0x25BE)));

        NamedEntityMap.put("blacktriangleleft", new String(Character.toChars(0x25C2)));

        NamedEntityMap.put("blacktriangleright", new String(Character.toChars(0x25B8)));

        NamedEntityMap.put("blank", new String(Character.toChars(0x2423)));

        // Keys may contain digits. "blk12", "blk14" and "blk34" do not start with "#", so call
        // sends them to the map rather than to either numeric branch.
        NamedEntityMap.put("blk12", new String(Character.toChars(0x2592)));

        NamedEntityMap.put("blk14", new String(Character.toChars(0x2591)));

        NamedEntityMap.put("blk34", new String(Character.toChars(0x2593)));

        NamedEntityMap.put("block", new String(Character.toChars(0x2588)));

        // Built from two code points, 0x3D and 0x20E5. The first equals the whole value of
        // "equals", so the stored value has length 2 and begins with a char below 0x80.
        NamedEntityMap.put("bne", new String(new int[]{0x3D, 0x20E5}, 0, 2));

        // The first code point, 0x2261, equals the value of "equiv" and "Congruent". The second,
        // 0x20E5, matches the second code point of "bne".
        NamedEntityMap.put("bnequiv", new String(new int[]{0x2261, 0x20E5}, 0, 2));

        NamedEntityMap.put("bNot", new String(Character.toChars(0x2AED)));

        NamedEntityMap.put("bnot", new String(Character.toChars(0x2310)));

        // 0x1D539 gives the pair 0xD835, 0xDD39.
        NamedEntityMap.put("Bopf", new String(Character.toChars(0x1D539)));

        NamedEntityMap.put("bopf", new String(Character.toChars(0x1D553)));

        NamedEntityMap.put("bot", new String(Character.toChars(0x22A5)));

        NamedEntityMap.put("bottom", new String(Character.toChars(0x22A5)));

        NamedEntityMap.put("bowtie", new String(Character.toChars(0x22C8)));

        NamedEntityMap.put("boxbox", new String(Character.toChars(0x29C9)));

        // The box names differ only in the case of their last two letters. "boxDL", "boxDl",
        // "boxdL" and "boxdl" hold four different values, so a lookup must keep exact case.
        NamedEntityMap.put("boxDL", new String(Character.toChars(0x2557)));

        NamedEntityMap.put("boxDl", new String(Character.toChars(0x2556)));

        NamedEntityMap.put("boxdL", new String(Character.toChars(0x2555)));

        NamedEntityMap.put("boxdl", new String(Character.toChars(0x2510)));

        NamedEntityMap.put("boxDR", new String(Character.toChars(0x2554)));

        NamedEntityMap.put("boxDr", new String(Character.toChars(0x2553)));

        NamedEntityMap.put("boxdR", new String(Character.toChars(0x2552)));

        NamedEntityMap.put("boxdr", new String(Character.toChars(0x250C)));

        NamedEntityMap.put("boxH", new String(Character.toChars(0x2550)));

        NamedEntityMap.put("boxh", new String(Character.toChars(0x2500)));

        NamedEntityMap.put("boxHD", new String(Character.toChars(0x2566)));

        NamedEntityMap.put("boxHd", new String(Character.toChars(0x2564)));

        NamedEntityMap.put("boxhD", new String(Character.toChars(0x2565)));

        NamedEntityMap.put("boxhd", new String(Character.toChars(0x252C)));

        NamedEntityMap.put("boxHU", new String(Character.toChars(0x2569)));

        NamedEntityMap.put("boxHu", new String(Character.toChars(0x2567)));

        NamedEntityMap.put("boxhU", new String(Character.toChars(0x2568)));

        NamedEntityMap.put("boxhu", new String(Character.toChars(0x2534)));

        NamedEntityMap.put("boxminus", new String(Character.toChars(0x229F)));

        NamedEntityMap.put("boxplus", new String(Character.toChars(0x229E)));

        NamedEntityMap.put("boxtimes", new String(Character.toChars(0x22A0)));

        NamedEntityMap.put("boxUL", new String(Character.toChars(0x255D)));

        NamedEntityMap.put("boxUl", new String(Character.toChars(0x255C)));

        NamedEntityMap.put("boxuL", new String(Character.toChars(0x255B)));

        NamedEntityMap.put("boxul", new String(Character.toChars(0x2518)));

        NamedEntityMap.put("boxUR", new String(Character.toChars(0x255A)));

        NamedEntityMap.put("boxUr", new String(Character.toChars(0x2559)));

        NamedEntityMap.put("boxuR", new String(Character.toChars(0x2558)));

        NamedEntityMap.put("boxur", new String(Character.toChars(0x2514)));

        NamedEntityMap.put("boxV", new String(Character.toChars(0x2551)));

        NamedEntityMap.put("boxv", new String(Character.toChars(0x2502)));

        NamedEntityMap.put("boxVH", new String(Character.toChars(0x256C)));

        NamedEntityMap.put("boxVh", new String(Character.toChars(0x256B)));

        NamedEntityMap.put("boxvH", new String(Character.toChars(0x256A)));

        NamedEntityMap.put("boxvh", new String(Character.toChars(0x253C)));

        NamedEntityMap.put("boxVL", new String(Character.toChars(0x2563)));

        NamedEntityMap.put("boxVl", new String(Character.toChars(0x2562)));

        NamedEntityMap.put("boxvL", new String(Character.toChars(0x2561)));

        NamedEntityMap.put("boxvl", new String(Character.toChars(0x2524)));

        NamedEntityMap.put("boxVR", new String(Character.toChars(0x2560)));

        NamedEntityMap.put("boxVr", new String(Character.toChars(0x255F)));

        NamedEntityMap.put("boxvR", new String(Character.toChars(0x255E)));

        NamedEntityMap.put("boxvr", new String(Character.toChars(0x251C)));

        NamedEntityMap.put("bprime", new String(Character.toChars(0x2035)));

        NamedEntityMap.put("Breve", new String(Character.toChars(0x2D8)));

        NamedEntityMap.put("breve", new String(Character.toChars(0x2D8)));

        NamedEntityMap.put("brvbar", new String(Character.toChars(0xA6)));

        NamedEntityMap.put("brvbar", new String(Character.toChars(0xA6)));

        // "Bscr" holds 0x212C, one char and the same value as "bernou" and "Bernoullis". "bscr" on
        // the next put is 0x1D4B7, stored as 0xD835, 0xDCB7.
        NamedEntityMap.put("Bscr", new String(Character.toChars(0x212C)));

        NamedEntityMap.put("bscr", new String(Character.toChars(0x1D4B7)));

        NamedEntityMap.put("bsemi", new String(Character.toChars(0x204F)));

        NamedEntityMap.put("bsim", new String(Character.toChars(0x223D)));

        NamedEntityMap.put("bsime", new String(Character.toChars(0x22CD)));

        // 0x5C is decimal 92, so fn:char("#92") and fn:char("#x5C") return equal strings. The
        // value stored here plays no part in the escape tests in call.
        NamedEntityMap.put("bsol", new String(Character.toChars(0x5C)));

        NamedEntityMap.put("bsolb", new String(Character.toChars(0x29C5)));

        NamedEntityMap.put("bsolhsub", new String(Character.toChars(0x27C8)));

        NamedEntityMap.put("bull", new String(Character.toChars(0x2022)));

        NamedEntityMap.put("bullet", new String(Character.toChars(0x2022)));

        NamedEntityMap.put("bump", new String(Character.toChars(0x224E)));

        NamedEntityMap.put("bumpE", new String(Character.toChars(0x2AAE)));

        NamedEntityMap.put("bumpe", new String(Character.toChars(0x224F)));

        NamedEntityMap.put("Bumpeq", new String(Character.toChars(0x224E)));

        NamedEntityMap.put("bumpeq", new String(Character.toChars(0x224F)));

        NamedEntityMap.put("Cacute", new String(Character.toChars(0x106)));

        NamedEntityMap.put("cacute", new String(Character.toChars(0x107)));

        NamedEntityMap.put("Cap", new String(Character.toChars(0x22D2)));

        NamedEntityMap.put("cap", new String(Character.toChars(0x2229)));

        NamedEntityMap.put("capand", new String(Character.toChars(0x2A44)));

        NamedEntityMap.put("capbrcup", new String(Character.toChars(0x2A49)));

        NamedEntityMap.put("capcap", new String(Character.toChars(0x2A4B)));

        NamedEntityMap.put("capcup", new String(Character.toChars(0x2A47)));

        NamedEntityMap.put("capdot", new String(Character.toChars(0x2A40)));

        NamedEntityMap.put("CapitalDifferentialD", new String(Character.toChars(0x2145)));

        // The first code point equals the value of "cap". The second, 0xFE00, also ends "cups",
        // "gesl", "lesg", "lates" and several entries in initPart2.
        NamedEntityMap.put("caps", new String(new int[]{0x2229, 0xFE00}, 0, 2));

        NamedEntityMap.put("caret", new String(Character.toChars(0x2041)));

        NamedEntityMap.put("caron", new String(Character.toChars(0x2C7)));

        NamedEntityMap.put("Cayleys", new String(Character.toChars(0x212D)));

        NamedEntityMap.put("ccaps", new String(Character.toChars(0x2A4D)));

        NamedEntityMap.put("Ccaron", new String(Character.toChars(0x10C)));

        NamedEntityMap.put("ccaron", new String(Character.toChars(0x10D)));

        // "Ccedil" is put twice and "ccedil" twice. The map keeps one entry per key, with values
        // 0xC7 and 0xE7, again 0x20 apart.
        NamedEntityMap.put("Ccedil", new String(Character.toChars(0xC7)));

        NamedEntityMap.put("Ccedil", new String(Character.toChars(0xC7)));

        NamedEntityMap.put("ccedil", new String(Character.toChars(0xE7)));

        NamedEntityMap.put("ccedil", new String(Character.toChars(0xE7)));

        NamedEntityMap.put("Ccirc", new String(Character.toChars(0x108)));

        NamedEntityMap.put("ccirc", new String(Character.toChars(0x109)));

        NamedEntityMap.put("Cconint", new String(Character.toChars(0x2230)));

        NamedEntityMap.put("ccups", new String(Character.toChars(0x2A4C)));

        NamedEntityMap.put("ccupssm", new String(Character.toChars(0x2A50)));

        NamedEntityMap.put("Cdot", new String(Character.toChars(0x10A)));

        NamedEntityMap.put("cdot", new String(Character.toChars(0x10B)));

        NamedEntityMap.put("cedil", new String(Character.toChars(0xB8)));

        NamedEntityMap.put("cedil", new String(Character.toChars(0xB8)));

        NamedEntityMap.put("Cedilla", new String(Character.toChars(0xB8)));

        NamedEntityMap.put("cemptyv", new String(Character.toChars(0x29B2)));

        NamedEntityMap.put("cent", new String(Character.toChars(0xA2)));

        NamedEntityMap.put("cent", new String(Character.toChars(0xA2)));

        NamedEntityMap.put("CenterDot", new String(Character.toChars(0xB7)));

        NamedEntityMap.put("centerdot", new String(Character.toChars(0xB7)));

        // "Cfr" holds 0x212D, a single char equal to the value of "Cayleys". "cfr" on the next put
        // is supplementary.
        NamedEntityMap.put("Cfr", new String(Character.toChars(0x212D)));

        // 0x1D520 gives the pair 0xD835, 0xDD20.
        NamedEntityMap.put("cfr", new String(Character.toChars(0x1D520)));

        NamedEntityMap.put("CHcy", new String(Character.toChars(0x427)));

        NamedEntityMap.put("chcy", new String(Character.toChars(0x447)));

        NamedEntityMap.put("check", new String(Character.toChars(0x2713)));

        NamedEntityMap.put("checkmark", new String(Character.toChars(0x2713)));

        NamedEntityMap.put("Chi", new String(Character.toChars(0x3A7)));

        NamedEntityMap.put("chi", new String(Character.toChars(0x3C7)));

        NamedEntityMap.put("cir", new String(Character.toChars(0x25CB)));

        NamedEntityMap.put("circ", new String(Character.toChars(0x2C6)));

        NamedEntityMap.put("circeq", new String(Character.toChars(0x2257)));

        NamedEntityMap.put("circlearrowleft", new String(Character.toChars(0x21BA)));

        NamedEntityMap.put("circlearrowright", new String(Character.toChars(0x21BB)));

        NamedEntityMap.put("circledast", new String(Character.toChars(0x229B)));

        NamedEntityMap.put("circledcirc", new String(Character.toChars(0x229A)));

        NamedEntityMap.put("circleddash", new String(Character.toChars(0x229D)));

        NamedEntityMap.put("CircleDot", new String(Character.toChars(0x2299)));

        NamedEntityMap.put("circledR", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("circledS", new String(Character.toChars(0x24C8)));

        NamedEntityMap.put("CircleMinus", new String(Character.toChars(0x2296)));

        NamedEntityMap.put("CirclePlus", new String(Character.toChars(0x2295)));

        NamedEntityMap.put("CircleTimes", new String(Character.toChars(0x2297)));

        NamedEntityMap.put("cirE", new String(Character.toChars(0x29C3)));

        NamedEntityMap.put("cire", new String(Character.toChars(0x2257)));

        NamedEntityMap.put("cirfnint", new String(Character.toChars(0x2A10)));

        NamedEntityMap.put("cirmid", new String(Character.toChars(0x2AEF)));

        NamedEntityMap.put("cirscir", new String(Character.toChars(0x29C2)));

        NamedEntityMap.put("ClockwiseContourIntegral", new String(Character.toChars(0x2232)));

        NamedEntityMap.put("CloseCurlyDoubleQuote", new String(Character.toChars(0x201D)));

        NamedEntityMap.put("CloseCurlyQuote", new String(Character.toChars(0x2019)));

        NamedEntityMap.put("clubs", new String(Character.toChars(0x2663)));

        NamedEntityMap.put("clubsuit", new String(Character.toChars(0x2663)));

        NamedEntityMap.put("Colon", new String(Character.toChars(0x2237)));

        // 0x3A is decimal 58, so "colon" matches fn:char("#58").
        NamedEntityMap.put("colon", new String(Character.toChars(0x3A)));

        NamedEntityMap.put("Colone", new String(Character.toChars(0x2A74)));

        NamedEntityMap.put("colone", new String(Character.toChars(0x2254)));

        NamedEntityMap.put("coloneq", new String(Character.toChars(0x2254)));

        // 0x2C is 44 and "commat" on the next put is 0x40, which is 64. Both are one-char values
        // below 0x80.
        NamedEntityMap.put("comma", new String(Character.toChars(0x2C)));

        NamedEntityMap.put("commat", new String(Character.toChars(0x40)));

        NamedEntityMap.put("comp", new String(Character.toChars(0x2201)));

        NamedEntityMap.put("compfn", new String(Character.toChars(0x2218)));

        NamedEntityMap.put("complement", new String(Character.toChars(0x2201)));

        NamedEntityMap.put("complexes", new String(Character.toChars(0x2102)));

        NamedEntityMap.put("cong", new String(Character.toChars(0x2245)));

        NamedEntityMap.put("congdot", new String(Character.toChars(0x2A6D)));

        NamedEntityMap.put("Congruent", new String(Character.toChars(0x2261)));

        NamedEntityMap.put("Conint", new String(Character.toChars(0x222F)));

        NamedEntityMap.put("conint", new String(Character.toChars(0x222E)));

        NamedEntityMap.put("ContourIntegral", new String(Character.toChars(0x222E)));

        NamedEntityMap.put("Copf", new String(Character.toChars(0x2102)));

        NamedEntityMap.put("copf", new String(Character.toChars(0x1D554)));

        NamedEntityMap.put("coprod", new String(Character.toChars(0x2210)));

        NamedEntityMap.put("Coproduct", new String(Character.toChars(0x2210)));

        // Four puts for "COPY" and "copy" leave two entries, each with the value 0xA9.
        NamedEntityMap.put("COPY", new String(Character.toChars(0xA9)));

        NamedEntityMap.put("COPY", new String(Character.toChars(0xA9)));

        NamedEntityMap.put("copy", new String(Character.toChars(0xA9)));

        NamedEntityMap.put("copy", new String(Character.toChars(0xA9)));

        NamedEntityMap.put("copysr", new String(Character.toChars(0x2117)));

        NamedEntityMap.put("CounterClockwiseContourIntegral", new String(Character.toChars(0x2233)));

        NamedEntityMap.put("crarr", new String(Character.toChars(0x21B5)));

        NamedEntityMap.put("Cross", new String(Character.toChars(0x2A2F)));

        NamedEntityMap.put("cross", new String(Character.toChars(0x2717)));

        // 0x1D49E gives 0xD835, 0xDC9E.
        NamedEntityMap.put("Cscr", new String(Character.toChars(0x1D49E)));

        NamedEntityMap.put("cscr", new String(Character.toChars(0x1D4B8)));

        NamedEntityMap.put("csub", new String(Character.toChars(0x2ACF)));

        NamedEntityMap.put("csube", new String(Character.toChars(0x2AD1)));

        NamedEntityMap.put("csup", new String(Character.toChars(0x2AD0)));

        NamedEntityMap.put("csupe", new String(Character.toChars(0x2AD2)));

        NamedEntityMap.put("ctdot", new String(Character.toChars(0x22EF)));

        NamedEntityMap.put("cudarrl", new String(Character.toChars(0x2938)));

        NamedEntityMap.put("cudarrr", new String(Character.toChars(0x2935)));

        NamedEntityMap.put("cuepr", new String(Character.toChars(0x22DE)));

        NamedEntityMap.put("cuesc", new String(Character.toChars(0x22DF)));

        NamedEntityMap.put("cularr", new String(Character.toChars(0x21B6)));

        NamedEntityMap.put("cularrp", new String(Character.toChars(0x293D)));

        NamedEntityMap.put("Cup", new String(Character.toChars(0x22D3)));

        NamedEntityMap.put("cup", new String(Character.toChars(0x222A)));

        NamedEntityMap.put("cupbrcap", new String(Character.toChars(0x2A48)));

        NamedEntityMap.put("CupCap", new String(Character.toChars(0x224D)));

        NamedEntityMap.put("cupcap", new String(Character.toChars(0x2A46)));

        NamedEntityMap.put("cupcup", new String(Character.toChars(0x2A4A)));

        NamedEntityMap.put("cupdot", new String(Character.toChars(0x228D)));

        NamedEntityMap.put("cupor", new String(Character.toChars(0x2A45)));

        // The first code point equals "cup", and 0xFE00 follows, the same pattern as "caps" with
        // its own base value.
        NamedEntityMap.put("cups", new String(new int[]{0x222A, 0xFE00}, 0, 2));

        NamedEntityMap.put("curarr", new String(Character.toChars(0x21B7)));

        NamedEntityMap.put("curarrm", new String(Character.toChars(0x293C)));

        NamedEntityMap.put("curlyeqprec", new String(Character.toChars(0x22DE)));

        NamedEntityMap.put("curlyeqsucc", new String(Character.toChars(0x22DF)));

        NamedEntityMap.put("curlyvee", new String(Character.toChars(0x22CE)));

        NamedEntityMap.put("curlywedge", new String(Character.toChars(0x22CF)));

        NamedEntityMap.put("curren", new String(Character.toChars(0xA4)));

        NamedEntityMap.put("curren", new String(Character.toChars(0xA4)));

        NamedEntityMap.put("curvearrowleft", new String(Character.toChars(0x21B6)));

        NamedEntityMap.put("curvearrowright", new String(Character.toChars(0x21B7)));

        NamedEntityMap.put("cuvee", new String(Character.toChars(0x22CE)));

        NamedEntityMap.put("cuwed", new String(Character.toChars(0x22CF)));

        NamedEntityMap.put("cwconint", new String(Character.toChars(0x2232)));

        NamedEntityMap.put("cwint", new String(Character.toChars(0x2231)));

        NamedEntityMap.put("cylcty", new String(Character.toChars(0x232D)));

        NamedEntityMap.put("Dagger", new String(Character.toChars(0x2021)));

        NamedEntityMap.put("dagger", new String(Character.toChars(0x2020)));

        NamedEntityMap.put("daleth", new String(Character.toChars(0x2138)));

        NamedEntityMap.put("Darr", new String(Character.toChars(0x21A1)));

        NamedEntityMap.put("dArr", new String(Character.toChars(0x21D3)));

        NamedEntityMap.put("darr", new String(Character.toChars(0x2193)));

        NamedEntityMap.put("dash", new String(Character.toChars(0x2010)));

        NamedEntityMap.put("Dashv", new String(Character.toChars(0x2AE4)));

        NamedEntityMap.put("dashv", new String(Character.toChars(0x22A3)));

        NamedEntityMap.put("dbkarow", new String(Character.toChars(0x290F)));

        NamedEntityMap.put("dblac", new String(Character.toChars(0x2DD)));

        NamedEntityMap.put("Dcaron", new String(Character.toChars(0x10E)));

        NamedEntityMap.put("dcaron", new String(Character.toChars(0x10F)));

        NamedEntityMap.put("Dcy", new String(Character.toChars(0x414)));

        NamedEntityMap.put("dcy", new String(Character.toChars(0x434)));

        // Two-letter keys that differ only in case: "DD" holds 0x2145 and "dd" holds 0x2146.
        // "CapitalDifferentialD" and "DifferentialD" share those two values in the same order.
        NamedEntityMap.put("DD", new String(Character.toChars(0x2145)));

        NamedEntityMap.put("dd", new String(Character.toChars(0x2146)));

        NamedEntityMap.put("ddagger", new String(Character.toChars(0x2021)));

        NamedEntityMap.put("ddarr", new String(Character.toChars(0x21CA)));

        NamedEntityMap.put("DDotrahd", new String(Character.toChars(0x2911)));

        NamedEntityMap.put("ddotseq", new String(Character.toChars(0x2A77)));

        NamedEntityMap.put("deg", new String(Character.toChars(0xB0)));

        NamedEntityMap.put("deg", new String(Character.toChars(0xB0)));

        NamedEntityMap.put("Del", new String(Character.toChars(0x2207)));

        NamedEntityMap.put("Delta", new String(Character.toChars(0x394)));

        NamedEntityMap.put("delta", new String(Character.toChars(0x3B4)));

        NamedEntityMap.put("demptyv", new String(Character.toChars(0x29B1)));

        NamedEntityMap.put("dfisht", new String(Character.toChars(0x297F)));

        // 0x1D507 gives the pair 0xD835, 0xDD07.
        NamedEntityMap.put("Dfr", new String(Character.toChars(0x1D507)));

        NamedEntityMap.put("dfr", new String(Character.toChars(0x1D521)));

        NamedEntityMap.put("dHar", new String(Character.toChars(0x2965)));

        NamedEntityMap.put("dharl", new String(Character.toChars(0x21C3)));

        NamedEntityMap.put("dharr", new String(Character.toChars(0x21C2)));

        NamedEntityMap.put("DiacriticalAcute", new String(Character.toChars(0xB4)));

        NamedEntityMap.put("DiacriticalDot", new String(Character.toChars(0x2D9)));

        NamedEntityMap.put("DiacriticalDoubleAcute", new String(Character.toChars(0x2DD)));

        NamedEntityMap.put("DiacriticalGrave", new String(Character.toChars(0x60)));

        NamedEntityMap.put("DiacriticalTilde", new String(Character.toChars(0x2DC)));

        NamedEntityMap.put("diam", new String(Character.toChars(0x22C4)));

        NamedEntityMap.put("Diamond", new String(Character.toChars(0x22C4)));

        NamedEntityMap.put("diamond", new String(Character.toChars(0x22C4)));

        NamedEntityMap.put("diamondsuit", new String(Character.toChars(0x2666)));

        NamedEntityMap.put("diams", new String(Character.toChars(0x2666)));

        NamedEntityMap.put("die", new String(Character.toChars(0xA8)));

        NamedEntityMap.put("DifferentialD", new String(Character.toChars(0x2146)));

        NamedEntityMap.put("digamma", new String(Character.toChars(0x3DD)));

        NamedEntityMap.put("disin", new String(Character.toChars(0x22F2)));

        // "div" is put once and "divide" twice, all with 0xF7, which is 247. The map ends with two
        // keys holding equal values.
        NamedEntityMap.put("div", new String(Character.toChars(0xF7)));

        NamedEntityMap.put("divide", new String(Character.toChars(0xF7)));

        NamedEntityMap.put("divide", new String(Character.toChars(0xF7)));

        NamedEntityMap.put("divideontimes", new String(Character.toChars(0x22C7)));

        NamedEntityMap.put("divonx", new String(Character.toChars(0x22C7)));

        NamedEntityMap.put("DJcy", new String(Character.toChars(0x402)));

        NamedEntityMap.put("djcy", new String(Character.toChars(0x452)));

        NamedEntityMap.put("dlcorn", new String(Character.toChars(0x231E)));

        NamedEntityMap.put("dlcrop", new String(Character.toChars(0x230D)));

        // 0x24 is decimal 36, a one-char value below 0x80.
        NamedEntityMap.put("dollar", new String(Character.toChars(0x24)));

        // 0x1D53B gives the pair 0xD835, 0xDD3B.
        NamedEntityMap.put("Dopf", new String(Character.toChars(0x1D53B)));

        NamedEntityMap.put("dopf", new String(Character.toChars(0x1D555)));

        NamedEntityMap.put("Dot", new String(Character.toChars(0xA8)));

        NamedEntityMap.put("dot", new String(Character.toChars(0x2D9)));

        NamedEntityMap.put("DotDot", new String(Character.toChars(0x20DC)));

        NamedEntityMap.put("doteq", new String(Character.toChars(0x2250)));

        NamedEntityMap.put("doteqdot", new String(Character.toChars(0x2251)));

        NamedEntityMap.put("DotEqual", new String(Character.toChars(0x2250)));

        NamedEntityMap.put("dotminus", new String(Character.toChars(0x2238)));

        NamedEntityMap.put("dotplus", new String(Character.toChars(0x2214)));

        NamedEntityMap.put("dotsquare", new String(Character.toChars(0x22A1)));

        NamedEntityMap.put("doublebarwedge", new String(Character.toChars(0x2306)));

        NamedEntityMap.put("DoubleContourIntegral", new String(Character.toChars(0x222F)));

        NamedEntityMap.put("DoubleDot", new String(Character.toChars(0xA8)));

        NamedEntityMap.put("DoubleDownArrow", new String(Character.toChars(0x21D3)));

        NamedEntityMap.put("DoubleLeftArrow", new String(Character.toChars(0x21D0)));

        NamedEntityMap.put("DoubleLeftRightArrow", new String(Character.toChars(0x21D4)));

        NamedEntityMap.put("DoubleLeftTee", new String(Character.toChars(0x2AE4)));

        NamedEntityMap.put("DoubleLongLeftArrow", new String(Character.toChars(0x27F8)));

        NamedEntityMap.put("DoubleLongLeftRightArrow", new String(Character.toChars(0x27FA)));

        NamedEntityMap.put("DoubleLongRightArrow", new String(Character.toChars(0x27F9)));

        NamedEntityMap.put("DoubleRightArrow", new String(Character.toChars(0x21D2)));

        NamedEntityMap.put("DoubleRightTee", new String(Character.toChars(0x22A8)));

        NamedEntityMap.put("DoubleUpArrow", new String(Character.toChars(0x21D1)));

        NamedEntityMap.put("DoubleUpDownArrow", new String(Character.toChars(0x21D5)));

        NamedEntityMap.put("DoubleVerticalBar", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("DownArrow", new String(Character.toChars(0x2193)));

        NamedEntityMap.put("Downarrow", new String(Character.toChars(0x21D3)));

        NamedEntityMap.put("downarrow", new String(Character.toChars(0x2193)));

        NamedEntityMap.put("DownArrowBar", new String(Character.toChars(0x2913)));

        NamedEntityMap.put("DownArrowUpArrow", new String(Character.toChars(0x21F5)));

        NamedEntityMap.put("DownBreve", new String(Character.toChars(0x311)));

        NamedEntityMap.put("downdownarrows", new String(Character.toChars(0x21CA)));

        NamedEntityMap.put("downharpoonleft", new String(Character.toChars(0x21C3)));

        NamedEntityMap.put("downharpoonright", new String(Character.toChars(0x21C2)));

        NamedEntityMap.put("DownLeftRightVector", new String(Character.toChars(0x2950)));

        NamedEntityMap.put("DownLeftTeeVector", new String(Character.toChars(0x295E)));

        NamedEntityMap.put("DownLeftVector", new String(Character.toChars(0x21BD)));

        NamedEntityMap.put("DownLeftVectorBar", new String(Character.toChars(0x2956)));

        NamedEntityMap.put("DownRightTeeVector", new String(Character.toChars(0x295F)));

        NamedEntityMap.put("DownRightVector", new String(Character.toChars(0x21C1)));

        NamedEntityMap.put("DownRightVectorBar", new String(Character.toChars(0x2957)));

        NamedEntityMap.put("DownTee", new String(Character.toChars(0x22A4)));

        NamedEntityMap.put("DownTeeArrow", new String(Character.toChars(0x21A7)));

        NamedEntityMap.put("drbkarow", new String(Character.toChars(0x2910)));

        NamedEntityMap.put("drcorn", new String(Character.toChars(0x231F)));

        NamedEntityMap.put("drcrop", new String(Character.toChars(0x230C)));

        // 0x1D49F gives 0xD835, 0xDC9F. "dscr" on the next put gives 0xD835, 0xDCB9.
        NamedEntityMap.put("Dscr", new String(Character.toChars(0x1D49F)));

        NamedEntityMap.put("dscr", new String(Character.toChars(0x1D4B9)));

        NamedEntityMap.put("DScy", new String(Character.toChars(0x405)));

        NamedEntityMap.put("dscy", new String(Character.toChars(0x455)));

        NamedEntityMap.put("dsol", new String(Character.toChars(0x29F6)));

        NamedEntityMap.put("Dstrok", new String(Character.toChars(0x110)));

        NamedEntityMap.put("dstrok", new String(Character.toChars(0x111)));

        NamedEntityMap.put("dtdot", new String(Character.toChars(0x22F1)));

        NamedEntityMap.put("dtri", new String(Character.toChars(0x25BF)));

        NamedEntityMap.put("dtrif", new String(Character.toChars(0x25BE)));

        NamedEntityMap.put("duarr", new String(Character.toChars(0x21F5)));

        NamedEntityMap.put("duhar", new String(Character.toChars(0x296F)));

        NamedEntityMap.put("dwangle", new String(Character.toChars(0x29A6)));

        NamedEntityMap.put("DZcy", new String(Character.toChars(0x40F)));

        NamedEntityMap.put("dzcy", new String(Character.toChars(0x45F)));

        NamedEntityMap.put("dzigrarr", new String(Character.toChars(0x27FF)));

        NamedEntityMap.put("Eacute", new String(Character.toChars(0xC9)));

        NamedEntityMap.put("Eacute", new String(Character.toChars(0xC9)));

        NamedEntityMap.put("eacute", new String(Character.toChars(0xE9)));

        NamedEntityMap.put("eacute", new String(Character.toChars(0xE9)));

        NamedEntityMap.put("easter", new String(Character.toChars(0x2A6E)));

        NamedEntityMap.put("Ecaron", new String(Character.toChars(0x11A)));

        NamedEntityMap.put("ecaron", new String(Character.toChars(0x11B)));

        NamedEntityMap.put("ecir", new String(Character.toChars(0x2256)));

        NamedEntityMap.put("Ecirc", new String(Character.toChars(0xCA)));

        NamedEntityMap.put("Ecirc", new String(Character.toChars(0xCA)));

        NamedEntityMap.put("ecirc", new String(Character.toChars(0xEA)));

        NamedEntityMap.put("ecirc", new String(Character.toChars(0xEA)));

        NamedEntityMap.put("ecolon", new String(Character.toChars(0x2255)));

        NamedEntityMap.put("Ecy", new String(Character.toChars(0x42D)));

        NamedEntityMap.put("ecy", new String(Character.toChars(0x44D)));

        NamedEntityMap.put("eDDot", new String(Character.toChars(0x2A77)));

        NamedEntityMap.put("Edot", new String(Character.toChars(0x116)));

        NamedEntityMap.put("eDot", new String(Character.toChars(0x2251)));

        NamedEntityMap.put("edot", new String(Character.toChars(0x117)));

        NamedEntityMap.put("ee", new String(Character.toChars(0x2147)));

        NamedEntityMap.put("efDot", new String(Character.toChars(0x2252)));

        // 0x1D508 gives 0xD835, 0xDD08.
        NamedEntityMap.put("Efr", new String(Character.toChars(0x1D508)));

        NamedEntityMap.put("efr", new String(Character.toChars(0x1D522)));

        NamedEntityMap.put("eg", new String(Character.toChars(0x2A9A)));

        NamedEntityMap.put("Egrave", new String(Character.toChars(0xC8)));

        NamedEntityMap.put("Egrave", new String(Character.toChars(0xC8)));

        NamedEntityMap.put("egrave", new String(Character.toChars(0xE8)));

        NamedEntityMap.put("egrave", new String(Character.toChars(0xE8)));

        NamedEntityMap.put("egs", new String(Character.toChars(0x2A96)));

        NamedEntityMap.put("egsdot", new String(Character.toChars(0x2A98)));

        NamedEntityMap.put("el", new String(Character.toChars(0x2A99)));

        NamedEntityMap.put("Element", new String(Character.toChars(0x2208)));

        NamedEntityMap.put("elinters", new String(Character.toChars(0x23E7)));

        NamedEntityMap.put("ell", new String(Character.toChars(0x2113)));

        NamedEntityMap.put("els", new String(Character.toChars(0x2A95)));

        NamedEntityMap.put("elsdot", new String(Character.toChars(0x2A97)));

        NamedEntityMap.put("Emacr", new String(Character.toChars(0x112)));

        NamedEntityMap.put("emacr", new String(Character.toChars(0x113)));

        NamedEntityMap.put("empty", new String(Character.toChars(0x2205)));

        NamedEntityMap.put("emptyset", new String(Character.toChars(0x2205)));

        NamedEntityMap.put("EmptySmallSquare", new String(Character.toChars(0x25FB)));

        NamedEntityMap.put("emptyv", new String(Character.toChars(0x2205)));

        NamedEntityMap.put("EmptyVerySmallSquare", new String(Character.toChars(0x25AB)));

        NamedEntityMap.put("emsp", new String(Character.toChars(0x2003)));

        NamedEntityMap.put("emsp13", new String(Character.toChars(0x2004)));

        NamedEntityMap.put("emsp14", new String(Character.toChars(0x2005)));

        NamedEntityMap.put("ENG", new String(Character.toChars(0x14A)));

        NamedEntityMap.put("eng", new String(Character.toChars(0x14B)));

        NamedEntityMap.put("ensp", new String(Character.toChars(0x2002)));

        NamedEntityMap.put("Eogon", new String(Character.toChars(0x118)));

        NamedEntityMap.put("eogon", new String(Character.toChars(0x119)));

        // 0x1D53C gives 0xD835, 0xDD3C.
        NamedEntityMap.put("Eopf", new String(Character.toChars(0x1D53C)));

        NamedEntityMap.put("eopf", new String(Character.toChars(0x1D556)));

        NamedEntityMap.put("epar", new String(Character.toChars(0x22D5)));

        NamedEntityMap.put("eparsl", new String(Character.toChars(0x29E3)));

        NamedEntityMap.put("eplus", new String(Character.toChars(0x2A71)));

        NamedEntityMap.put("epsi", new String(Character.toChars(0x3B5)));

        NamedEntityMap.put("Epsilon", new String(Character.toChars(0x395)));

        NamedEntityMap.put("epsilon", new String(Character.toChars(0x3B5)));

        NamedEntityMap.put("epsiv", new String(Character.toChars(0x3F5)));

        NamedEntityMap.put("eqcirc", new String(Character.toChars(0x2256)));

        NamedEntityMap.put("eqcolon", new String(Character.toChars(0x2255)));

        NamedEntityMap.put("eqsim", new String(Character.toChars(0x2242)));

        NamedEntityMap.put("eqslantgtr", new String(Character.toChars(0x2A96)));

        NamedEntityMap.put("eqslantless", new String(Character.toChars(0x2A95)));

        NamedEntityMap.put("Equal", new String(Character.toChars(0x2A75)));

        // 0x3D is decimal 61, and it is also the first code point of "bne".
        NamedEntityMap.put("equals", new String(Character.toChars(0x3D)));

        NamedEntityMap.put("EqualTilde", new String(Character.toChars(0x2242)));

        NamedEntityMap.put("equest", new String(Character.toChars(0x225F)));

        NamedEntityMap.put("Equilibrium", new String(Character.toChars(0x21CC)));

        NamedEntityMap.put("equiv", new String(Character.toChars(0x2261)));

        NamedEntityMap.put("equivDD", new String(Character.toChars(0x2A78)));

        NamedEntityMap.put("eqvparsl", new String(Character.toChars(0x29E5)));

        NamedEntityMap.put("erarr", new String(Character.toChars(0x2971)));

        NamedEntityMap.put("erDot", new String(Character.toChars(0x2253)));

        // "Escr" holds 0x2130 and "escr" holds 0x212F. Both are single chars, unlike most "scr"
        // keys, whose values lie above 0xFFFF. "expectation" shares the value of "Escr".
        NamedEntityMap.put("Escr", new String(Character.toChars(0x2130)));

        NamedEntityMap.put("escr", new String(Character.toChars(0x212F)));

        NamedEntityMap.put("esdot", new String(Character.toChars(0x2250)));

        NamedEntityMap.put("Esim", new String(Character.toChars(0x2A73)));

        NamedEntityMap.put("esim", new String(Character.toChars(0x2242)));

        NamedEntityMap.put("Eta", new String(Character.toChars(0x397)));

        NamedEntityMap.put("eta", new String(Character.toChars(0x3B7)));

        NamedEntityMap.put("ETH", new String(Character.toChars(0xD0)));

        NamedEntityMap.put("ETH", new String(Character.toChars(0xD0)));

        NamedEntityMap.put("eth", new String(Character.toChars(0xF0)));

        NamedEntityMap.put("eth", new String(Character.toChars(0xF0)));

        NamedEntityMap.put("Euml", new String(Character.toChars(0xCB)));

        NamedEntityMap.put("Euml", new String(Character.toChars(0xCB)));

        NamedEntityMap.put("euml", new String(Character.toChars(0xEB)));

        NamedEntityMap.put("euml", new String(Character.toChars(0xEB)));

        // 0x20AC is decimal 8364, a BMP value, so fn:char("#8364") and fn:char("#x20AC") return
        // the same one-char string as this key.
        NamedEntityMap.put("euro", new String(Character.toChars(0x20AC)));

        // 0x21 is decimal 33.
        NamedEntityMap.put("excl", new String(Character.toChars(0x21)));

        NamedEntityMap.put("exist", new String(Character.toChars(0x2203)));

        NamedEntityMap.put("Exists", new String(Character.toChars(0x2203)));

        NamedEntityMap.put("expectation", new String(Character.toChars(0x2130)));

        NamedEntityMap.put("ExponentialE", new String(Character.toChars(0x2147)));

        NamedEntityMap.put("exponentiale", new String(Character.toChars(0x2147)));

        NamedEntityMap.put("fallingdotseq", new String(Character.toChars(0x2252)));

        NamedEntityMap.put("Fcy", new String(Character.toChars(0x424)));

        NamedEntityMap.put("fcy", new String(Character.toChars(0x444)));

        NamedEntityMap.put("female", new String(Character.toChars(0x2640)));

        NamedEntityMap.put("ffilig", new String(Character.toChars(0xFB03)));

        NamedEntityMap.put("fflig", new String(Character.toChars(0xFB00)));

        NamedEntityMap.put("ffllig", new String(Character.toChars(0xFB04)));

        // 0x1D509 gives the pair 0xD835, 0xDD09.
        NamedEntityMap.put("Ffr", new String(Character.toChars(0x1D509)));

        NamedEntityMap.put("ffr", new String(Character.toChars(0x1D523)));

        NamedEntityMap.put("filig", new String(Character.toChars(0xFB01)));

        NamedEntityMap.put("FilledSmallSquare", new String(Character.toChars(0x25FC)));

        NamedEntityMap.put("FilledVerySmallSquare", new String(Character.toChars(0x25AA)));

        // Built from two code points, 0x66 (102) and 0x6A (106). Both are below 0x80, so the value
        // has length 2 and contains no char above 0x7F.
        NamedEntityMap.put("fjlig", new String(new int[]{0x66, 0x6A}, 0, 2));

        NamedEntityMap.put("flat", new String(Character.toChars(0x266D)));

        NamedEntityMap.put("fllig", new String(Character.toChars(0xFB02)));

        NamedEntityMap.put("fltns", new String(Character.toChars(0x25B1)));

        NamedEntityMap.put("fnof", new String(Character.toChars(0x192)));

        NamedEntityMap.put("Fopf", new String(Character.toChars(0x1D53D)));

        NamedEntityMap.put("fopf", new String(Character.toChars(0x1D557)));

        NamedEntityMap.put("ForAll", new String(Character.toChars(0x2200)));

        NamedEntityMap.put("forall", new String(Character.toChars(0x2200)));

        NamedEntityMap.put("fork", new String(Character.toChars(0x22D4)));

        NamedEntityMap.put("forkv", new String(Character.toChars(0x2AD9)));

        NamedEntityMap.put("Fouriertrf", new String(Character.toChars(0x2131)));

        NamedEntityMap.put("fpartint", new String(Character.toChars(0x2A0D)));

        // Put twice with 0xBD. "half" in a later put holds the same value, so three puts leave two
        // keys with equal values.
        NamedEntityMap.put("frac12", new String(Character.toChars(0xBD)));

        NamedEntityMap.put("frac12", new String(Character.toChars(0xBD)));

        NamedEntityMap.put("frac13", new String(Character.toChars(0x2153)));

        NamedEntityMap.put("frac14", new String(Character.toChars(0xBC)));

        NamedEntityMap.put("frac14", new String(Character.toChars(0xBC)));

        NamedEntityMap.put("frac15", new String(Character.toChars(0x2155)));

        NamedEntityMap.put("frac16", new String(Character.toChars(0x2159)));

        NamedEntityMap.put("frac18", new String(Character.toChars(0x215B)));

        NamedEntityMap.put("frac23", new String(Character.toChars(0x2154)));

        NamedEntityMap.put("frac25", new String(Character.toChars(0x2156)));

        NamedEntityMap.put("frac34", new String(Character.toChars(0xBE)));

        NamedEntityMap.put("frac34", new String(Character.toChars(0xBE)));

        NamedEntityMap.put("frac35", new String(Character.toChars(0x2157)));

        NamedEntityMap.put("frac38", new String(Character.toChars(0x215C)));

        NamedEntityMap.put("frac45", new String(Character.toChars(0x2158)));

        NamedEntityMap.put("frac56", new String(Character.toChars(0x215A)));

        NamedEntityMap.put("frac58", new String(Character.toChars(0x215D)));

        NamedEntityMap.put("frac78", new String(Character.toChars(0x215E)));

        NamedEntityMap.put("frasl", new String(Character.toChars(0x2044)));

        NamedEntityMap.put("frown", new String(Character.toChars(0x2322)));

        NamedEntityMap.put("Fscr", new String(Character.toChars(0x2131)));

        // 0x1D4BB gives 0xD835, 0xDCBB, while "Fscr" above holds the single char 0x2131, also the
        // value of "Fouriertrf".
        NamedEntityMap.put("fscr", new String(Character.toChars(0x1D4BB)));

        NamedEntityMap.put("gacute", new String(Character.toChars(0x1F5)));

        NamedEntityMap.put("Gamma", new String(Character.toChars(0x393)));

        NamedEntityMap.put("gamma", new String(Character.toChars(0x3B3)));

        NamedEntityMap.put("Gammad", new String(Character.toChars(0x3DC)));

        NamedEntityMap.put("gammad", new String(Character.toChars(0x3DD)));

        NamedEntityMap.put("gap", new String(Character.toChars(0x2A86)));

        NamedEntityMap.put("Gbreve", new String(Character.toChars(0x11E)));

        NamedEntityMap.put("gbreve", new String(Character.toChars(0x11F)));

        NamedEntityMap.put("Gcedil", new String(Character.toChars(0x122)));

        NamedEntityMap.put("Gcirc", new String(Character.toChars(0x11C)));

        NamedEntityMap.put("gcirc", new String(Character.toChars(0x11D)));

        NamedEntityMap.put("Gcy", new String(Character.toChars(0x413)));

        NamedEntityMap.put("gcy", new String(Character.toChars(0x433)));

        NamedEntityMap.put("Gdot", new String(Character.toChars(0x120)));

        NamedEntityMap.put("gdot", new String(Character.toChars(0x121)));

        NamedEntityMap.put("gE", new String(Character.toChars(0x2267)));

        NamedEntityMap.put("ge", new String(Character.toChars(0x2265)));

        NamedEntityMap.put("gEl", new String(Character.toChars(0x2A8C)));

        NamedEntityMap.put("gel", new String(Character.toChars(0x22DB)));

        NamedEntityMap.put("geq", new String(Character.toChars(0x2265)));

        NamedEntityMap.put("geqq", new String(Character.toChars(0x2267)));

        NamedEntityMap.put("geqslant", new String(Character.toChars(0x2A7E)));

        NamedEntityMap.put("ges", new String(Character.toChars(0x2A7E)));

        NamedEntityMap.put("gescc", new String(Character.toChars(0x2AA9)));

        NamedEntityMap.put("gesdot", new String(Character.toChars(0x2A80)));

        NamedEntityMap.put("gesdoto", new String(Character.toChars(0x2A82)));

        NamedEntityMap.put("gesdotol", new String(Character.toChars(0x2A84)));

        NamedEntityMap.put("gesl", new String(new int[]{0x22DB, 0xFE00}, 0, 2));

        NamedEntityMap.put("gesles", new String(Character.toChars(0x2A94)));

        // 0x1D50A gives the pair 0xD835, 0xDD0A.
        NamedEntityMap.put("Gfr", new String(Character.toChars(0x1D50A)));

        NamedEntityMap.put("gfr", new String(Character.toChars(0x1D524)));

        NamedEntityMap.put("Gg", new String(Character.toChars(0x22D9)));

        NamedEntityMap.put("gg", new String(Character.toChars(0x226B)));

        NamedEntityMap.put("ggg", new String(Character.toChars(0x22D9)));

        NamedEntityMap.put("gimel", new String(Character.toChars(0x2137)));

        NamedEntityMap.put("GJcy", new String(Character.toChars(0x403)));

        NamedEntityMap.put("gjcy", new String(Character.toChars(0x453)));

        NamedEntityMap.put("gl", new String(Character.toChars(0x2277)));

        NamedEntityMap.put("gla", new String(Character.toChars(0x2AA5)));

        NamedEntityMap.put("glE", new String(Character.toChars(0x2A92)));

        NamedEntityMap.put("glj", new String(Character.toChars(0x2AA4)));

        NamedEntityMap.put("gnap", new String(Character.toChars(0x2A8A)));

        NamedEntityMap.put("gnapprox", new String(Character.toChars(0x2A8A)));

        NamedEntityMap.put("gnE", new String(Character.toChars(0x2269)));

        NamedEntityMap.put("gne", new String(Character.toChars(0x2A88)));

        NamedEntityMap.put("gneq", new String(Character.toChars(0x2A88)));

        NamedEntityMap.put("gneqq", new String(Character.toChars(0x2269)));

        NamedEntityMap.put("gnsim", new String(Character.toChars(0x22E7)));

        NamedEntityMap.put("Gopf", new String(Character.toChars(0x1D53E)));

        NamedEntityMap.put("gopf", new String(Character.toChars(0x1D558)));

        NamedEntityMap.put("grave", new String(Character.toChars(0x60)));

        NamedEntityMap.put("GreaterEqual", new String(Character.toChars(0x2265)));

        NamedEntityMap.put("GreaterEqualLess", new String(Character.toChars(0x22DB)));

        NamedEntityMap.put("GreaterFullEqual", new String(Character.toChars(0x2267)));

        NamedEntityMap.put("GreaterGreater", new String(Character.toChars(0x2AA2)));

        NamedEntityMap.put("GreaterLess", new String(Character.toChars(0x2277)));

        NamedEntityMap.put("GreaterSlantEqual", new String(Character.toChars(0x2A7E)));

        NamedEntityMap.put("GreaterTilde", new String(Character.toChars(0x2273)));

        NamedEntityMap.put("Gscr", new String(Character.toChars(0x1D4A2)));

        // Here the case pattern is reversed: "gscr" holds the single char 0x210A, while "Gscr"
        // above is 0x1D4A2, stored as 0xD835, 0xDCA2.
        NamedEntityMap.put("gscr", new String(Character.toChars(0x210A)));

        NamedEntityMap.put("gsim", new String(Character.toChars(0x2273)));

        NamedEntityMap.put("gsime", new String(Character.toChars(0x2A8E)));

        NamedEntityMap.put("gsiml", new String(Character.toChars(0x2A90)));

        // "GT" and "gt" each get two puts of 0x3E, which is 62, while "Gt" between them holds
        // 0x226B. Case decides which of the two values a lookup returns.
        NamedEntityMap.put("GT", new String(Character.toChars(0x3E)));

        NamedEntityMap.put("GT", new String(Character.toChars(0x3E)));

        NamedEntityMap.put("Gt", new String(Character.toChars(0x226B)));

        NamedEntityMap.put("gt", new String(Character.toChars(0x3E)));

        NamedEntityMap.put("gt", new String(Character.toChars(0x3E)));

        NamedEntityMap.put("gtcc", new String(Character.toChars(0x2AA7)));

        NamedEntityMap.put("gtcir", new String(Character.toChars(0x2A7A)));

        NamedEntityMap.put("gtdot", new String(Character.toChars(0x22D7)));

        NamedEntityMap.put("gtlPar", new String(Character.toChars(0x2995)));

        NamedEntityMap.put("gtquest", new String(Character.toChars(0x2A7C)));

        NamedEntityMap.put("gtrapprox", new String(Character.toChars(0x2A86)));

        NamedEntityMap.put("gtrarr", new String(Character.toChars(0x2978)));

        NamedEntityMap.put("gtrdot", new String(Character.toChars(0x22D7)));

        NamedEntityMap.put("gtreqless", new String(Character.toChars(0x22DB)));

        NamedEntityMap.put("gtreqqless", new String(Character.toChars(0x2A8C)));

        NamedEntityMap.put("gtrless", new String(Character.toChars(0x2277)));

        NamedEntityMap.put("gtrsim", new String(Character.toChars(0x2273)));

        // Same two code points as "gvnE" on the next put. Both keys return equal two-char strings
        // whose first char is the value of "gnE" and "gneqq".
        NamedEntityMap.put("gvertneqq", new String(new int[]{0x2269, 0xFE00}, 0, 2));

        NamedEntityMap.put("gvnE", new String(new int[]{0x2269, 0xFE00}, 0, 2));

        NamedEntityMap.put("Hacek", new String(Character.toChars(0x2C7)));

        NamedEntityMap.put("hairsp", new String(Character.toChars(0x200A)));

        NamedEntityMap.put("half", new String(Character.toChars(0xBD)));

        NamedEntityMap.put("hamilt", new String(Character.toChars(0x210B)));

        NamedEntityMap.put("HARDcy", new String(Character.toChars(0x42A)));

        NamedEntityMap.put("hardcy", new String(Character.toChars(0x44A)));

        NamedEntityMap.put("hArr", new String(Character.toChars(0x21D4)));

        NamedEntityMap.put("harr", new String(Character.toChars(0x2194)));

        NamedEntityMap.put("harrcir", new String(Character.toChars(0x2948)));

        NamedEntityMap.put("harrw", new String(Character.toChars(0x21AD)));

        // 0x5E is decimal 94, a one-char value.
        NamedEntityMap.put("Hat", new String(Character.toChars(0x5E)));

        NamedEntityMap.put("hbar", new String(Character.toChars(0x210F)));

        NamedEntityMap.put("Hcirc", new String(Character.toChars(0x124)));

        NamedEntityMap.put("hcirc", new String(Character.toChars(0x125)));

        NamedEntityMap.put("hearts", new String(Character.toChars(0x2665)));

        NamedEntityMap.put("heartsuit", new String(Character.toChars(0x2665)));

        NamedEntityMap.put("hellip", new String(Character.toChars(0x2026)));

        NamedEntityMap.put("hercon", new String(Character.toChars(0x22B9)));

        // "Hfr" holds the single char 0x210C, shared with "Poincareplane", while "hfr" on the next
        // put is 0x1D525, stored as 0xD835, 0xDD25.
        NamedEntityMap.put("Hfr", new String(Character.toChars(0x210C)));

        NamedEntityMap.put("hfr", new String(Character.toChars(0x1D525)));

        NamedEntityMap.put("HilbertSpace", new String(Character.toChars(0x210B)));

        NamedEntityMap.put("hksearow", new String(Character.toChars(0x2925)));

        NamedEntityMap.put("hkswarow", new String(Character.toChars(0x2926)));

        NamedEntityMap.put("hoarr", new String(Character.toChars(0x21FF)));

        NamedEntityMap.put("homtht", new String(Character.toChars(0x223B)));

        NamedEntityMap.put("hookleftarrow", new String(Character.toChars(0x21A9)));

        NamedEntityMap.put("hookrightarrow", new String(Character.toChars(0x21AA)));

        // "Hopf" holds the single char 0x210D, shared with "quaternions". "hopf" is 0x1D559,
        // stored as 0xD835, 0xDD59.
        NamedEntityMap.put("Hopf", new String(Character.toChars(0x210D)));

        NamedEntityMap.put("hopf", new String(Character.toChars(0x1D559)));

        NamedEntityMap.put("horbar", new String(Character.toChars(0x2015)));

        NamedEntityMap.put("HorizontalLine", new String(Character.toChars(0x2500)));

        NamedEntityMap.put("Hscr", new String(Character.toChars(0x210B)));

        NamedEntityMap.put("hscr", new String(Character.toChars(0x1D4BD)));

        NamedEntityMap.put("hslash", new String(Character.toChars(0x210F)));

        NamedEntityMap.put("Hstrok", new String(Character.toChars(0x126)));

        NamedEntityMap.put("hstrok", new String(Character.toChars(0x127)));

        NamedEntityMap.put("HumpDownHump", new String(Character.toChars(0x224E)));

        NamedEntityMap.put("HumpEqual", new String(Character.toChars(0x224F)));

        NamedEntityMap.put("hybull", new String(Character.toChars(0x2043)));

        NamedEntityMap.put("hyphen", new String(Character.toChars(0x2010)));

        // Upper- and lower-case "Iacute" are each put twice, like the other accented names,
        // leaving one entry per spelling.
        NamedEntityMap.put("Iacute", new String(Character.toChars(0xCD)));

        NamedEntityMap.put("Iacute", new String(Character.toChars(0xCD)));

        NamedEntityMap.put("iacute", new String(Character.toChars(0xED)));

        NamedEntityMap.put("iacute", new String(Character.toChars(0xED)));

        NamedEntityMap.put("ic", new String(Character.toChars(0x2063)));

        NamedEntityMap.put("Icirc", new String(Character.toChars(0xCE)));

        NamedEntityMap.put("Icirc", new String(Character.toChars(0xCE)));

        NamedEntityMap.put("icirc", new String(Character.toChars(0xEE)));

        NamedEntityMap.put("icirc", new String(Character.toChars(0xEE)));

        NamedEntityMap.put("Icy", new String(Character.toChars(0x418)));

        NamedEntityMap.put("icy", new String(Character.toChars(0x438)));

        NamedEntityMap.put("Idot", new String(Character.toChars(0x130)));

        NamedEntityMap.put("IEcy", new String(Character.toChars(0x415)));

        NamedEntityMap.put("iecy", new String(Character.toChars(0x435)));

        NamedEntityMap.put("iexcl", new String(Character.toChars(0xA1)));

        NamedEntityMap.put("iexcl", new String(Character.toChars(0xA1)));

        NamedEntityMap.put("iff", new String(Character.toChars(0x21D4)));

        // "Ifr" holds 0x2111, the same as "Im", "image" and "imagpart", so four keys return equal
        // strings.
        NamedEntityMap.put("Ifr", new String(Character.toChars(0x2111)));

        NamedEntityMap.put("ifr", new String(Character.toChars(0x1D526)));

        NamedEntityMap.put("Igrave", new String(Character.toChars(0xCC)));

        NamedEntityMap.put("Igrave", new String(Character.toChars(0xCC)));

        NamedEntityMap.put("igrave", new String(Character.toChars(0xEC)));

        NamedEntityMap.put("igrave", new String(Character.toChars(0xEC)));

        NamedEntityMap.put("ii", new String(Character.toChars(0x2148)));

        NamedEntityMap.put("iiiint", new String(Character.toChars(0x2A0C)));

        NamedEntityMap.put("iiint", new String(Character.toChars(0x222D)));

        NamedEntityMap.put("iinfin", new String(Character.toChars(0x29DC)));

        NamedEntityMap.put("iiota", new String(Character.toChars(0x2129)));

        NamedEntityMap.put("IJlig", new String(Character.toChars(0x132)));

        NamedEntityMap.put("ijlig", new String(Character.toChars(0x133)));

        NamedEntityMap.put("Im", new String(Character.toChars(0x2111)));

        NamedEntityMap.put("Imacr", new String(Character.toChars(0x12A)));

        NamedEntityMap.put("imacr", new String(Character.toChars(0x12B)));

        NamedEntityMap.put("image", new String(Character.toChars(0x2111)));

        NamedEntityMap.put("ImaginaryI", new String(Character.toChars(0x2148)));

        NamedEntityMap.put("imagline", new String(Character.toChars(0x2110)));

        NamedEntityMap.put("imagpart", new String(Character.toChars(0x2111)));

        NamedEntityMap.put("imath", new String(Character.toChars(0x131)));

        NamedEntityMap.put("imof", new String(Character.toChars(0x22B7)));

        NamedEntityMap.put("imped", new String(Character.toChars(0x1B5)));

        NamedEntityMap.put("Implies", new String(Character.toChars(0x21D2)));

        // "in" holds 0x2208, shared with "isin", "isinv" and "Element". A lookup for any of the
        // four returns equal strings.
        NamedEntityMap.put("in", new String(Character.toChars(0x2208)));

        NamedEntityMap.put("incare", new String(Character.toChars(0x2105)));

        NamedEntityMap.put("infin", new String(Character.toChars(0x221E)));

        NamedEntityMap.put("infintie", new String(Character.toChars(0x29DD)));

        NamedEntityMap.put("inodot", new String(Character.toChars(0x131)));

        NamedEntityMap.put("Int", new String(Character.toChars(0x222C)));

        NamedEntityMap.put("int", new String(Character.toChars(0x222B)));

        NamedEntityMap.put("intcal", new String(Character.toChars(0x22BA)));

        NamedEntityMap.put("integers", new String(Character.toChars(0x2124)));

        NamedEntityMap.put("Integral", new String(Character.toChars(0x222B)));

        NamedEntityMap.put("intercal", new String(Character.toChars(0x22BA)));

        NamedEntityMap.put("Intersection", new String(Character.toChars(0x22C2)));

        NamedEntityMap.put("intlarhk", new String(Character.toChars(0x2A17)));

        NamedEntityMap.put("intprod", new String(Character.toChars(0x2A3C)));

        NamedEntityMap.put("InvisibleComma", new String(Character.toChars(0x2063)));

        NamedEntityMap.put("InvisibleTimes", new String(Character.toChars(0x2062)));

        NamedEntityMap.put("IOcy", new String(Character.toChars(0x401)));

        NamedEntityMap.put("iocy", new String(Character.toChars(0x451)));

        NamedEntityMap.put("Iogon", new String(Character.toChars(0x12E)));

        NamedEntityMap.put("iogon", new String(Character.toChars(0x12F)));

        // 0x1D540 gives the pair 0xD835, 0xDD40.
        NamedEntityMap.put("Iopf", new String(Character.toChars(0x1D540)));

        NamedEntityMap.put("iopf", new String(Character.toChars(0x1D55A)));

        NamedEntityMap.put("Iota", new String(Character.toChars(0x399)));

        NamedEntityMap.put("iota", new String(Character.toChars(0x3B9)));

        NamedEntityMap.put("iprod", new String(Character.toChars(0x2A3C)));

        NamedEntityMap.put("iquest", new String(Character.toChars(0xBF)));

        NamedEntityMap.put("iquest", new String(Character.toChars(0xBF)));

        NamedEntityMap.put("Iscr", new String(Character.toChars(0x2110)));

        NamedEntityMap.put("iscr", new String(Character.toChars(0x1D4BE)));

        NamedEntityMap.put("isin", new String(Character.toChars(0x2208)));

        NamedEntityMap.put("isindot", new String(Character.toChars(0x22F5)));

        NamedEntityMap.put("isinE", new String(Character.toChars(0x22F9)));

        NamedEntityMap.put("isins", new String(Character.toChars(0x22F4)));

        NamedEntityMap.put("isinsv", new String(Character.toChars(0x22F3)));

        NamedEntityMap.put("isinv", new String(Character.toChars(0x2208)));

        NamedEntityMap.put("it", new String(Character.toChars(0x2062)));

        NamedEntityMap.put("Itilde", new String(Character.toChars(0x128)));

        NamedEntityMap.put("itilde", new String(Character.toChars(0x129)));

        NamedEntityMap.put("Iukcy", new String(Character.toChars(0x406)));

        NamedEntityMap.put("iukcy", new String(Character.toChars(0x456)));

        NamedEntityMap.put("Iuml", new String(Character.toChars(0xCF)));

        NamedEntityMap.put("Iuml", new String(Character.toChars(0xCF)));

        NamedEntityMap.put("iuml", new String(Character.toChars(0xEF)));

        NamedEntityMap.put("iuml", new String(Character.toChars(0xEF)));

        NamedEntityMap.put("Jcirc", new String(Character.toChars(0x134)));

        NamedEntityMap.put("jcirc", new String(Character.toChars(0x135)));

        NamedEntityMap.put("Jcy", new String(Character.toChars(0x419)));

        NamedEntityMap.put("jcy", new String(Character.toChars(0x439)));

        // 0x1D50D gives 0xD835, 0xDD0D.
        NamedEntityMap.put("Jfr", new String(Character.toChars(0x1D50D)));

        NamedEntityMap.put("jfr", new String(Character.toChars(0x1D527)));

        NamedEntityMap.put("jmath", new String(Character.toChars(0x237)));

        NamedEntityMap.put("Jopf", new String(Character.toChars(0x1D541)));

        NamedEntityMap.put("jopf", new String(Character.toChars(0x1D55B)));

        // 0x1D4A5 gives 0xD835, 0xDCA5.
        NamedEntityMap.put("Jscr", new String(Character.toChars(0x1D4A5)));

        NamedEntityMap.put("jscr", new String(Character.toChars(0x1D4BF)));

        NamedEntityMap.put("Jsercy", new String(Character.toChars(0x408)));

        NamedEntityMap.put("jsercy", new String(Character.toChars(0x458)));

        NamedEntityMap.put("Jukcy", new String(Character.toChars(0x404)));

        NamedEntityMap.put("jukcy", new String(Character.toChars(0x454)));

        NamedEntityMap.put("Kappa", new String(Character.toChars(0x39A)));

        NamedEntityMap.put("kappa", new String(Character.toChars(0x3BA)));

        NamedEntityMap.put("kappav", new String(Character.toChars(0x3F0)));

        NamedEntityMap.put("Kcedil", new String(Character.toChars(0x136)));

        NamedEntityMap.put("kcedil", new String(Character.toChars(0x137)));

        NamedEntityMap.put("Kcy", new String(Character.toChars(0x41A)));

        NamedEntityMap.put("kcy", new String(Character.toChars(0x43A)));

        // 0x1D50E gives 0xD835, 0xDD0E.
        NamedEntityMap.put("Kfr", new String(Character.toChars(0x1D50E)));

        NamedEntityMap.put("kfr", new String(Character.toChars(0x1D528)));

        NamedEntityMap.put("kgreen", new String(Character.toChars(0x138)));

        NamedEntityMap.put("KHcy", new String(Character.toChars(0x425)));

        NamedEntityMap.put("khcy", new String(Character.toChars(0x445)));

        NamedEntityMap.put("KJcy", new String(Character.toChars(0x40C)));

        NamedEntityMap.put("kjcy", new String(Character.toChars(0x45C)));

        NamedEntityMap.put("Kopf", new String(Character.toChars(0x1D542)));

        NamedEntityMap.put("kopf", new String(Character.toChars(0x1D55C)));

        // 0x1D4A6 gives 0xD835, 0xDCA6, and "kscr" on the next put gives 0xD835, 0xDCC0.
        NamedEntityMap.put("Kscr", new String(Character.toChars(0x1D4A6)));

        NamedEntityMap.put("kscr", new String(Character.toChars(0x1D4C0)));

        NamedEntityMap.put("lAarr", new String(Character.toChars(0x21DA)));

        NamedEntityMap.put("Lacute", new String(Character.toChars(0x139)));

        NamedEntityMap.put("lacute", new String(Character.toChars(0x13A)));

        NamedEntityMap.put("laemptyv", new String(Character.toChars(0x29B4)));

        NamedEntityMap.put("lagran", new String(Character.toChars(0x2112)));

        NamedEntityMap.put("Lambda", new String(Character.toChars(0x39B)));

        NamedEntityMap.put("lambda", new String(Character.toChars(0x3BB)));

        NamedEntityMap.put("Lang", new String(Character.toChars(0x27EA)));

        NamedEntityMap.put("lang", new String(Character.toChars(0x27E8)));

        NamedEntityMap.put("langd", new String(Character.toChars(0x2991)));

        NamedEntityMap.put("langle", new String(Character.toChars(0x27E8)));

        NamedEntityMap.put("lap", new String(Character.toChars(0x2A85)));

        NamedEntityMap.put("Laplacetrf", new String(Character.toChars(0x2112)));

        NamedEntityMap.put("laquo", new String(Character.toChars(0xAB)));

        NamedEntityMap.put("laquo", new String(Character.toChars(0xAB)));

        NamedEntityMap.put("Larr", new String(Character.toChars(0x219E)));

        NamedEntityMap.put("lArr", new String(Character.toChars(0x21D0)));

        NamedEntityMap.put("larr", new String(Character.toChars(0x2190)));

        NamedEntityMap.put("larrb", new String(Character.toChars(0x21E4)));

        NamedEntityMap.put("larrbfs", new String(Character.toChars(0x291F)));

        NamedEntityMap.put("larrfs", new String(Character.toChars(0x291D)));

        NamedEntityMap.put("larrhk", new String(Character.toChars(0x21A9)));

        NamedEntityMap.put("larrlp", new String(Character.toChars(0x21AB)));

        NamedEntityMap.put("larrpl", new String(Character.toChars(0x2939)));

        NamedEntityMap.put("larrsim", new String(Character.toChars(0x2973)));

        NamedEntityMap.put("larrtl", new String(Character.toChars(0x21A2)));

        NamedEntityMap.put("lat", new String(Character.toChars(0x2AAB)));

        NamedEntityMap.put("lAtail", new String(Character.toChars(0x291B)));

        NamedEntityMap.put("latail", new String(Character.toChars(0x2919)));

        NamedEntityMap.put("late", new String(Character.toChars(0x2AAD)));

        // The first code point equals the value of "late" on the previous put, followed by 0xFE00,
        // so "lates" returns two chars and "late" one.
        NamedEntityMap.put("lates", new String(new int[]{0x2AAD, 0xFE00}, 0, 2));

        NamedEntityMap.put("lBarr", new String(Character.toChars(0x290E)));

        NamedEntityMap.put("lbarr", new String(Character.toChars(0x290C)));

        NamedEntityMap.put("lbbrk", new String(Character.toChars(0x2772)));

        // 0x7B is decimal 123 and "lcub" below holds the same value. Two keys return equal
        // one-char strings.
        NamedEntityMap.put("lbrace", new String(Character.toChars(0x7B)));

        // 0x5B is decimal 91 and "lsqb" below shares it.
        NamedEntityMap.put("lbrack", new String(Character.toChars(0x5B)));

        NamedEntityMap.put("lbrke", new String(Character.toChars(0x298B)));

        NamedEntityMap.put("lbrksld", new String(Character.toChars(0x298F)));

        NamedEntityMap.put("lbrkslu", new String(Character.toChars(0x298D)));

        NamedEntityMap.put("Lcaron", new String(Character.toChars(0x13D)));

        NamedEntityMap.put("lcaron", new String(Character.toChars(0x13E)));

        NamedEntityMap.put("Lcedil", new String(Character.toChars(0x13B)));

        NamedEntityMap.put("lcedil", new String(Character.toChars(0x13C)));

        NamedEntityMap.put("lceil", new String(Character.toChars(0x2308)));

        NamedEntityMap.put("lcub", new String(Character.toChars(0x7B)));

        NamedEntityMap.put("Lcy", new String(Character.toChars(0x41B)));

        NamedEntityMap.put("lcy", new String(Character.toChars(0x43B)));

        NamedEntityMap.put("ldca", new String(Character.toChars(0x2936)));

        NamedEntityMap.put("ldquo", new String(Character.toChars(0x201C)));

        NamedEntityMap.put("ldquor", new String(Character.toChars(0x201E)));

        NamedEntityMap.put("ldrdhar", new String(Character.toChars(0x2967)));

        NamedEntityMap.put("ldrushar", new String(Character.toChars(0x294B)));

        NamedEntityMap.put("ldsh", new String(Character.toChars(0x21B2)));

        NamedEntityMap.put("lE", new String(Character.toChars(0x2266)));

        NamedEntityMap.put("le", new String(Character.toChars(0x2264)));

        NamedEntityMap.put("LeftAngleBracket", new String(Character.toChars(0x27E8)));

        NamedEntityMap.put("LeftArrow", new String(Character.toChars(0x2190)));

        NamedEntityMap.put("Leftarrow", new String(Character.toChars(0x21D0)));

        NamedEntityMap.put("leftarrow", new String(Character.toChars(0x2190)));

        NamedEntityMap.put("LeftArrowBar", new String(Character.toChars(0x21E4)));

        NamedEntityMap.put("LeftArrowRightArrow", new String(Character.toChars(0x21C6)));

        NamedEntityMap.put("leftarrowtail", new String(Character.toChars(0x21A2)));

        NamedEntityMap.put("LeftCeiling", new String(Character.toChars(0x2308)));

        NamedEntityMap.put("LeftDoubleBracket", new String(Character.toChars(0x27E6)));

        NamedEntityMap.put("LeftDownTeeVector", new String(Character.toChars(0x2961)));

        NamedEntityMap.put("LeftDownVector", new String(Character.toChars(0x21C3)));

        NamedEntityMap.put("LeftDownVectorBar", new String(Character.toChars(0x2959)));

        NamedEntityMap.put("LeftFloor", new String(Character.toChars(0x230A)));

        NamedEntityMap.put("leftharpoondown", new String(Character.toChars(0x21BD)));

        NamedEntityMap.put("leftharpoonup", new String(Character.toChars(0x21BC)));

        NamedEntityMap.put("leftleftarrows", new String(Character.toChars(0x21C7)));

        NamedEntityMap.put("LeftRightArrow", new String(Character.toChars(0x2194)));

        NamedEntityMap.put("Leftrightarrow", new String(Character.toChars(0x21D4)));

        NamedEntityMap.put("leftrightarrow", new String(Character.toChars(0x2194)));

        NamedEntityMap.put("leftrightarrows", new String(Character.toChars(0x21C6)));

        NamedEntityMap.put("leftrightharpoons", new String(Character.toChars(0x21CB)));

        NamedEntityMap.put("leftrightsquigarrow", new String(Character.toChars(0x21AD)));

        NamedEntityMap.put("LeftRightVector", new String(Character.toChars(0x294E)));

        NamedEntityMap.put("LeftTee", new String(Character.toChars(0x22A3)));

        NamedEntityMap.put("LeftTeeArrow", new String(Character.toChars(0x21A4)));

        NamedEntityMap.put("LeftTeeVector", new String(Character.toChars(0x295A)));

        NamedEntityMap.put("leftthreetimes", new String(Character.toChars(0x22CB)));

        NamedEntityMap.put("LeftTriangle", new String(Character.toChars(0x22B2)));

        NamedEntityMap.put("LeftTriangleBar", new String(Character.toChars(0x29CF)));

        NamedEntityMap.put("LeftTriangleEqual", new String(Character.toChars(0x22B4)));

        NamedEntityMap.put("LeftUpDownVector", new String(Character.toChars(0x2951)));

        NamedEntityMap.put("LeftUpTeeVector", new String(Character.toChars(0x2960)));

        NamedEntityMap.put("LeftUpVector", new String(Character.toChars(0x21BF)));

        NamedEntityMap.put("LeftUpVectorBar", new String(Character.toChars(0x2958)));

        NamedEntityMap.put("LeftVector", new String(Character.toChars(0x21BC)));

        NamedEntityMap.put("LeftVectorBar", new String(Character.toChars(0x2952)));

        NamedEntityMap.put("lEg", new String(Character.toChars(0x2A8B)));

        NamedEntityMap.put("leg", new String(Character.toChars(0x22DA)));

        NamedEntityMap.put("leq", new String(Character.toChars(0x2264)));

        NamedEntityMap.put("leqq", new String(Character.toChars(0x2266)));

        NamedEntityMap.put("leqslant", new String(Character.toChars(0x2A7D)));

        NamedEntityMap.put("les", new String(Character.toChars(0x2A7D)));

        NamedEntityMap.put("lescc", new String(Character.toChars(0x2AA8)));

        NamedEntityMap.put("lesdot", new String(Character.toChars(0x2A7F)));

        NamedEntityMap.put("lesdoto", new String(Character.toChars(0x2A81)));

        NamedEntityMap.put("lesdotor", new String(Character.toChars(0x2A83)));

        // The first code point equals the value of "leg", then comes 0xFE00, the same pattern
        // "gesl" uses with its own base value.
        NamedEntityMap.put("lesg", new String(new int[]{0x22DA, 0xFE00}, 0, 2));

        NamedEntityMap.put("lesges", new String(Character.toChars(0x2A93)));

        NamedEntityMap.put("lessapprox", new String(Character.toChars(0x2A85)));

        NamedEntityMap.put("lessdot", new String(Character.toChars(0x22D6)));

        NamedEntityMap.put("lesseqgtr", new String(Character.toChars(0x22DA)));

        NamedEntityMap.put("lesseqqgtr", new String(Character.toChars(0x2A8B)));

        NamedEntityMap.put("LessEqualGreater", new String(Character.toChars(0x22DA)));

        NamedEntityMap.put("LessFullEqual", new String(Character.toChars(0x2266)));

        NamedEntityMap.put("LessGreater", new String(Character.toChars(0x2276)));

        NamedEntityMap.put("lessgtr", new String(Character.toChars(0x2276)));

        NamedEntityMap.put("LessLess", new String(Character.toChars(0x2AA1)));

        NamedEntityMap.put("lesssim", new String(Character.toChars(0x2272)));

        NamedEntityMap.put("LessSlantEqual", new String(Character.toChars(0x2A7D)));

        NamedEntityMap.put("LessTilde", new String(Character.toChars(0x2272)));

        NamedEntityMap.put("lfisht", new String(Character.toChars(0x297C)));

        NamedEntityMap.put("lfloor", new String(Character.toChars(0x230A)));

        // 0x1D50F gives the pair 0xD835, 0xDD0F.
        NamedEntityMap.put("Lfr", new String(Character.toChars(0x1D50F)));

        NamedEntityMap.put("lfr", new String(Character.toChars(0x1D529)));

        NamedEntityMap.put("lg", new String(Character.toChars(0x2276)));

        NamedEntityMap.put("lgE", new String(Character.toChars(0x2A91)));

        NamedEntityMap.put("lHar", new String(Character.toChars(0x2962)));

        NamedEntityMap.put("lhard", new String(Character.toChars(0x21BD)));

        NamedEntityMap.put("lharu", new String(Character.toChars(0x21BC)));

        NamedEntityMap.put("lharul", new String(Character.toChars(0x296A)));

        NamedEntityMap.put("lhblk", new String(Character.toChars(0x2584)));

        NamedEntityMap.put("LJcy", new String(Character.toChars(0x409)));

        NamedEntityMap.put("ljcy", new String(Character.toChars(0x459)));

        NamedEntityMap.put("Ll", new String(Character.toChars(0x22D8)));

        NamedEntityMap.put("ll", new String(Character.toChars(0x226A)));

        NamedEntityMap.put("llarr", new String(Character.toChars(0x21C7)));

        NamedEntityMap.put("llcorner", new String(Character.toChars(0x231E)));

        NamedEntityMap.put("Lleftarrow", new String(Character.toChars(0x21DA)));

        NamedEntityMap.put("llhard", new String(Character.toChars(0x296B)));

        NamedEntityMap.put("lltri", new String(Character.toChars(0x25FA)));

        NamedEntityMap.put("Lmidot", new String(Character.toChars(0x13F)));

        NamedEntityMap.put("lmidot", new String(Character.toChars(0x140)));

        NamedEntityMap.put("lmoust", new String(Character.toChars(0x23B0)));

        NamedEntityMap.put("lmoustache", new String(Character.toChars(0x23B0)));

        NamedEntityMap.put("lnap", new String(Character.toChars(0x2A89)));

        NamedEntityMap.put("lnapprox", new String(Character.toChars(0x2A89)));

        NamedEntityMap.put("lnE", new String(Character.toChars(0x2268)));

        NamedEntityMap.put("lne", new String(Character.toChars(0x2A87)));

        NamedEntityMap.put("lneq", new String(Character.toChars(0x2A87)));

        NamedEntityMap.put("lneqq", new String(Character.toChars(0x2268)));

        NamedEntityMap.put("lnsim", new String(Character.toChars(0x22E6)));

        NamedEntityMap.put("loang", new String(Character.toChars(0x27EC)));

        NamedEntityMap.put("loarr", new String(Character.toChars(0x21FD)));

        NamedEntityMap.put("lobrk", new String(Character.toChars(0x27E6)));

        NamedEntityMap.put("LongLeftArrow", new String(Character.toChars(0x27F5)));

        NamedEntityMap.put("Longleftarrow", new String(Character.toChars(0x27F8)));

        NamedEntityMap.put("longleftarrow", new String(Character.toChars(0x27F5)));

        NamedEntityMap.put("LongLeftRightArrow", new String(Character.toChars(0x27F7)));

        NamedEntityMap.put("Longleftrightarrow", new String(Character.toChars(0x27FA)));

        NamedEntityMap.put("longleftrightarrow", new String(Character.toChars(0x27F7)));

        NamedEntityMap.put("longmapsto", new String(Character.toChars(0x27FC)));

        NamedEntityMap.put("LongRightArrow", new String(Character.toChars(0x27F6)));

        NamedEntityMap.put("Longrightarrow", new String(Character.toChars(0x27F9)));

        NamedEntityMap.put("longrightarrow", new String(Character.toChars(0x27F6)));

        NamedEntityMap.put("looparrowleft", new String(Character.toChars(0x21AB)));

        NamedEntityMap.put("looparrowright", new String(Character.toChars(0x21AC)));

        NamedEntityMap.put("lopar", new String(Character.toChars(0x2985)));

        // 0x1D543 gives 0xD835, 0xDD43.
        NamedEntityMap.put("Lopf", new String(Character.toChars(0x1D543)));

        NamedEntityMap.put("lopf", new String(Character.toChars(0x1D55D)));

        NamedEntityMap.put("loplus", new String(Character.toChars(0x2A2D)));

        NamedEntityMap.put("lotimes", new String(Character.toChars(0x2A34)));

        NamedEntityMap.put("lowast", new String(Character.toChars(0x2217)));

        // 0x5F is decimal 95, the same value that "UnderBar" stores in initPart2.
        NamedEntityMap.put("lowbar", new String(Character.toChars(0x5F)));

        NamedEntityMap.put("LowerLeftArrow", new String(Character.toChars(0x2199)));

        NamedEntityMap.put("LowerRightArrow", new String(Character.toChars(0x2198)));

        NamedEntityMap.put("loz", new String(Character.toChars(0x25CA)));

        NamedEntityMap.put("lozenge", new String(Character.toChars(0x25CA)));

        NamedEntityMap.put("lozf", new String(Character.toChars(0x29EB)));

        // 0x28 is decimal 40. "rpar" in initPart2 holds 0x29, one more.
        NamedEntityMap.put("lpar", new String(Character.toChars(0x28)));

        NamedEntityMap.put("lparlt", new String(Character.toChars(0x2993)));

        NamedEntityMap.put("lrarr", new String(Character.toChars(0x21C6)));

        NamedEntityMap.put("lrcorner", new String(Character.toChars(0x231F)));

        NamedEntityMap.put("lrhar", new String(Character.toChars(0x21CB)));

        NamedEntityMap.put("lrhard", new String(Character.toChars(0x296D)));

        NamedEntityMap.put("lrm", new String(Character.toChars(0x200E)));

        NamedEntityMap.put("lrtri", new String(Character.toChars(0x22BF)));

        NamedEntityMap.put("lsaquo", new String(Character.toChars(0x2039)));

        // "Lscr" holds the single char 0x2112, shared with "lagran" and "Laplacetrf", while "lscr"
        // is 0x1D4C1, stored as 0xD835, 0xDCC1.
        NamedEntityMap.put("Lscr", new String(Character.toChars(0x2112)));

        NamedEntityMap.put("lscr", new String(Character.toChars(0x1D4C1)));

        NamedEntityMap.put("Lsh", new String(Character.toChars(0x21B0)));

        NamedEntityMap.put("lsh", new String(Character.toChars(0x21B0)));

        NamedEntityMap.put("lsim", new String(Character.toChars(0x2272)));

        NamedEntityMap.put("lsime", new String(Character.toChars(0x2A8D)));

        NamedEntityMap.put("lsimg", new String(Character.toChars(0x2A8F)));

        NamedEntityMap.put("lsqb", new String(Character.toChars(0x5B)));

        NamedEntityMap.put("lsquo", new String(Character.toChars(0x2018)));

        NamedEntityMap.put("lsquor", new String(Character.toChars(0x201A)));

        NamedEntityMap.put("Lstrok", new String(Character.toChars(0x141)));

        NamedEntityMap.put("lstrok", new String(Character.toChars(0x142)));

        // "LT" and "lt" each get two puts of 0x3C, which is 60, while "Lt" holds 0x226A, the same
        // as "ll" and "NestedLessLess".
        NamedEntityMap.put("LT", new String(Character.toChars(0x3C)));

        NamedEntityMap.put("LT", new String(Character.toChars(0x3C)));

        NamedEntityMap.put("Lt", new String(Character.toChars(0x226A)));

        NamedEntityMap.put("lt", new String(Character.toChars(0x3C)));

        NamedEntityMap.put("lt", new String(Character.toChars(0x3C)));

        NamedEntityMap.put("ltcc", new String(Character.toChars(0x2AA6)));

        NamedEntityMap.put("ltcir", new String(Character.toChars(0x2A79)));

        NamedEntityMap.put("ltdot", new String(Character.toChars(0x22D6)));

        NamedEntityMap.put("lthree", new String(Character.toChars(0x22CB)));

        NamedEntityMap.put("ltimes", new String(Character.toChars(0x22C9)));

        NamedEntityMap.put("ltlarr", new String(Character.toChars(0x2976)));

        NamedEntityMap.put("ltquest", new String(Character.toChars(0x2A7B)));

        NamedEntityMap.put("ltri", new String(Character.toChars(0x25C3)));

        NamedEntityMap.put("ltrie", new String(Character.toChars(0x22B4)));

        NamedEntityMap.put("ltrif", new String(Character.toChars(0x25C2)));

        NamedEntityMap.put("ltrPar", new String(Character.toChars(0x2996)));

        NamedEntityMap.put("lurdshar", new String(Character.toChars(0x294A)));

        NamedEntityMap.put("luruhar", new String(Character.toChars(0x2966)));

        // Equal to the "lvnE" value on the next put. The first code point matches "lnE" and
        // "lneqq".
        NamedEntityMap.put("lvertneqq", new String(new int[]{0x2268, 0xFE00}, 0, 2));

        NamedEntityMap.put("lvnE", new String(new int[]{0x2268, 0xFE00}, 0, 2));

        // Put twice with 0xAF, which is 175. "strns" in initPart2 stores the same value under
        // another name.
        NamedEntityMap.put("macr", new String(Character.toChars(0xAF)));

        NamedEntityMap.put("macr", new String(Character.toChars(0xAF)));

        NamedEntityMap.put("male", new String(Character.toChars(0x2642)));

        NamedEntityMap.put("malt", new String(Character.toChars(0x2720)));

        NamedEntityMap.put("maltese", new String(Character.toChars(0x2720)));

        NamedEntityMap.put("Map", new String(Character.toChars(0x2905)));

        NamedEntityMap.put("map", new String(Character.toChars(0x21A6)));

        NamedEntityMap.put("mapsto", new String(Character.toChars(0x21A6)));

        NamedEntityMap.put("mapstodown", new String(Character.toChars(0x21A7)));

        // The last put of this part. initPart2 continues with "mapstoup", so the split falls
        // between two names that share the "mapsto" prefix.
        NamedEntityMap.put("mapstoleft", new String(Character.toChars(0x21A4)));

    }


    /**
     * Adds the remaining names, from "mapstoup" to "zwnj", in the same form as initPart1. It needs
     * initMap to have assigned the field first; with a null field, its first put would throw
     * NullPointerException.
     */
    private static synchronized void  initPart2() {


        // 0x21A5 is also the value of "UpTeeArrow" further down, so both keys return equal
        // one-char strings.
        NamedEntityMap.put("mapstoup", new String(Character.toChars(0x21A5)));

        NamedEntityMap.put("marker", new String(Character.toChars(0x25AE)));

        NamedEntityMap.put("mcomma", new String(Character.toChars(0x2A29)));

        NamedEntityMap.put("Mcy", new String(Character.toChars(0x41C)));

        NamedEntityMap.put("mcy", new String(Character.toChars(0x43C)));

        NamedEntityMap.put("mdash", new String(Character.toChars(0x2014)));

        // "mDDot" has capitals in the middle of the name. A lookup of "mddot" finds no key and
        // raises the unknown-entity error.
        NamedEntityMap.put("mDDot", new String(Character.toChars(0x223A)));

        NamedEntityMap.put("measuredangle", new String(Character.toChars(0x2221)));

        NamedEntityMap.put("MediumSpace", new String(Character.toChars(0x205F)));

        // "Mellintrf", "Mscr" and "phmmat" all map to the same value. Several
        // names per value is common in this table, so the mapping cannot be reversed: a
        // value-to-name lookup has more than one answer.
        NamedEntityMap.put("Mellintrf", new String(Character.toChars(0x2133)));

        // 0x1D510 gives the pair 0xD835, 0xDD10.
        NamedEntityMap.put("Mfr", new String(Character.toChars(0x1D510)));

        // 0x1D52A gives 0xD835, 0xDD2A, so "Mfr" and "mfr" have the same high surrogate and differ
        // only in the low one.
        NamedEntityMap.put("mfr", new String(Character.toChars(0x1D52A)));

        NamedEntityMap.put("mho", new String(Character.toChars(0x2127)));

        // Put twice with 0xB5, which is 181, so fn:char("#181") returns the same string.
        NamedEntityMap.put("micro", new String(Character.toChars(0xB5)));

        NamedEntityMap.put("micro", new String(Character.toChars(0xB5)));

        NamedEntityMap.put("mid", new String(Character.toChars(0x2223)));

        // 0x2A matches "ast" from initPart1, so the two names return equal one-char strings.
        NamedEntityMap.put("midast", new String(Character.toChars(0x2A)));

        NamedEntityMap.put("midcir", new String(Character.toChars(0x2AF0)));

        // "middot" is put twice with 0xB7, which "CenterDot" and "centerdot" in initPart1 also
        // hold.
        NamedEntityMap.put("middot", new String(Character.toChars(0xB7)));

        NamedEntityMap.put("middot", new String(Character.toChars(0xB7)));

        NamedEntityMap.put("minus", new String(Character.toChars(0x2212)));

        NamedEntityMap.put("minusb", new String(Character.toChars(0x229F)));

        NamedEntityMap.put("minusd", new String(Character.toChars(0x2238)));

        NamedEntityMap.put("minusdu", new String(Character.toChars(0x2A2A)));

        // "MinusPlus", "mnplus" and "mp" are three names for one value.
        NamedEntityMap.put("MinusPlus", new String(Character.toChars(0x2213)));

        NamedEntityMap.put("mlcp", new String(Character.toChars(0x2ADB)));

        // 0x2026 is also the value of "hellip" in initPart1.
        NamedEntityMap.put("mldr", new String(Character.toChars(0x2026)));

        NamedEntityMap.put("mnplus", new String(Character.toChars(0x2213)));

        NamedEntityMap.put("models", new String(Character.toChars(0x22A7)));

        // 0x1D544 gives 0xD835, 0xDD44.
        NamedEntityMap.put("Mopf", new String(Character.toChars(0x1D544)));

        // 0x1D55E gives 0xD835, 0xDD5E.
        NamedEntityMap.put("mopf", new String(Character.toChars(0x1D55E)));

        NamedEntityMap.put("mp", new String(Character.toChars(0x2213)));

        // "Mscr" holds a single char, while "mscr" is a surrogate pair. Names that
        // differ only in case can differ in char length too, so length cannot be assumed from the
        // name.
        NamedEntityMap.put("Mscr", new String(Character.toChars(0x2133)));

        // 0x1D4C2 gives 0xD835, 0xDCC2, a length of 2 against the single char of "Mscr".
        NamedEntityMap.put("mscr", new String(Character.toChars(0x1D4C2)));

        NamedEntityMap.put("mstpos", new String(Character.toChars(0x223E)));

        NamedEntityMap.put("Mu", new String(Character.toChars(0x39C)));

        NamedEntityMap.put("mu", new String(Character.toChars(0x3BC)));

        NamedEntityMap.put("multimap", new String(Character.toChars(0x22B8)));

        // "mumap" and "multimap" both hold 0x22B8.
        NamedEntityMap.put("mumap", new String(Character.toChars(0x22B8)));

        NamedEntityMap.put("nabla", new String(Character.toChars(0x2207)));

        NamedEntityMap.put("Nacute", new String(Character.toChars(0x143)));

        NamedEntityMap.put("nacute", new String(Character.toChars(0x144)));

        // The first code point equals the value of "ang" and "angle". The second, 0x20D2, recurs
        // in "nGt", "nLt", "NotSubset", "nvap" and the other "nv" entries.
        NamedEntityMap.put("nang", new String(new int[]{0x2220, 0x20D2}, 0, 2));

        NamedEntityMap.put("nap", new String(Character.toChars(0x2249)));

        // Same two-code-point form as above. Both parts are at or below 0xFFFF, so the value has
        // length() 2 and two code points.
        NamedEntityMap.put("napE", new String(new int[]{0x2A70, 0x338}, 0, 2));

        // The first code point equals the value of "apid", followed by 0x338, the second code
        // point most of the "n" and "Not" pairs use.
        NamedEntityMap.put("napid", new String(new int[]{0x224B, 0x338}, 0, 2));

        // "napos" is a single char, 0x149, not a two-code-point value as many neighbouring "n"
        // names are.
        NamedEntityMap.put("napos", new String(Character.toChars(0x149)));

        NamedEntityMap.put("napprox", new String(Character.toChars(0x2249)));

        NamedEntityMap.put("natur", new String(Character.toChars(0x266E)));

        NamedEntityMap.put("natural", new String(Character.toChars(0x266E)));

        NamedEntityMap.put("naturals", new String(Character.toChars(0x2115)));

        // "nbsp" is put twice with equal values, so only one entry results. "NonBreakingSpace"
        // maps to the same value.
        NamedEntityMap.put("nbsp", new String(Character.toChars(0xA0)));

        NamedEntityMap.put("nbsp", new String(Character.toChars(0xA0)));

        // The first code point equals "bump", "Bumpeq" and "HumpDownHump". "NotHumpDownHump" holds
        // the same two-code-point value as this key.
        NamedEntityMap.put("nbump", new String(new int[]{0x224E, 0x338}, 0, 2));

        NamedEntityMap.put("nbumpe", new String(new int[]{0x224F, 0x338}, 0, 2));

        NamedEntityMap.put("ncap", new String(Character.toChars(0x2A43)));

        NamedEntityMap.put("Ncaron", new String(Character.toChars(0x147)));

        NamedEntityMap.put("ncaron", new String(Character.toChars(0x148)));

        NamedEntityMap.put("Ncedil", new String(Character.toChars(0x145)));

        NamedEntityMap.put("ncedil", new String(Character.toChars(0x146)));

        NamedEntityMap.put("ncong", new String(Character.toChars(0x2247)));

        // The first code point equals the value of "congdot" in initPart1, followed by 0x338.
        NamedEntityMap.put("ncongdot", new String(new int[]{0x2A6D, 0x338}, 0, 2));

        NamedEntityMap.put("ncup", new String(Character.toChars(0x2A42)));

        NamedEntityMap.put("Ncy", new String(Character.toChars(0x41D)));

        NamedEntityMap.put("ncy", new String(Character.toChars(0x43D)));

        // "ndash" holds 0x2013 and "mdash" above holds 0x2014, one apart.
        NamedEntityMap.put("ndash", new String(Character.toChars(0x2013)));

        NamedEntityMap.put("ne", new String(Character.toChars(0x2260)));

        NamedEntityMap.put("nearhk", new String(Character.toChars(0x2924)));

        NamedEntityMap.put("neArr", new String(Character.toChars(0x21D7)));

        NamedEntityMap.put("nearr", new String(Character.toChars(0x2197)));

        NamedEntityMap.put("nearrow", new String(Character.toChars(0x2197)));

        // The first code point is 0x2250, the value of "doteq", "DotEqual" and "esdot".
        NamedEntityMap.put("nedot", new String(new int[]{0x2250, 0x338}, 0, 2));

        // "NegativeMediumSpace", "NegativeThickSpace", "NegativeThinSpace",
        // "NegativeVeryThinSpace" and "ZeroWidthSpace" all share a single one-char
        // value.
        NamedEntityMap.put("NegativeMediumSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("NegativeThickSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("NegativeThinSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("NegativeVeryThinSpace", new String(Character.toChars(0x200B)));

        // 0x2262 is also the value of "NotCongruent" further down.
        NamedEntityMap.put("nequiv", new String(Character.toChars(0x2262)));

        NamedEntityMap.put("nesear", new String(Character.toChars(0x2928)));

        NamedEntityMap.put("nesim", new String(new int[]{0x2242, 0x338}, 0, 2));

        NamedEntityMap.put("NestedGreaterGreater", new String(Character.toChars(0x226B)));

        NamedEntityMap.put("NestedLessLess", new String(Character.toChars(0x226A)));

        // This value is one char below 0x20, a control character. "Tab" is the other
        // such entry here.
        NamedEntityMap.put("NewLine", new String(Character.toChars(0xA)));

        NamedEntityMap.put("nexist", new String(Character.toChars(0x2204)));

        NamedEntityMap.put("nexists", new String(Character.toChars(0x2204)));

        // 0x1D511 gives 0xD835, 0xDD11.
        NamedEntityMap.put("Nfr", new String(Character.toChars(0x1D511)));

        // 0x1D52B gives 0xD835, 0xDD2B.
        NamedEntityMap.put("nfr", new String(Character.toChars(0x1D52B)));

        // "ngE" and "ngeqq" hold equal two-code-point values built as separate objects,
        // so they are equal by equals but not by ==.
        NamedEntityMap.put("ngE", new String(new int[]{0x2267, 0x338}, 0, 2));

        NamedEntityMap.put("nge", new String(Character.toChars(0x2271)));

        NamedEntityMap.put("ngeq", new String(Character.toChars(0x2271)));

        NamedEntityMap.put("ngeqq", new String(new int[]{0x2267, 0x338}, 0, 2));

        // "ngeqslant" and "nges" share one two-code-point value, as do
        // "NotGreaterSlantEqual".
        NamedEntityMap.put("ngeqslant", new String(new int[]{0x2A7E, 0x338}, 0, 2));

        NamedEntityMap.put("nges", new String(new int[]{0x2A7E, 0x338}, 0, 2));

        // The first code point equals "Gg" and "ggg", then comes 0x338.
        NamedEntityMap.put("nGg", new String(new int[]{0x22D9, 0x338}, 0, 2));

        NamedEntityMap.put("ngsim", new String(Character.toChars(0x2275)));

        // "nGt" and "nGtv" share the same first code point and differ only in the
        // second. Code that looks only at the first char of a value cannot tell them apart.
        NamedEntityMap.put("nGt", new String(new int[]{0x226B, 0x20D2}, 0, 2));

        // "ngt", "ngtr" and "NotGreater" map to the same single char.
        NamedEntityMap.put("ngt", new String(Character.toChars(0x226F)));

        NamedEntityMap.put("ngtr", new String(Character.toChars(0x226F)));

        // This value equals that of "NotGreaterGreater": both are 0x226B followed by 0x338.
        NamedEntityMap.put("nGtv", new String(new int[]{0x226B, 0x338}, 0, 2));

        NamedEntityMap.put("nhArr", new String(Character.toChars(0x21CE)));

        NamedEntityMap.put("nharr", new String(Character.toChars(0x21AE)));

        NamedEntityMap.put("nhpar", new String(Character.toChars(0x2AF2)));

        // "ni" holds 0x220B, shared with "niv", "ReverseElement" and "SuchThat".
        NamedEntityMap.put("ni", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("nis", new String(Character.toChars(0x22FC)));

        NamedEntityMap.put("nisd", new String(Character.toChars(0x22FA)));

        NamedEntityMap.put("niv", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("NJcy", new String(Character.toChars(0x40A)));

        NamedEntityMap.put("njcy", new String(Character.toChars(0x45A)));

        NamedEntityMap.put("nlArr", new String(Character.toChars(0x21CD)));

        NamedEntityMap.put("nlarr", new String(Character.toChars(0x219A)));

        NamedEntityMap.put("nldr", new String(Character.toChars(0x2025)));

        // "nlE", "nleqq" and "NotGreaterFullEqual"-style names follow the same pattern
        // as above: several keys with one two-code-point value.
        NamedEntityMap.put("nlE", new String(new int[]{0x2266, 0x338}, 0, 2));

        NamedEntityMap.put("nle", new String(Character.toChars(0x2270)));

        NamedEntityMap.put("nLeftarrow", new String(Character.toChars(0x21CD)));

        NamedEntityMap.put("nleftarrow", new String(Character.toChars(0x219A)));

        NamedEntityMap.put("nLeftrightarrow", new String(Character.toChars(0x21CE)));

        NamedEntityMap.put("nleftrightarrow", new String(Character.toChars(0x21AE)));

        NamedEntityMap.put("nleq", new String(Character.toChars(0x2270)));

        NamedEntityMap.put("nleqq", new String(new int[]{0x2266, 0x338}, 0, 2));

        NamedEntityMap.put("nleqslant", new String(new int[]{0x2A7D, 0x338}, 0, 2));

        NamedEntityMap.put("nles", new String(new int[]{0x2A7D, 0x338}, 0, 2));

        NamedEntityMap.put("nless", new String(Character.toChars(0x226E)));

        // The first code point equals the value of "Ll" in initPart1.
        NamedEntityMap.put("nLl", new String(new int[]{0x22D8, 0x338}, 0, 2));

        NamedEntityMap.put("nlsim", new String(Character.toChars(0x2274)));

        // "nLt" and "nLtv" differ only in their second code point, the same situation
        // as "nGt" and "nGtv" above.
        NamedEntityMap.put("nLt", new String(new int[]{0x226A, 0x20D2}, 0, 2));

        NamedEntityMap.put("nlt", new String(Character.toChars(0x226E)));

        NamedEntityMap.put("nltri", new String(Character.toChars(0x22EA)));

        NamedEntityMap.put("nltrie", new String(Character.toChars(0x22EC)));

        // This value equals that of "NotLessLess": both are 0x226A followed by 0x338.
        NamedEntityMap.put("nLtv", new String(new int[]{0x226A, 0x338}, 0, 2));

        NamedEntityMap.put("nmid", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("NoBreak", new String(Character.toChars(0x2060)));

        NamedEntityMap.put("NonBreakingSpace", new String(Character.toChars(0xA0)));

        // "Nopf" holds 0x2115, one char and the same as "naturals". "nopf" on the next put is
        // 0x1D55F, stored as 0xD835, 0xDD5F.
        NamedEntityMap.put("Nopf", new String(Character.toChars(0x2115)));

        NamedEntityMap.put("nopf", new String(Character.toChars(0x1D55F)));

        NamedEntityMap.put("Not", new String(Character.toChars(0x2AEC)));

        // "not" appears twice with equal values, so there is one entry. It is unrelated to "Not"
        // apart from the spelling.
        NamedEntityMap.put("not", new String(Character.toChars(0xAC)));

        NamedEntityMap.put("not", new String(Character.toChars(0xAC)));

        NamedEntityMap.put("NotCongruent", new String(Character.toChars(0x2262)));

        NamedEntityMap.put("NotCupCap", new String(Character.toChars(0x226D)));

        NamedEntityMap.put("NotDoubleVerticalBar", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("NotElement", new String(Character.toChars(0x2209)));

        NamedEntityMap.put("NotEqual", new String(Character.toChars(0x2260)));

        // "NotEqualTilde" and "nesim" share one two-code-point value.
        NamedEntityMap.put("NotEqualTilde", new String(new int[]{0x2242, 0x338}, 0, 2));

        NamedEntityMap.put("NotExists", new String(Character.toChars(0x2204)));

        NamedEntityMap.put("NotGreater", new String(Character.toChars(0x226F)));

        NamedEntityMap.put("NotGreaterEqual", new String(Character.toChars(0x2271)));

        NamedEntityMap.put("NotGreaterFullEqual", new String(new int[]{0x2267, 0x338}, 0, 2));

        NamedEntityMap.put("NotGreaterGreater", new String(new int[]{0x226B, 0x338}, 0, 2));

        NamedEntityMap.put("NotGreaterLess", new String(Character.toChars(0x2279)));

        NamedEntityMap.put("NotGreaterSlantEqual", new String(new int[]{0x2A7E, 0x338}, 0, 2));

        NamedEntityMap.put("NotGreaterTilde", new String(Character.toChars(0x2275)));

        NamedEntityMap.put("NotHumpDownHump", new String(new int[]{0x224E, 0x338}, 0, 2));

        NamedEntityMap.put("NotHumpEqual", new String(new int[]{0x224F, 0x338}, 0, 2));

        NamedEntityMap.put("notin", new String(Character.toChars(0x2209)));

        // The first code point equals "isindot" from initPart1, followed by 0x338.
        NamedEntityMap.put("notindot", new String(new int[]{0x22F5, 0x338}, 0, 2));

        NamedEntityMap.put("notinE", new String(new int[]{0x22F9, 0x338}, 0, 2));

        NamedEntityMap.put("notinva", new String(Character.toChars(0x2209)));

        NamedEntityMap.put("notinvb", new String(Character.toChars(0x22F7)));

        NamedEntityMap.put("notinvc", new String(Character.toChars(0x22F6)));

        NamedEntityMap.put("NotLeftTriangle", new String(Character.toChars(0x22EA)));

        // The first code point equals the value of "LeftTriangleBar".
        NamedEntityMap.put("NotLeftTriangleBar", new String(new int[]{0x29CF, 0x338}, 0, 2));

        NamedEntityMap.put("NotLeftTriangleEqual", new String(Character.toChars(0x22EC)));

        NamedEntityMap.put("NotLess", new String(Character.toChars(0x226E)));

        NamedEntityMap.put("NotLessEqual", new String(Character.toChars(0x2270)));

        NamedEntityMap.put("NotLessGreater", new String(Character.toChars(0x2278)));

        NamedEntityMap.put("NotLessLess", new String(new int[]{0x226A, 0x338}, 0, 2));

        NamedEntityMap.put("NotLessSlantEqual", new String(new int[]{0x2A7D, 0x338}, 0, 2));

        NamedEntityMap.put("NotLessTilde", new String(Character.toChars(0x2274)));

        // The first code point equals "GreaterGreater" from initPart1.
        NamedEntityMap.put("NotNestedGreaterGreater", new String(new int[]{0x2AA2, 0x338}, 0, 2));

        NamedEntityMap.put("NotNestedLessLess", new String(new int[]{0x2AA1, 0x338}, 0, 2));

        NamedEntityMap.put("notni", new String(Character.toChars(0x220C)));

        NamedEntityMap.put("notniva", new String(Character.toChars(0x220C)));

        NamedEntityMap.put("notnivb", new String(Character.toChars(0x22FE)));

        NamedEntityMap.put("notnivc", new String(Character.toChars(0x22FD)));

        NamedEntityMap.put("NotPrecedes", new String(Character.toChars(0x2280)));

        NamedEntityMap.put("NotPrecedesEqual", new String(new int[]{0x2AAF, 0x338}, 0, 2));

        NamedEntityMap.put("NotPrecedesSlantEqual", new String(Character.toChars(0x22E0)));

        NamedEntityMap.put("NotReverseElement", new String(Character.toChars(0x220C)));

        NamedEntityMap.put("NotRightTriangle", new String(Character.toChars(0x22EB)));

        NamedEntityMap.put("NotRightTriangleBar", new String(new int[]{0x29D0, 0x338}, 0, 2));

        NamedEntityMap.put("NotRightTriangleEqual", new String(Character.toChars(0x22ED)));

        NamedEntityMap.put("NotSquareSubset", new String(new int[]{0x228F, 0x338}, 0, 2));

        NamedEntityMap.put("NotSquareSubsetEqual", new String(Character.toChars(0x22E2)));

        NamedEntityMap.put("NotSquareSuperset", new String(new int[]{0x2290, 0x338}, 0, 2));

        NamedEntityMap.put("NotSquareSupersetEqual", new String(Character.toChars(0x22E3)));

        // "NotSubset", "nsubset" and "vnsub" hold equal two-code-point
        // values. Removing any one of those lines leaves the other two names working.
        NamedEntityMap.put("NotSubset", new String(new int[]{0x2282, 0x20D2}, 0, 2));

        NamedEntityMap.put("NotSubsetEqual", new String(Character.toChars(0x2288)));

        NamedEntityMap.put("NotSucceeds", new String(Character.toChars(0x2281)));

        NamedEntityMap.put("NotSucceedsEqual", new String(new int[]{0x2AB0, 0x338}, 0, 2));

        NamedEntityMap.put("NotSucceedsSlantEqual", new String(Character.toChars(0x22E1)));

        NamedEntityMap.put("NotSucceedsTilde", new String(new int[]{0x227F, 0x338}, 0, 2));

        // "NotSuperset", "nsupset" and "vnsup" are the matching set for the
        // superset names.
        NamedEntityMap.put("NotSuperset", new String(new int[]{0x2283, 0x20D2}, 0, 2));

        NamedEntityMap.put("NotSupersetEqual", new String(Character.toChars(0x2289)));

        NamedEntityMap.put("NotTilde", new String(Character.toChars(0x2241)));

        NamedEntityMap.put("NotTildeEqual", new String(Character.toChars(0x2244)));

        NamedEntityMap.put("NotTildeFullEqual", new String(Character.toChars(0x2247)));

        NamedEntityMap.put("NotTildeTilde", new String(Character.toChars(0x2249)));

        NamedEntityMap.put("NotVerticalBar", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("npar", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("nparallel", new String(Character.toChars(0x2226)));

        // The first code point equals the value of "parsl". The second, 0x20E5, is shared with
        // "bne" and "bnequiv".
        NamedEntityMap.put("nparsl", new String(new int[]{0x2AFD, 0x20E5}, 0, 2));

        // The first code point equals "part" and "PartialD", so this is a two-char variant of a
        // one-char value.
        NamedEntityMap.put("npart", new String(new int[]{0x2202, 0x338}, 0, 2));

        NamedEntityMap.put("npolint", new String(Character.toChars(0x2A14)));

        NamedEntityMap.put("npr", new String(Character.toChars(0x2280)));

        NamedEntityMap.put("nprcue", new String(Character.toChars(0x22E0)));

        NamedEntityMap.put("npre", new String(new int[]{0x2AAF, 0x338}, 0, 2));

        NamedEntityMap.put("nprec", new String(Character.toChars(0x2280)));

        NamedEntityMap.put("npreceq", new String(new int[]{0x2AAF, 0x338}, 0, 2));

        NamedEntityMap.put("nrArr", new String(Character.toChars(0x21CF)));

        NamedEntityMap.put("nrarr", new String(Character.toChars(0x219B)));

        // The first code point equals the value of "rarrc" further down, followed by 0x338.
        NamedEntityMap.put("nrarrc", new String(new int[]{0x2933, 0x338}, 0, 2));

        // The first code point equals "rarrw" and "rightsquigarrow".
        NamedEntityMap.put("nrarrw", new String(new int[]{0x219D, 0x338}, 0, 2));

        NamedEntityMap.put("nRightarrow", new String(Character.toChars(0x21CF)));

        NamedEntityMap.put("nrightarrow", new String(Character.toChars(0x219B)));

        NamedEntityMap.put("nrtri", new String(Character.toChars(0x22EB)));

        NamedEntityMap.put("nrtrie", new String(Character.toChars(0x22ED)));

        NamedEntityMap.put("nsc", new String(Character.toChars(0x2281)));

        NamedEntityMap.put("nsccue", new String(Character.toChars(0x22E1)));

        NamedEntityMap.put("nsce", new String(new int[]{0x2AB0, 0x338}, 0, 2));

        // 0x1D4A9 gives 0xD835, 0xDCA9.
        NamedEntityMap.put("Nscr", new String(Character.toChars(0x1D4A9)));

        // 0x1D4C3 gives 0xD835, 0xDCC3.
        NamedEntityMap.put("nscr", new String(Character.toChars(0x1D4C3)));

        NamedEntityMap.put("nshortmid", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("nshortparallel", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("nsim", new String(Character.toChars(0x2241)));

        NamedEntityMap.put("nsime", new String(Character.toChars(0x2244)));

        NamedEntityMap.put("nsimeq", new String(Character.toChars(0x2244)));

        NamedEntityMap.put("nsmid", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("nspar", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("nsqsube", new String(Character.toChars(0x22E2)));

        NamedEntityMap.put("nsqsupe", new String(Character.toChars(0x22E3)));

        NamedEntityMap.put("nsub", new String(Character.toChars(0x2284)));

        // "nsubE" and "nsubseteqq" share one two-code-point value.
        NamedEntityMap.put("nsubE", new String(new int[]{0x2AC5, 0x338}, 0, 2));

        NamedEntityMap.put("nsube", new String(Character.toChars(0x2288)));

        NamedEntityMap.put("nsubset", new String(new int[]{0x2282, 0x20D2}, 0, 2));

        NamedEntityMap.put("nsubseteq", new String(Character.toChars(0x2288)));

        NamedEntityMap.put("nsubseteqq", new String(new int[]{0x2AC5, 0x338}, 0, 2));

        NamedEntityMap.put("nsucc", new String(Character.toChars(0x2281)));

        NamedEntityMap.put("nsucceq", new String(new int[]{0x2AB0, 0x338}, 0, 2));

        NamedEntityMap.put("nsup", new String(Character.toChars(0x2285)));

        // "nsupE" and "nsupseteqq" share one two-code-point value.
        NamedEntityMap.put("nsupE", new String(new int[]{0x2AC6, 0x338}, 0, 2));

        NamedEntityMap.put("nsupe", new String(Character.toChars(0x2289)));

        NamedEntityMap.put("nsupset", new String(new int[]{0x2283, 0x20D2}, 0, 2));

        NamedEntityMap.put("nsupseteq", new String(Character.toChars(0x2289)));

        NamedEntityMap.put("nsupseteqq", new String(new int[]{0x2AC6, 0x338}, 0, 2));

        NamedEntityMap.put("ntgl", new String(Character.toChars(0x2279)));

        // "Ntilde" and "ntilde" are each put twice. Their values, 0xD1 and 0xF1, are 0x20 apart.
        NamedEntityMap.put("Ntilde", new String(Character.toChars(0xD1)));

        NamedEntityMap.put("Ntilde", new String(Character.toChars(0xD1)));

        NamedEntityMap.put("ntilde", new String(Character.toChars(0xF1)));

        NamedEntityMap.put("ntilde", new String(Character.toChars(0xF1)));

        NamedEntityMap.put("ntlg", new String(Character.toChars(0x2278)));

        NamedEntityMap.put("ntriangleleft", new String(Character.toChars(0x22EA)));

        NamedEntityMap.put("ntrianglelefteq", new String(Character.toChars(0x22EC)));

        NamedEntityMap.put("ntriangleright", new String(Character.toChars(0x22EB)));

        NamedEntityMap.put("ntrianglerighteq", new String(Character.toChars(0x22ED)));

        NamedEntityMap.put("Nu", new String(Character.toChars(0x39D)));

        NamedEntityMap.put("nu", new String(Character.toChars(0x3BD)));

        // 0x23 is decimal 35. The map only returns this value, and call never parses it again.
        NamedEntityMap.put("num", new String(Character.toChars(0x23)));

        NamedEntityMap.put("numero", new String(Character.toChars(0x2116)));

        NamedEntityMap.put("numsp", new String(Character.toChars(0x2007)));

        // The first code point equals "asympeq" and "CupCap", followed by 0x20D2.
        NamedEntityMap.put("nvap", new String(new int[]{0x224D, 0x20D2}, 0, 2));

        NamedEntityMap.put("nVDash", new String(Character.toChars(0x22AF)));

        NamedEntityMap.put("nVdash", new String(Character.toChars(0x22AE)));

        NamedEntityMap.put("nvDash", new String(Character.toChars(0x22AD)));

        NamedEntityMap.put("nvdash", new String(Character.toChars(0x22AC)));

        NamedEntityMap.put("nvge", new String(new int[]{0x2265, 0x20D2}, 0, 2));

        // The first code point equals the value of "gt", which is 0x3E. "nvlt" below pairs the
        // value of "lt" with the same 0x20D2.
        NamedEntityMap.put("nvgt", new String(new int[]{0x3E, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvHarr", new String(Character.toChars(0x2904)));

        NamedEntityMap.put("nvinfin", new String(Character.toChars(0x29DE)));

        NamedEntityMap.put("nvlArr", new String(Character.toChars(0x2902)));

        NamedEntityMap.put("nvle", new String(new int[]{0x2264, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvlt", new String(new int[]{0x3C, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvltrie", new String(new int[]{0x22B4, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvrArr", new String(Character.toChars(0x2903)));

        NamedEntityMap.put("nvrtrie", new String(new int[]{0x22B5, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvsim", new String(new int[]{0x223C, 0x20D2}, 0, 2));

        NamedEntityMap.put("nwarhk", new String(Character.toChars(0x2923)));

        NamedEntityMap.put("nwArr", new String(Character.toChars(0x21D6)));

        NamedEntityMap.put("nwarr", new String(Character.toChars(0x2196)));

        NamedEntityMap.put("nwarrow", new String(Character.toChars(0x2196)));

        NamedEntityMap.put("nwnear", new String(Character.toChars(0x2927)));

        NamedEntityMap.put("Oacute", new String(Character.toChars(0xD3)));

        NamedEntityMap.put("Oacute", new String(Character.toChars(0xD3)));

        NamedEntityMap.put("oacute", new String(Character.toChars(0xF3)));

        NamedEntityMap.put("oacute", new String(Character.toChars(0xF3)));

        NamedEntityMap.put("oast", new String(Character.toChars(0x229B)));

        NamedEntityMap.put("ocir", new String(Character.toChars(0x229A)));

        NamedEntityMap.put("Ocirc", new String(Character.toChars(0xD4)));

        NamedEntityMap.put("Ocirc", new String(Character.toChars(0xD4)));

        NamedEntityMap.put("ocirc", new String(Character.toChars(0xF4)));

        NamedEntityMap.put("ocirc", new String(Character.toChars(0xF4)));

        NamedEntityMap.put("Ocy", new String(Character.toChars(0x41E)));

        NamedEntityMap.put("ocy", new String(Character.toChars(0x43E)));

        NamedEntityMap.put("odash", new String(Character.toChars(0x229D)));

        NamedEntityMap.put("Odblac", new String(Character.toChars(0x150)));

        NamedEntityMap.put("odblac", new String(Character.toChars(0x151)));

        NamedEntityMap.put("odiv", new String(Character.toChars(0x2A38)));

        NamedEntityMap.put("odot", new String(Character.toChars(0x2299)));

        NamedEntityMap.put("odsold", new String(Character.toChars(0x29BC)));

        NamedEntityMap.put("OElig", new String(Character.toChars(0x152)));

        NamedEntityMap.put("oelig", new String(Character.toChars(0x153)));

        NamedEntityMap.put("ofcir", new String(Character.toChars(0x29BF)));

        // 0x1D512 gives 0xD835, 0xDD12. "ofr" on the next put gives 0xD835, 0xDD2C.
        NamedEntityMap.put("Ofr", new String(Character.toChars(0x1D512)));

        NamedEntityMap.put("ofr", new String(Character.toChars(0x1D52C)));

        NamedEntityMap.put("ogon", new String(Character.toChars(0x2DB)));

        NamedEntityMap.put("Ograve", new String(Character.toChars(0xD2)));

        NamedEntityMap.put("Ograve", new String(Character.toChars(0xD2)));

        NamedEntityMap.put("ograve", new String(Character.toChars(0xF2)));

        NamedEntityMap.put("ograve", new String(Character.toChars(0xF2)));

        NamedEntityMap.put("ogt", new String(Character.toChars(0x29C1)));

        NamedEntityMap.put("ohbar", new String(Character.toChars(0x29B5)));

        // "ohm" and "Omega" map to the same value, so the value alone does not say
        // which name was used.
        NamedEntityMap.put("ohm", new String(Character.toChars(0x3A9)));

        NamedEntityMap.put("oint", new String(Character.toChars(0x222E)));

        NamedEntityMap.put("olarr", new String(Character.toChars(0x21BA)));

        NamedEntityMap.put("olcir", new String(Character.toChars(0x29BE)));

        NamedEntityMap.put("olcross", new String(Character.toChars(0x29BB)));

        NamedEntityMap.put("oline", new String(Character.toChars(0x203E)));

        NamedEntityMap.put("olt", new String(Character.toChars(0x29C0)));

        NamedEntityMap.put("Omacr", new String(Character.toChars(0x14C)));

        NamedEntityMap.put("omacr", new String(Character.toChars(0x14D)));

        NamedEntityMap.put("Omega", new String(Character.toChars(0x3A9)));

        NamedEntityMap.put("omega", new String(Character.toChars(0x3C9)));

        NamedEntityMap.put("Omicron", new String(Character.toChars(0x39F)));

        NamedEntityMap.put("omicron", new String(Character.toChars(0x3BF)));

        NamedEntityMap.put("omid", new String(Character.toChars(0x29B6)));

        NamedEntityMap.put("ominus", new String(Character.toChars(0x2296)));

        // 0x1D546 gives 0xD835, 0xDD46. "oopf" gives 0xD835, 0xDD60.
        NamedEntityMap.put("Oopf", new String(Character.toChars(0x1D546)));

        NamedEntityMap.put("oopf", new String(Character.toChars(0x1D560)));

        NamedEntityMap.put("opar", new String(Character.toChars(0x29B7)));

        NamedEntityMap.put("OpenCurlyDoubleQuote", new String(Character.toChars(0x201C)));

        NamedEntityMap.put("OpenCurlyQuote", new String(Character.toChars(0x2018)));

        NamedEntityMap.put("operp", new String(Character.toChars(0x29B9)));

        NamedEntityMap.put("oplus", new String(Character.toChars(0x2295)));

        // "Or" and "or" hold different values, 0x2A54 and 0x2228. "vee" further down shares the
        // lower-case value.
        NamedEntityMap.put("Or", new String(Character.toChars(0x2A54)));

        NamedEntityMap.put("or", new String(Character.toChars(0x2228)));

        NamedEntityMap.put("orarr", new String(Character.toChars(0x21BB)));

        NamedEntityMap.put("ord", new String(Character.toChars(0x2A5D)));

        NamedEntityMap.put("order", new String(Character.toChars(0x2134)));

        NamedEntityMap.put("orderof", new String(Character.toChars(0x2134)));

        NamedEntityMap.put("ordf", new String(Character.toChars(0xAA)));

        NamedEntityMap.put("ordf", new String(Character.toChars(0xAA)));

        NamedEntityMap.put("ordm", new String(Character.toChars(0xBA)));

        NamedEntityMap.put("ordm", new String(Character.toChars(0xBA)));

        NamedEntityMap.put("origof", new String(Character.toChars(0x22B6)));

        NamedEntityMap.put("oror", new String(Character.toChars(0x2A56)));

        NamedEntityMap.put("orslope", new String(Character.toChars(0x2A57)));

        NamedEntityMap.put("orv", new String(Character.toChars(0x2A5B)));

        NamedEntityMap.put("oS", new String(Character.toChars(0x24C8)));

        // "Oscr" is a surrogate pair of length 2, while "oscr" is a single char equal
        // to the value of "order" and "orderof".
        NamedEntityMap.put("Oscr", new String(Character.toChars(0x1D4AA)));

        NamedEntityMap.put("oscr", new String(Character.toChars(0x2134)));

        NamedEntityMap.put("Oslash", new String(Character.toChars(0xD8)));

        NamedEntityMap.put("Oslash", new String(Character.toChars(0xD8)));

        NamedEntityMap.put("oslash", new String(Character.toChars(0xF8)));

        NamedEntityMap.put("oslash", new String(Character.toChars(0xF8)));

        NamedEntityMap.put("osol", new String(Character.toChars(0x2298)));

        NamedEntityMap.put("Otilde", new String(Character.toChars(0xD5)));

        NamedEntityMap.put("Otilde", new String(Character.toChars(0xD5)));

        NamedEntityMap.put("otilde", new String(Character.toChars(0xF5)));

        NamedEntityMap.put("otilde", new String(Character.toChars(0xF5)));

        NamedEntityMap.put("Otimes", new String(Character.toChars(0x2A37)));

        NamedEntityMap.put("otimes", new String(Character.toChars(0x2297)));

        NamedEntityMap.put("otimesas", new String(Character.toChars(0x2A36)));

        NamedEntityMap.put("Ouml", new String(Character.toChars(0xD6)));

        NamedEntityMap.put("Ouml", new String(Character.toChars(0xD6)));

        NamedEntityMap.put("ouml", new String(Character.toChars(0xF6)));

        NamedEntityMap.put("ouml", new String(Character.toChars(0xF6)));

        NamedEntityMap.put("ovbar", new String(Character.toChars(0x233D)));

        NamedEntityMap.put("OverBar", new String(Character.toChars(0x203E)));

        NamedEntityMap.put("OverBrace", new String(Character.toChars(0x23DE)));

        NamedEntityMap.put("OverBracket", new String(Character.toChars(0x23B4)));

        NamedEntityMap.put("OverParenthesis", new String(Character.toChars(0x23DC)));

        // 0x2225 is shared by "parallel", "spar", "shortparallel" and "DoubleVerticalBar".
        NamedEntityMap.put("par", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("para", new String(Character.toChars(0xB6)));

        NamedEntityMap.put("para", new String(Character.toChars(0xB6)));

        NamedEntityMap.put("parallel", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("parsim", new String(Character.toChars(0x2AF3)));

        NamedEntityMap.put("parsl", new String(Character.toChars(0x2AFD)));

        NamedEntityMap.put("part", new String(Character.toChars(0x2202)));

        NamedEntityMap.put("PartialD", new String(Character.toChars(0x2202)));

        NamedEntityMap.put("Pcy", new String(Character.toChars(0x41F)));

        NamedEntityMap.put("pcy", new String(Character.toChars(0x43F)));

        // 0x25 is decimal 37, and "period" on the next put holds 0x2E, which is 46.
        NamedEntityMap.put("percnt", new String(Character.toChars(0x25)));

        NamedEntityMap.put("period", new String(Character.toChars(0x2E)));

        NamedEntityMap.put("permil", new String(Character.toChars(0x2030)));

        NamedEntityMap.put("perp", new String(Character.toChars(0x22A5)));

        NamedEntityMap.put("pertenk", new String(Character.toChars(0x2031)));

        // 0x1D513 gives 0xD835, 0xDD13, and "pfr" gives 0xD835, 0xDD2D.
        NamedEntityMap.put("Pfr", new String(Character.toChars(0x1D513)));

        NamedEntityMap.put("pfr", new String(Character.toChars(0x1D52D)));

        NamedEntityMap.put("Phi", new String(Character.toChars(0x3A6)));

        NamedEntityMap.put("phi", new String(Character.toChars(0x3C6)));

        NamedEntityMap.put("phiv", new String(Character.toChars(0x3D5)));

        NamedEntityMap.put("phmmat", new String(Character.toChars(0x2133)));

        NamedEntityMap.put("phone", new String(Character.toChars(0x260E)));

        NamedEntityMap.put("Pi", new String(Character.toChars(0x3A0)));

        NamedEntityMap.put("pi", new String(Character.toChars(0x3C0)));

        NamedEntityMap.put("pitchfork", new String(Character.toChars(0x22D4)));

        NamedEntityMap.put("piv", new String(Character.toChars(0x3D6)));

        NamedEntityMap.put("planck", new String(Character.toChars(0x210F)));

        NamedEntityMap.put("planckh", new String(Character.toChars(0x210E)));

        NamedEntityMap.put("plankv", new String(Character.toChars(0x210F)));

        // 0x2B is decimal 43.
        NamedEntityMap.put("plus", new String(Character.toChars(0x2B)));

        NamedEntityMap.put("plusacir", new String(Character.toChars(0x2A23)));

        NamedEntityMap.put("plusb", new String(Character.toChars(0x229E)));

        NamedEntityMap.put("pluscir", new String(Character.toChars(0x2A22)));

        NamedEntityMap.put("plusdo", new String(Character.toChars(0x2214)));

        NamedEntityMap.put("plusdu", new String(Character.toChars(0x2A25)));

        NamedEntityMap.put("pluse", new String(Character.toChars(0x2A72)));

        // "PlusMinus", "plusmn" (put twice) and "pm" all map to one value.
        NamedEntityMap.put("PlusMinus", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("plusmn", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("plusmn", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("plussim", new String(Character.toChars(0x2A26)));

        NamedEntityMap.put("plustwo", new String(Character.toChars(0x2A27)));

        NamedEntityMap.put("pm", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("Poincareplane", new String(Character.toChars(0x210C)));

        NamedEntityMap.put("pointint", new String(Character.toChars(0x2A15)));

        // "Popf" holds the single char 0x2119, also the value of "primes". "popf" is 0x1D561,
        // stored as 0xD835, 0xDD61.
        NamedEntityMap.put("Popf", new String(Character.toChars(0x2119)));

        NamedEntityMap.put("popf", new String(Character.toChars(0x1D561)));

        // Put twice with 0xA3, which is 163.
        NamedEntityMap.put("pound", new String(Character.toChars(0xA3)));

        NamedEntityMap.put("pound", new String(Character.toChars(0xA3)));

        NamedEntityMap.put("Pr", new String(Character.toChars(0x2ABB)));

        NamedEntityMap.put("pr", new String(Character.toChars(0x227A)));

        NamedEntityMap.put("prap", new String(Character.toChars(0x2AB7)));

        NamedEntityMap.put("prcue", new String(Character.toChars(0x227C)));

        NamedEntityMap.put("prE", new String(Character.toChars(0x2AB3)));

        NamedEntityMap.put("pre", new String(Character.toChars(0x2AAF)));

        NamedEntityMap.put("prec", new String(Character.toChars(0x227A)));

        NamedEntityMap.put("precapprox", new String(Character.toChars(0x2AB7)));

        NamedEntityMap.put("preccurlyeq", new String(Character.toChars(0x227C)));

        NamedEntityMap.put("Precedes", new String(Character.toChars(0x227A)));

        NamedEntityMap.put("PrecedesEqual", new String(Character.toChars(0x2AAF)));

        NamedEntityMap.put("PrecedesSlantEqual", new String(Character.toChars(0x227C)));

        NamedEntityMap.put("PrecedesTilde", new String(Character.toChars(0x227E)));

        NamedEntityMap.put("preceq", new String(Character.toChars(0x2AAF)));

        NamedEntityMap.put("precnapprox", new String(Character.toChars(0x2AB9)));

        NamedEntityMap.put("precneqq", new String(Character.toChars(0x2AB5)));

        NamedEntityMap.put("precnsim", new String(Character.toChars(0x22E8)));

        NamedEntityMap.put("precsim", new String(Character.toChars(0x227E)));

        NamedEntityMap.put("Prime", new String(Character.toChars(0x2033)));

        NamedEntityMap.put("prime", new String(Character.toChars(0x2032)));

        NamedEntityMap.put("primes", new String(Character.toChars(0x2119)));

        NamedEntityMap.put("prnap", new String(Character.toChars(0x2AB9)));

        NamedEntityMap.put("prnE", new String(Character.toChars(0x2AB5)));

        NamedEntityMap.put("prnsim", new String(Character.toChars(0x22E8)));

        NamedEntityMap.put("prod", new String(Character.toChars(0x220F)));

        NamedEntityMap.put("Product", new String(Character.toChars(0x220F)));

        NamedEntityMap.put("profalar", new String(Character.toChars(0x232E)));

        NamedEntityMap.put("profline", new String(Character.toChars(0x2312)));

        NamedEntityMap.put("profsurf", new String(Character.toChars(0x2313)));

        NamedEntityMap.put("prop", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("Proportion", new String(Character.toChars(0x2237)));

        NamedEntityMap.put("Proportional", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("propto", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("prsim", new String(Character.toChars(0x227E)));

        NamedEntityMap.put("prurel", new String(Character.toChars(0x22B0)));

        // 0x1D4AB gives 0xD835, 0xDCAB, and "pscr" gives 0xD835, 0xDCC5.
        NamedEntityMap.put("Pscr", new String(Character.toChars(0x1D4AB)));

        NamedEntityMap.put("pscr", new String(Character.toChars(0x1D4C5)));

        NamedEntityMap.put("Psi", new String(Character.toChars(0x3A8)));

        NamedEntityMap.put("psi", new String(Character.toChars(0x3C8)));

        NamedEntityMap.put("puncsp", new String(Character.toChars(0x2008)));

        // 0x1D514 gives 0xD835, 0xDD14.
        NamedEntityMap.put("Qfr", new String(Character.toChars(0x1D514)));

        NamedEntityMap.put("qfr", new String(Character.toChars(0x1D52E)));

        NamedEntityMap.put("qint", new String(Character.toChars(0x2A0C)));

        // 0x211A is also the value of "rationals", so both keys return one equal char.
        NamedEntityMap.put("Qopf", new String(Character.toChars(0x211A)));

        NamedEntityMap.put("qopf", new String(Character.toChars(0x1D562)));

        NamedEntityMap.put("qprime", new String(Character.toChars(0x2057)));

        // 0x1D4AC gives 0xD835, 0xDCAC.
        NamedEntityMap.put("Qscr", new String(Character.toChars(0x1D4AC)));

        NamedEntityMap.put("qscr", new String(Character.toChars(0x1D4C6)));

        NamedEntityMap.put("quaternions", new String(Character.toChars(0x210D)));

        NamedEntityMap.put("quatint", new String(Character.toChars(0x2A16)));

        // 0x3F is decimal 63.
        NamedEntityMap.put("quest", new String(Character.toChars(0x3F)));

        NamedEntityMap.put("questeq", new String(Character.toChars(0x225F)));

        // With "QUOT" and "quot" each put twice, the map ends with two keys holding 0x22.
        // fn:char("#34") returns the same one-char string.
        NamedEntityMap.put("QUOT", new String(Character.toChars(0x22)));

        NamedEntityMap.put("QUOT", new String(Character.toChars(0x22)));

        NamedEntityMap.put("quot", new String(Character.toChars(0x22)));

        NamedEntityMap.put("quot", new String(Character.toChars(0x22)));

        NamedEntityMap.put("rAarr", new String(Character.toChars(0x21DB)));

        // The first code point equals "backsim" and "bsim". The second, 0x331, appears in no other
        // entry of the table.
        NamedEntityMap.put("race", new String(new int[]{0x223D, 0x331}, 0, 2));

        NamedEntityMap.put("Racute", new String(Character.toChars(0x154)));

        NamedEntityMap.put("racute", new String(Character.toChars(0x155)));

        NamedEntityMap.put("radic", new String(Character.toChars(0x221A)));

        NamedEntityMap.put("raemptyv", new String(Character.toChars(0x29B3)));

        NamedEntityMap.put("Rang", new String(Character.toChars(0x27EB)));

        NamedEntityMap.put("rang", new String(Character.toChars(0x27E9)));

        NamedEntityMap.put("rangd", new String(Character.toChars(0x2992)));

        NamedEntityMap.put("range", new String(Character.toChars(0x29A5)));

        NamedEntityMap.put("rangle", new String(Character.toChars(0x27E9)));

        // "raquo" is put twice with 0xBB. "laquo" in initPart1 holds 0xAB, exactly 0x10 lower.
        NamedEntityMap.put("raquo", new String(Character.toChars(0xBB)));

        NamedEntityMap.put("raquo", new String(Character.toChars(0xBB)));

        NamedEntityMap.put("Rarr", new String(Character.toChars(0x21A0)));

        NamedEntityMap.put("rArr", new String(Character.toChars(0x21D2)));

        NamedEntityMap.put("rarr", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("rarrap", new String(Character.toChars(0x2975)));

        NamedEntityMap.put("rarrb", new String(Character.toChars(0x21E5)));

        NamedEntityMap.put("rarrbfs", new String(Character.toChars(0x2920)));

        NamedEntityMap.put("rarrc", new String(Character.toChars(0x2933)));

        NamedEntityMap.put("rarrfs", new String(Character.toChars(0x291E)));

        NamedEntityMap.put("rarrhk", new String(Character.toChars(0x21AA)));

        NamedEntityMap.put("rarrlp", new String(Character.toChars(0x21AC)));

        NamedEntityMap.put("rarrpl", new String(Character.toChars(0x2945)));

        NamedEntityMap.put("rarrsim", new String(Character.toChars(0x2974)));

        NamedEntityMap.put("Rarrtl", new String(Character.toChars(0x2916)));

        NamedEntityMap.put("rarrtl", new String(Character.toChars(0x21A3)));

        NamedEntityMap.put("rarrw", new String(Character.toChars(0x219D)));

        NamedEntityMap.put("rAtail", new String(Character.toChars(0x291C)));

        NamedEntityMap.put("ratail", new String(Character.toChars(0x291A)));

        NamedEntityMap.put("ratio", new String(Character.toChars(0x2236)));

        NamedEntityMap.put("rationals", new String(Character.toChars(0x211A)));

        NamedEntityMap.put("RBarr", new String(Character.toChars(0x2910)));

        NamedEntityMap.put("rBarr", new String(Character.toChars(0x290F)));

        NamedEntityMap.put("rbarr", new String(Character.toChars(0x290D)));

        NamedEntityMap.put("rbbrk", new String(Character.toChars(0x2773)));

        // 0x7D is decimal 125 and "rcub" holds the same value.
        NamedEntityMap.put("rbrace", new String(Character.toChars(0x7D)));

        // 0x5D is decimal 93, shared with "rsqb".
        NamedEntityMap.put("rbrack", new String(Character.toChars(0x5D)));

        NamedEntityMap.put("rbrke", new String(Character.toChars(0x298C)));

        NamedEntityMap.put("rbrksld", new String(Character.toChars(0x298E)));

        NamedEntityMap.put("rbrkslu", new String(Character.toChars(0x2990)));

        NamedEntityMap.put("Rcaron", new String(Character.toChars(0x158)));

        NamedEntityMap.put("rcaron", new String(Character.toChars(0x159)));

        NamedEntityMap.put("Rcedil", new String(Character.toChars(0x156)));

        NamedEntityMap.put("rcedil", new String(Character.toChars(0x157)));

        NamedEntityMap.put("rceil", new String(Character.toChars(0x2309)));

        NamedEntityMap.put("rcub", new String(Character.toChars(0x7D)));

        NamedEntityMap.put("Rcy", new String(Character.toChars(0x420)));

        NamedEntityMap.put("rcy", new String(Character.toChars(0x440)));

        NamedEntityMap.put("rdca", new String(Character.toChars(0x2937)));

        NamedEntityMap.put("rdldhar", new String(Character.toChars(0x2969)));

        NamedEntityMap.put("rdquo", new String(Character.toChars(0x201D)));

        NamedEntityMap.put("rdquor", new String(Character.toChars(0x201D)));

        NamedEntityMap.put("rdsh", new String(Character.toChars(0x21B3)));

        NamedEntityMap.put("Re", new String(Character.toChars(0x211C)));

        NamedEntityMap.put("real", new String(Character.toChars(0x211C)));

        NamedEntityMap.put("realine", new String(Character.toChars(0x211B)));

        NamedEntityMap.put("realpart", new String(Character.toChars(0x211C)));

        NamedEntityMap.put("reals", new String(Character.toChars(0x211D)));

        NamedEntityMap.put("rect", new String(Character.toChars(0x25AD)));

        // Four puts leave "REG" and "reg" with 0xAE, which is 174. "circledR" in initPart1 holds
        // the same value.
        NamedEntityMap.put("REG", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("REG", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("reg", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("reg", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("ReverseElement", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("ReverseEquilibrium", new String(Character.toChars(0x21CB)));

        NamedEntityMap.put("ReverseUpEquilibrium", new String(Character.toChars(0x296F)));

        NamedEntityMap.put("rfisht", new String(Character.toChars(0x297D)));

        NamedEntityMap.put("rfloor", new String(Character.toChars(0x230B)));

        // "Rfr" is a single char shared with "Re", "real" and "realpart", while "rfr"
        // is a surrogate pair.
        NamedEntityMap.put("Rfr", new String(Character.toChars(0x211C)));

        // 0x1D52F gives 0xD835, 0xDD2F.
        NamedEntityMap.put("rfr", new String(Character.toChars(0x1D52F)));

        NamedEntityMap.put("rHar", new String(Character.toChars(0x2964)));

        NamedEntityMap.put("rhard", new String(Character.toChars(0x21C1)));

        NamedEntityMap.put("rharu", new String(Character.toChars(0x21C0)));

        NamedEntityMap.put("rharul", new String(Character.toChars(0x296C)));

        NamedEntityMap.put("Rho", new String(Character.toChars(0x3A1)));

        NamedEntityMap.put("rho", new String(Character.toChars(0x3C1)));

        NamedEntityMap.put("rhov", new String(Character.toChars(0x3F1)));

        NamedEntityMap.put("RightAngleBracket", new String(Character.toChars(0x27E9)));

        NamedEntityMap.put("RightArrow", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("Rightarrow", new String(Character.toChars(0x21D2)));

        NamedEntityMap.put("rightarrow", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("RightArrowBar", new String(Character.toChars(0x21E5)));

        NamedEntityMap.put("RightArrowLeftArrow", new String(Character.toChars(0x21C4)));

        NamedEntityMap.put("rightarrowtail", new String(Character.toChars(0x21A3)));

        NamedEntityMap.put("RightCeiling", new String(Character.toChars(0x2309)));

        NamedEntityMap.put("RightDoubleBracket", new String(Character.toChars(0x27E7)));

        NamedEntityMap.put("RightDownTeeVector", new String(Character.toChars(0x295D)));

        NamedEntityMap.put("RightDownVector", new String(Character.toChars(0x21C2)));

        NamedEntityMap.put("RightDownVectorBar", new String(Character.toChars(0x2955)));

        NamedEntityMap.put("RightFloor", new String(Character.toChars(0x230B)));

        NamedEntityMap.put("rightharpoondown", new String(Character.toChars(0x21C1)));

        NamedEntityMap.put("rightharpoonup", new String(Character.toChars(0x21C0)));

        NamedEntityMap.put("rightleftarrows", new String(Character.toChars(0x21C4)));

        NamedEntityMap.put("rightleftharpoons", new String(Character.toChars(0x21CC)));

        NamedEntityMap.put("rightrightarrows", new String(Character.toChars(0x21C9)));

        NamedEntityMap.put("rightsquigarrow", new String(Character.toChars(0x219D)));

        NamedEntityMap.put("RightTee", new String(Character.toChars(0x22A2)));

        NamedEntityMap.put("RightTeeArrow", new String(Character.toChars(0x21A6)));

        NamedEntityMap.put("RightTeeVector", new String(Character.toChars(0x295B)));

        NamedEntityMap.put("rightthreetimes", new String(Character.toChars(0x22CC)));

        NamedEntityMap.put("RightTriangle", new String(Character.toChars(0x22B3)));

        NamedEntityMap.put("RightTriangleBar", new String(Character.toChars(0x29D0)));

        NamedEntityMap.put("RightTriangleEqual", new String(Character.toChars(0x22B5)));

        NamedEntityMap.put("RightUpDownVector", new String(Character.toChars(0x294F)));

        NamedEntityMap.put("RightUpTeeVector", new String(Character.toChars(0x295C)));

        NamedEntityMap.put("RightUpVector", new String(Character.toChars(0x21BE)));

        NamedEntityMap.put("RightUpVectorBar", new String(Character.toChars(0x2954)));

        NamedEntityMap.put("RightVector", new String(Character.toChars(0x21C0)));

        NamedEntityMap.put("RightVectorBar", new String(Character.toChars(0x2953)));

        NamedEntityMap.put("ring", new String(Character.toChars(0x2DA)));

        NamedEntityMap.put("risingdotseq", new String(Character.toChars(0x2253)));

        NamedEntityMap.put("rlarr", new String(Character.toChars(0x21C4)));

        NamedEntityMap.put("rlhar", new String(Character.toChars(0x21CC)));

        NamedEntityMap.put("rlm", new String(Character.toChars(0x200F)));

        NamedEntityMap.put("rmoust", new String(Character.toChars(0x23B1)));

        NamedEntityMap.put("rmoustache", new String(Character.toChars(0x23B1)));

        NamedEntityMap.put("rnmid", new String(Character.toChars(0x2AEE)));

        NamedEntityMap.put("roang", new String(Character.toChars(0x27ED)));

        NamedEntityMap.put("roarr", new String(Character.toChars(0x21FE)));

        NamedEntityMap.put("robrk", new String(Character.toChars(0x27E7)));

        NamedEntityMap.put("ropar", new String(Character.toChars(0x2986)));

        NamedEntityMap.put("Ropf", new String(Character.toChars(0x211D)));

        // 0x1D563 gives 0xD835, 0xDD63, while "Ropf" holds 0x211D, shared with "reals".
        NamedEntityMap.put("ropf", new String(Character.toChars(0x1D563)));

        NamedEntityMap.put("roplus", new String(Character.toChars(0x2A2E)));

        NamedEntityMap.put("rotimes", new String(Character.toChars(0x2A35)));

        NamedEntityMap.put("RoundImplies", new String(Character.toChars(0x2970)));

        // 0x29 is decimal 41.
        NamedEntityMap.put("rpar", new String(Character.toChars(0x29)));

        NamedEntityMap.put("rpargt", new String(Character.toChars(0x2994)));

        NamedEntityMap.put("rppolint", new String(Character.toChars(0x2A12)));

        NamedEntityMap.put("rrarr", new String(Character.toChars(0x21C9)));

        NamedEntityMap.put("Rrightarrow", new String(Character.toChars(0x21DB)));

        NamedEntityMap.put("rsaquo", new String(Character.toChars(0x203A)));

        NamedEntityMap.put("Rscr", new String(Character.toChars(0x211B)));

        // 0x1D4C7 gives 0xD835, 0xDCC7, while "Rscr" holds 0x211B, also the value of "realine".
        NamedEntityMap.put("rscr", new String(Character.toChars(0x1D4C7)));

        NamedEntityMap.put("Rsh", new String(Character.toChars(0x21B1)));

        NamedEntityMap.put("rsh", new String(Character.toChars(0x21B1)));

        NamedEntityMap.put("rsqb", new String(Character.toChars(0x5D)));

        NamedEntityMap.put("rsquo", new String(Character.toChars(0x2019)));

        NamedEntityMap.put("rsquor", new String(Character.toChars(0x2019)));

        NamedEntityMap.put("rthree", new String(Character.toChars(0x22CC)));

        NamedEntityMap.put("rtimes", new String(Character.toChars(0x22CA)));

        NamedEntityMap.put("rtri", new String(Character.toChars(0x25B9)));

        NamedEntityMap.put("rtrie", new String(Character.toChars(0x22B5)));

        NamedEntityMap.put("rtrif", new String(Character.toChars(0x25B8)));

        NamedEntityMap.put("rtriltri", new String(Character.toChars(0x29CE)));

        NamedEntityMap.put("RuleDelayed", new String(Character.toChars(0x29F4)));

        NamedEntityMap.put("ruluhar", new String(Character.toChars(0x2968)));

        NamedEntityMap.put("rx", new String(Character.toChars(0x211E)));

        NamedEntityMap.put("Sacute", new String(Character.toChars(0x15A)));

        NamedEntityMap.put("sacute", new String(Character.toChars(0x15B)));

        NamedEntityMap.put("sbquo", new String(Character.toChars(0x201A)));

        NamedEntityMap.put("Sc", new String(Character.toChars(0x2ABC)));

        // "Sc" and "sc" hold different values, 0x2ABC and 0x227B. "succ" and "Succeeds" share the
        // lower-case value.
        NamedEntityMap.put("sc", new String(Character.toChars(0x227B)));

        NamedEntityMap.put("scap", new String(Character.toChars(0x2AB8)));

        NamedEntityMap.put("Scaron", new String(Character.toChars(0x160)));

        NamedEntityMap.put("scaron", new String(Character.toChars(0x161)));

        NamedEntityMap.put("sccue", new String(Character.toChars(0x227D)));

        NamedEntityMap.put("scE", new String(Character.toChars(0x2AB4)));

        NamedEntityMap.put("sce", new String(Character.toChars(0x2AB0)));

        NamedEntityMap.put("Scedil", new String(Character.toChars(0x15E)));

        NamedEntityMap.put("scedil", new String(Character.toChars(0x15F)));

        NamedEntityMap.put("Scirc", new String(Character.toChars(0x15C)));

        NamedEntityMap.put("scirc", new String(Character.toChars(0x15D)));

        NamedEntityMap.put("scnap", new String(Character.toChars(0x2ABA)));

        NamedEntityMap.put("scnE", new String(Character.toChars(0x2AB6)));

        NamedEntityMap.put("scnsim", new String(Character.toChars(0x22E9)));

        NamedEntityMap.put("scpolint", new String(Character.toChars(0x2A13)));

        NamedEntityMap.put("scsim", new String(Character.toChars(0x227F)));

        NamedEntityMap.put("Scy", new String(Character.toChars(0x421)));

        NamedEntityMap.put("scy", new String(Character.toChars(0x441)));

        NamedEntityMap.put("sdot", new String(Character.toChars(0x22C5)));

        NamedEntityMap.put("sdotb", new String(Character.toChars(0x22A1)));

        NamedEntityMap.put("sdote", new String(Character.toChars(0x2A66)));

        NamedEntityMap.put("searhk", new String(Character.toChars(0x2925)));

        NamedEntityMap.put("seArr", new String(Character.toChars(0x21D8)));

        NamedEntityMap.put("searr", new String(Character.toChars(0x2198)));

        NamedEntityMap.put("searrow", new String(Character.toChars(0x2198)));

        // "sect" is put twice with 0xA7, which is 167.
        NamedEntityMap.put("sect", new String(Character.toChars(0xA7)));

        NamedEntityMap.put("sect", new String(Character.toChars(0xA7)));

        // 0x3B is decimal 59.
        NamedEntityMap.put("semi", new String(Character.toChars(0x3B)));

        NamedEntityMap.put("seswar", new String(Character.toChars(0x2929)));

        NamedEntityMap.put("setminus", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("setmn", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("sext", new String(Character.toChars(0x2736)));

        // 0x1D516 gives 0xD835, 0xDD16, and "sfr" gives 0xD835, 0xDD30.
        NamedEntityMap.put("Sfr", new String(Character.toChars(0x1D516)));

        NamedEntityMap.put("sfr", new String(Character.toChars(0x1D530)));

        NamedEntityMap.put("sfrown", new String(Character.toChars(0x2322)));

        NamedEntityMap.put("sharp", new String(Character.toChars(0x266F)));

        NamedEntityMap.put("SHCHcy", new String(Character.toChars(0x429)));

        NamedEntityMap.put("shchcy", new String(Character.toChars(0x449)));

        NamedEntityMap.put("SHcy", new String(Character.toChars(0x428)));

        NamedEntityMap.put("shcy", new String(Character.toChars(0x448)));

        NamedEntityMap.put("ShortDownArrow", new String(Character.toChars(0x2193)));

        NamedEntityMap.put("ShortLeftArrow", new String(Character.toChars(0x2190)));

        NamedEntityMap.put("shortmid", new String(Character.toChars(0x2223)));

        NamedEntityMap.put("shortparallel", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("ShortRightArrow", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("ShortUpArrow", new String(Character.toChars(0x2191)));

        // Put twice with 0xAD, which is 173.
        NamedEntityMap.put("shy", new String(Character.toChars(0xAD)));

        NamedEntityMap.put("shy", new String(Character.toChars(0xAD)));

        NamedEntityMap.put("Sigma", new String(Character.toChars(0x3A3)));

        NamedEntityMap.put("sigma", new String(Character.toChars(0x3C3)));

        NamedEntityMap.put("sigmaf", new String(Character.toChars(0x3C2)));

        NamedEntityMap.put("sigmav", new String(Character.toChars(0x3C2)));

        NamedEntityMap.put("sim", new String(Character.toChars(0x223C)));

        NamedEntityMap.put("simdot", new String(Character.toChars(0x2A6A)));

        NamedEntityMap.put("sime", new String(Character.toChars(0x2243)));

        NamedEntityMap.put("simeq", new String(Character.toChars(0x2243)));

        NamedEntityMap.put("simg", new String(Character.toChars(0x2A9E)));

        NamedEntityMap.put("simgE", new String(Character.toChars(0x2AA0)));

        NamedEntityMap.put("siml", new String(Character.toChars(0x2A9D)));

        NamedEntityMap.put("simlE", new String(Character.toChars(0x2A9F)));

        NamedEntityMap.put("simne", new String(Character.toChars(0x2246)));

        NamedEntityMap.put("simplus", new String(Character.toChars(0x2A24)));

        NamedEntityMap.put("simrarr", new String(Character.toChars(0x2972)));

        NamedEntityMap.put("slarr", new String(Character.toChars(0x2190)));

        NamedEntityMap.put("SmallCircle", new String(Character.toChars(0x2218)));

        NamedEntityMap.put("smallsetminus", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("smashp", new String(Character.toChars(0x2A33)));

        NamedEntityMap.put("smeparsl", new String(Character.toChars(0x29E4)));

        NamedEntityMap.put("smid", new String(Character.toChars(0x2223)));

        NamedEntityMap.put("smile", new String(Character.toChars(0x2323)));

        NamedEntityMap.put("smt", new String(Character.toChars(0x2AAA)));

        NamedEntityMap.put("smte", new String(Character.toChars(0x2AAC)));

        // This value pairs a base with 0xFE00, which is at or below 0xFFFF. It has two code points
        // and length 2. "sqcaps", "sqcups" and the "var…"/"vs…" entries use the
        // same second code point.
        NamedEntityMap.put("smtes", new String(new int[]{0x2AAC, 0xFE00}, 0, 2));

        NamedEntityMap.put("SOFTcy", new String(Character.toChars(0x42C)));

        NamedEntityMap.put("softcy", new String(Character.toChars(0x44C)));

        // 0x2F is decimal 47.
        NamedEntityMap.put("sol", new String(Character.toChars(0x2F)));

        NamedEntityMap.put("solb", new String(Character.toChars(0x29C4)));

        NamedEntityMap.put("solbar", new String(Character.toChars(0x233F)));

        // 0x1D54A gives 0xD835, 0xDD4A, and "sopf" gives 0xD835, 0xDD64.
        NamedEntityMap.put("Sopf", new String(Character.toChars(0x1D54A)));

        NamedEntityMap.put("sopf", new String(Character.toChars(0x1D564)));

        NamedEntityMap.put("spades", new String(Character.toChars(0x2660)));

        NamedEntityMap.put("spadesuit", new String(Character.toChars(0x2660)));

        NamedEntityMap.put("spar", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("sqcap", new String(Character.toChars(0x2293)));

        // The first code point equals "sqcap" and "SquareIntersection", followed by 0xFE00.
        // "sqcups" follows the same pattern with the value of "sqcup".
        NamedEntityMap.put("sqcaps", new String(new int[]{0x2293, 0xFE00}, 0, 2));

        NamedEntityMap.put("sqcup", new String(Character.toChars(0x2294)));

        NamedEntityMap.put("sqcups", new String(new int[]{0x2294, 0xFE00}, 0, 2));

        NamedEntityMap.put("Sqrt", new String(Character.toChars(0x221A)));

        NamedEntityMap.put("sqsub", new String(Character.toChars(0x228F)));

        NamedEntityMap.put("sqsube", new String(Character.toChars(0x2291)));

        NamedEntityMap.put("sqsubset", new String(Character.toChars(0x228F)));

        NamedEntityMap.put("sqsubseteq", new String(Character.toChars(0x2291)));

        NamedEntityMap.put("sqsup", new String(Character.toChars(0x2290)));

        NamedEntityMap.put("sqsupe", new String(Character.toChars(0x2292)));

        NamedEntityMap.put("sqsupset", new String(Character.toChars(0x2290)));

        NamedEntityMap.put("sqsupseteq", new String(Character.toChars(0x2292)));

        NamedEntityMap.put("squ", new String(Character.toChars(0x25A1)));

        NamedEntityMap.put("Square", new String(Character.toChars(0x25A1)));

        NamedEntityMap.put("square", new String(Character.toChars(0x25A1)));

        NamedEntityMap.put("SquareIntersection", new String(Character.toChars(0x2293)));

        NamedEntityMap.put("SquareSubset", new String(Character.toChars(0x228F)));

        NamedEntityMap.put("SquareSubsetEqual", new String(Character.toChars(0x2291)));

        NamedEntityMap.put("SquareSuperset", new String(Character.toChars(0x2290)));

        NamedEntityMap.put("SquareSupersetEqual", new String(Character.toChars(0x2292)));

        NamedEntityMap.put("SquareUnion", new String(Character.toChars(0x2294)));

        NamedEntityMap.put("squarf", new String(Character.toChars(0x25AA)));

        NamedEntityMap.put("squf", new String(Character.toChars(0x25AA)));

        NamedEntityMap.put("srarr", new String(Character.toChars(0x2192)));

        // 0x1D4AE gives 0xD835, 0xDCAE.
        NamedEntityMap.put("Sscr", new String(Character.toChars(0x1D4AE)));

        NamedEntityMap.put("sscr", new String(Character.toChars(0x1D4C8)));

        NamedEntityMap.put("ssetmn", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("ssmile", new String(Character.toChars(0x2323)));

        NamedEntityMap.put("sstarf", new String(Character.toChars(0x22C6)));

        NamedEntityMap.put("Star", new String(Character.toChars(0x22C6)));

        NamedEntityMap.put("star", new String(Character.toChars(0x2606)));

        NamedEntityMap.put("starf", new String(Character.toChars(0x2605)));

        NamedEntityMap.put("straightepsilon", new String(Character.toChars(0x3F5)));

        NamedEntityMap.put("straightphi", new String(Character.toChars(0x3D5)));

        // 0xAF is the value of "macr" in initPart1.
        NamedEntityMap.put("strns", new String(Character.toChars(0xAF)));

        NamedEntityMap.put("Sub", new String(Character.toChars(0x22D0)));

        NamedEntityMap.put("sub", new String(Character.toChars(0x2282)));

        NamedEntityMap.put("subdot", new String(Character.toChars(0x2ABD)));

        NamedEntityMap.put("subE", new String(Character.toChars(0x2AC5)));

        NamedEntityMap.put("sube", new String(Character.toChars(0x2286)));

        NamedEntityMap.put("subedot", new String(Character.toChars(0x2AC3)));

        NamedEntityMap.put("submult", new String(Character.toChars(0x2AC1)));

        NamedEntityMap.put("subnE", new String(Character.toChars(0x2ACB)));

        NamedEntityMap.put("subne", new String(Character.toChars(0x228A)));

        NamedEntityMap.put("subplus", new String(Character.toChars(0x2ABF)));

        NamedEntityMap.put("subrarr", new String(Character.toChars(0x2979)));

        NamedEntityMap.put("Subset", new String(Character.toChars(0x22D0)));

        NamedEntityMap.put("subset", new String(Character.toChars(0x2282)));

        NamedEntityMap.put("subseteq", new String(Character.toChars(0x2286)));

        NamedEntityMap.put("subseteqq", new String(Character.toChars(0x2AC5)));

        NamedEntityMap.put("SubsetEqual", new String(Character.toChars(0x2286)));

        NamedEntityMap.put("subsetneq", new String(Character.toChars(0x228A)));

        NamedEntityMap.put("subsetneqq", new String(Character.toChars(0x2ACB)));

        NamedEntityMap.put("subsim", new String(Character.toChars(0x2AC7)));

        NamedEntityMap.put("subsub", new String(Character.toChars(0x2AD5)));

        NamedEntityMap.put("subsup", new String(Character.toChars(0x2AD3)));

        NamedEntityMap.put("succ", new String(Character.toChars(0x227B)));

        NamedEntityMap.put("succapprox", new String(Character.toChars(0x2AB8)));

        NamedEntityMap.put("succcurlyeq", new String(Character.toChars(0x227D)));

        NamedEntityMap.put("Succeeds", new String(Character.toChars(0x227B)));

        NamedEntityMap.put("SucceedsEqual", new String(Character.toChars(0x2AB0)));

        NamedEntityMap.put("SucceedsSlantEqual", new String(Character.toChars(0x227D)));

        NamedEntityMap.put("SucceedsTilde", new String(Character.toChars(0x227F)));

        NamedEntityMap.put("succeq", new String(Character.toChars(0x2AB0)));

        NamedEntityMap.put("succnapprox", new String(Character.toChars(0x2ABA)));

        NamedEntityMap.put("succneqq", new String(Character.toChars(0x2AB6)));

        NamedEntityMap.put("succnsim", new String(Character.toChars(0x22E9)));

        NamedEntityMap.put("succsim", new String(Character.toChars(0x227F)));

        NamedEntityMap.put("SuchThat", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("Sum", new String(Character.toChars(0x2211)));

        NamedEntityMap.put("sum", new String(Character.toChars(0x2211)));

        NamedEntityMap.put("sung", new String(Character.toChars(0x266A)));

        NamedEntityMap.put("Sup", new String(Character.toChars(0x22D1)));

        NamedEntityMap.put("sup", new String(Character.toChars(0x2283)));

        // Digits in keys again: "sup1", "sup2" and "sup3" are each put twice and are separate from
        // "sup", which holds 0x2283.
        NamedEntityMap.put("sup1", new String(Character.toChars(0xB9)));

        NamedEntityMap.put("sup1", new String(Character.toChars(0xB9)));

        NamedEntityMap.put("sup2", new String(Character.toChars(0xB2)));

        NamedEntityMap.put("sup2", new String(Character.toChars(0xB2)));

        NamedEntityMap.put("sup3", new String(Character.toChars(0xB3)));

        NamedEntityMap.put("sup3", new String(Character.toChars(0xB3)));

        NamedEntityMap.put("supdot", new String(Character.toChars(0x2ABE)));

        NamedEntityMap.put("supdsub", new String(Character.toChars(0x2AD8)));

        NamedEntityMap.put("supE", new String(Character.toChars(0x2AC6)));

        NamedEntityMap.put("supe", new String(Character.toChars(0x2287)));

        NamedEntityMap.put("supedot", new String(Character.toChars(0x2AC4)));

        NamedEntityMap.put("Superset", new String(Character.toChars(0x2283)));

        NamedEntityMap.put("SupersetEqual", new String(Character.toChars(0x2287)));

        NamedEntityMap.put("suphsol", new String(Character.toChars(0x27C9)));

        NamedEntityMap.put("suphsub", new String(Character.toChars(0x2AD7)));

        NamedEntityMap.put("suplarr", new String(Character.toChars(0x297B)));

        NamedEntityMap.put("supmult", new String(Character.toChars(0x2AC2)));

        NamedEntityMap.put("supnE", new String(Character.toChars(0x2ACC)));

        NamedEntityMap.put("supne", new String(Character.toChars(0x228B)));

        NamedEntityMap.put("supplus", new String(Character.toChars(0x2AC0)));

        NamedEntityMap.put("Supset", new String(Character.toChars(0x22D1)));

        NamedEntityMap.put("supset", new String(Character.toChars(0x2283)));

        NamedEntityMap.put("supseteq", new String(Character.toChars(0x2287)));

        NamedEntityMap.put("supseteqq", new String(Character.toChars(0x2AC6)));

        NamedEntityMap.put("supsetneq", new String(Character.toChars(0x228B)));

        NamedEntityMap.put("supsetneqq", new String(Character.toChars(0x2ACC)));

        NamedEntityMap.put("supsim", new String(Character.toChars(0x2AC8)));

        NamedEntityMap.put("supsub", new String(Character.toChars(0x2AD4)));

        NamedEntityMap.put("supsup", new String(Character.toChars(0x2AD6)));

        NamedEntityMap.put("swarhk", new String(Character.toChars(0x2926)));

        NamedEntityMap.put("swArr", new String(Character.toChars(0x21D9)));

        NamedEntityMap.put("swarr", new String(Character.toChars(0x2199)));

        NamedEntityMap.put("swarrow", new String(Character.toChars(0x2199)));

        NamedEntityMap.put("swnwar", new String(Character.toChars(0x292A)));

        // Put twice with 0xDF, which is 223.
        NamedEntityMap.put("szlig", new String(Character.toChars(0xDF)));

        NamedEntityMap.put("szlig", new String(Character.toChars(0xDF)));

        // This is a single control char below 0x20, like "NewLine".
        NamedEntityMap.put("Tab", new String(Character.toChars(0x9)));

        NamedEntityMap.put("target", new String(Character.toChars(0x2316)));

        NamedEntityMap.put("Tau", new String(Character.toChars(0x3A4)));

        NamedEntityMap.put("tau", new String(Character.toChars(0x3C4)));

        NamedEntityMap.put("tbrk", new String(Character.toChars(0x23B4)));

        NamedEntityMap.put("Tcaron", new String(Character.toChars(0x164)));

        NamedEntityMap.put("tcaron", new String(Character.toChars(0x165)));

        NamedEntityMap.put("Tcedil", new String(Character.toChars(0x162)));

        NamedEntityMap.put("tcedil", new String(Character.toChars(0x163)));

        NamedEntityMap.put("Tcy", new String(Character.toChars(0x422)));

        NamedEntityMap.put("tcy", new String(Character.toChars(0x442)));

        NamedEntityMap.put("tdot", new String(Character.toChars(0x20DB)));

        NamedEntityMap.put("telrec", new String(Character.toChars(0x2315)));

        // 0x1D517 gives 0xD835, 0xDD17, and "tfr" gives 0xD835, 0xDD31.
        NamedEntityMap.put("Tfr", new String(Character.toChars(0x1D517)));

        NamedEntityMap.put("tfr", new String(Character.toChars(0x1D531)));

        NamedEntityMap.put("there4", new String(Character.toChars(0x2234)));

        NamedEntityMap.put("Therefore", new String(Character.toChars(0x2234)));

        NamedEntityMap.put("therefore", new String(Character.toChars(0x2234)));

        NamedEntityMap.put("Theta", new String(Character.toChars(0x398)));

        NamedEntityMap.put("theta", new String(Character.toChars(0x3B8)));

        NamedEntityMap.put("thetasym", new String(Character.toChars(0x3D1)));

        NamedEntityMap.put("thetav", new String(Character.toChars(0x3D1)));

        NamedEntityMap.put("thickapprox", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("thicksim", new String(Character.toChars(0x223C)));

        // Built from two code points, 0x205F and 0x200A. The first equals the value of
        // "MediumSpace" and the second equals "hairsp" and "VeryThinSpace".
        NamedEntityMap.put("ThickSpace", new String(new int[]{0x205F, 0x200A}, 0, 2));

        NamedEntityMap.put("thinsp", new String(Character.toChars(0x2009)));

        NamedEntityMap.put("ThinSpace", new String(Character.toChars(0x2009)));

        NamedEntityMap.put("thkap", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("thksim", new String(Character.toChars(0x223C)));

        // "THORN" and "thorn" are each put twice, with values 0xDE and 0xFE, 0x20 apart.
        NamedEntityMap.put("THORN", new String(Character.toChars(0xDE)));

        NamedEntityMap.put("THORN", new String(Character.toChars(0xDE)));

        NamedEntityMap.put("thorn", new String(Character.toChars(0xFE)));

        NamedEntityMap.put("thorn", new String(Character.toChars(0xFE)));

        NamedEntityMap.put("Tilde", new String(Character.toChars(0x223C)));

        NamedEntityMap.put("tilde", new String(Character.toChars(0x2DC)));

        NamedEntityMap.put("TildeEqual", new String(Character.toChars(0x2243)));

        NamedEntityMap.put("TildeFullEqual", new String(Character.toChars(0x2245)));

        NamedEntityMap.put("TildeTilde", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("times", new String(Character.toChars(0xD7)));

        NamedEntityMap.put("times", new String(Character.toChars(0xD7)));

        NamedEntityMap.put("timesb", new String(Character.toChars(0x22A0)));

        NamedEntityMap.put("timesbar", new String(Character.toChars(0x2A31)));

        NamedEntityMap.put("timesd", new String(Character.toChars(0x2A30)));

        NamedEntityMap.put("tint", new String(Character.toChars(0x222D)));

        NamedEntityMap.put("toea", new String(Character.toChars(0x2928)));

        NamedEntityMap.put("top", new String(Character.toChars(0x22A4)));

        NamedEntityMap.put("topbot", new String(Character.toChars(0x2336)));

        NamedEntityMap.put("topcir", new String(Character.toChars(0x2AF1)));

        // 0x1D54B gives 0xD835, 0xDD4B, and "topf" gives 0xD835, 0xDD65.
        NamedEntityMap.put("Topf", new String(Character.toChars(0x1D54B)));

        NamedEntityMap.put("topf", new String(Character.toChars(0x1D565)));

        NamedEntityMap.put("topfork", new String(Character.toChars(0x2ADA)));

        NamedEntityMap.put("tosa", new String(Character.toChars(0x2929)));

        NamedEntityMap.put("tprime", new String(Character.toChars(0x2034)));

        // "TRADE" and "trade" are separate keys holding equal values of 0x2122. Each is put only
        // once.
        NamedEntityMap.put("TRADE", new String(Character.toChars(0x2122)));

        NamedEntityMap.put("trade", new String(Character.toChars(0x2122)));

        NamedEntityMap.put("triangle", new String(Character.toChars(0x25B5)));

        NamedEntityMap.put("triangledown", new String(Character.toChars(0x25BF)));

        NamedEntityMap.put("triangleleft", new String(Character.toChars(0x25C3)));

        NamedEntityMap.put("trianglelefteq", new String(Character.toChars(0x22B4)));

        NamedEntityMap.put("triangleq", new String(Character.toChars(0x225C)));

        NamedEntityMap.put("triangleright", new String(Character.toChars(0x25B9)));

        NamedEntityMap.put("trianglerighteq", new String(Character.toChars(0x22B5)));

        NamedEntityMap.put("tridot", new String(Character.toChars(0x25EC)));

        NamedEntityMap.put("trie", new String(Character.toChars(0x225C)));

        NamedEntityMap.put("triminus", new String(Character.toChars(0x2A3A)));

        NamedEntityMap.put("TripleDot", new String(Character.toChars(0x20DB)));

        NamedEntityMap.put("triplus", new String(Character.toChars(0x2A39)));

        NamedEntityMap.put("trisb", new String(Character.toChars(0x29CD)));

        NamedEntityMap.put("tritime", new String(Character.toChars(0x2A3B)));

        NamedEntityMap.put("trpezium", new String(Character.toChars(0x23E2)));

        // 0x1D4AF gives 0xD835, 0xDCAF, and "tscr" gives 0xD835, 0xDCC9.
        NamedEntityMap.put("Tscr", new String(Character.toChars(0x1D4AF)));

        NamedEntityMap.put("tscr", new String(Character.toChars(0x1D4C9)));

        NamedEntityMap.put("TScy", new String(Character.toChars(0x426)));

        NamedEntityMap.put("tscy", new String(Character.toChars(0x446)));

        NamedEntityMap.put("TSHcy", new String(Character.toChars(0x40B)));

        NamedEntityMap.put("tshcy", new String(Character.toChars(0x45B)));

        NamedEntityMap.put("Tstrok", new String(Character.toChars(0x166)));

        NamedEntityMap.put("tstrok", new String(Character.toChars(0x167)));

        NamedEntityMap.put("twixt", new String(Character.toChars(0x226C)));

        NamedEntityMap.put("twoheadleftarrow", new String(Character.toChars(0x219E)));

        NamedEntityMap.put("twoheadrightarrow", new String(Character.toChars(0x21A0)));

        NamedEntityMap.put("Uacute", new String(Character.toChars(0xDA)));

        NamedEntityMap.put("Uacute", new String(Character.toChars(0xDA)));

        NamedEntityMap.put("uacute", new String(Character.toChars(0xFA)));

        NamedEntityMap.put("uacute", new String(Character.toChars(0xFA)));

        NamedEntityMap.put("Uarr", new String(Character.toChars(0x219F)));

        NamedEntityMap.put("uArr", new String(Character.toChars(0x21D1)));

        NamedEntityMap.put("uarr", new String(Character.toChars(0x2191)));

        NamedEntityMap.put("Uarrocir", new String(Character.toChars(0x2949)));

        NamedEntityMap.put("Ubrcy", new String(Character.toChars(0x40E)));

        NamedEntityMap.put("ubrcy", new String(Character.toChars(0x45E)));

        NamedEntityMap.put("Ubreve", new String(Character.toChars(0x16C)));

        NamedEntityMap.put("ubreve", new String(Character.toChars(0x16D)));

        NamedEntityMap.put("Ucirc", new String(Character.toChars(0xDB)));

        NamedEntityMap.put("Ucirc", new String(Character.toChars(0xDB)));

        NamedEntityMap.put("ucirc", new String(Character.toChars(0xFB)));

        NamedEntityMap.put("ucirc", new String(Character.toChars(0xFB)));

        NamedEntityMap.put("Ucy", new String(Character.toChars(0x423)));

        NamedEntityMap.put("ucy", new String(Character.toChars(0x443)));

        NamedEntityMap.put("udarr", new String(Character.toChars(0x21C5)));

        NamedEntityMap.put("Udblac", new String(Character.toChars(0x170)));

        NamedEntityMap.put("udblac", new String(Character.toChars(0x171)));

        NamedEntityMap.put("udhar", new String(Character.toChars(0x296E)));

        NamedEntityMap.put("ufisht", new String(Character.toChars(0x297E)));

        // 0x1D518 gives 0xD835, 0xDD18, and "ufr" gives 0xD835, 0xDD32.
        NamedEntityMap.put("Ufr", new String(Character.toChars(0x1D518)));

        NamedEntityMap.put("ufr", new String(Character.toChars(0x1D532)));

        NamedEntityMap.put("Ugrave", new String(Character.toChars(0xD9)));

        NamedEntityMap.put("Ugrave", new String(Character.toChars(0xD9)));

        NamedEntityMap.put("ugrave", new String(Character.toChars(0xF9)));

        NamedEntityMap.put("ugrave", new String(Character.toChars(0xF9)));

        NamedEntityMap.put("uHar", new String(Character.toChars(0x2963)));

        NamedEntityMap.put("uharl", new String(Character.toChars(0x21BF)));

        NamedEntityMap.put("uharr", new String(Character.toChars(0x21BE)));

        NamedEntityMap.put("uhblk", new String(Character.toChars(0x2580)));

        NamedEntityMap.put("ulcorn", new String(Character.toChars(0x231C)));

        NamedEntityMap.put("ulcorner", new String(Character.toChars(0x231C)));

        NamedEntityMap.put("ulcrop", new String(Character.toChars(0x230F)));

        NamedEntityMap.put("ultri", new String(Character.toChars(0x25F8)));

        NamedEntityMap.put("Umacr", new String(Character.toChars(0x16A)));

        NamedEntityMap.put("umacr", new String(Character.toChars(0x16B)));

        NamedEntityMap.put("uml", new String(Character.toChars(0xA8)));

        NamedEntityMap.put("uml", new String(Character.toChars(0xA8)));

        NamedEntityMap.put("UnderBar", new String(Character.toChars(0x5F)));

        NamedEntityMap.put("UnderBrace", new String(Character.toChars(0x23DF)));

        NamedEntityMap.put("UnderBracket", new String(Character.toChars(0x23B5)));

        NamedEntityMap.put("UnderParenthesis", new String(Character.toChars(0x23DD)));

        NamedEntityMap.put("Union", new String(Character.toChars(0x22C3)));

        NamedEntityMap.put("UnionPlus", new String(Character.toChars(0x228E)));

        NamedEntityMap.put("Uogon", new String(Character.toChars(0x172)));

        NamedEntityMap.put("uogon", new String(Character.toChars(0x173)));

        // 0x1D54C gives 0xD835, 0xDD4C, and "uopf" gives 0xD835, 0xDD66.
        NamedEntityMap.put("Uopf", new String(Character.toChars(0x1D54C)));

        NamedEntityMap.put("uopf", new String(Character.toChars(0x1D566)));

        NamedEntityMap.put("UpArrow", new String(Character.toChars(0x2191)));

        NamedEntityMap.put("Uparrow", new String(Character.toChars(0x21D1)));

        NamedEntityMap.put("uparrow", new String(Character.toChars(0x2191)));

        NamedEntityMap.put("UpArrowBar", new String(Character.toChars(0x2912)));

        NamedEntityMap.put("UpArrowDownArrow", new String(Character.toChars(0x21C5)));

        NamedEntityMap.put("UpDownArrow", new String(Character.toChars(0x2195)));

        NamedEntityMap.put("Updownarrow", new String(Character.toChars(0x21D5)));

        NamedEntityMap.put("updownarrow", new String(Character.toChars(0x2195)));

        NamedEntityMap.put("UpEquilibrium", new String(Character.toChars(0x296E)));

        NamedEntityMap.put("upharpoonleft", new String(Character.toChars(0x21BF)));

        NamedEntityMap.put("upharpoonright", new String(Character.toChars(0x21BE)));

        NamedEntityMap.put("uplus", new String(Character.toChars(0x228E)));

        NamedEntityMap.put("UpperLeftArrow", new String(Character.toChars(0x2196)));

        NamedEntityMap.put("UpperRightArrow", new String(Character.toChars(0x2197)));

        NamedEntityMap.put("Upsi", new String(Character.toChars(0x3D2)));

        NamedEntityMap.put("upsi", new String(Character.toChars(0x3C5)));

        NamedEntityMap.put("upsih", new String(Character.toChars(0x3D2)));

        NamedEntityMap.put("Upsilon", new String(Character.toChars(0x3A5)));

        NamedEntityMap.put("upsilon", new String(Character.toChars(0x3C5)));

        NamedEntityMap.put("UpTee", new String(Character.toChars(0x22A5)));

        NamedEntityMap.put("UpTeeArrow", new String(Character.toChars(0x21A5)));

        NamedEntityMap.put("upuparrows", new String(Character.toChars(0x21C8)));

        NamedEntityMap.put("urcorn", new String(Character.toChars(0x231D)));

        NamedEntityMap.put("urcorner", new String(Character.toChars(0x231D)));

        NamedEntityMap.put("urcrop", new String(Character.toChars(0x230E)));

        NamedEntityMap.put("Uring", new String(Character.toChars(0x16E)));

        NamedEntityMap.put("uring", new String(Character.toChars(0x16F)));

        NamedEntityMap.put("urtri", new String(Character.toChars(0x25F9)));

        // 0x1D4B0 gives 0xD835, 0xDCB0.
        NamedEntityMap.put("Uscr", new String(Character.toChars(0x1D4B0)));

        NamedEntityMap.put("uscr", new String(Character.toChars(0x1D4CA)));

        NamedEntityMap.put("utdot", new String(Character.toChars(0x22F0)));

        NamedEntityMap.put("Utilde", new String(Character.toChars(0x168)));

        NamedEntityMap.put("utilde", new String(Character.toChars(0x169)));

        NamedEntityMap.put("utri", new String(Character.toChars(0x25B5)));

        NamedEntityMap.put("utrif", new String(Character.toChars(0x25B4)));

        NamedEntityMap.put("uuarr", new String(Character.toChars(0x21C8)));

        // "Uuml" and "uuml" are each put twice, with values 0xDC and 0xFC, 0x20 apart.
        NamedEntityMap.put("Uuml", new String(Character.toChars(0xDC)));

        NamedEntityMap.put("Uuml", new String(Character.toChars(0xDC)));

        NamedEntityMap.put("uuml", new String(Character.toChars(0xFC)));

        NamedEntityMap.put("uuml", new String(Character.toChars(0xFC)));

        NamedEntityMap.put("uwangle", new String(Character.toChars(0x29A7)));

        NamedEntityMap.put("vangrt", new String(Character.toChars(0x299C)));

        NamedEntityMap.put("varepsilon", new String(Character.toChars(0x3F5)));

        NamedEntityMap.put("varkappa", new String(Character.toChars(0x3F0)));

        NamedEntityMap.put("varnothing", new String(Character.toChars(0x2205)));

        NamedEntityMap.put("varphi", new String(Character.toChars(0x3D5)));

        NamedEntityMap.put("varpi", new String(Character.toChars(0x3D6)));

        NamedEntityMap.put("varpropto", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("vArr", new String(Character.toChars(0x21D5)));

        NamedEntityMap.put("varr", new String(Character.toChars(0x2195)));

        NamedEntityMap.put("varrho", new String(Character.toChars(0x3F1)));

        NamedEntityMap.put("varsigma", new String(Character.toChars(0x3C2)));

        // "varsubsetneq" and "vsubne" hold equal two-code-point values. The same
        // applies to "varsubsetneqq" and "vsubnE", "varsupsetneq" and "vsupne", and
        // "varsupsetneqq" and "vsupnE".
        NamedEntityMap.put("varsubsetneq", new String(new int[]{0x228A, 0xFE00}, 0, 2));

        // The first code point equals "subnE" and "subsetneqq", followed by 0xFE00. "vsubnE" below
        // holds an equal value.
        NamedEntityMap.put("varsubsetneqq", new String(new int[]{0x2ACB, 0xFE00}, 0, 2));

        NamedEntityMap.put("varsupsetneq", new String(new int[]{0x228B, 0xFE00}, 0, 2));

        NamedEntityMap.put("varsupsetneqq", new String(new int[]{0x2ACC, 0xFE00}, 0, 2));

        NamedEntityMap.put("vartheta", new String(Character.toChars(0x3D1)));

        NamedEntityMap.put("vartriangleleft", new String(Character.toChars(0x22B2)));

        NamedEntityMap.put("vartriangleright", new String(Character.toChars(0x22B3)));

        NamedEntityMap.put("Vbar", new String(Character.toChars(0x2AEB)));

        NamedEntityMap.put("vBar", new String(Character.toChars(0x2AE8)));

        NamedEntityMap.put("vBarv", new String(Character.toChars(0x2AE9)));

        NamedEntityMap.put("Vcy", new String(Character.toChars(0x412)));

        NamedEntityMap.put("vcy", new String(Character.toChars(0x432)));

        NamedEntityMap.put("VDash", new String(Character.toChars(0x22AB)));

        NamedEntityMap.put("Vdash", new String(Character.toChars(0x22A9)));

        NamedEntityMap.put("vDash", new String(Character.toChars(0x22A8)));

        NamedEntityMap.put("vdash", new String(Character.toChars(0x22A2)));

        NamedEntityMap.put("Vdashl", new String(Character.toChars(0x2AE6)));

        NamedEntityMap.put("Vee", new String(Character.toChars(0x22C1)));

        NamedEntityMap.put("vee", new String(Character.toChars(0x2228)));

        NamedEntityMap.put("veebar", new String(Character.toChars(0x22BB)));

        NamedEntityMap.put("veeeq", new String(Character.toChars(0x225A)));

        NamedEntityMap.put("vellip", new String(Character.toChars(0x22EE)));

        NamedEntityMap.put("Verbar", new String(Character.toChars(0x2016)));

        // 0x7C is decimal 124, shared with "vert" and "VerticalLine".
        NamedEntityMap.put("verbar", new String(Character.toChars(0x7C)));

        NamedEntityMap.put("Vert", new String(Character.toChars(0x2016)));

        NamedEntityMap.put("vert", new String(Character.toChars(0x7C)));

        NamedEntityMap.put("VerticalBar", new String(Character.toChars(0x2223)));

        NamedEntityMap.put("VerticalLine", new String(Character.toChars(0x7C)));

        NamedEntityMap.put("VerticalSeparator", new String(Character.toChars(0x2758)));

        NamedEntityMap.put("VerticalTilde", new String(Character.toChars(0x2240)));

        NamedEntityMap.put("VeryThinSpace", new String(Character.toChars(0x200A)));

        // 0x1D519 gives 0xD835, 0xDD19, and "vfr" gives 0xD835, 0xDD33.
        NamedEntityMap.put("Vfr", new String(Character.toChars(0x1D519)));

        NamedEntityMap.put("vfr", new String(Character.toChars(0x1D533)));

        NamedEntityMap.put("vltri", new String(Character.toChars(0x22B2)));

        // The first code point equals "sub" and "subset", followed by 0x20D2.
        NamedEntityMap.put("vnsub", new String(new int[]{0x2282, 0x20D2}, 0, 2));

        NamedEntityMap.put("vnsup", new String(new int[]{0x2283, 0x20D2}, 0, 2));

        // 0x1D54D gives 0xD835, 0xDD4D, and "vopf" gives 0xD835, 0xDD67.
        NamedEntityMap.put("Vopf", new String(Character.toChars(0x1D54D)));

        NamedEntityMap.put("vopf", new String(Character.toChars(0x1D567)));

        NamedEntityMap.put("vprop", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("vrtri", new String(Character.toChars(0x22B3)));

        // 0x1D4B1 gives 0xD835, 0xDCB1.
        NamedEntityMap.put("Vscr", new String(Character.toChars(0x1D4B1)));

        NamedEntityMap.put("vscr", new String(Character.toChars(0x1D4CB)));

        NamedEntityMap.put("vsubnE", new String(new int[]{0x2ACB, 0xFE00}, 0, 2));

        NamedEntityMap.put("vsubne", new String(new int[]{0x228A, 0xFE00}, 0, 2));

        NamedEntityMap.put("vsupnE", new String(new int[]{0x2ACC, 0xFE00}, 0, 2));

        NamedEntityMap.put("vsupne", new String(new int[]{0x228B, 0xFE00}, 0, 2));

        NamedEntityMap.put("Vvdash", new String(Character.toChars(0x22AA)));

        NamedEntityMap.put("vzigzag", new String(Character.toChars(0x299A)));

        NamedEntityMap.put("Wcirc", new String(Character.toChars(0x174)));

        NamedEntityMap.put("wcirc", new String(Character.toChars(0x175)));

        NamedEntityMap.put("wedbar", new String(Character.toChars(0x2A5F)));

        NamedEntityMap.put("Wedge", new String(Character.toChars(0x22C0)));

        NamedEntityMap.put("wedge", new String(Character.toChars(0x2227)));

        NamedEntityMap.put("wedgeq", new String(Character.toChars(0x2259)));

        NamedEntityMap.put("weierp", new String(Character.toChars(0x2118)));

        // 0x1D51A gives 0xD835, 0xDD1A, and "wfr" gives 0xD835, 0xDD34.
        NamedEntityMap.put("Wfr", new String(Character.toChars(0x1D51A)));

        NamedEntityMap.put("wfr", new String(Character.toChars(0x1D534)));

        // 0x1D54E gives 0xD835, 0xDD4E.
        NamedEntityMap.put("Wopf", new String(Character.toChars(0x1D54E)));

        NamedEntityMap.put("wopf", new String(Character.toChars(0x1D568)));

        NamedEntityMap.put("wp", new String(Character.toChars(0x2118)));

        NamedEntityMap.put("wr", new String(Character.toChars(0x2240)));

        NamedEntityMap.put("wreath", new String(Character.toChars(0x2240)));

        // 0x1D4B2 gives 0xD835, 0xDCB2.
        NamedEntityMap.put("Wscr", new String(Character.toChars(0x1D4B2)));

        NamedEntityMap.put("wscr", new String(Character.toChars(0x1D4CC)));

        NamedEntityMap.put("xcap", new String(Character.toChars(0x22C2)));

        NamedEntityMap.put("xcirc", new String(Character.toChars(0x25EF)));

        NamedEntityMap.put("xcup", new String(Character.toChars(0x22C3)));

        NamedEntityMap.put("xdtri", new String(Character.toChars(0x25BD)));

        // 0x1D51B gives 0xD835, 0xDD1B, and "xfr" gives 0xD835, 0xDD35.
        NamedEntityMap.put("Xfr", new String(Character.toChars(0x1D51B)));

        NamedEntityMap.put("xfr", new String(Character.toChars(0x1D535)));

        NamedEntityMap.put("xhArr", new String(Character.toChars(0x27FA)));

        NamedEntityMap.put("xharr", new String(Character.toChars(0x27F7)));

        NamedEntityMap.put("Xi", new String(Character.toChars(0x39E)));

        NamedEntityMap.put("xi", new String(Character.toChars(0x3BE)));

        NamedEntityMap.put("xlArr", new String(Character.toChars(0x27F8)));

        NamedEntityMap.put("xlarr", new String(Character.toChars(0x27F5)));

        NamedEntityMap.put("xmap", new String(Character.toChars(0x27FC)));

        NamedEntityMap.put("xnis", new String(Character.toChars(0x22FB)));

        NamedEntityMap.put("xodot", new String(Character.toChars(0x2A00)));

        // 0x1D54F gives 0xD835, 0xDD4F.
        NamedEntityMap.put("Xopf", new String(Character.toChars(0x1D54F)));

        NamedEntityMap.put("xopf", new String(Character.toChars(0x1D569)));

        NamedEntityMap.put("xoplus", new String(Character.toChars(0x2A01)));

        NamedEntityMap.put("xotime", new String(Character.toChars(0x2A02)));

        NamedEntityMap.put("xrArr", new String(Character.toChars(0x27F9)));

        NamedEntityMap.put("xrarr", new String(Character.toChars(0x27F6)));

        // 0x1D4B3 gives 0xD835, 0xDCB3.
        NamedEntityMap.put("Xscr", new String(Character.toChars(0x1D4B3)));

        NamedEntityMap.put("xscr", new String(Character.toChars(0x1D4CD)));

        NamedEntityMap.put("xsqcup", new String(Character.toChars(0x2A06)));

        NamedEntityMap.put("xuplus", new String(Character.toChars(0x2A04)));

        NamedEntityMap.put("xutri", new String(Character.toChars(0x25B3)));

        NamedEntityMap.put("xvee", new String(Character.toChars(0x22C1)));

        NamedEntityMap.put("xwedge", new String(Character.toChars(0x22C0)));

        NamedEntityMap.put("Yacute", new String(Character.toChars(0xDD)));

        NamedEntityMap.put("Yacute", new String(Character.toChars(0xDD)));

        NamedEntityMap.put("yacute", new String(Character.toChars(0xFD)));

        NamedEntityMap.put("yacute", new String(Character.toChars(0xFD)));

        NamedEntityMap.put("YAcy", new String(Character.toChars(0x42F)));

        NamedEntityMap.put("yacy", new String(Character.toChars(0x44F)));

        NamedEntityMap.put("Ycirc", new String(Character.toChars(0x176)));

        NamedEntityMap.put("ycirc", new String(Character.toChars(0x177)));

        NamedEntityMap.put("Ycy", new String(Character.toChars(0x42B)));

        NamedEntityMap.put("ycy", new String(Character.toChars(0x44B)));

        // "yen" is put twice with 0xA5, which is 165.
        NamedEntityMap.put("yen", new String(Character.toChars(0xA5)));

        NamedEntityMap.put("yen", new String(Character.toChars(0xA5)));

        // 0x1D51C gives 0xD835, 0xDD1C, and "yfr" gives 0xD835, 0xDD36.
        NamedEntityMap.put("Yfr", new String(Character.toChars(0x1D51C)));

        NamedEntityMap.put("yfr", new String(Character.toChars(0x1D536)));

        NamedEntityMap.put("YIcy", new String(Character.toChars(0x407)));

        NamedEntityMap.put("yicy", new String(Character.toChars(0x457)));

        // 0x1D550 gives 0xD835, 0xDD50, and "yopf" gives 0xD835, 0xDD6A.
        NamedEntityMap.put("Yopf", new String(Character.toChars(0x1D550)));

        NamedEntityMap.put("yopf", new String(Character.toChars(0x1D56A)));

        // 0x1D4B4 gives 0xD835, 0xDCB4.
        NamedEntityMap.put("Yscr", new String(Character.toChars(0x1D4B4)));

        NamedEntityMap.put("yscr", new String(Character.toChars(0x1D4CE)));

        NamedEntityMap.put("YUcy", new String(Character.toChars(0x42E)));

        NamedEntityMap.put("yucy", new String(Character.toChars(0x44E)));

        // "Yuml" is put once with 0x178, while "yuml" is put twice with 0xFF. This pair is not
        // 0x20 apart as most accented pairs are.
        NamedEntityMap.put("Yuml", new String(Character.toChars(0x178)));

        NamedEntityMap.put("yuml", new String(Character.toChars(0xFF)));

        NamedEntityMap.put("yuml", new String(Character.toChars(0xFF)));

        NamedEntityMap.put("Zacute", new String(Character.toChars(0x179)));

        NamedEntityMap.put("zacute", new String(Character.toChars(0x17A)));

        NamedEntityMap.put("Zcaron", new String(Character.toChars(0x17D)));

        NamedEntityMap.put("zcaron", new String(Character.toChars(0x17E)));

        NamedEntityMap.put("Zcy", new String(Character.toChars(0x417)));

        NamedEntityMap.put("zcy", new String(Character.toChars(0x437)));

        NamedEntityMap.put("Zdot", new String(Character.toChars(0x17B)));

        NamedEntityMap.put("zdot", new String(Character.toChars(0x17C)));

        // "zeetrf" and "Zfr" are one char each with equal values, while "zfr"
        // is a surrogate pair.
        NamedEntityMap.put("zeetrf", new String(Character.toChars(0x2128)));

        // This key shares its value with the four "Negative…Space" names.
        NamedEntityMap.put("ZeroWidthSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("Zeta", new String(Character.toChars(0x396)));

        NamedEntityMap.put("zeta", new String(Character.toChars(0x3B6)));

        NamedEntityMap.put("Zfr", new String(Character.toChars(0x2128)));

        // 0x1D537 gives 0xD835, 0xDD37.
        NamedEntityMap.put("zfr", new String(Character.toChars(0x1D537)));

        NamedEntityMap.put("ZHcy", new String(Character.toChars(0x416)));

        NamedEntityMap.put("zhcy", new String(Character.toChars(0x436)));

        NamedEntityMap.put("zigrarr", new String(Character.toChars(0x21DD)));

        // 0x2124 is also the value of "integers", one char in both cases.
        NamedEntityMap.put("Zopf", new String(Character.toChars(0x2124)));

        NamedEntityMap.put("zopf", new String(Character.toChars(0x1D56B)));

        // 0x1D4B5 gives 0xD835, 0xDCB5.
        NamedEntityMap.put("Zscr", new String(Character.toChars(0x1D4B5)));

        // 0x1D4CF becomes 0xD835 0xDCCF, since 0xD4CF has low ten bits 0xCF. 0x1D56B ("zopf")
        // is the largest supplementary value here and becomes 0xD835 0xDD6B.
        NamedEntityMap.put("zscr", new String(Character.toChars(0x1D4CF)));

        // 0x200D is one above "zwnj" and two above "ZeroWidthSpace".
        NamedEntityMap.put("zwj", new String(Character.toChars(0x200D)));

        // The last entry. After this put, initPart2 returns to initMap, and the map is complete
        // for every later lookup in call.
        NamedEntityMap.put("zwnj", new String(Character.toChars(0x200C)));

    }

}
