/*
 * Abstract base for items that are ordered against one another through compareValues, using a
 * collation and implicit timezone, and that atomize over their own iterator.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

public abstract class XdmValue extends XdmItem {

	protected XdmValue() {
	
	}
	

	// -1 (smaller than)
 	// 0 (equal)
 	// 1 (larger than)

	public abstract int compareValues(XdmValue value2, Collation collation,
			XS_dayTimeDuration implicitTimezone) throws XPathException;

	@Override
	public AtomizingIterator atomize() {
		return new AtomizingIterator(this.iterator());
	}
}
