package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

/**
 * A XS_Name AtomicValue. that consists a String.
 * It should fit the XML Name definition. To be sure that a XS_Name item is
 * always a valid name, we do not allow that the users can set the internal 
 * string value. The best way to create a new XS_Name item is to use the 
 * {@link com.dalrovio.morganaxdm.XS_Name#newInstance(XdmValue)} method.
 * 
 *
 */
public class XS_Name extends XS_Token {
    public static final QName TypeName =
                                new QName("http://www.w3.org/2001/XMLSchema", "Name");

    /**
     * The constructor does no check. newInstance is the validating path.
     */
    public XS_Name(String v)
    {
        super(v);
    }

    /**
     * @param v an XS_Name to copy.
     */
    public XS_Name(XS_Name v)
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
     * Get a XS_Name item based on the given data.
     * @param value the value to create an XS_Name from.
     * @return the XS_Name.
     * @throws XPathException if the given data is not a valid XS_Name
     */
    public static XS_Name newInstance(XdmValue value) throws XPathException
    {
        // trim() removes only leading and trailing characters up to U+0020. Inner whitespace
        // stays, so "a b" fails the Name check.
        String s = value.getStringValue().trim();
        // The trimmed string is stored, while the error message shows the original untrimmed
        // value.
        if(Verifier.isName(s))
            return new XS_Name(s);
        else
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+value.getStringValue()+"' is no valid value of "+"xs:Name".intern()+".");
    }
}
