package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

/**
 * A XS_NCName AtomicValue. It should fit the XML NCName definition for non-prefixed names.
 * The implementation is more or less the same as for XS_Name, but XS_Name and
 * XS_NCName have to be distinguished.
 */
public class XS_NCName extends XS_Name {
    public static final QName TypeName =
                                new QName("http://www.w3.org/2001/XMLSchema", "NCName");

    /**
     * No check is done here. newInstance is the validating path.
     */
    protected XS_NCName(String v)
    {
        super(v);
    }

    /**
     * @param v an XS_NCName to copy.
     */
    public XS_NCName(XS_NCName v)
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
        return XS_Name.class;
    }
    
    /**
     * Get a XS_NCName item based on the given data.
     * @param value the value to create an XS_NCName from.
     * @return the XS_NCName.
     * @throws XPathException if the given data is not a valid XS_NCName
     */
    public static XS_Name newInstance(XdmValue value) throws XPathException
    {
        // An existing NCName is returned as is, without a new object.
        if(value instanceof XS_NCName)
            return (XS_NCName)value;
        
        String s = value.getStringValue();
        // The string is normalized as an xs:token before it is checked. The error messages below
        // still show the original value.
        s = XS_Token.makeXS_Token(s).getStringValue();
        
        if(!Verifier.isNCName(s))
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+value.getStringValue()+"' is no valid value of "+"xs:NCName".intern()+".");
        // Rejects any colon, even where the Verifier accepted the string. A prefixed name
        // therefore never becomes an XS_NCName.
        if(s.contains(":")) {  //you may never ever get such an object by errors....
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+value.getStringValue()+"' is no valid value of "+"xs:NCName".intern()+".");
        }
        return new XS_NCName(s);
    }

}
