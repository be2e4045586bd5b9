package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxdm.sequences.ValueList;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class representing a Map as per the F+0 map data model
 *
 */
public class Map extends CallableItem {
	/**
	 * Shared empty instance; the no-argument constructor is private, so other code gets an empty
	 * map only through this field.
	 */
	public static final Map EmptyMap = new Map();
	
	private final DataMap mapData;
	
	/**
	 * Create an empty Map
	 */
	private Map() {
		mapData = new DataMap();
	}
	
	/**
	 * Copy constructor
	 * @param that
	 */
	protected Map(Map that) {
		// Shares the same entry list instead of copying it; because put and remove always build a
		// new list, neither map is changed by the other.
		this.mapData = that.mapData;
	}
	
	/**
	 * Create a Map from a single key - value pair
	 * @param key The key of the map
	 * @param value THe value of the map
	 */
	public Map(XS_AnyAtomicType key, XdmSequence value) {
		mapData = new DataMap();
		mapData.add(new MapEntry(key, value));
	}
	
	/**
	 * Create a Map from parallel arrays of keys and values
	 * @param keys An array of keys
	 * @param values An array of values
	 */
	public Map(XS_AnyAtomicType[] keys, XdmSequence[] values) {
		mapData = new DataMap();
		// Only pairs present in both arrays are used, so 3 keys with 2 values give 2 entries. Any
		// surplus keys or values are dropped.
		int keysToProcess = keys.length;
		if (values.length < keys.length) {
			keysToProcess = values.length;
		}
		for (int i = 0; i < keysToProcess; i++) {
			// A repeated key replaces the earlier entry and moves it to the end, because
			// DataMap.add removes any equal key first.
			mapData.add(new MapEntry(keys[i], values[i]));
		}
	}
	
	/**
	 * An append constructor to create a new map from an existing map a key and a value
	 * Useful for building up a new map on the fly
	 * @param map An exising map, the entries of which will be copied
	 * @param key The key to append
	 * @param value The value to append
	 */
	public Map(Map map, XS_AnyAtomicType key, XdmSequence value) {
		mapData = new DataMap();
		DataMap oldMapData = map.mapData;
		// Entries are copied by reference into a new list, so the source map is unchanged. If key
		// already exists, its old entry is dropped and the new pair goes last.
		for (int i = 0; i < oldMapData.size(); i++) {
			mapData.add(oldMapData.get(i));
		}
		mapData.add(new MapEntry(key, value));
	}
	
	/**
	 * Create a new Map by merging a sequence of maps
	 * @param items A sequence of maps to merge
	 * @param dupStrategy The key duplication strategy to use
	 * @throws XPathException The XPathException with code FOJS0003 for Reject duplicate strategy
	 */
	public Map(XdmSequence items, MAP_merge.MergeStrategy dupStrategy) throws XPathException {
		mapData = new DataMap();
		final XdmItemIterator mapIter = items.iterator();
		while (mapIter.hasNext()) {
			// Every item in items must be a Map; any other item ends the merge with a
			// ClassCastException.
			Map nextMap = (Map) mapIter.next();
			final DataMap mergeData = nextMap.mapData; 
			for (int i = 0; i < mergeData.size(); i++) {
				final MapEntry mentry = mergeData.get(i);
				// Equality here is isKeyEqual, so 1 and 1.0e0 count as the same key. A strategy
				// other than the three tested keeps the first value and ignores later ones.
				if (mapData.contains(mentry.theKey)) {
					if (dupStrategy == MAP_merge.MergeStrategy.Reject) {
						throw new XPathException(XPathException.ExceptionCode.FOJS0003, "Duplicate key '" + mentry.theKey.getStringValue() + "' not allowed in this map.");					
					}
					else if (dupStrategy == MAP_merge.MergeStrategy.UseLast) {
						// DataMap.add removes the earlier entry, so the last map's value wins and
						// the key moves to the end.
						mapData.add(mentry);
					}
					else if (dupStrategy == MAP_merge.MergeStrategy.Combine) {
						// The existing value comes first, so a→(1) merged with a→(2) gives
						// a→(1,2).
						final XdmSequence newValue = mapData.get(mentry.theKey).concat(mentry.theValue);
						mapData.add(new MapEntry(mentry.theKey, newValue));
					}
				}
				else {
					mapData.add(mentry);
				}
			}
		}
	}
	
