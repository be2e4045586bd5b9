package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxquery.XPathException;

/**
 * 
 * This class implements an "item type" of kind map. It has the type of its
 * keys and the type of its entries.
 * 
 * A map-type characterize the values of a map. 
 *  If the fields "keyType" and "valueType" have the value null, the function tests only whether the tested instance of type XdmItem is a map.
 * 
 * 
 */
public class MapType implements ItemType
{
	private final ItemType keyType;
	private final SequenceType valueType;
	
	/**
	 * Both types null means map(*), so any map matches. isAnyMap recognises this instance by
	 * identity.
	 */
	public static final MapType ANY_MAP= new MapType(null,null);

	public MapType(ItemType keys, SequenceType mapValueType)
	{
		keyType = keys;
		valueType = mapValueType;
	}

	/**
	 * Return the keyType
	 * 
	 * @return the keyType
	 */
	public ItemType getKeyType()
	{
		return keyType;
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
	
	public boolean isAnyMap()
	{
		return this==ANY_MAP;
	}

	/**
	 * Tests whether the provided value is a map
	 * and all contained keys matches the deginition of keyType  
	 * and all contained values matches the deginition of valueType
	 * 
	 * @param value
	 *            any kind of XdmItem
	 * @throws XPathException
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{

		if (!(value instanceof Map))
		{
			return false;
		}

		// Key type and value type are expected to be either both null or both set.
		if (getKeyType() == null && getValueType()==null)
		{
			return true;
		}
		Map theMap = (Map) value;
		for (XdmItem key : theMap.keys())
		{
			// Each key is tested against the key type and then its value against the value type,
			// and the first failure ends the test. An empty map matches any map type.
			if (!keyType.matches( key))
			{
				return false;
			}
			XS_AnyAtomicType entryKey = (XS_AnyAtomicType) key;
			if (!valueType.matches(theMap.get(entryKey)))
			{
				return false;
			}
		}
		return true;

	}

	/**
	 * return a string representation of the map to be expected according
	 * to the definition of the map.
	 */

	@Override
	public String toString()
	{
		if (keyType == null && valueType==null )
		{
			return "map(*)";
		}
		// Atomic key types print as the simple class name of their schema type. Other key types
		// print as their own class name.
		if (keyType instanceof AtomicType)
		{
			return "map(" + ((AtomicType)keyType).getAtomicType().getSimpleName() + "," + valueType.toString() + ")";
		}
		return "map(" + keyType.getClass().getSimpleName() + "," + valueType.toString() + ")";
	}

	
	/**
	 * Tests, whether theSubType is fits into theSuperType. 
	 * @param theSubType
	 *            is tested.
	 * @param theSuperType
	 *            where theSubType should fit into.
	 * @return true in case theSubType fits into theSuperType; otherwise false.
	 * @throws XPathException
	 *             if subtyping  fails
	 */
	public static boolean subtypeItemtype(MapType theSubType, MapType theSuperType) throws XPathException
	{
		ItemType a1k= theSubType.getKeyType();
		ItemType a2k= theSuperType.getKeyType();
		
		SequenceType a1v= theSubType.getValueType();
		SequenceType a2v= theSuperType.getValueType();
		
		
		// Keys are compared as item types and values as full sequence types, and both comparisons
		// go in the covariant direction.
		if (!SequenceType.subtypeItemtype(a1k, a2k))
		{
			return false;
		}
		return SequenceType.subtype(a1v, a2v);	
	}



}
