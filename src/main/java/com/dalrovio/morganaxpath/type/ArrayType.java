package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxquery.XPathException;

/**
 * 
 * This class implements an "item type" of kind array. It has the type of its
 * entries.
 * 
 * An array-type characterize the values as an array. If the field "valueType"
 * has the value null, the function tests only whether the tested instance of
 * type XdmItem is an array.
 * 
 * 
 */
public class ArrayType implements ItemType
{
	private final SequenceType				valueType;
	/**
	 * A null value type stands for array(*), so any array matches whatever its members are.
	 */
	public static final ArrayType			ANY_ARRAY		= new ArrayType(null);

	public ArrayType(SequenceType arrayValueType)
	{
		valueType = arrayValueType;
	}

	/**
	 * Return the valueType
	 * 
	 * @return the valueType
	 */
	public SequenceType getValueType()
	{
		return valueType;
	}

	/**
	 * Tests whether the provided value is an array
	 * and all contained values matches the deginition of valueType
	 * 
	 * @param value
	 *            any kind of XdmItem
	 * @throws XPathException
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{

		if (!(value instanceof Array))
		{
			return false;
		}

		if (getValueType() == null)
		{
			return true;
		}
		Array theArray = (Array) value;
		// Array entries are numbered from 1 to length, so the loop is 1-based and inclusive. An
		// empty array always matches.
		for (int i = 1; i <= theArray.length(); i++)
		{
			if (!valueType.matches(theArray.getEntry(i)))
			{
				return false;
			}
		}
		return true;

	}

	/**
	 * return a string representation of the array to be expected according to
	 * the definition of the array.
	 */

	@Override
	public String toString()
	{
		if (valueType == null)
		{
			return "array(*)";
		}
		return "array(" + valueType.toString() + ")";
	}

}
