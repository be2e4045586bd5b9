package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.ItemType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * This abstract class implements all operators of Datamodule.
 * Most of the operators are decleared in XPath specification part 4.
 * (XQuery and XPath Functions and operators).<br/>
 * The given order of the operators is equal to the decleration order in
 * XPath operator description.
 * <br/><br/>
 * A validation is <em>not</em> a part of this class!<br/>
 * This is very important to remember. Because all operators will produces similar
 * results between the implemented numbers (xs:double, xs:float, xs:decimal and
 * xs:integer), but a produced result may not what you really want!
 *
 */
public abstract class XS_Numeric extends XS_AnyAtomicType
{
    public static final QName TypeName =
                                new QName("http://www.w3.org/2001/XMLSchema", "numeric");

    /**The result of n/0 for all numbers. */
    static public final String NaN_StringValue  = "NaN".intern();
    /**The StringValue of +infinity */
    static public final String PositiveINF_StringValue = "INF".intern();
    /**The StringValue of -infinity */
    static public final String NegativeINF_StringValue = "-INF".intern();
    /**The xs:float and xs:double lexical form besides INF and -INF. Java-only syntax such as "1d",
     * "0x1p3" or "Infinity" is outside it. */
    static final Pattern FloatingPointForm = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?|NaN");

    /** supported operations. */
    public enum Operations
    {
        Add, Sub, Times, Div, iDiv, Mod, Neg
    }
    
    /** functions on XS_Numebrs. */
    public enum Functions
    {
        ABS, CEILING, ROUND, ROUND_HALF_TO_EVEN, FLOOR
    }
    
    @Override
    public QName getTypeName()
    {
        return TypeName;
    }

    /**
     * {@inheritDoc}<br><br>
     * As default this implementation uses the abstract compareValues method 
     * without collations.
     * 
     * @param other {@inheritDoc}
     * @param c {@inheritDoc}
     * @param implicitTimezon {@inheritDoc}
     * @return {@inheritDoc}
     * @throws XPathException {@inheritDoc}
     */
    @Override
    public final int compareValues(XS_AnySimpleType other, Collation c, XS_dayTimeDuration implicitTimezon) throws XPathException
    {
        // Final, so collation and implicit timezone never affect numeric order. Subclasses
        // implement only the one-argument compareValues.
        return compareValues(other);
    }
    
    @Override
    public boolean isOrdered()
    {
        return true;
    }

    /** Compare this XS_Numeric instance against the values.
     * This method do the comparison <b>without</b> checking the validation.
     * 
     * @param other the instance to compare this.
     * @return -1 if this &lt; o,0 if this==o,1 otherwise 1.
     * @throws XPathException if this instance is not comparable to o.
     */
    public abstract int compareValues(XS_AnySimpleType other) throws XPathException;
    
    /**True if is a NaN-value.
     * A NaN-value is become generated if a number will divided by a 0. If the
     * value should be an xs:decimal or xs:integer, then the value cannot handle
     * a NaN object and it will thrown a {@link com.dalrovio.morganaxquery.XPathException}.
     * There are one more difference: the xs:decimal and xs:integer are not able to
     * return if a number is  Infinit or -Infinit. So an Overflow will thrown a 
     * {@link com.dalrovio.morganaxquery.XPathException} for these number types.
     * @return tru is this instance of a XS_Numeric has a NaN value.
     */
    abstract public boolean isNaN();

    abstract public boolean effectiveBooleanValue();
    
    /**Make a double value in accordance to the rules
     * for {@link #makeOperand(XdmSequence, int, Operations, SequenceType)} 
     * but with converting before to a xs:double.
     * An empty sequence results in NaN.
     */
    public static XS_Double makeDouble(XdmSequence v) throws XPathException
    { 
        // An empty sequence gives NaN instead of an error. Otherwise only the first atomized item
        // is converted to xs:double.
        final AtomizingIterator it = v.atomize();
        if(!it.hasNext()) return new XS_Double(Double.NaN);
        return XS_Double.newInstance(it.next());
    }

