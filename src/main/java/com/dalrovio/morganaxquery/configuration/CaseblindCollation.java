/*
 * Compares and searches strings while ignoring case, by lower-casing both arguments with the root
 * locale and handing them to a codepoint collation. Substring results come back lower-cased and
 * are then mapped to the matching span of the original text.
 */
package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Locale;

public class CaseblindCollation implements Collation {

    private final CodePointCollation theBaseCollation;
    
    public CaseblindCollation(CodePointCollation theBaseCollation, String[] parts) { this.theBaseCollation = theBaseCollation; }

    private XS_String convert(XS_String x) {
        return new XS_String(x.getStringValue().toLowerCase(Locale.ROOT)); 
    }

    /**
     * Scans prefixes from the shortest, or suffixes from the longest, and returns the first whose
     * lower-cased form equals the lowered result; for substringAfter("Hello World", "o") the
     * suffix " World" matches " world". If lower-casing changed the length so that nothing
     * matches, the lowered text is returned.
     */
    private XS_String original(XS_String x, XS_String lowered, boolean prefix) {
        String s = x.getStringValue();
        for (int i = 0; i <= s.length(); i++) {
            String part = prefix ? s.substring(0, i) : s.substring(i);
            if (part.toLowerCase(Locale.ROOT).equals(lowered.getStringValue())) {
                return new XS_String(part);
            }
        }
        return lowered;
    }

    @Override
    public int compare(XS_String v1, XS_String v2) {
        return this.theBaseCollation.compare(convert(v1), convert(v2));
    }

    @Override
    public boolean contains(XS_String v1, XS_String v2) {
        return this.theBaseCollation.contains(convert(v1), convert(v2));
    }

    @Override
    public boolean startswith(XS_String v1, XS_String v2) {
        return this.theBaseCollation.startswith(convert(v1), convert(v2));
    }

    @Override
    public boolean endswith(XS_String v1, XS_String v2) {
        return this.theBaseCollation.endswith(convert(v1), convert(v2));
    }

    @Override
    public XS_String substringBefore(XS_String v1, XS_String v2) {
        // Matching uses the lower-cased text, but results keep the original characters; e.g.
        // substringBefore("Hello World", "W") gives "Hello ".
        return original(v1, this.theBaseCollation.substringBefore(convert(v1), convert(v2)), true);
    }

    @Override
    public XS_String substringAfter(XS_String v1, XS_String v2) {
        return original(v1, this.theBaseCollation.substringAfter(convert(v1), convert(v2)), false);
    }

    /**
     * Keys are built from the lower-cased text, so "ABC" and "abc" share one key.
     */
    @Override
    public XS_base64Binary getCollationKey(XS_String v) throws XPathException {
        return this.theBaseCollation.getCollationKey(convert(v));
    }

}
