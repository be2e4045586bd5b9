package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.ArrayList;

import javax.xml.namespace.QName;

/**
 * Implementation of the xs:string datatype
 *
 */
public class XS_String extends XS_AnyAtomicType {

    /**
     * The TypeName of XS_String objects.
     * (a QName with xsd-namespace)
     */
    public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "string");
    
    /**
     * Reused as the shared empty xs:string value.
     */
    public static XS_String EMPTY_STRING = new XS_String("");

    /**
     * The value of the object
     */
    private final String theValue;

    /**
     * Constructs an XS_String with a given value.
     *
     * @param s the value of the object.
     */
    public XS_String(String s) {
        theValue = s;
    }
    
    /**
     * Copy-constructor.
     * 
     * @param s an XS_String
     */
    public XS_String(XS_String s) {
        theValue = s.theValue;
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    /**
     * Returns the value of the string
     *
     * @return the value of the string.
     */
    @Override
    public String toString() {
        return getStringValue();
    }

    @Override
    public String getStringValue() {
        return theValue;
    }

    /**
     * Returns the value of the XdmValue as a Java string.
     *
     * @return the string-value of the object.
     */
    @Override
    public Object getValue() {
        return theValue;
    }

    /**
     * Returns the length of the string.
     * Length is defined as the number of characters in the string (SchemaAware XPath).
     *
     * @return the length of the String.
     */
    public int getStringLength() {
        return theValue.length();
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }

    @Override
    public int compareValues(XS_AnySimpleType o, Collation c, XS_dayTimeDuration implicitTimezone) throws XPathException {
        // Comparison needs both a string operand and a collation; a null collation raises the same
        // XPTY0004 error as a non-string operand.
        if (o instanceof XS_String && c != null) {
            return c.compare(this, (XS_String) o);
        } else {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                    "Cannot compare " + o.getClass().getSimpleName() + " with xs:string");
        }
    }

    @Override
    public boolean isOrdered() {
        return true;
    }
    
    /**
     * Returns an xs:string object from an array of Integer codepoints,
     * as defined by codepoints-to-string in the XPath functions and operators specification.
     * 
     * @param codepoints an array of Integer codepoints
     * @return an xs:string object created from the codepoints
     */
    public static final XS_String fromCodepoints(Integer[] codepoints) {
        // Each element must be a valid Unicode code point: new String(int[],...) throws
        // IllegalArgumentException otherwise, and a null element fails on unboxing. Code points
        // above 0xFFFF append two chars, e.g. 0x1F600 becomes a surrogate pair.
        StringBuilder s = new StringBuilder();
        for( Integer c : codepoints ) {
            s.append(new String(new int[] {c},0,1));
        }
        return new XS_String(s.toString());
    }
    
    /**
     * Returns the codepoints of an xs:string object as defined by
     * string-to-codepoints in the XPath functions and operators specification.
     * 
     * @return the array of integer codepoints
     */
    public static final Integer[] toCodepoints(XS_String xs) {
        String s = xs.getStringValue();
        ArrayList<Integer> codepoints = new ArrayList<Integer>();
        // Steps by Character.charCount so a surrogate pair yields one code point, e.g. "a"
        // followed by U+1F600 gives [97, 128512]. An empty string gives an empty array.
        for( int index=0, len=s.length(); index<len; index+=Character.charCount(s.codePointAt(index))) {
            Integer o = s.codePointAt(index);
            codepoints.add(o);
        }
        return codepoints.toArray(new Integer[]{});
    }
}