    /**
     * Promote the given numeric value to the new given type.
     * So allow Promotion only from Decimal(Int) &rarr; Float,Double and Float &rarr; Double.
     * 
     * @param val the value to do Promotion for
     * @param dest the class to promote the value.
     * @return the numeric in that representation
     * @throws XPathException if a promotion of this value to the given class
     *                      isn't allowed.
     */
    public static XS_Numeric promoteTo(XS_Numeric val, Class<? extends XS_AnyType> dest)
                throws XPathException
    {
        // Float to Double is the only promotion from Float. Double to Float, or Double to Double,
        // falls through to XPTY0004.
        if(val instanceof XS_Float && dest.equals(XS_Double.class)) 
            return XS_Double.newInstance(val);
        // Types that SchemaTypeTools reports as derived from xs:decimal may go to Double or Float.
        // A request for xs:decimal itself is not a promotion here and throws.
        if(SchemaTypeTools.isRestrictionBase(val.getClass(), XS_Decimal.class))
        {
            if(dest.equals(XS_Double.class)) return XS_Double.newInstance(val);
            if(dest.equals(XS_Float.class)) return XS_Float.newInstance(val);
        }
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot promote "+
                val.getClass().getSimpleName() + " to " +dest.getSimpleName());
    }
    
    /**Do implicit conversion from a Sequence to the Class that desrice
     * the class of the type parameter of SequenceType. If the class is
     * not type compatible with the given SequenceType the return value
     * is null.
     *
     * @param v the XdmSequence to look for result
     * @param index the index for the argument position
     * @param op the caller operator
     * @param t the SequenceType of this parameter.
     * @return the XS_AnyType for this sequence or null.
     * @throws XPathException if type conversion is not possible
     */
    static public XS_Numeric makeOperand(XdmSequence v, int index, Operations op, SequenceType t) throws XPathException
    {
        final ItemType tmp = t.getItemType();
        // Only an atomic item type names a class to convert to. Any other item type is reported as
        // INTERNAL_ERROR.
        if(tmp instanceof AtomicType)
            return makeOperand(v, index, op, ((AtomicType)tmp).getAtomicType());
        throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "AtomicType expected in makeOperands (XS_Numeric)");
    }

    /**
     * Make an Argument for a XQuery to numbers. It try for example to make a 
     * promotion step from xs:integer to xs:double where possible to fit the
     * requirements.<br/>
     * The given sequence will atomized and if more than one object is in the
     * sequence a <code>XPathException</code> becomes thrown.
     * 
     * @param v the value to create the underlying Numeric Expression.
     * @param index the operand position
     * @param op the operator that use this operand 
     * @param t the needed number representation for this operator
     * @return the value in the requested instance of XS_Numeric
     * @throws XPathException 
     * <ul>
     * <li>if v is a complex type</li>
     * <li>if v has more than one alomized value.</li>
     * <li>if it is no XS_Numeric or XS_Untyped instance.</li>
     * <li>if the atomick xs:unytpedValue cannot casted to a xs:double.</li>
     * </ul>
     * 
     */
    static public XS_Numeric makeOperand(XdmSequence v, int index, Operations op, Class<? extends XS_AnyType> t) throws XPathException
    {
        final AtomizingIterator it = v.atomize();
        // An empty sequence yields null, not an exception, so callers must treat null as the empty
        // operand.
        if(!it.hasNext()) return null;
        XdmValue x = it.next();
        // A second atomized item raises XPTY0004. The message names the argument index and the
        // operator.
        if(it.hasNext())
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Sequence with ZERO_OR_ONE expected for argument #" + index + " of " + op.toString());
        
        // Only an exact class match is returned unchanged. Subclass instances, for example an
        // xs:long where xs:integer is asked for, go through the cast below.
        if(t==x.getClass()) return (XS_Numeric)x;
        
        // Numbers and xs:untypedAtomic are cast to t. Other atomics, such as xs:string, raise
        // XPTY0004.
        if(x instanceof XS_Numeric || x.getClass() == XS_UntypedAtomic.class) 
            return (XS_Numeric)ValueFactory.castSingleValue(x, t);
    
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Number expected for argument #" + index + " of " + op.toString() + ", but found:"+x.getClass().getSimpleName());
    }

    /**
     * Try so get two similar numbers from the given complex query parameter.
     * @param v1 the first parameter
     * @param v2 the second parameter
     * @return two numbers in the highest precedence of the given numbers.
     * @throws XPathException if at least one parameter is not of or convertable
     *                          to any picked class.
     */
    static public XS_Numeric[] makeOperands(XdmValue v1, XdmValue v2) throws XPathException
    {
        XS_Numeric[] r = new XS_Numeric[2];
        // Precedence is Double, then Float, then Decimal, then Integer, and both operands become
        // the highest type present. For example, decimal 1.5 with integer 2 gives two xs:decimal
        // values.
        if(v1 instanceof XS_Double || v2 instanceof XS_Double)
        {
            r[0] = XS_Double.newInstance(v1);
            r[1] = XS_Double.newInstance(v2);
        }
        else
        if(v1 instanceof XS_Float || v2 instanceof XS_Float)
        {
            r[0] = XS_Float.newInstance(v1);
            r[1] = XS_Float.newInstance(v2);
        }
        else
        if(v1 instanceof XS_Decimal || v2 instanceof XS_Decimal)
        {
            r[0] = XS_Decimal.newInstance(v1);
            r[1] = XS_Decimal.newInstance(v2);
        }
        else
        {
            // Reached only when neither operand is a double, float or decimal. Both are then
            // expected to be XS_Integer instances.
            r[0] = (XS_Integer)v1;
            r[1] = (XS_Integer)v2;
        }
        return r;
    }

    /**
     * Get the Number class that should be used for the simple XQuery operations
     * of an incoming sequence and return it.
     * So you get the class that you probably need for a conversation.
     * @param s the sequence
     * @return the class with the highest precedence or null if any object is no 
     *          instance of XS_Numeric.
     */
    static public Class<? extends XS_Numeric> getPromotionClass(XdmSequence s)
    {
        XdmItem last;
        XdmItemIterator it =  s.iterator();
        // The first two items are read without a hasNext check, so the sequence is expected to
        // hold at least two items.
        last = it.next();
        XdmItem next = it.next();
        // Any non-numeric item makes the result null.
        if(!(last instanceof XS_Numeric) || !(next instanceof XS_Numeric)) return null;
        
        Class<? extends XS_Numeric> c = getPromotionClass((XS_Numeric)last, (XS_Numeric)next);
        while(it.hasNext())
        {
            next = it.next();
            if(!(next instanceof XS_Numeric)) return null;
            Class<? extends XdmItem> nc = next.getClass();
            // Same precedence as the two-value version, but by exact class. An item that is only a
            // subclass of xs:decimal counts as xs:integer here. For example, items (1.0e0, 2, 3)
            // give XS_Double.
            if(c == XS_Double.class || nc == XS_Double.class) c = XS_Double.class;
            else
            if(c == XS_Float.class || nc == XS_Float.class) c = XS_Float.class;
            else
            if(c == XS_Decimal.class || nc == XS_Decimal.class) c = XS_Decimal.class;
            else
                c = XS_Integer.class;
        }
        return c;
    }

    /** Get the PrecedenceClass for two number classes. The strategi is that all number
     * classes will pick that class with the highest precedence. 
     * @param v1 the first number
     * @param v2 the second number
     * @return the class of the instance with the highest precedence.
     */
    static public Class<? extends XS_Numeric> getPromotionClass(XdmValue v1, XdmValue v2)
    {
        // Uses instanceof, so subclass instances count as their base number type.
        if(v1 instanceof XS_Double || v2 instanceof XS_Double)
            return XS_Double.class;
        if(v1 instanceof XS_Float || v2 instanceof XS_Float)
            return XS_Float.class;
        if(v1 instanceof XS_Decimal || v2 instanceof XS_Decimal)
            return XS_Decimal.class;
        return XS_Integer.class;
    }
    
    /** This operator calculate the arithmaic value betwenn this XS_Numeric value
     * and the Parameter v.
     * @param op the needed operator
     * @param v the right sided number
     * @return a new XS_Numeric instance with the resul.
     * @throws XPathException if op is illegal in this context.
     */
    abstract public XS_Numeric arithmetic(Operations op, XS_Numeric v) throws XPathException;

    /**
     * Execute the needed Function.
     * @param f the function to execute
     * @param precision if f is ROUND: the digits after the dot, the other functions
     *                  will ingnoring this parameter.
     * @return the new instance of th given Function
     * @throws XPathException if precision is less than 0
     */
    abstract public XS_Numeric function(Functions f, int precision) throws XPathException;
    
    
    /**
     * @return the most basic class from witch the XS_AnySimpleType is derrived.
     */
    public static Class<? extends XS_AnyType> getRestrictionBase()
    { return XS_AnyAtomicType.class; }
    
    /**
     * Returns the value itself if it is numeric, otherwise converts it to xs:double.
     */
    public static XS_Numeric newInstance(XdmValue v) throws XPathException
    {
        // Numbers are returned unchanged. Anything else is converted to xs:double, for example
        // untypedAtomic "3" becomes the double 3.
        if(v instanceof XS_Numeric) return (XS_Numeric)v;
        return XS_Double.newInstance(v);
    }

}
