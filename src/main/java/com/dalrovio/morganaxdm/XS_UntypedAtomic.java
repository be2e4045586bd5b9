package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import javax.xml.namespace.QName;

/**
 * Implementation of the xs:untypedAtomic datatype
 */
public class XS_UntypedAtomic extends XS_AnyAtomicType {
    
    /**
     * The TypeName of XS_UntypedAtomic objects.
     * (a QName with xsd-namespace)
     */
    public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "untypedAtomic");
    
    /**
     * Internal string representation of the value.
     */
    private final String theValue;
    
    /**
     * Constructs an XS_UntypedAtomic with a given value.
     * 
     * @param theValue the value of this object
     */
    public XS_UntypedAtomic(String theValue) {
        this.theValue = theValue;
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }
    
    @Override
    public String getStringValue() {
        return theValue;
    }

    /**
     * Returns the value of the object as a Java String.
     * 
     * @return the value of the object
     */
    @Override
    public Object getValue() {
        return theValue;
    }

    public XdmValue castTo(Class<? extends XS_AnyAtomicType> requiredType) throws XPathException {
        throw new XPathException(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED, "casting of untyped atomics not implemented yet");
    }

    @Override
    public int compareValues(XS_AnySimpleType o, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
        // Only two untypedAtomic values are compared here. Both are wrapped as xs:string and
        // ordered by the given collation; any other operand raises XPTY0004.
        if (o instanceof XS_UntypedAtomic) {
            return c.compare(new XS_String(theValue), new XS_String(o.getStringValue()));
        } else {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Compare between xs:untypedAtomic and " + o.getClass().getName() +
                    " shouldnt be called");
        }
    }
    
    @Override
    public boolean isOrdered() {
        return false;
    }
    
    public static Class<? extends XS_AnySimpleType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }
   
}
