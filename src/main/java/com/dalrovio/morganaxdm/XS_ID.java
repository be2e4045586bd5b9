/*
 * Represents xs:ID as an xs:NCName: casting passes the value through the xs:NCName cast, so its
 * checks and errors apply, and stores the resulting string; an xs:ID input is returned unchanged.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class XS_ID extends XS_NCName {
   static final public QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "ID");
   @Override
   public QName getTypeName() { return TypeName; }
   public static Class<? extends XS_AnyType> getRestrictionBase() { return XS_NCName.class; }
   private XS_ID(String s) { super(s); }
   public static XS_Name newInstance(XdmValue v) throws XPathException {
      if (v instanceof XS_ID) return (XS_ID)v;
      return new XS_ID(XS_NCName.newInstance(v).getStringValue());
   }      
    public XS_ID(XS_ID that) { super(that); }
}