	/**
	 * Create a Map from parallel lists of keys and values
	 * @param keys A List of keys
	 * @param values A list of values
	 * @throws XPathException The XPathException if keys contains duplicates
	 */
	public Map(List<XS_AnyAtomicType> keys, List<XdmSequence> values, com.dalrovio.morganaxquery.DynamicXQueryContext context) throws XPathException {
		// values must have at least keys.size() elements.
		mapData = new DataMap();
		for (int i = 0; i < keys.size(); i++) {
			XS_AnyAtomicType key = keys.get(i);
			// Check to see whether key exists
			if (mapData.get(key) != null) {
				// Key exists - throw error
				throw new XPathException(XPathException.ExceptionCode.XQDY0137, "No two keys in a map may have the same key value.");
			}
			// Key does not exist - add new map data
			mapData.add(new MapEntry(key, values.get(i)));
		}
	}
	
	private Map(DataMap data) {
		mapData = data;
	}

	/* (non-Javadoc)
	 * @see com.dalrovio.morganaxdm.XdmItem#atomize()
	 */
	@Override
	public AtomizingIterator atomize() throws XPathException {
		// Always fails; a map has no atomized value.
		throw new XPathException(XPathException.ExceptionCode.FOTY0013, "Maps/functions not allowed in sequences to atomize");
	}

	/* (non-Javadoc)
	 * @see com.dalrovio.morganaxdm.XdmItem#isValue()
	 */
	@Override
	public boolean isValue() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalrovio.morganaxdm.XdmItem#getStringValue()
	 */
	@Override
	public String getStringValue() {
		return toString();
	}

	/* (non-Javadoc)
	 * @see com.dalrovio.morganaxdm.XdmItem#getValue()
	 */
	@Override
	public Object getValue() {
		return this;
	}
	
	public XdmSequence keys() throws XPathException {
		ValueList keyList = new ValueList();
		Iterator<XS_AnyAtomicType> keyIter = mapData.getKeys().iterator();
		while (keyIter.hasNext()) {
			keyList.add(keyIter.next());
		}
		return XdmSequence.wrap(keyList);
	}
	
	public XdmSequence values() throws XPathException {
		return mapData.getValues();
	}
	
	/**
	 * A map is one item, so its size is 1; the entry count is length().
	 */
	public long size() {
		return 1;
	}
	
	public long length() {
		return mapData.size();
	}
	
	public boolean contains(XS_AnyAtomicType key) {
		return mapData.get(key) != null;
	}
	
	public XdmSequence get(XS_AnyAtomicType key) {
		XdmSequence result = mapData.get(key);
		if (result != null) {		
			return result;
		}
		else {
			// A missing key yields the empty sequence, never null.
			return EmptySequence.EmptySequence;
		}
	}
	
	public XdmSequence put(XS_AnyAtomicType key, XdmSequence value) throws XPathException {
		// Builds a new map; this map is left unchanged.
		Map newMap = new Map(mapData.copyExcept(key));
		if (!newMap.mapData.add(new MapEntry(key, value))) {
			throw new XPathException(XPathException.ExceptionCode.FOMP0001, "Map mixes timezoned and non-timezoned values.");
		}
		return newMap;
	}
	
	public XdmSequence remove(XS_AnyAtomicType key) throws XPathException {
		// A key that is not present yields a new map with the same entries.
		return new Map(mapData.copyExcept(key));
	}

	class MapEntry {
		XS_AnyAtomicType theKey;
		XdmSequence theValue;
		
		MapEntry(XS_AnyAtomicType key, XdmSequence val) {
			theKey = key;
			theValue = val;
		}
		
		public boolean keyEqual(XS_AnyAtomicType that) {
			return Map.isKeyEqual(theKey, that);
		}
	}
	
