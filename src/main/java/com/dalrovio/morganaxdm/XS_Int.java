/*
 * Represents xs:int by storing a boxed Integer in the XS_Integer value field and overriding
 * getValue and getStringValue to read it. Casting reuses the xs:integer cast with "xs:int" in its
 * messages, then checks the 32-bit range.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_Int extends XS_Integer {
  static final public QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "int");
  @Override
  public QName getTypeName() { return TypeName; }

  @Override
  public BigInteger getValue() { return BigInteger.valueOf(((Integer)getRawValue()).intValue()); }

  @Override
  public String getStringValue() { return ((Integer) getRawValue()).toString(); }

  public static Class<? extends XS_AnyType> getRestrictionBase() { return XS_Long.class; }
  public static final BigInteger MIN_VALUE = BigInteger.valueOf(Integer.MIN_VALUE);
  public static final BigInteger MAX_VALUE = BigInteger.valueOf(Integer.MAX_VALUE);
  public static XS_Int newInstance(XdmValue v) throws XPathException {
     // Values outside Integer.MIN_VALUE..Integer.MAX_VALUE fail with FORG0001, e.g. 2147483648; an
     // existing XS_Int input is re-wrapped into a new object.
     BigInteger value = XS_Integer.newInstance(v, "xs:int").getValue();
     if (value.compareTo(MIN_VALUE) >= 0 && value.compareTo(MAX_VALUE) <= 0)
        return new XS_Int(Integer.valueOf(value.intValue()));
     throw new XPathException(ExceptionCode.FORG0001,
     "Value '"+ v.getStringValue() +"' is no valid value of xs:int.");
  } 
  public XS_Int(Integer i) throws XPathException { super(i); }
    public XS_Int(XS_Int that) { super(that); }
}
