package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

/**
 * All XdmNodes store/stream their data in a Sequence
 * Implementations can decide how to store and represent
 * the data in this sequence.
 * Sequences are documented compared to the ArrayList<E>
 * class in that they are not iterate-able or iterable directly
 * Instead an iterator must always be used.
 * 
 * 
 */
public interface Sequence {
	
	/**
	 * first and last declare only unchecked exceptions, so callers are not forced to handle
	 * failure; check isEmpty where a sequence may be empty.
	 */
	public XdmItem first() throws RuntimeException;
	
	public XdmItem last() throws RuntimeException;
	
	public boolean isEmpty();
	
	public String getStringValue();
	
	public boolean hasValues();
	
	public Sequence subSequence(long start, Double length) throws XPathException;
	
	public XdmItemIterator iterator();
	
	public boolean hasCommonType();

}
