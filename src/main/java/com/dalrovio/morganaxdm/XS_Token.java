/*
 * Holds xs:token values as whitespace-normalized strings. makeXS_Token cleans the text before
 * constructing, and newInstance takes the string value of any XdmValue and passes it through
 * makeXS_Token.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

/**
 *  Implementation of the xs:token datatype.
 * 
 */
public class XS_Token extends XS_NormalizedString {

    /**
     * The TypeName of XS_Token objects.
     * (a QName with xsd-namespace)
     */
    public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "token");

    /**
     * Stores the text exactly as given, without normalizing it, so callers other than makeXS_Token
     * must already pass collapsed text.
     */
    protected XS_Token(String s) {
        super(s);
    }
    /**
     * Copy-constructor
     * @param s an XS_Token object
     */
    public XS_Token(XS_Token s) {
        super(s);
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }
    
    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_NormalizedString.class;
    }
    
    public final static XS_Token makeXS_Token(String v) {
        // Tabs, newlines and carriage returns become spaces, then runs of whitespace shrink to one
        // space and both ends are trimmed: "  a\t\tb\n" gives "a b".
        String value = v.
                replaceAll("\n", " ").
                replaceAll("\r", " ").
                replaceAll("\t", " ");
        return new XS_Token(value.replaceAll("\\s+", " ").trim());
    }
    
    public static XS_Token newInstance(XdmValue t) throws XPathException {
        return makeXS_Token(t.getStringValue());
    }
    
}
