/*
 * Represents xs:boolean values, with the two shared instances TRUE and FALSE. It also computes the
 * effective boolean value of a sequence and casts to boolean from boolean, string, untypedAtomic
 * and numeric values. Both makeXS_Boolean overloads return only the shared instances or null. The
 * numeric casts in newInstance build new instances, so results should be compared by value rather
 * than by reference.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

public class XS_Boolean extends XS_AnyAtomicType {
    public  static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "boolean");
    public static XS_Boolean TRUE =  new  XS_Boolean(true);
    public static XS_Boolean FALSE =  new  XS_Boolean(false);

    /**
     * Boolean.compareTo orders false before true, which compareValues relies on.
     */
    private final Boolean theValue;

    private XS_Boolean (boolean aValue) {
        theValue = aValue;
    }

    protected XS_Boolean(XS_Boolean another) {
        theValue = another.theValue;
    }

    @Override
    public String getStringValue() {
        return "" + theValue;
    }

    @Override
    public QName getTypeName() {
        return TypeName;
    }

    @Override
    public Boolean getValue() {
        return theValue;
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    /**
     * The numeric string form is "1" for true and "0" for false.
     */
    public String getNumericValue() {
        if (theValue)
            return "1";
        else
            return "0";
    }

    /**
     * An empty sequence gives false. A node as the first item gives true before any further check.
     * Maps, arrays and functions raise FORG0006. Otherwise a single atomic value is required and
     * is judged by its type.
     */
    public static boolean effectiveBooleanValue(XdmSequence aSequence) throws XPathException {
        if (aSequence.isEmpty()) return false;
        XdmValue singleValue = null;
        XdmItemIterator singleItems = aSequence.iterator();
        XdmItem item = singleItems.next();
        // The node test comes before the singleton check, so a sequence of a node followed by 1
        // still gives true.
        if (item instanceof ModelNode)
            return true;
        if (item instanceof Map || item instanceof Array || item instanceof FunctionItem)
            throw new XPathException(XPathException.ExceptionCode.FORG0006,
                    "Unexpected operand type 'map/array' found for effective boolean value");
        // More than one item raises FORG0006 when the first item is not a node.
        if (singleItems.hasNext())
            throw new XPathException(XPathException.ExceptionCode.FORG0006,
                    "Singleton expected for effective boolean value");
        singleValue = (XdmValue)item;

        // String-like values are true when non-empty, so " " is true and "" is false. Numerics
        // delegate to XS_Numeric, and any other atomic type raises FORG0006.
        if (singleValue instanceof XS_Boolean)
            return ((XS_Boolean) singleValue).getValue();
        else if (SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) singleValue, XS_Boolean.class))
            return ((XS_Boolean) ValueFactory.castSingleValue(singleValue, XS_Boolean.class)).getValue();
        else if (singleValue instanceof XS_String
                || SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) singleValue, XS_Boolean.class)
                || singleValue instanceof XS_AnyURI
                || SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) singleValue, XS_AnyURI.class)
                || singleValue instanceof XS_UntypedAtomic)
            return singleValue.getStringValue().length() != 0;
        else if (singleValue instanceof XS_Numeric)
            return ((XS_Numeric) singleValue).effectiveBooleanValue();
        else
            throw new XPathException(XPathException.ExceptionCode.FORG0006,
                    "Unexpected operand type '" + singleValue.getClass().getSimpleName() + "' found for effective boolean value");
    }

    @Override
    public int compareValues(XS_AnySimpleType aValue, Collation aCollation, XS_dayTimeDuration anImplicitTimezone) {
        // false compared with true gives a negative result.
        return theValue.compareTo(((XS_Boolean)aValue).theValue);
    }

    public Boolean getBooleanValue() {
        return theValue;
    }

    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnyAtomicType.class;
    }

    /**
     * Only the exact forms "true", "1", "false" and "0" are accepted, with no trimming. Anything
     * else, such as "TRUE", gives null, which newInstance reports as FORG0001.
     */
    public static  XS_Boolean makeXS_Boolean(String aString) {
            if (aString.equals("true") || aString.equals("1"))
                return TRUE;
        else if (aString.equals("false") || aString.equals("0"))
                return FALSE;
        else
            return null;
    }

    public static  XS_Boolean makeXS_Boolean(boolean aValue) {
        if (aValue)
            return TRUE;
        else
            return FALSE;
    }


    public static XS_Boolean newInstance(XdmValue aValue) throws XPathException {
        XS_Boolean result = null;
        // A boolean source is mapped back to the matching shared instance.
        if (aValue instanceof XS_Boolean)
            result = makeXS_Boolean(((XS_Boolean) aValue).theValue);
        else if (aValue instanceof XS_String)
            result = makeXS_Boolean(aValue.getStringValue().trim());
        else if (aValue instanceof XS_UntypedAtomic)
            result = makeXS_Boolean(aValue.getStringValue().trim());
        else if (aValue instanceof XS_Integer)
            result = new XS_Boolean(((XS_Integer)aValue).getValue().abs().compareTo(BigInteger.ZERO) != 0);
        else if (aValue instanceof XS_Decimal)
            result = new XS_Boolean(((XS_Decimal)aValue).theValue.abs().compareTo(BigDecimal.ZERO) != 0);
        else if (aValue instanceof XS_Float) {
            // Both zeros and NaN give false. compareTo treats -0.0 and 0.0 as different, which is
            // why both are tested: -0.0 passes the first test but fails the second.
            Float temp = ((XS_Float) aValue).theValue;
            result = new XS_Boolean(temp.compareTo(0F) != 0 && temp.compareTo(-0F) != 0 && !temp.isNaN());
        } else if (aValue instanceof XS_Double) {
            // Same rule as the float branch: 0.0, -0.0 and NaN all give false.
            Double temp = ((XS_Double) aValue).theValue;
            result = new XS_Boolean(temp.compareTo(0D) != 0 && temp.compareTo(-0D) != 0 && !temp.isNaN());
        }
        else
            throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                    "Cannot cast '" + aValue.getClass().getSimpleName() + "' to xs:boolean");
        // Only the string and untypedAtomic paths can leave null. For example, "yes" raises
        // FORG0001.
        if (result == null)
            throw new XPathException(XPathException.ExceptionCode.FORG0001,
                    "Value '" + aValue.getStringValue() + "' is no valid value of xs:boolean.");
        return result;
    }
}
