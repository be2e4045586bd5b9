/*
 * Validates and wraps language-tag values: newInstance first converts the argument through the
 * token type, then keeps its string only if the whole of it matches the tag pattern, and otherwise
 * raises FORG0001.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public class XS_language extends XS_Token {

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "language");

    /**
     * Accepts one to eight ASCII letters, then any number of hyphen-led groups of one to eight
     * letters or digits. "en-US" matches, while "en_US" or a nine-letter first group does not.
     */
    private static final Pattern pattern = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    private XS_language(final String s) {
        super(s);
    }

    public XS_language(final XS_language t) {
        super(t);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_Token.class;
    }
    
    public static XS_language newInstance(final XdmValue arg) throws XPathException {
        String s = XS_Token.newInstance(arg).getStringValue();
        if (!isCorrect(s)) {
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                "Value '" + s + "' is no valid value to xs:language");
        }
        return new XS_language(s);
    }
    
    public static boolean isCorrect(final String value) {
        // matches() requires the entire string to fit the pattern, not just a prefix of it.
        return pattern.matcher(value).matches();
    }    
}
