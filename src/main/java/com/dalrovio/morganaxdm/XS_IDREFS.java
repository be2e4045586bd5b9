package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class XS_IDREFS extends XS_String {
   static final public QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "IDREFS");
   @Override
   public QName getTypeName() { return TypeName; }
   public static Class<? extends XS_AnyType> getRestrictionBase() { return XS_IDREF.class; }
   private XS_IDREFS(String s) { super(s); }
   public static XS_IDREFS newInstance(XdmValue v) throws XPathException {
      if (v instanceof XS_IDREFS) return (XS_IDREFS)v;
      String s = SchemaTypeTools.handleWhitespace(v.getStringValue(), SchemaTypeTools.WhitespaceRestriction.COLLAPSE);
      // Whitespace is collapsed, then split on single spaces. Each token goes through the xs:IDREF
      // cast only so that it can throw, and the collapsed unsplit string is what gets stored.
      String [] atoms = s.split(" ");
      for (String atom : atoms) XS_IDREF.newInstance(new XS_String(atom));
      return new XS_IDREFS(s);
   }      
    public XS_IDREFS(XS_IDREFS that) { super(that.getStringValue()); }
}
