/*
 * Represents xs:ENTITY on top of xs:NCName: newInstance returns an xs:ENTITY argument as is, and
 * otherwise runs the xs:NCName cast, whose checks and errors apply, keeping only its string value.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class XS_ENTITY extends XS_NCName {
    static final public QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "ENTITY");
    @Override
    public QName getTypeName() { return TypeName; }
    public static Class<? extends XS_AnyType> getRestrictionBase() { return XS_NCName.class; }
    private XS_ENTITY(String s) { super(s); }
    public static XS_Name newInstance(XdmValue v) throws XPathException {
        if (v instanceof XS_ENTITY) return (XS_ENTITY)v;
        return new XS_ENTITY(XS_NCName.newInstance(v).getStringValue());
    }
    public XS_ENTITY(XS_ENTITY that) { super(that); }
}
