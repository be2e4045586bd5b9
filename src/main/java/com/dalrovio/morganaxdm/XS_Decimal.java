/*
 * Wraps a BigDecimal as an xs:decimal atomic value and implements its arithmetic, rounding
 * functions, comparison, boolean value and canonical string form. Arithmetic expects the other
 * operand to already be an XS_Decimal and returns new instances without changing theValue; integer
 * division yields an XS_Integer. newInstance casts from strings, untyped atomics, integers,
 * floats, doubles and booleans. Text goes through makeXS_Decimal, which returns null on bad input
 * so that newInstance can report FORG0001.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import javax.xml.namespace.QName;

public class XS_Decimal extends XS_Numeric
{

    public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "decimal");

    public static final int MAX_SCALE = 18; // For division according to [The XQuery 1.0 and XPath 2.0 Data Model (XDM)
                                     // http://www.w3.org/TR/xpath-datamodel/ Minimally conforming processors
                                     // must support decimal values whose absolute value can be expressed
                                     // as i ÷ 10k, where i and k are nonnegative integers whose value is
                                     // less than 10^18. Conforming processors may set an implementationdefined
                                     // limit on the maximum number of significant digits supported,
                                     //       Number of digits ≥ 18
                                     //       k ≤ 18

    final BigDecimal theValue;

    public XS_Decimal(BigDecimal v)
    {
        theValue = v;
    }

    public XS_Decimal(XS_Decimal src)
    {
        theValue = src.theValue;
    }

    @Override
    public QName getTypeName()
    {
        return TypeName;
    }

    @Override
    public boolean effectiveBooleanValue()
    {
        // compareTo ignores scale, so 0.00 counts as false just like 0.
        return theValue.compareTo(BigDecimal.ZERO) == 0 ? false : true;
    }

    @Override
    public String getStringValue()
    {
        // Even though we are of type xs:decimal, we may have an integral value:
        try
        {
            // Succeeds for values such as 3.000, which then print as 3 through XS_Integer.
            BigInteger b = theValue.toBigIntegerExact();
            // OK, we got an (exact) integer
            XS_Integer i = new XS_Integer(b);
            return i.getStringValue();
        } catch (ArithmeticException e)
        {
            // toPlainString avoids exponent notation, and because the value is not integral it has
            // a nonzero fractional digit, so stripping stops before the point, e.g. 2.500 becomes
            // 2.5.
            String s = theValue.toPlainString();
            
            // Remove all "0"'s from the right:
            while (s.endsWith("0"))
            {
                s = s.substring(0, s.length() - 1);
            }
            return s;
        }
    }

    @Override
    public boolean isNaN()
    {
        return false;
    }

    @Override
    public XS_Numeric arithmetic(Operations op, XS_Numeric b) throws XPathException
    {
        // The caller must already have made both operands XS_Decimal; any other operand type
        // counts as an internal error.
        if ((b != null) && !(b instanceof XS_Decimal)) //Calling with null for unary operators 
        {
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,"Type of operand in arithmetics should be XS_Decimal");
        }
        XS_Decimal xb = (XS_Decimal )b;
        XS_Numeric r;

        switch (op)
        {
        case Add:
            r = new XS_Decimal(theValue.add(xb.theValue));
            break;

        case Sub:
            r = new XS_Decimal(theValue.subtract(xb.theValue));
            break;

        case Neg:
            r = new XS_Decimal(theValue.multiply(new BigDecimal(-1)));
            break;
            
        case Times:
            r = new XS_Decimal(theValue.multiply(xb.theValue));

            break;

        case Div:
            if (xb.theValue.compareTo(BigDecimal.ZERO) == 0) 
            {
                throw new XPathException(XPathException.ExceptionCode.FOAR0001, "Division by zero.");
            }
            // Use at least MAX_SCALE fraction digits
            int scl = Math.max(theValue.scale(), xb.theValue.scale());
            
            // A scale floor of 18 digits applies, e.g. 1 div 3 gives 0.333333333333333333, while
            // operands with scale 20 keep 20 digits.
            if (scl < XS_Decimal.MAX_SCALE) scl=XS_Decimal.MAX_SCALE;
                  
            
            r = new XS_Decimal(theValue.divide(xb.theValue, scl, RoundingMode.HALF_DOWN));
            break;

        case Mod:
            if (xb.theValue.compareTo(BigDecimal.ZERO) == 0) 
            {
                throw new XPathException(XPathException.ExceptionCode.FOAR0001, "Modulo by zero.");
            }
            // The result's sign follows the dividend, e.g. -7 mod -3 is computed as -7 remainder
            // 3, giving -1.
            if (xb.theValue.compareTo(BigDecimal.ZERO) == -1) {
                r = new XS_Decimal(theValue.remainder(xb.theValue.abs()));
            }
            else
            {
                r = new XS_Decimal(theValue.remainder(xb.theValue));
            }
            break;

        case iDiv:
            if (xb.theValue.compareTo(BigDecimal.ZERO) == 0) 
            {
                throw new XPathException(XPathException.ExceptionCode.FOAR0001, "Division by zero.");
            }
            // Scale 0 with RoundingMode.DOWN truncates toward zero, e.g. -7 idiv 2 gives -3, not
            // -4.
            r = new XS_Integer(theValue.divide(xb.theValue, 0, RoundingMode.DOWN).toBigInteger());
            break;

        default:
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,"Unknown arithmetic operation '" + op.toString());
        }
        return r;
    }

    @Override
    public Object getValue()
    {
        return theValue;
    }

    @Override
    public int compareValues(XS_AnySimpleType b)
    {
        XS_Decimal bd = (XS_Decimal )b;

        return this.theValue.compareTo(bd.theValue);
    }

    @Override
    public XS_Decimal function(Functions f, int divide) throws XPathException
    {
        XS_Decimal r;

        switch (f)
        {
        case ABS:
            r = new XS_Decimal(theValue.abs());
            break;

        case CEILING:
            r = new XS_Decimal(theValue.setScale(0, RoundingMode.CEILING));
            break;
            
        case ROUND_HALF_TO_EVEN:
            r = round(RoundingMode.HALF_EVEN, divide);
            break;

        case ROUND:
            // HALF_DOWN on a negative value sends ties toward zero, so -2.5 rounds to -2 while 2.5
            // under HALF_UP becomes 3; both move halves toward positive infinity.
            if (theValue.compareTo(BigDecimal.ZERO) < 0)
            {
                // Value must be negative, we must handle 0.5 as "-0"
                r = round(RoundingMode.HALF_DOWN, divide);
            } 
            else
            {
                r = round(RoundingMode.HALF_UP, divide);
                
            }
            break;

        case FLOOR:
            // Passing 0 leaves values that are already integral untouched.
            r = round(RoundingMode.FLOOR, 0);
            break;
            

        default:
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, f.name() + " is not known in " + getClass().getName());
        }
        return r;
    }

    private XS_Decimal round(RoundingMode rm, int rounded)
    {
        // Zero and values with no more fraction digits than requested are returned as they are,
        // e.g. 1.25 at two digits keeps scale 2, while 1.255 becomes 1.26 under HALF_UP.
        if (theValue.equals(BigDecimal.ZERO) || theValue.scale() <= rounded) {
            return new XS_Decimal(theValue);
        }
        else {
            return new XS_Decimal(theValue.setScale(rounded, rm));
        }
    }

    public static Class<? extends XS_AnyType> getRestrictionBase()
    {
        return XS_Numeric.class;
    }

    @SuppressWarnings("null")
    protected static XS_Decimal makeXS_Decimal(String v)
    {
        // First, let's eliminate exponent notation "EXXX"
        if (v.contains("e") || v.contains("E")) return null;

        //Better check for invalid formats
        try
        {
            // Trimming here lets surrounding whitespace in cast text pass.
            return new XS_Decimal(new BigDecimal(v.trim()));
        } catch (NumberFormatException e)
        {
            return null;
        }
    }

    public static XS_Decimal newInstance(XdmValue a) throws XPathException
    {
        XS_Decimal r;
        // An XS_Decimal input is returned itself rather than wrapped anew; theValue is final and
        // BigDecimal is immutable.
        if (a instanceof XS_Decimal)
        {
            return (XS_Decimal )a;
        }
        if (a instanceof XS_Decimal)
        {
            r = new XS_Decimal(((XS_Decimal )a).theValue);
        } else if (a instanceof XS_String)
        {
            r = makeXS_Decimal(a.getStringValue());
        } else if (a instanceof XS_UntypedAtomic)
        {
            r = makeXS_Decimal(a.getStringValue());
        } else if (a instanceof XS_Integer)
        {
            r = new XS_Decimal(new BigDecimal(((XS_Integer )a).getValue()));
        } else if (a instanceof XS_Float)
        {
            Float f = ((XS_Float )a).theValue;
            // Infinities and NaN have no decimal form and are rejected with FOCA0002 before
            // BigDecimal would throw NumberFormatException.
            if (f.isInfinite() || f.isNaN())
            {
                throw new XPathException(XPathException.ExceptionCode.FOCA0002, "Value '" + f.toString() + "' is not valid for xs:decimal");
            }
            // The float is widened to double and converted exactly, e.g. 0.1f becomes
            // 0.100000001490116119384765625, not the shortest decimal.
            r = new XS_Decimal(new BigDecimal(((XS_Float )a).theValue.floatValue()));
        } else if (a instanceof XS_Double)
        {
            Double d = ((XS_Double )a).theValue;
            if (d.isInfinite() || d.isNaN())
            {
                throw new XPathException(XPathException.ExceptionCode.FOCA0002, "Value '" + d.toString() + "' is not valid for xs:decimal");
            }

            
            // Conversion keeps the exact binary value, e.g. 0.1 gives
            // 0.1000000000000000055511151231257827021181583404541015625.
            r = new XS_Decimal(new BigDecimal(((XS_Double )a).theValue.doubleValue()));
        } else if (a instanceof XS_Boolean)
        {
            // The boolean's numeric text is parsed the same way as string input.
            r = makeXS_Decimal(((XS_Boolean )a).getNumericValue());
        } else
        {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot cast '" + a.getClass().getSimpleName() + "' to xs:decimal");
        }

        // r is null only when makeXS_Decimal rejected the text, which is reported as FORG0001.
        if (r != null)
        {
            return r;
        }
        throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '" + a.getStringValue() + "' is no valid value of xs:decimal.");
    }
}
