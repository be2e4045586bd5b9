package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

/**
 * Yields the atomized values of a sequence and expands arrays in place into their flattened items.
 */
public class AtomizingIterator {
	
	private final XdmItemIterator baseIterator;
	private XdmItemIterator arrayIterator = null;
	private XdmItem pendingItem = null;
	
	public AtomizingIterator(XdmItemIterator base) {
		baseIterator = base;
	}
	
	public AtomizingIterator iterator() { return this; }
	
	public boolean hasNext() {
		// The exhausted array iterator is dropped so that iteration returns to the base items.
		if (arrayIterator != null) {
			if (arrayIterator.hasNext()) {
				return true;
			} else {
				arrayIterator = null;
			}
		}
		// Arrays that flatten to no items are passed over here, so that next() always has an item.
		while (pendingItem == null && baseIterator.hasNext()) {
			pendingItem = baseIterator.next();
			try {
				if ((pendingItem instanceof Array) && !((Array)pendingItem).flatten().iterator().hasNext()) {
					pendingItem = null;
				}
			} catch (XPathException e) {
				// Kept: next() passes on an array whose flattening fails.
			}
		}
		return pendingItem != null;
	}
	
	public XdmValue next() throws XPathException {
		XdmItem next = null;
		// Callers may call next() without hasNext(), so empty arrays are passed over here too.
		hasNext();
		if (arrayIterator != null) {
			next = arrayIterator.next();
		} else {
			next = (pendingItem != null) ? pendingItem : baseIterator.next();
			pendingItem = null;
			// An array is replaced by the first of its flattened items; the rest come from
			// arrayIterator. If flattening fails, the array item itself is passed on, because
			// Array.isValue() is true.
			if (next instanceof Array) {
				try {
					arrayIterator = ((Array)next).flatten().iterator();
					next = arrayIterator.next();
				} catch (XPathException e) {
					//Explicitly NOP
				}
			}
		}
		// Function items and maps raise FOTY0013. Anything that is neither a value nor one of
		// these is treated as a node.
		if (next.isValue()) {
			return (XdmValue)next;
		} else if ((next instanceof FunctionItem) || (next instanceof Map)) {
			throw new XPathException(ExceptionCode.FOTY0013, 
					"Item of type '"+next.getClass().getSimpleName()+"' cannot be atomized." );
		} else {
			return ((ModelNode)next).getTypedValue();
		}
	}
	
	public void remove() {
		//Explicitly NOP.
	}
	
	public AtomizingIterator newIterator() {
		return new AtomizingIterator(baseIterator.newIterator());
	}
	
	/**
	 * Runs on a fresh iterator, so this iterator's position is unchanged. Values are joined by
	 * single spaces, and an error returns its message.
	 */
	public String getStringValue() {
		AtomizingIterator it = new AtomizingIterator(baseIterator.newIterator());
		if (!it.hasNext()) {
			return "";
		} else {
			XdmValue first;
			try {
				first = it.next();
				if (!it.hasNext()) {
					return first.getStringValue();
				}
			} catch (XPathException e1) {
				return e1.getMessage();
			}
			try {
				StringBuilder ret = new StringBuilder(first.getStringValue());
				while(it.hasNext()) {
					ret = ret.append(" " + it.next().getStringValue());
				}
				return ret.toString();
			} catch (XPathException e) {
				return e.getMessage();
			}
		}
		
	}
}
