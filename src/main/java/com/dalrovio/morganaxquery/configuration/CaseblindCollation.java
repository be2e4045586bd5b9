package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Case-insensitive collation: lower-cases both operands and delegates to the codepoint collation.
 */
public class CaseblindCollation implements Collation {

    private final CodePointCollation theBaseCollation;
    
    public CaseblindCollation(CodePointCollation theBaseCollation, String[] parts) { this.theBaseCollation = theBaseCollation; }

    private XS_String convert(XS_String x) {
        // Every operation goes through this, so "ABC" and "abc" compare equal.
        return new XS_String(x.getStringValue().toLowerCase()); 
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
        // Results are built from the lower-cased text; e.g. substringBefore("Hello World", "W")
        // gives "hello ".
        return this.theBaseCollation.substringBefore(convert(v1), convert(v2));
    }

    @Override
    public XS_String substringAfter(XS_String v1, XS_String v2) {
        return this.theBaseCollation.substringAfter(convert(v1), convert(v2));
    }

    @Override
    public XS_base64Binary getCollationKey(XS_String v) throws XPathException {
        // The key is built from the lower-cased string, so strings equal under this collation get
        // equal keys.
        return this.theBaseCollation.getCollationKey(convert(v));
    }

}
