package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a union type made of simple (non union) types
 */
public class LocalUnionType implements ItemType
{
	private final ItemType[] theItemTypes;

	public LocalUnionType(ItemType[] itemTypes)
	{
		theItemTypes = itemTypes;
	}

	/**
	 * Test whether the value matches any of the member types of the union.
	 * 
	 * (non-Javadoc)
	 * @see com.dalrovio.morganaxpath.type.ItemType#matches(com.dalrovio.morganaxdm.XdmItem)
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{
		// The first member type that matches decides the result. An empty union matches nothing.
		for (int i = 0; i < theItemTypes.length; i++)
		{
			if (theItemTypes[i].matches(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the sequence-String for the union.
	 * 
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("union(");
		// Members are joined with ", ", and the last one is appended after the loop, so the union
		// needs at least one member.
		for (int i = 0; i < theItemTypes.length - 1; i++)
		{
			result.append(theItemTypes[i].toString() + ", ");
		}
		result.append(theItemTypes[theItemTypes.length - 1].toString());
		result.append(")");
		return result.toString();
	}

	
	/**
	 * Return a list of the AtomicTypes represented by the object, with nested
	 * unions flattened.
	 * 
	 * @return list with ItemType of only AtomicType s
	 */
	public List<AtomicType> getAtomicTypes()
	{
		List<AtomicType> result = new ArrayList<AtomicType>();
		for (ItemType itemType : theItemTypes)
		{
			// Nested unions are flattened recursively. Every other member is cast to AtomicType,
			// so a union may hold only atomic types and unions.
			if (itemType instanceof LocalUnionType)
				{
					result.addAll(((LocalUnionType) itemType).getAtomicTypes());
				}
			else
			{
				result.add((AtomicType) itemType);
			}
		}
		return result;
	}

}
