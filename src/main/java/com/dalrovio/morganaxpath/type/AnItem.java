package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxquery.XPathException;

/**
 * This class represents the most general type of all types, the XML Schema type
 * item()
 */
public class AnItem implements ItemType
{
	/**
	 * Single shared instance. Other code compares item types against it by identity, as
	 * FunctionType does with AnItem.AnItem.
	 */
	public static final AnItem AnItem = new AnItem();

	private AnItem()
	{
	}

	/**
	 * Always return true: matching with the most general type (item() ) always
	 * will be true.
	 * 
	 * @param value
	 *            any value
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{
		return true;
	}

	/**
	 * return "item()".
	 */

	@Override
	public String toString()
	{
		return "item()";
	}

}