	/**
	 * Entries are kept in insertion order in a plain list. Every lookup is a linear scan using
	 * isKeyEqual, so each key may appear at most once.
	 */
	class DataMap extends ArrayList<MapEntry> {
		
		private static final long serialVersionUID = -7486040768425311975L;

		@Override
		public boolean add(MapEntry newEntry) {
			// Keeps keys unique: an equal key is removed before the new entry is appended, so
			// replacing a value also moves that key to the end.
			MapEntry oldEntry = getEntry(newEntry.theKey);
			if (oldEntry != null) {
				remove(oldEntry);
			}
			return super.add(newEntry);
		}
		
		protected XdmSequence getValues() throws XPathException {
			XdmSequence values = EmptySequence.EmptySequence;
			for (int i = 0; i < this.size(); i++) {
				// Values are joined in entry order into one flat sequence, so the boundaries
				// between entries are lost.
				values = values.concat(this.get(i).theValue);
			}
			return values;
		}
	
		protected DataMap copyExcept(XS_AnyAtomicType key) {
			DataMap copy = new DataMap();
			for (int i = 0; i < this.size(); i++) {
				MapEntry entry = this.get(i);
				if (!entry.keyEqual(key)) {
					copy.add(entry);
				}
			}
			return copy;
		}
		
		public XdmSequence get(XS_AnyAtomicType key) {
			MapEntry entry = getEntry(key);
			if (entry != null) {
				return entry.theValue;
			}
			else {
				// null means "no such key"; Map.get turns this into the empty sequence.
				return null;
			}
		}
		
		public List<XS_AnyAtomicType> getKeys() {
			List<XS_AnyAtomicType> keys = new ArrayList<XS_AnyAtomicType>();
			for (int i = 0; i < this.size(); i++) {
				keys.add(this.get(i).theKey);
			}
			return keys;
		}
		
		public boolean contains(XS_AnyAtomicType key) {
			return getEntry(key) != null;
		}
		
		private MapEntry getEntry(XS_AnyAtomicType key) {
			for (int i = 0; i < this.size(); i++) {
				if (get(i).keyEqual(key)) {
					return this.get(i);
				}
			}
			return null;
		}
	}
	
	@Override
	public String toString() {
		// For example, "a"→1 and 2→"x" print as {"a":1,2:"x"}. String keys and string items are
		// quoted; other values use their string value.
		StringBuilder bldr = new StringBuilder();
		bldr.append("{");
		boolean first = true;
		Iterator<XS_AnyAtomicType> keys = mapData.getKeys().iterator();
		while (keys.hasNext()) {
			if (!first) {
				bldr.append(",");
			}
			XS_AnyAtomicType nextKey = keys.next();
			if (nextKey instanceof XS_String) {
				bldr.append("\"" + nextKey.getStringValue() + "\"");
			}
			else {
				bldr.append(nextKey.getStringValue());
			}
			
			bldr.append(":");
			XdmItemIterator values = mapData.get(nextKey).iterator();
			while (values.hasNext()) {
				XdmItem nextVal = values.next();
				if (nextVal instanceof XS_String) {
					bldr.append("\"" + nextVal.getStringValue() + "\"");
				}
				else {
					bldr.append(nextVal.getStringValue());
				}
			}
			first = false;
		}
		bldr.append("}");
		return bldr.toString();
	}
	
