package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashMap;

/**
 * This class implements a schema-type as an ItemType so that it can be used as
 * an parameter of a function.
 */
public class AtomicType implements ItemType
{
	/**
	 * Shared instances, one per schema class, keyed by the class hash code. makeAtomicType hands
	 * out the pooled instance on later calls.
	 */
	private final static HashMap<Integer, AtomicType> TypePool = new HashMap<Integer, AtomicType>();

	private final Class<? extends XS_AnyType>         theAtomicType;

	private AtomicType(Class<? extends XS_AnyType> atomicType)
	{
		theAtomicType = atomicType;
	}

	public Class<? extends XS_AnyType> getAtomicType()
	{
		return theAtomicType;
	}

	/**
	 * method matches returns true, if the value matches the SchemaType over
	 * which the ItemType was created.
	 * 
	 * @param value
	 *            the value to test.
	 * @return true, if the SchemaType of the value matches otherwise false.
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{
		// A value that is not an XS_AnyType fails the cast and counts as no match rather than an
		// error.
		try
		{
			return SchemaTypeTools.isInstanceOf((XS_AnyType) value, theAtomicType);
		}
		catch (ClassCastException ex)
		{
			return false;
		}
	}

	/**
	 * Create an ItemType for a SchemaType the value belongs to.
	 * 
	 * @param value
	 *            any (supported) instance of a XML-Schema type.
	 * @return an ItemType, which can be used to test other values.
	 */
	public static AtomicType makeAtomicType(XdmValue value)
	{
		// The value must be an XS_AnyAtomicType. Its runtime class becomes the type, so values of
		// the same class get the same pooled AtomicType.
		return makeAtomicType(((XS_AnyAtomicType) value).getClass());
	}

	/**
	 * Create an ItemType for a SchemaType ojekt of class atomic.
	 * @param atomic the atomic value
	 * @return the atomic type
	 */
	public static AtomicType makeAtomicType(Class<? extends XS_AnyType> atomic)
	{
		
		AtomicType result = TypePool.get(atomic.hashCode());
		if (result != null)
		{
			return result;
		}
		result = new AtomicType(atomic);
		TypePool.put(atomic.hashCode(), result);
		return result;
	}

	/**
	 * return a string representation of the AtomicType. The Simple name of the
	 * class which implements the XML-Schema Type.
	 */
	@Override
	public String toString()
	{
		return theAtomicType.getSimpleName();
	}

}
