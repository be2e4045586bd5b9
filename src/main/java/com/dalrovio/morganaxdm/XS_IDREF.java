/*
 * Represents xs:IDREF the same way: any input other than an xs:IDREF goes through the xs:NCName
 * cast, which supplies validation and errors, and the resulting string becomes the new value.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class XS_IDREF extends XS_NCName {
   static final public QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "IDREF");
   @Override
   public QName getTypeName() { return TypeName; }
   public static Class<? extends XS_AnyType> getRestrictionBase() { return XS_NCName.class; }
   private XS_IDREF(String s) { super(s); }
   public static XS_IDREF newInstance(XdmValue v) throws XPathException {
      if (v instanceof XS_IDREF) return (XS_IDREF)v;
      return new XS_IDREF(XS_NCName.newInstance(v).getStringValue());
   }      
   public XS_IDREF(XS_IDREF that) { super(that); }
}