	/**
	 * Return true if the two supplied keys are equal as map keys
	 * @param keyOne
	 * @param keyTwo
	 * @return True if equal. False if either not equal or throws XPath exception
	 */
	public static boolean isKeyEqual(XS_AnyAtomicType keyOne, XS_AnyAtomicType keyTwo) {
		// String, anyURI and untypedAtomic keys compare by codepoints of their string values, so
		// the string "a" equals the anyURI "a".
		if ((keyOne instanceof XS_String || keyOne instanceof XS_AnyURI || keyOne instanceof XS_UntypedAtomic)
				&& (keyTwo instanceof XS_String || keyTwo instanceof XS_AnyURI || keyTwo instanceof XS_UntypedAtomic)) {
		
			XS_String oneValue = new XS_String(keyOne.getStringValue());
			XS_String twoValue = new XS_String(keyTwo.getStringValue());
			return XQueryConfiguration.CodePointCollation.compare(oneValue, twoValue) == 0;
		}
		else if ((keyOne instanceof XS_Decimal || keyOne instanceof XS_Integer || keyOne instanceof XS_Double || keyOne instanceof XS_Float)
				&& (keyTwo instanceof XS_Decimal || keyTwo instanceof XS_Integer || keyTwo instanceof XS_Double || keyTwo instanceof XS_Float)) {
			
			// NaN equals NaN here, unlike eq, so a NaN key can be found again. Matching infinities
			// are handled by string before any decimal conversion.
			if ("NaN".equals(keyOne.getStringValue()) && "NaN".equals(keyTwo.getStringValue())) {
				return true;
			}
			if ("INF".equals(keyOne.getStringValue()) && "INF".equals(keyTwo.getStringValue())) {
				return true;
			}
			if ("-INF".equals(keyOne.getStringValue()) && "-INF".equals(keyTwo.getStringValue())) {
				return true;
			}
			try {
				// Numeric keys compare as decimals, so integer 1 equals double 1.0e0. A value that
				// cannot be converted counts as unequal.
				final XS_Decimal keyOneDec = XS_Decimal.newInstance(keyOne);
				final XS_Decimal keyTwoDec = XS_Decimal.newInstance(keyTwo);
				return keyOneDec.compareValues(keyTwoDec) == 0;
			}
			catch (XPathException e) {
				return false;
			}
		}
		else if ((keyOne instanceof XS_Date || keyOne instanceof XS_Time || keyOne instanceof XS_DateTime
				|| keyOne instanceof XS_gYear || keyOne instanceof XS_gMonth
				|| keyOne instanceof XS_gMonthDay || keyOne instanceof XS_gDay)
				&& 
				(keyTwo instanceof XS_Date || keyTwo instanceof XS_Time || keyTwo instanceof XS_DateTime
						|| keyTwo instanceof XS_gYear || keyTwo instanceof XS_gMonth
						|| keyTwo instanceof XS_gMonthDay || keyTwo instanceof XS_gDay)) {
			
			final XS_Calendar keyOneCal = (XS_Calendar) keyOne;
			final XS_Calendar keyTwoCal = (XS_Calendar) keyTwo;
			// A timezoned value never equals one without a timezone, even when eq would compare
			// them.
			if (keyOneCal.hasTimezone() != keyTwoCal.hasTimezone()) {
				return false;
			}
			try {
				XdmSequence result = ValueCompareInstruction.compareValues(XS_AnyAtomicType.ValueComparers.EQ, keyOne, keyTwo, null, null);
				return ((XS_Boolean) result.first()).getBooleanValue(); 
			}
			catch (XPathException e) {
				return false;
			}		
		}
		else if ((keyOne instanceof XS_Boolean || keyOne instanceof XS_hexBinary || keyOne instanceof XS_base64Binary
				|| keyOne instanceof XS_Duration || keyOne instanceof XS_QName || keyOne instanceof XS_NOTATION)
				&&
				(keyTwo instanceof XS_Boolean || keyTwo instanceof XS_hexBinary || keyTwo instanceof XS_base64Binary
				|| keyTwo instanceof XS_Duration || keyTwo instanceof XS_QName || keyTwo instanceof XS_NOTATION)){
			try {
			// Any comparison error is treated as "not equal" rather than passed on.
			XdmSequence result = ValueCompareInstruction.compareValues(XS_AnyAtomicType.ValueComparers.EQ, keyOne, keyTwo, null, null);
			return ((XS_Boolean) result.first()).getBooleanValue(); 
			}
			catch (XPathException e){
				return false;
			}
		}
		else {
			// Keys from different type families never match.
			return false; // Incompatible types
		}
	}

	@Override
	public XdmSequence call(XdmSequence[] arguments, com.dalrovio.morganaxquery.DynamicXQueryContext context)
			throws XPathException {
		// Calling the map as a function looks up the first item of the single argument.
		return get((XS_AnyAtomicType) arguments[0].first());
	}

	@Override
	public int getArity() {
		return 1;
	}

}
