package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * This is the definition for XS_NMTOKEN. 
 */
public class XS_NMTOKEN extends XS_Token
{
    public static final QName TypeName =
                                new QName("http://www.w3.org/2001/XMLSchema", "NMTOKEN");

    /**
     * Only the ASCII characters in this class are accepted, at least one of them. Non-ASCII name
     * characters fail.
     */
    private static final Pattern pattern = Pattern.compile("[a-zA-Z0-9-_:\\.]+");

    protected XS_NMTOKEN(String v)
    {
        super(v);
    }

    /**
     * @param v an XS_NMTOKEN to copy.
     */
    public XS_NMTOKEN(XS_NMTOKEN v)
    {
        super(v);
    }
    
    @Override
    public QName getTypeName()
    {
        return TypeName;
    }
    
    public static Class<? extends XS_AnyType> getRestrictionBase()
    {
        return XS_Token.class;
    }
    
    /**
     * Get a XS_NMTOKEN item based on the given data.
     * @param value the value to create an XS_NMTOKEN from.
     * @return the XS_NMTOKEN.
     * @throws XPathException if the given data is not a valid XS_NMTOKEN
     */
    public static XS_NMTOKEN newInstance(XdmValue value) throws XPathException
    {
        // Normalized as an xs:token first, so the pattern sees the normalized text. An empty
        // result fails because the pattern needs one or more characters.
        String v = XS_Token.newInstance(value).getStringValue();
        if(pattern.matcher(v).matches())
            return new XS_NMTOKEN(v);
        else
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+v+"' is no valid value to xs:NMTOKEN");
    }
}
