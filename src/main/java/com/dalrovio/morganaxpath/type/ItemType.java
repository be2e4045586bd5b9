package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Interface ItemType, which should be implemented by all ItemTypes
 */
public interface ItemType
{
	/**
	 * Tests one item against this type. Items of another kind give false.
	 */
	public boolean matches(XdmItem item) throws XPathException;
}
