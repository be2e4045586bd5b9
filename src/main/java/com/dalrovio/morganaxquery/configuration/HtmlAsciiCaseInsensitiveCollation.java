/*
 * Codepoint collation in which ASCII letters a to z equal A to Z, while other codepoints compare
 * as they are. Only the array compare and the key are overridden, so contains, startswith,
 * endswith and the substring functions inherited from CodePointCollation fold case through that
 * compare.
 */
package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxquery.XPathException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HtmlAsciiCaseInsensitiveCollation extends CodePointCollation {

    static final String CollationURI = "http://www.w3.org/2005/xpath-functions/collation/html-ascii-case-insensitive";
    /**
     * Shared instance that the standard collation resolver returns for the URI above.
     */
    static final HtmlAsciiCaseInsensitiveCollation Collation = new HtmlAsciiCaseInsensitiveCollation();

    @Override
    protected int compare(Integer[] one, Integer[] two) {
        int upto = one.length;
        if( two.length < one.length ) upto = two.length;
        for(int i = 0; i < upto; i++) {
            int comp = up(one[i]).compareTo(up(two[i]));
            if( comp < 0 ) return -1;
            if( comp > 0 ) return 1;
        }
        if( one.length < two.length ) return -1;
        else if( one.length > two.length ) return 1;
        return 0;
    }

    // maps ASCII lower case letters a-z to upper case
    private static final Integer up(Integer codePoint) {
        // The exclusive bounds 0x60 and 0x7b select 0x61 to 0x7a; for example 0x61 becomes 0x41,
        // while 0x60 and 0x7b stay unchanged.
        if( (codePoint.compareTo(Integer.valueOf(0x60)) == 1) &&
                (codePoint.compareTo(Integer.valueOf(0x7b)) == -1) ) return codePoint - 0x20;
        return codePoint;
    }

    @Override
    public XS_base64Binary getCollationKey(XS_String v) throws XPathException {
        // Upper-cases ASCII letters before encoding, so "abc" and "ABC" get the same key.
        String upped = v.getStringValue().codePoints().map(c -> up(c))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        String coded = Base64.getEncoder().encodeToString(upped.getBytes(StandardCharsets.UTF_8));
        return XS_base64Binary.newInstance(new XS_String(coded));
    }
    
}
