/*
 * Abstract base for simple-type values. Subclasses implement a three-way compareValues against
 * another simple value, the XdmValue overload casts its argument and delegates, and every instance
 * reports isValue as true.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

public abstract class XS_AnySimpleType extends XdmValue implements XS_AnyType {
    public abstract int compareValues(XS_AnySimpleType aValue, Collation aCollation, XS_dayTimeDuration anImplicitTimezone) throws XPathException;

    /**
     * The argument must be an XS_AnySimpleType, or the cast throws ClassCastException.
     */
    public int compareValues(XdmValue aValue, Collation aCollation, XS_dayTimeDuration anImplicitTimezone) throws XPathException {
        return compareValues((XS_AnySimpleType)aValue, aCollation, anImplicitTimezone);
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyType.class;
    }

    public boolean isValue() {
        return true;
    }
}
