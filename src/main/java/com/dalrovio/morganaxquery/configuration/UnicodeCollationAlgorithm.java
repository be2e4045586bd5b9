package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.text.Collator;
import java.util.Base64;
import java.util.Locale;

/**
 * The UCA collation (http://www.w3.org/2013/collation/UCA), built on java.text.Collator. Supported
 * parameters: fallback, lang, strength, caseFirst, alternate, numeric and normalization. Others are
 * ignored, unless fallback=no, which makes them an error (FOCH0002).
 * contains, startswith, endswith and the substring methods come from CodePointCollation and compare
 * windows of codepoints with this collator.
 */
public class UnicodeCollationAlgorithm extends CodePointCollation {

    private final Collator theCollator;
    private boolean isNumeric = false;
    // alternate=shifted or blanked: whitespace and punctuation are ignored
    private boolean ignoreVariables = false;

    /**
     * @param uriParts the collation URI split at '?': [0] is the UCA URI, [1] the parameters separated by ';'
     */
    public UnicodeCollationAlgorithm(String[] uriParts) throws XPathException {
        String[] params = uriParts.length > 1 ? uriParts[1].split(";") : new String[0];

        // fallback is needed first to know how unsupported parameters are treated.
        boolean fallback = true;
        for (String param : params) {
            if (param.equals("fallback=no")) {
                fallback = false;
            }
        }

        Locale locale = Locale.ROOT;
        int strength = Collator.TERTIARY;
        String caseFirst = "off";
        boolean normalization = false;
        for (String param : params) {
            if (param.length() == 0) {
                continue;
            }
            int eq = param.indexOf('=');
            String name = eq == -1 ? param : param.substring(0, eq);
            String value = eq == -1 ? "" : param.substring(eq + 1);
            boolean supported = true;
            switch (name) {
            case "fallback":
                supported = value.equals("yes") || value.equals("no");
                break;
            case "lang":
                Locale l = Locale.forLanguageTag(value);
                supported = value.length() != 0 && l.getLanguage().length() != 0;
                if (supported) {
                    locale = l;
                }
                break;
            case "strength":
                if (value.equals("primary") || value.equals("1")) {
                    strength = Collator.PRIMARY;
                } else if (value.equals("secondary") || value.equals("2")) {
                    strength = Collator.SECONDARY;
                } else if (value.equals("tertiary") || value.equals("3")) {
                    strength = Collator.TERTIARY;
                } else if (value.equals("identical") || value.equals("5")) {
                    strength = Collator.IDENTICAL;
                } else {
                    // quaternary has no counterpart in java.text.Collator: tertiary is used
                    supported = false;
                }
                break;
            case "caseFirst":
                supported = value.equals("upper") || value.equals("lower") || value.equals("off");
                if (supported) {
                    caseFirst = value;
                }
                break;
            case "alternate":
                supported = value.equals("non-ignorable") || value.equals("shifted") || value.equals("blanked");
                ignoreVariables = value.equals("shifted") || value.equals("blanked");
                break;
            case "numeric":
                supported = value.equals("yes") || value.equals("no");
                isNumeric = value.equals("yes");
                break;
            case "normalization":
                supported = value.equals("yes") || value.equals("no");
                normalization = value.equals("yes");
                break;
            case "version":
                break;
            default:
                // maxVariable, backwards, caseLevel, reorder and unknown parameters
                supported = false;
            }
            if (!supported && !fallback) {
                throw new XPathException(XPathException.ExceptionCode.FOCH0002,
                        "Unsupported parameter '" + param + "' in collation URI with fallback=no.");
            }
        }

        Collator collator = Collator.getInstance(locale);
        collator.setStrength(strength);
        collator.setDecomposition(normalization ? Collator.CANONICAL_DECOMPOSITION : Collator.NO_DECOMPOSITION);
        // Case order only matters where case differences count, i.e. from tertiary strength on.
        if (!caseFirst.equals("off") && strength >= Collator.TERTIARY) {
            Collator langCollator = Collator.getInstance(locale);
            langCollator.setDecomposition(collator.getDecomposition());
            try {
                collator = new CaseFirstCollator(collator, caseFirst.equals("upper"), langCollator);
            } catch (Exception e) {
                throw new XPathException(XPathException.ExceptionCode.FOCH0002, "Unable to use caseFirst=" + caseFirst + ": " + e.getMessage());
            }
        }
        theCollator = collator;
    }

    @Override
    public int compare(XS_String one, XS_String two) {
        return compareStrings(one.getStringValue(), two.getStringValue());
    }

    /**
     * Used by the inherited contains, startswith, endswith and substring methods.
     */
    @Override
    protected int compare(Integer[] one, Integer[] two) {
        return compareStrings(XS_String.fromCodepoints(one).getStringValue(), XS_String.fromCodepoints(two).getStringValue());
    }

    private int compareStrings(String one, String two) {
        one = prepare(one);
        two = prepare(two);
        if (!isNumeric) {
            return theCollator.compare(one, two);
        }
        // numeric=yes: runs of ASCII digits are compared by their value, e.g. "a9" before "a10".
        int i = 0;
        int j = 0;
        while (i < one.length() && j < two.length()) {
            int ei = runEnd(one, i);
            int ej = runEnd(two, j);
            String a = one.substring(i, ei);
            String b = two.substring(j, ej);
            int comp;
            if (isDigit(one.charAt(i)) && isDigit(two.charAt(j))) {
                comp = new BigInteger(a).compareTo(new BigInteger(b));
            } else {
                comp = theCollator.compare(a, b);
            }
            if (comp != 0) {
                return comp;
            }
            i = ei;
            j = ej;
        }
        return theCollator.compare(one.substring(i), two.substring(j));
    }

    // End of the run of digits or of non-digits starting at pos.
    private static int runEnd(String s, int pos) {
        boolean digits = isDigit(s.charAt(pos));
        int end = pos;
        while (end < s.length() && isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    // Drops whitespace and punctuation for alternate=shifted|blanked.
    private String prepare(String s) {
        if (!ignoreVariables) {
            return s;
        }
        return s.replaceAll("[\\p{Z}\\s\\p{P}]", "");
    }

    @Override
    public XS_base64Binary getCollationKey(XS_String v) throws XPathException {
        // Strings equal under this collator have equal keys.
        String s = prepare(v.getStringValue());
        if (isNumeric) {
            // digit runs are compared by value, so leading zeros do not count
            s = s.replaceAll("(?<![0-9])0+(?=[0-9])", "");
        }
        byte[] key = theCollator.getCollationKey(s).toByteArray();
        String coded = Base64.getEncoder().encodeToString(key);
        return XS_base64Binary.newInstance(new XS_String(coded));
    }

}
