package com.dalrovio.morganaxdm;

/**
 * This class provides representations of the XML Schema built in type XS_NOTATION.
 *
 * But this type must not be instantiated directly. So this exist only to fulfill the XQuery
 * non optional built in types.
 * 
 */
public abstract class XS_NOTATION extends XS_AnyAtomicType
{
    /**
     * The class is abstract, so no xs:NOTATION value exists. Only the restriction base is given
     * for type hierarchy lookups.
     */
    public static Class<? extends XS_AnyType> getRestrictionBase()
    { return XS_AnyAtomicType.class; }
}
