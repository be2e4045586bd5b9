package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;

/**
 * Keeps entries sorted by label at every insert, using a binary search for the position. getValues
 * therefore only needs to concatenate them in list order.
 */
class OrderedResult {
	// The order mode parameters
	private final ArrayList<OrderParameter> parameters;
	// The list of ordered results
	private final ArrayList<ListEntry> list;
	
	/**
	 * Constructor: Init all structures
	 * @param parameters
	 */
	protected OrderedResult(ArrayList<OrderParameter> parameters) {
		list=new ArrayList<ListEntry>();
		this.parameters = parameters;
	}
	
	
	/**
	 * Add a value to the result and order it according to given label
	 * @param value The value of the result
	 * @param label The value to use for ordering the result
	 * @throws XPathException 
	 */
	protected void add(XdmSequence value, XdmValue[] label, DynamicXQueryContext context, boolean stable) throws XPathException {
		ListEntry e=new ListEntry(value,label);
		// getInsertPosition needs a non-empty list, so the first entry is added directly.
		if (list.size()==0) {
			list.add(e);
		} else {
			// Perform a binary search in the list
			int pos=getInsertPosition(label,context,stable);
			if (pos>=list.size())
				list.add(e);
			else
				list.add(pos, e);
		}
	}
	
	/**
	 * Get the resulting values. This will concat the individual values to one sequence
	 * in the order established by the order expressions.
	 * @return The ordered sequence
	 * @throws XPathException In case of type mismatch for values in a specific place
	 */
	protected XdmSequence getValues() throws XPathException {
		if (list.size()==0) return EmptySequence.EmptySequence;
		// There must be at least one entry in the list
		XdmSequence result=list.get(0).value;
		for (int i=1; i<list.size(); i++)
			result=result.concat(list.get(i).value);
		return result;
	}
	
	/**
	 * Get the position to insert the given value into the list.
	 * 
	 * ATTENTION: list may not be empty! This case is treated in the calling method!
	 * 
	 * @param label The value to search a position for
	 * @param stable Should stable mode be used?
	 * @return The position to insert the value
	 * @throws XPathException in case of structural de-synchronization between the order parameters and list values
	 */
	private int getInsertPosition(XdmValue[] label, DynamicXQueryContext context, boolean stable) throws XPathException {
		// Start real binary search:
		int min=0;
		int max=list.size()-1;
		int pos=0;
		// When the search ends without an equal entry, pos is the last probed index, and the
		// comparison below decides whether to insert before or after it.
		while (min<=max) {
			pos=(min+max)/2;
			int result=list.get(pos).compare(label, context, parameters);
			if (result<0) {
				min=pos+1;
				continue;
			}
			if (result>0) {
				max=pos-1;
				continue;
			}
			// the value seems to be equal
			break;
		}
		
		int result=list.get(pos).compare(label, context, parameters);
		if (result<0) return pos+1;
		if (result>0) return pos;
		// result is == 0
		if (stable) {
			// find next entry with result != 0 (position even beyond list)
			pos++;
			// Stable mode moves past the whole run of equal keys, so a new entry lands after
			// earlier ones and tuple order is kept. For keys [1,2,2,3] and a new 2, the first
			// probe is index 1: stable mode returns 3, non-stable mode returns 1.
			while (pos<list.size() && list.get(pos).compare(label, context, parameters)==0)
				pos++;
			return pos;
		}
		
		return pos;
	}
}
