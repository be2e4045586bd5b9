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
		// An array is expanded here into arrayIterator, so arrays that flatten to no items are
		// passed over and next() always has an item. The exhausted array iterator is dropped so
		// that iteration returns to the base items. If flattening fails, the array item itself
		// is passed on, because Array.isValue() is true.
		while (pendingItem == null) {
			if (arrayIterator != null) {
				if (arrayIterator.hasNext()) {
					return true;
				}
				arrayIterator = null;
			}
			if (!baseIterator.hasNext()) {
				return false;
			}
			pendingItem = baseIterator.next();
			if (pendingItem instanceof Array) {
				try {
					arrayIterator = ((Array)pendingItem).flatten().iterator();
					pendingItem = null;
				} catch (XPathException e) {
					//Explicitly NOP
				}
			}
		}
		return true;
	}
	
	public XdmValue next() throws XPathException {
		XdmItem next = null;
		// Callers may call next() without hasNext(), so empty arrays are passed over here too.
		hasNext();
		if (pendingItem != null) {
			next = pendingItem;
			pendingItem = null;
		} else if (arrayIterator != null) {
			next = arrayIterator.next();
		} else {
			next = baseIterator.next();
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
