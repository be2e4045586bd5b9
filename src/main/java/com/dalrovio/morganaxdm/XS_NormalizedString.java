package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

/**
 * This class provides representations of the XML Schema built in type xs:normalizedString.
 * It is a string that is dirrived from xs:string but normalize while user input.
 * 
 * This implements the Facet for the white space type replace.
 * So the output String of the makeNormalizedString() function has changed all White 
 * Space characters (#x9, #xA, #xD) into a space (#x20).
 * 
 */
public class XS_NormalizedString extends XS_String
{
    public static final QName TypeName =
                                new QName("http://www.w3.org/2001/XMLSchema", "normalizedString");

    /**
     * The constructor does not normalize. Only makeNormalizedString and newInstance replace the
     * whitespace.
     */
    public XS_NormalizedString(String value)
    {
        super(value);
    }

    /**
     * @param value an normalized String to copy.
     */
    public XS_NormalizedString(XS_NormalizedString value)
    {
        super(value);
    }
    
    @Override
    public QName getTypeName()
    {
        return TypeName;
    }
    
    /**
     * @return the class this type is derived from.
     */
    public static Class<? extends XS_AnyType> getRestrictionBase()
    {
        return XS_String.class;
    }
    
    /**
     * Normalize a String-Value so that all WhiteSpace type chars (#x9, #xA, #xD) are 
     * replaced by the WhiteSpace-Char #x20.
     * @param value the value to normalize 
     * @return the normalized value.
     */
    public static XS_NormalizedString makeNormalizedString(String value)
    {
        // Each LF, CR and TAB becomes one space, with no collapsing. For example, "a\r\nb" becomes
        // "a  b" with two spaces. These characters are literal in a regex, so replaceAll matches
        // them exactly.
        value = value.replaceAll("\n", " ");
        value = value.replaceAll("\r", " ");
        value = value.replaceAll("\t", " ");
        return new XS_NormalizedString(value);
    }
    
    /**
     * Create a new XS_NormalizedString Instance based on the given value.
     * @param tmp the value to create the string for.
     * @throws XPathException if the string value cannot be obtained.
     */
    public static XS_NormalizedString newInstance(XdmValue tmp) throws XPathException
    {   return makeNormalizedString(tmp.getStringValue()); }

}
